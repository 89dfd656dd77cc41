/*
 * Checks the notification services against a local feed server: registration through
 * RegistrationIntentService, article pushes through MyFirebaseMessagingService and token refresh
 * through MyFirebaseInstanceIDService. Every test starts with a fresh database helper, and most
 * register first, so stored preferences and articles shape what the next step does. Each step's
 * results are checked only after its Volley requests have finished, not after a fixed time.
 */
package com.daldatix.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.daldatix.app.TestSupport;
import com.daldatix.app.model.FeedArticle;
import com.daldatix.app.ui.FeedArticleItemActivity;
import com.daldatix.server.FeedServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {

    /**
     * Started once for the class, shared by all tests and stopped after the last one.
     */
    private static FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedServer.start(8443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Drops the helper left by an earlier test, so this test's database belongs to its own
        // application.
        TestSupport.resetDatabase();
        prefs = context.getSharedPreferences(context.getString(R.string.pref_name), 0);
    }

    private static List<String> titles(SQLiteDatabase db) {
        List<String> titles = new ArrayList<>();
        // Ordering by _id gives insertion order.
        try (Cursor c = db.rawQuery("SELECT title FROM ArticlesTable ORDER BY _id", null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    /** Registers through the service as the app does, and waits for both requests. */
    private static void register(Context context) throws Exception {
        TestSupport requests = TestSupport.trackRequests();
        // onHandleIntent is called directly, so the work starts on the test thread instead of a
        // worker.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        service.onHandleIntent(new Intent(context, RegistrationIntentService.class));
        // Registration makes two requests, and this waits until both have finished.
        requests.awaitFinished(2);
    }

    @Test
    public void registersThenLoadsTheFeedOfTheNewLanguageAndBroadcasts() throws Exception {
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        // An article stored before registering shows whether the feed is replaced or kept.
        TestSupport.storeArticle(db, 9, "old");

        register(context);

        String uuid = prefs.getString(context.getString(R.string.pref_user_uuid), "");
        // The generated uuid must be non-empty; it is kept to compare after a second registration.
        assertFalse(uuid.isEmpty());
        assertFalse(prefs.getString(context.getString(R.string.pref_fcm_token), "").isEmpty());
        // sentTokenToServer is read from the default preferences, not from the pref_name file.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
        assertEquals(1, broadcasts.size());
        // With no language chosen, the recorded feed language is "ru".
        assertEquals("ru", prefs.getString(context.getString(R.string.pref_article_language), ""));
        List<String> titles = titles(db);
        // Three rows, not four: the old article is gone, so loading a new language replaces the
        // stored list.
        assertEquals(3, titles.size());
        assertEquals("Что такое <b>форекс</b>", titles.get(0));

        // Another language replaces the stored feed; the uuid stays the one made first.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_language", "en").apply();
        register(context);
        assertEquals(uuid, prefs.getString(context.getString(R.string.pref_user_uuid), ""));
        assertEquals("en", prefs.getString(context.getString(R.string.pref_article_language), ""));
        assertEquals("What is <b>forex</b>", titles(db).get(0));
        // Still three rows, so the second load does not append to the first feed.
        assertEquals(3, titles(db).size());
    }

    @Test
    public void keepsTheStoredFeedWhenTheLanguageIsUnchanged() throws Exception {
        // Recording "ru" before registering makes the default language count as unchanged.
        prefs.edit().putString(context.getString(R.string.pref_article_language), "ru").apply();
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        TestSupport.storeArticle(db, 9, "kept");

        register(context);

        // Only the article stored here remains, so no feed was written over it.
        assertEquals(1, titles(db).size());
        assertEquals("kept", titles(db).get(0));
    }

    private static void push(MyFirebaseMessagingService service, String... idArticle) throws Exception {
        TestSupport requests = TestSupport.trackRequests();
        // No id means an empty data map, not a map with a null value.
        service.onMessageReceived(new RemoteMessage(idArticle.length == 0
                ? Collections.<String, String>emptyMap() : Collections.singletonMap("id_article", idArticle[0])));
        // Each push is expected to make exactly one request.
        requests.awaitFinished(1);
    }

    /** A registered install with an empty article list, as a push finds it. */
    private MyFirebaseMessagingService pushService() throws Exception {
        register(context);
        // Clears the articles that registration stored, so a push starts from an empty list.
        AppDatabaseHelper.getInstance(context).getWritableDatabase().delete("ArticlesTable", null, null);
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void pushAppendsTheArticleAndNotifiesWithTheStoredList() throws Exception {
        MyFirebaseMessagingService service = pushService();
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        push(service, "2");
        // The fetched article becomes the only row.
        assertEquals(List.of("Валютная пара"), titles(db));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 1.
        Notification notification = shadowOf(nm).getNotification(1);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FeedArticleItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("click", opened.getStringExtra("notification"));
        // Position 0 is the new article's index in the list, which at this point holds only that
        // article.
        assertEquals(0, opened.getIntExtra("position", -1));
        ArrayList<?> list = (ArrayList<?>) opened.getBundleExtra("extra").getSerializable("list");
        // The list in the extra carries FeedArticle objects; the first one has the pushed id 2.
        assertEquals(2, ((FeedArticle) list.get(0)).getId());

        // A push without an id fetches the previous one again and appends it.
        push(service);
        // Two rows with the same title: a repeated article is appended, not merged.
        assertEquals(List.of("Валютная пара", "Валютная пара"), titles(db));
    }

    @Test
    public void pushWithANonNumericIdFailsBeforeAnyRequest() throws Exception {
        MyFirebaseMessagingService service = pushService();
        TestSupport requests = TestSupport.trackRequests();
        // The id is parsed synchronously, so the exception reaches the caller of
        // onMessageReceived.
        assertThrows(NumberFormatException.class, () -> service.onMessageReceived(
                new RemoteMessage(Collections.singletonMap("id_article", "x"))));
        // No request was queued, so parsing happens before anything is sent.
        assertEquals(0, requests.queued.get());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        MyFirebaseInstanceIDService idService = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        // Calling onTokenRefresh directly checks only which service it starts, not the
        // registration itself.
        idService.onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(idService).getNextStartedService().getComponent().getClassName());
    }
}
