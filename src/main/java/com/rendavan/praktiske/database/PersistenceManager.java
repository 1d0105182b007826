/*
 * Stores the user's settings and data in one private shared-preferences file. Flags, counters and
 * strings are stored as plain values, and lists such as photo paths and favourite groups are
 * stored as JSON written and read with Gson. init builds the instance that getInstance returns, so
 * it must run before any getInstance call. Writes use apply, so a read straight after a write
 * already sees the new value while the disk write finishes in the background.
 */
package com.rendavan.praktiske.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rendavan.praktiske.model.FavoriteGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps the user's own data across restarts, in the app's shared preferences.
 */
public class PersistenceManager {
    public static PersistenceManager instance;

    private static final String FAVORITES = "favorites";
    /**
     * The TypeTokens keep the generic element types, so Gson rebuilds an ArrayList<String> and an
     * ArrayList<FavoriteGroup> rather than lists of untyped maps.
     */
    private static final Type PHOTOS_TYPE = new TypeToken<ArrayList<String>>() {}.getType();
    private static final Type FAVORITES_TYPE = new TypeToken<ArrayList<FavoriteGroup>>() {}.getType();

    public final SharedPreferences preferences;
    private final Gson mGson = new Gson();

    private PersistenceManager(Context context) {
        preferences = context.getSharedPreferences("encyclopedia", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PersistenceManager(context);
    }

    public static PersistenceManager getInstance() {
        return instance;
    }

    /**
     * Stays true until disableShowOnboarding has run, because a missing key defaults to true.
     */
    public boolean showOnboarding() {
        return preferences.getBoolean("showOnboarding", true);
    }

    public void disableShowOnboarding() {
        preferences.edit().putBoolean("showOnboarding", false).apply();
    }

    /**
     * Notes are keyed per article; for example, article 42 is stored under note_42. An article
     * without a note gives an empty string.
     */
    public String getNote(String articleId) {
        return preferences.getString("note_" + articleId, "");
    }

    public void setNote(String articleId, String note) {
        preferences.edit().putString("note_" + articleId, note).apply();
    }

    /**
     * An article without stored photos reads the default "[]" and so returns an empty list rather
     * than null.
     */
    public ArrayList<String> getPhotos(String articleId) {
        return mGson.fromJson(preferences.getString("photos_" + articleId, "[]"), PHOTOS_TYPE);
    }

    public void setPhotos(String articleId, ArrayList<String> photos) {
        preferences.edit().putString("photos_" + articleId, mGson.toJson(photos)).apply();
    }

    public ArrayList<FavoriteGroup> getArticlesAsFavorite() {
        return mGson.fromJson(preferences.getString(FAVORITES, "[]"), FAVORITES_TYPE);
    }

    public void setArticlesAsFavorite(ArrayList<FavoriteGroup> groups) {
        preferences.edit().putString(FAVORITES, mGson.toJson(groups)).apply();
    }

    public int getArticleViews() {
        return preferences.getInt("articleViews", 0);
    }

    /**
     * Reads the count, adds one and writes it back; with no stored count, this stores 1.
     */
    public void incArticleViews() {
        preferences.edit().putInt("articleViews", getArticleViews() + 1).apply();
    }

    public boolean isPurchased() {
        return preferences.getBoolean("purchased", false);
    }

    public void setPurchased() {
        preferences.edit().putBoolean("purchased", true).apply();
    }

    public String getPurchasePrice() {
        return preferences.getString("purchasePrice", null);
    }

    public void setPurchasePrice(String price) {
        preferences.edit().putString("purchasePrice", price).apply();
    }

    public String getFcmToken() {
        return preferences.getString("fcmToken", null);
    }

    public void storeFCMToken(String token) {
        preferences.edit().putString("fcmToken", token).apply();
    }

    public String getRegistrationId() {
        return preferences.getString("registrationId", null);
    }

    public void storeRegistrationId(String registrationId) {
        preferences.edit().putString("registrationId", registrationId).apply();
    }
}
