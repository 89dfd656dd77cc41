/*
 * Keeps process-wide state on the Application object: one Volley request queue, built on first
 * use, and a list of tracking hits. getInstance returns whatever onCreate stored, so it is null
 * until the application has been created. trackScreenView and trackEvent only append text to the
 * list. dispatchTracking writes each entry to the log and then empties the list, so each hit is
 * logged at most once.
 */
package com.daldatix.app;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: one Volley queue for every request, and the tracking hits (screens and
 * events) recorded until dispatchTracking hands them to the log.
 */
public class AppController extends Application {

    public static final String TAG = "AppController";
    private static AppController instance;

    private RequestQueue requestQueue;
    private final List<String> hits = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag becomes TAG, so every queued request carries some tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public synchronized void trackScreenView(String screenName) {
        hits.add("screen: " + screenName);
    }

    public synchronized void trackEvent(String category, String action, String label) {
        // Null parts are joined as text: trackEvent("a", "b", null) records "event: a / b / null".
        hits.add("event: " + category + " / " + action + " / " + label);
    }

    /**
     * Sends the recorded hits; the log (tag myLogs) is the only backend.
     */
    public synchronized void dispatchTracking() {
        for (String hit : hits) {
            Log.d("myLogs", "Tracking " + hit);
        }
        hits.clear();
    }
}
