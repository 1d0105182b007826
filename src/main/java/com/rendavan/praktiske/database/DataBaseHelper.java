/*
 * Opens an SQLite database that ships in the app's assets. The first time, it copies the asset
 * into the app's database folder; later opens reuse that copy. The constructor does both steps,
 * and getAllFavourites then reads the favourites table over the same connection, which stays open
 * until close.
 */
package com.rendavan.praktiske.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a database bundled in the assets, copied to the app's database folder on first use.
 */
public class DataBaseHelper {
    private final SQLiteDatabase mDatabase;

    public DataBaseHelper(Context context, String name, boolean readOnly) {
        File file = context.getDatabasePath(name);
        // The copy happens only when the file is absent, so a copy kept from an earlier run is
        // never replaced by the asset.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Removes a partial copy, so the next construction copies again instead of opening
                // a truncated file.
                file.delete();
                throw new IllegalStateException("Cannot copy the database " + name, e);
            }
        }
        mDatabase = SQLiteDatabase.openDatabase(file.getPath(), null,
                readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * @return The favourites that the database itself holds
     */
    public List<DatabaseFavourite> getAllFavourites() {
        List<DatabaseFavourite> list = new ArrayList<>();
        try (Cursor cursor = mDatabase.rawQuery("SELECT id, headword FROM favourites", null)) {
            while (cursor.moveToNext()) {
                list.add(new DatabaseFavourite(cursor.getString(0), cursor.getString(1)));
            }
        }
        return list;
    }

    public void close() {
        mDatabase.close();
    }
}
