package com.rendavan.praktiske.model;

/**
 * An article of the encyclopedia: id, headword and, when read in full, its html.
 */
public class Article {
    private final String id;
    private final String title;
    private final String content;

    /**
     * For lists, where only id and title are needed; getContent is then null.
     */
    public Article(String id, String title) {
        this(id, title, null);
    }

    public Article(String id, String title, String content) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return title;
    }
}
