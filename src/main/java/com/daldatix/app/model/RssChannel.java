/*
 * Value holder with getters only. hasVideo is false for both a null and an empty videoUrl, so
 * callers need not check either case themselves.
 */
package com.daldatix.app.model;

import java.io.Serializable;

/**
 * A training item: title, HTML content and an optional video. Serializable so lists of it travel
 * in Intent extras.
 */
public class RssChannel implements Serializable {

    private String title;
    private String content;
    private String videoUrl;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasVideo() {
        return videoUrl != null && !videoUrl.isEmpty();
    }
}
