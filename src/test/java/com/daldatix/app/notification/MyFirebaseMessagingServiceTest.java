package com.daldatix.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.daldatix.app.AppDatabaseHelper;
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
public class MyFirebaseMessagingServiceTest {

    private static FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;
    private SQLiteDatabase db;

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
        RegistrationIntentServiceTest.register(context);
        db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        db.delete("ArticlesTable", null, null);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private void push(String... idArticle) throws Exception {
        TestSupport requests = TestSupport.trackRequests();
        service.onMessageReceived(new RemoteMessage("sender", idArticle.length == 0
                ? Collections.<String, String>emptyMap() : Collections.singletonMap("id_article", idArticle[0])));
        requests.awaitFinished(1);
    }

    @Test
    public void appendsThePushedArticleAndNotifiesWithTheStoredList() throws Exception {
        push("2");
        assertEquals(List.of("Валютная пара"), RegistrationIntentServiceTest.titles(db));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FeedArticleItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("click", opened.getStringExtra("notification"));
        assertEquals(0, opened.getIntExtra("position", -1));
        ArrayList<?> list = (ArrayList<?>) opened.getBundleExtra("extra").getSerializable("list");
        assertEquals(2, ((FeedArticle) list.get(0)).getId());

        // A push without an id fetches the previous one again and appends it.
        push();
        assertEquals(List.of("Валютная пара", "Валютная пара"), RegistrationIntentServiceTest.titles(db));
    }

    @Test
    public void nonNumericIdFailsBeforeAnyRequest() {
        TestSupport requests = TestSupport.trackRequests();
        assertThrows(NumberFormatException.class, () -> service.onMessageReceived(
                new RemoteMessage("sender", Collections.singletonMap("id_article", "x"))));
        assertEquals(0, requests.queued.get());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        MyFirebaseInstanceIDService idService = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        idService.onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(idService).getNextStartedService().getComponent().getClassName());
    }
}
