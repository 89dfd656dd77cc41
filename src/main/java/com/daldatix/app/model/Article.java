/*
 * Serializable holder for an article's id and title, readable only through getters.
 */
package com.daldatix.app.model;

import java.io.Serializable;

public class Article implements Serializable {

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
