/*
 * Serializable article record with id, title and content. Lists of these are built from database
 * rows and passed between components inside an intent Bundle.
 */
package com.daldatix.app.model;

import java.io.Serializable;

public class FeedArticle implements Serializable {
    private int id;
    private String title;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
