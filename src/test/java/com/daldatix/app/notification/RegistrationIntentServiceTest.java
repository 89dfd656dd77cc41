package com.daldatix.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import com.daldatix.server.FeedServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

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
        TestSupport.resetDatabase();
        prefs = context.getSharedPreferences(context.getString(R.string.pref_name), 0);
    }

    static List<String> titles(SQLiteDatabase db) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT title FROM ArticlesTable ORDER BY _id", null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    /** Registers through the service as the app does, and waits for both requests. */
    static void register(Context context) throws Exception {
        TestSupport requests = TestSupport.trackRequests();
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        service.onHandleIntent(new Intent(context, RegistrationIntentService.class));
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
        ContentValues old = new ContentValues();
        old.put("id_article", 9);
        old.put("title", "old");
        db.insert("ArticlesTable", null, old);

        register(context);

        String uuid = prefs.getString(context.getString(R.string.pref_user_uuid), "");
        assertFalse(uuid.isEmpty());
        assertFalse(prefs.getString(context.getString(R.string.pref_fcm_token), "").isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
        assertEquals(1, broadcasts.size());
        assertEquals("ru", prefs.getString(context.getString(R.string.pref_article_language), ""));
        List<String> titles = titles(db);
        assertEquals(3, titles.size());
        assertEquals("Что такое <b>форекс</b>", titles.get(0));

        // Another language replaces the stored feed; the uuid stays the one made first.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_language", "en").apply();
        register(context);
        assertEquals(uuid, prefs.getString(context.getString(R.string.pref_user_uuid), ""));
        assertEquals("en", prefs.getString(context.getString(R.string.pref_article_language), ""));
        assertEquals("What is <b>forex</b>", titles(db).get(0));
        assertEquals(3, titles(db).size());
    }

    @Test
    public void keepsTheStoredFeedWhenTheLanguageIsUnchanged() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_article_language), "ru").apply();
        SQLiteDatabase db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues kept = new ContentValues();
        kept.put("id_article", 9);
        kept.put("title", "kept");
        db.insert("ArticlesTable", null, kept);

        register(context);

        assertEquals(1, titles(db).size());
        assertEquals("kept", titles(db).get(0));
    }
}
