/*
 * Runs the app's start path end to end under Robolectric against a local feed server. It resolves
 * the launcher activity from the manifest, starts it, follows the activity it starts, then runs
 * the service that activity starts and waits for its requests. It then selects the fourth tab and
 * lays out the article list so its rows exist, printing the tab titles and row texts. The server
 * is stopped in finally, so a failure does not leave it running.
 */
package com.daldatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldatix.app.notification.RegistrationIntentService;
import com.daldatix.app.ui.MainActivity;
import com.daldatix.app.ui.SplashScreen;
import com.daldatix.server.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the feed server, the launcher activity, then the activity and
 * the service it starts; prints what the main screen shows. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        FeedServer server = FeedServer.start(8443);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first activity matching MAIN and LAUNCHER in this package is taken; if none
            // matches, get(0) throws.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();

            // Assumes the splash screen started its next activity during setup; otherwise next is
            // null.
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Launcher " + launcher.activityInfo.name + " started " + next.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The request listener is attached before the service runs, so both of its requests
            // are counted.
            TestSupport requests = TestSupport.trackRequests();
            Intent registration = shadowOf(main).getNextStartedService();
            System.out.println("Main screen started " + registration.getComponent().getClassName());
            Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
            requests.awaitFinished(2);

            TabLayout tabs = main.findViewById(R.id.tabs);
            StringBuilder titles = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) titles.append(" [").append(tabs.getTabAt(i).getText()).append(']');
            System.out.println(titles);
            tabs.getTabAt(3).select();
            // Idling the main looper lets the tab switch and any posted page work finish before
            // the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView articles = main.findViewById(R.id.recyclerView);
            // A RecyclerView creates row views only during layout, so it is first measured and
            // laid out at 480 by 800 pixels.
            articles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            articles.layout(0, 0, 480, 800);
            System.out.println("Articles tab:");
            for (int i = 0; i < articles.getChildCount(); i++) {
                System.out.println("  " + ((TextView) articles.getChildAt(i)).getText());
            }
        } finally {
            server.stop();
        }
    }
}
