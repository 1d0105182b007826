package com.rendavan.praktiske.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rendavan.praktiske.database.DataBaseHelper;
import com.rendavan.praktiske.database.DatabaseFavourite;
import com.rendavan.praktiske.database.PersistenceManager;

import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The ServiceBroker provides the services needed by the UI.
 */
public class ServiceBroker {
    public static final String ILLUSTRATION = "illustration";

    private static final ServiceBroker INSTANCE = new ServiceBroker();
    private DataBaseHelper mDb;
    private List<Article> mSimpleArticleList; // A list of all article id+headline (@simple)
    private List<Article> mSimpleIllustrationsList; // A list of all illustrations article id+headline (@simple)
    private List<Article> mSimpleVideosList; // A list of all videos article id+headline (@simple)
    private String mSimpleArticleListIdToExclude; // The idToExclude that each list above was built with
    private String mSimpleIllustrationsListIdToExclude;
    private String mSimpleVideosListIdToExclude;

    private ArrayList<String> mSearchFilters = new ArrayList<>();

    private ArrayList<InitCallback> mInitCallbackList = new ArrayList<>();

    public static ServiceBroker getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the database, sets up the favorite storage and notifies the registered callbacks.
     */
    public void init(Context context) {
        mDb = new DataBaseHelper(context, "sundhedsfaglig_v2.sqlite", true);

        setUpFavoriteStorage(context);

        // Callbacks stay in the list, so a later init call notifies them again.
        for (InitCallback cb : mInitCallbackList) {
            cb.initialized();
        }
    }

    public void registerForInitCallback(InitCallback cb) {
        mInitCallbackList.add(cb);
        // A callback registered after init is called at once and is also kept for any later init.
        if (null != mDb) {
            cb.initialized();
        }
    }

    /**
     * Used to notify when the database is ready
     */
    public interface InitCallback {
        void initialized();
    }

    /**
     * Return a list of all article - @simple
     */
    public List<Article> getAllArticlesSimple(String idToExclude) {

        if (null == mDb) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = mDb.getDatabase();

        // Returns the same list object while idToExclude stays the same, so callers that change it
        // change the cache for everyone; another id builds the list again.
        if (null == mSimpleArticleList || !TextUtils.equals(idToExclude, mSimpleArticleListIdToExclude)) {

            Cursor cursor = db.rawQuery("SELECT id, headword FROM words WHERE id!=? AND length(headword)>1 order by headword", new String[]{String.valueOf(idToExclude)});
            mSimpleArticleListIdToExclude = idToExclude;
            mSimpleArticleList = new ArrayList<>();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String articleID = cursor.getString(cursor.getColumnIndex("id"));
                String headWord = cursor.getString(cursor.getColumnIndex("headword"));

                mSimpleArticleList.add(new Article(articleID, headWord));
            }
            cursor.close();

            // Rows come back in SQLite order and are then sorted again with the collator so the
            // Danish letter order wins.
            sortArticleList(mSimpleArticleList);
        }

        return mSimpleArticleList;
    }

    /**
     * Return a list of all illustrations article - @simple
     */
    public List<Article> getAllIllustrationsArticlesSimple(String idToExclude) {

        if (null == mDb) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = mDb.getDatabase();

        // Like the other simple lists, this is cached for the idToExclude it was built with.
        if (null == mSimpleIllustrationsList || !TextUtils.equals(idToExclude, mSimpleIllustrationsListIdToExclude)) {

            // The LIKE match is on the headword text, not on the html.
            Cursor cursor = db.rawQuery("SELECT * FROM words where length(headword)>1 AND id!=? AND headword LIKE '%illustration%' order by headword ", new String[]{String.valueOf(idToExclude)});
            mSimpleIllustrationsListIdToExclude = idToExclude;
            mSimpleIllustrationsList = new ArrayList<>();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String articleID = cursor.getString(cursor.getColumnIndex("id"));
                String headWord = cursor.getString(cursor.getColumnIndex("headword"));

                mSimpleIllustrationsList.add(new Article(articleID, headWord));

                sortArticleList(mSimpleIllustrationsList);
            }
            cursor.close();
        }

        return mSimpleIllustrationsList;
    }

    /**
     * Return a list of all videos article - @simple
     */
    public List<Article> getAllVideosArticlesSimple(String idToExclude) {

        if (null == mDb) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = mDb.getDatabase();

        if (null == mSimpleVideosList || !TextUtils.equals(idToExclude, mSimpleVideosListIdToExclude)) {

            // Unlike the illustration list, this one matches the placeholder marker inside the
            // article html.
            Cursor cursor = db.rawQuery("SELECT * FROM words where length(headword)>1 AND id!=? AND html LIKE '%video-placeholder%' order by headword ", new String[]{String.valueOf(idToExclude)});
            mSimpleVideosListIdToExclude = idToExclude;
            mSimpleVideosList = new ArrayList<>();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String articleID = cursor.getString(cursor.getColumnIndex("id"));
                String headWord = cursor.getString(cursor.getColumnIndex("headword"));

                mSimpleVideosList.add(new Article(articleID, headWord));
            }
            cursor.close();

            sortArticleList(mSimpleVideosList);
        }

        return mSimpleVideosList;
    }


    /**
     * Sorts in place by title. If the rule string fails to parse, the list keeps the order it came
     * in.
     */
    private void sortArticleList(List<Article> articleList) {
        try {
            // Greek letters first, then the Latin letters, then Æ, Ø and Å last.
            String danishRule = "& \u03B1 < \u03B2 < \u03B3 < \u03B4 < \u03B5 < \u03B6 < \u03B7 < \u03B8 < \u03B9 < \u03BA < \u03BB < \u03BC < \u03BD < \u03BE < \u03BF < \u03C0 < \u03C1 < \u03C3 < \u03C2 < \u03C4 < \u03C5 < \u03C6 < \u03C7 < \u03C8 < \u03C9 < A< a< B< b< C< c< D< d< E< e< F< f< G< g< H< h< I< i< J< j< K< k< L< l< M< m< N< n< O< o< P< p< Q< q< R< r< S< s< T< t< U< u< V< v< W< w< X< x< Y< y< Z< z< Æ< æ< Ø< ø< Å< å< '–'";
            // Built from the rule string alone, so only the order given in danishRule applies.
            final RuleBasedCollator daDKAccentsOrLast = new RuleBasedCollator(danishRule);

            Collections.sort(articleList, new Comparator<Article>() {
                @Override
                public int compare(Article article, Article t1) {
                    return daDKAccentsOrLast.compare(article.getTitle(), t1.getTitle());
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every term is joined with AND, so an article must match all terms. The value is bound as a
     * parameter and wrapped in %, so it matches anywhere in the headword; a % or _ typed by the
     * user still acts as a LIKE wildcard.
     */
    private void addQueryToBuffer(StringBuffer sb, String query, List<String> selectionArgs) {
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(" headword LIKE ? ");
        selectionArgs.add("%" + query + "%");
    }

    /**
     * Returns a list of articles whose title matches the query text and all active search filters.
     * Only the IDs and regular titles are included.
     *
     * @param queryText          Text specifying the article title to search for. May be null or empty.
     * @return a list of articles, possibly empty, but never null.
     */
    public List<Article> getSearchArticleSimpleSectioned(String queryText) {

        if (null == mDb) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = mDb.getDatabase();

        StringBuffer searchQueryBuffer = new StringBuffer();
        List<String> selectionArgs = new ArrayList<>();
        // A null or empty query adds no term; with no filters either, the WHERE clause is left out
        // and every article is returned.
        if (!TextUtils.isEmpty(queryText)) {
            addQueryToBuffer(searchQueryBuffer, queryText, selectionArgs);
        }
        for (String s : mSearchFilters) {
            addQueryToBuffer(searchQueryBuffer, s, selectionArgs);
        }

        // The WHERE keyword is added only when at least one term was appended, so an empty buffer
        // gives a plain select of all words.
        Cursor cursor = db.rawQuery("SELECT id, headword FROM words " + (searchQueryBuffer.toString().length() > 0 ? " WHERE " : "") + searchQueryBuffer.toString() + " order by headword", selectionArgs.toArray(new String[0]));

        List<Article> articleList = new ArrayList<>();

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

            String articleID = cursor.getString(cursor.getColumnIndex("id"));
            String headWord = cursor.getString(cursor.getColumnIndex("headword"));
            articleList.add(new Article(articleID, headWord));
        }
        cursor.close();

        sortArticleList(articleList);

        return articleList;
    }

    /**
     * Returns the article corresponding to the specified article ID.
     *
     * @param articleId article ID
     * @return an Article, or null if no article has that id.
     */
    public Article getArticle(String articleId) {

        // Needs init to have run; the values are read from the first row only.
        SQLiteDatabase db = mDb.getDatabase();
        Cursor cursor = db.rawQuery("SELECT id, headword, html FROM words where id=?", new String[]{String.valueOf(articleId)});

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        String articleID = cursor.getString(cursor.getColumnIndex("id"));
        String title = cursor.getString(cursor.getColumnIndex("headword"));
        String content = cursor.getString(cursor.getColumnIndex("html"));
        cursor.close();

        return new Article(articleID, title, content);
    }

    /**
     * @return True if the onboarding screen should be shown
     */
    public boolean showOnboarding() {
        // Reads the flag and clears it in one go, so this returns true at most once; a second call
        // returns false.
        boolean show = PersistenceManager.instance.showOnboarding();
        PersistenceManager.instance.disableShowOnboarding();
        return show;
    }

    /**
     * @return True if the article has a note or at least one photo
     */
    public boolean hasNoteOrPhotos(String articleId) {
        // Note is checked first, so photos are only read when the note is empty.
        return !TextUtils.isEmpty(PersistenceManager.instance.getNote(articleId)) ||
                (getPhotosForArticleAsList(articleId).size() > 0);
    }

    /**
     * @return The article note
     */
    public String getNote(String articleId) {
        return PersistenceManager.instance.getNote(articleId);
    }

    public void setNote(String articleId, String note) {
        PersistenceManager.instance.setNote(articleId, note);
    }

    /**
     * Removes the first stored entry equal to uriString; the list is written back even if nothing
     * was removed.
     */
    public void deletePhotoFromArticle(String articleId, String uriString) {
        ArrayList<String> stored = PersistenceManager.instance.getPhotos(articleId);
        stored.remove(uriString);
        PersistenceManager.instance.setPhotos(articleId, stored);
    }

    public void addPhotoToArticle(String articleId, String uriString) {
        ArrayList<String> stored = PersistenceManager.instance.getPhotos(articleId);
        stored.add(uriString);
        PersistenceManager.instance.setPhotos(articleId, stored);
    }

    /**
     * @return All photos for the article as a list
     */
    public ArrayList<String> getPhotosForArticleAsList(String articleId) {
        return PersistenceManager.instance.getPhotos(articleId);
    }

    /*
     *  FAVORITES
     */
    private void setUpFavoriteStorage(Context context) {
        // Runs only while no favorite groups are stored, so the import from the database happens
        // once.
        if (getFavoriteGroups().size()==0) {
            ArrayList<FavoriteGroup> articlesAsFavoriteList = new ArrayList<>();
            // Group "0" is the first, read-only group; getFavoriteGroups relies on it staying at
            // index 0.
            FavoriteGroup hiddenFavoriteGroup = new FavoriteGroup("0", "", true);
            articlesAsFavoriteList.add(hiddenFavoriteGroup);

            PersistenceManager.instance.setArticlesAsFavorite(articlesAsFavoriteList);

            String[] databaseList = "sundhedsfaglig_v2.sqlite".split(",");
            // Traverse all databases and convert "database-favorites" to our own favorite storage
            for (String db : databaseList) {
                DataBaseHelper databaseHelper = new DataBaseHelper(context, db, false);

                List<DatabaseFavourite> list = databaseHelper.getAllFavourites();
                for (DatabaseFavourite favourite : list) {
                    Favorite fav = new Favorite(favourite.getId(), favourite.getHeadWord(), "0");
                    hiddenFavoriteGroup.getFavorites().add(fav);
                }

                // Saved after each database so favorites already read are kept if a later one
                // fails.
                PersistenceManager.instance.setArticlesAsFavorite(articlesAsFavoriteList);
                databaseHelper.close();
            }
        }
    }

    public void deleteFavoriteGroup(@NotNull FavoriteGroup group) {
        ArrayList<FavoriteGroup> articlesAsFavoriteList = PersistenceManager.instance.getArticlesAsFavorite();

        // The loop stops right after remove, which keeps the for-each iterator from being used on
        // the changed list.
        for (FavoriteGroup fav : articlesAsFavoriteList) {
            if (fav.getId().equals(group.getId())) {
                articlesAsFavoriteList.remove(fav);

                PersistenceManager.instance.setArticlesAsFavorite(articlesAsFavoriteList);

                break;
            }
        }

    }

    public void deleteFavoriteGroup(@NotNull String groupId) {
        FavoriteGroup group = getFavoriteGroup(groupId);
        deleteFavoriteGroup(group);
    }




    /**
     * @return All favorite groups
     */
    @NotNull
    public ArrayList<FavoriteGroup> getFavoriteGroups() {
        ArrayList<FavoriteGroup> result = new ArrayList<>();
        // An empty store gives an empty result, and no merge is done.
        ArrayList<FavoriteGroup> articlesAsFavoriteList = PersistenceManager.instance.getArticlesAsFavorite();

        if (articlesAsFavoriteList.size() > 0) {

            FavoriteGroup hiddenFavoriteGroup = articlesAsFavoriteList.get(0);

            // The result holds the same group objects, so the merge below shows up through them as
            // well.
            result.addAll(articlesAsFavoriteList);

            // Copy favorites from the user groups into the first group unless already present there or in a read-only group
            HashMap<String, Favorite> dedup = new HashMap<>();
            for (FavoriteGroup group : articlesAsFavoriteList) {
                if (group.getReadonly()) {
                    for (Favorite fav : group.getFavorites()) {
                        dedup.put(fav.getId(), fav);
                    }
                } else {
                    for (Favorite fav : group.getFavorites()) {
                        if (null == dedup.get(fav.getId())) {
                            hiddenFavoriteGroup.getFavorites().add(fav);
                            dedup.put(fav.getId(), fav);
                        }
                    }
                }
            }
        }
        return result;
    }



    /**
     * @return All favorites in one group
     */
    @NotNull
    public ArrayList<Favorite> getFavorites(@NotNull String groupId) {

        // Goes through getFavoriteGroups, so group "0" also lists favorites merged in from user
        // groups.
        ArrayList<FavoriteGroup> groups = ServiceBroker.getInstance().getFavoriteGroups();

        for (FavoriteGroup group : groups) {
            if (group.getId().equals(groupId)) {
                return group.getFavorites();
            }
        }
        return new ArrayList<>();
    }

    /**
     * @return The favorite group with the given id, or null if there is none
     */
    public FavoriteGroup getFavoriteGroup(String groupId) {
        // Matches by id with equals; the first group with that id is returned.
        ArrayList<FavoriteGroup> groups = ServiceBroker.getInstance().getFavoriteGroups();

        for (FavoriteGroup group : groups) {
            if (group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * @return The id of the new favorite folder
     */
    public String addFavoriteFolder(String name) {
        ArrayList<FavoriteGroup> articlesAsFavoriteList = PersistenceManager.instance.getArticlesAsFavorite();
        // The id is the current time in milliseconds written as a decimal string.
        String folderId = Long.toString(System.currentTimeMillis());
        articlesAsFavoriteList.add(new FavoriteGroup(folderId, name, false));
        PersistenceManager.instance.setArticlesAsFavorite(articlesAsFavoriteList);

        return folderId;
    }


    /**
     * Only the group whose id matches is changed; if the article is there it is removed, otherwise
     * it is added to that group. Other groups are left as they are.
     */
    public void toggleArticleAsFavorite(@NotNull String groupId, @NotNull String articleId, @NotNull String headword) {
        ArrayList<FavoriteGroup> articlesAsFavoriteList = PersistenceManager.instance.getArticlesAsFavorite();

        for (FavoriteGroup favorite : articlesAsFavoriteList) {
            if (favorite.getId().equals(groupId)) {
                boolean delete = false;
                for (Favorite fav : favorite.getFavorites()) {
                    if (fav.getId().equals(articleId)) {
                        favorite.getFavorites().remove(fav);
                        delete = true;
                        // Stopping right after remove keeps the for-each iterator from running on
                        // the changed list.
                        break;
                    }
                }

                if (!delete) {
                    favorite.getFavorites().add(new Favorite(articleId, headword, groupId));
                }
            }
        }

        // Saved even when no group matched the id, which writes back the list unchanged.
        PersistenceManager.instance.setArticlesAsFavorite(articlesAsFavoriteList);
    }


    /**
     * @return True if the articleId exists in any favorite group
     */
    public boolean isArticleAsFavorite(String articleId) {

        // Reads the stored groups directly, so the in-memory merge in getFavoriteGroups plays no
        // part here.
        ArrayList<FavoriteGroup> articlesAsFavoriteList = PersistenceManager.instance.getArticlesAsFavorite();

        // Traverse all groups.
        for (FavoriteGroup group : articlesAsFavoriteList) {

            // Traverse articles in one group.
            for (Favorite fav : group.getFavorites()) {
                if (fav.getId().equals(articleId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /*
     * SEARCH FILTERING
     */

    public void clearSearchFilters() {
        mSearchFilters.clear();
    }

    /**
     * Duplicates are kept and each one adds its own AND term to the search.
     */
    public void addSearchFilter(String filter) {
        mSearchFilters.add(filter);
    }

    public ArrayList<String> getSearchFilters() {
        // Returns the live list, so changes by the caller act on the next search.
        return mSearchFilters;
    }

    public void removeFilterSearch(String filterName) {
        // Removes only the first entry equal to filterName.
        mSearchFilters.remove(filterName);
    }
}
