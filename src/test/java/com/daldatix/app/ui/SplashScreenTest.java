/*
 * Checks where the launch screen sends the user. With a network it starts MainActivity and
 * finishes itself. It passes "yes_push" when launched with push set to "click" and "no_push"
 * otherwise. Without a network it shows the no-internet panel instead of the progress bar, and the
 * repeat button starts main only once a connected network is reported.
 */
package com.daldatix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;


import com.daldatix.app.R;
import com.daldatix.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlineOpensMainWithPushStatusAndLogsThePushOpen() {
        Intent launch = new Intent(context, SplashScreen.class).putExtra("push", "click");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("yes_push", next.getStringExtra("push"));
        assertTrue(splash.isFinishing());
        // A push launch must also record the push-open event name, checked through TestSupport.
        assertTrue(TestSupport.tracked("Push / Push click"));

        // A launch without the extra still opens main, marked "no_push".
        SplashScreen plain = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("no_push", shadowOf(plain).getNextStartedActivity().getStringExtra("push"));
    }

    @Test
    public void offlineShowsNoInternetAndRepeatOpensMainOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed ConnectivityManager report no connection before
        // the screen is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.linNoInternet).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.findViewById(R.id.btnRepeat).performClick();
        // Pressing repeat while still offline must start nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A connected Wi-Fi network makes the next repeat open main, marked "no_push" because this
        // launch had no push extra.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        splash.findViewById(R.id.btnRepeat).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("no_push", next.getStringExtra("push"));
    }
}
