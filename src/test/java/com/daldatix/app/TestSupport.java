/*
 * Helpers shared by the Robolectric tests. trackRequests attaches a new counter to AppController's
 * request queue. awaitFinished polls that counter, idling the main looper between checks because
 * Volley delivers results, and so finishes requests, on the main thread. tracked flushes the
 * tracking list into the log before searching it. resetDatabase clears AppDatabaseHelper's static
 * instance, so the next getInstance builds a helper for the current application.
 */
package com.daldatix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests of the app's Volley queue and runs the main looper until they finish;
 * reads the tracking hits; stores articles; drops the database helper kept from an earlier test's application.
 */
public final class TestSupport implements RequestQueue.RequestEventListener {

    public final AtomicInteger queued = new AtomicInteger();
    /**
     * Counts are cumulative for this tracker, so awaitFinished(2) means two requests finished
     * since trackRequests.
     */
    public final AtomicInteger finished = new AtomicInteger();

    public static TestSupport trackRequests() {
        TestSupport tracker = new TestSupport();
        AppController.getInstance().getRequestQueue().addRequestEventListener(tracker);
        return tracker;
    }

    @Override
    public void onRequestEvent(Request<?> request, int event) {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
    }

    public void awaitFinished(int count) throws InterruptedException {
        // Gives up after 20 seconds with a failure that states how many requests finished.
        long end = System.currentTimeMillis() + 20000;
        while (finished.get() < count) {
            if (System.currentTimeMillis() > end) fail("requests finished: " + finished.get() + " of " + count);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether the app's tracking handed on a hit with this text. */
    public static boolean tracked(String text) {
        AppController.getInstance().dispatchTracking();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLogs")) {
            // This is a substring match over every log line with tag myLogs, so a short text also
            // matches longer hits.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    public static void storeArticle(SQLiteDatabase db, int id, String title) {
        ContentValues values = new ContentValues();
        values.put("id_article", id);
        values.put("title", title);
        values.put("content", "<p>" + title + "</p>");
        db.insert("ArticlesTable", null, values);
    }

    public static void resetDatabase() throws Exception {
        Field instance = AppDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabaseHelper old = (AppDatabaseHelper) instance.get(null);
        // The old helper is closed before the field is cleared, so its database connection does
        // not stay open.
        if (old != null) old.close();
        instance.set(null, null);
    }
}
