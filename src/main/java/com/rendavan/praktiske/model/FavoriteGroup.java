package com.rendavan.praktiske.model;

import java.util.ArrayList;

/**
 * A named group of favorites; a read-only group is kept by the app itself.
 */
public class FavoriteGroup {
    private final String id;
    private final String title;
    /**
     * True for the group that holds every favourite; the screens hide share and delete for it and
     * leave it out of selection.
     */
    private final boolean readonly;
    private final ArrayList<Favorite> favorites = new ArrayList<>();

    public FavoriteGroup(String id, String title, boolean readonly) {
        this.id = id;
        this.title = title;
        this.readonly = readonly;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean getReadonly() {
        return readonly;
    }

    /**
     * The group's own list, not a copy, so changes to it change the group.
     */
    public ArrayList<Favorite> getFavorites() {
        return favorites;
    }
}
