/*
 * Holds one favourite article: its id, its headword and the id of its group. toString gives the
 * headword, so a list adapter shows it as the row's text.
 */
package com.rendavan.praktiske.model;

/**
 * An article kept in a favorite group.
 */
public class Favorite {
    private final String id;
    private final String headword;
    private final String groupId;

    public Favorite(String id, String headword, String groupId) {
        this.id = id;
        this.headword = headword;
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public String getHeadword() {
        return headword;
    }

    @Override
    public String toString() {
        return headword;
    }
}
