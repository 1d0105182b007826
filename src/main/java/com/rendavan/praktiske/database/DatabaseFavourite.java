package com.rendavan.praktiske.database;

/**
 * A favourite as the bundled database's own favourites table holds it.
 */
public class DatabaseFavourite {
    private final String id;
    private final String headWord;

    /**
     * Values are kept as read, so either is null when its column holds NULL.
     */
    public DatabaseFavourite(String id, String headWord) {
        this.id = id;
        this.headWord = headWord;
    }

    public String getId() {
        return id;
    }

    public String getHeadWord() {
        return headWord;
    }
}
