/*
 * Drives MainActivity and its tab pages under Robolectric with two stored articles. Each test
 * starts the activity with a push extra and idles the main looper so posted work has run. Pages
 * are found by type through TabsFragment's child fragment manager, since the ViewPager's page
 * fragments are looked up there. The checks cover the start tab, tab and drawer sync, full-screen
 * video, the article list and its tap handling, the signals and demo pages, and two static
 * helpers.
 */
package com.daldatix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.daldatix.app.TestSupport;
import com.daldatix.app.model.FeedArticle;
import com.daldatix.app.notification.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Clears the static helper first, so these rows land in this test's database.
        TestSupport.resetDatabase();
        db = AppDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The stored title contains markup; the list later shows it as plain "First".
        TestSupport.storeArticle(db, 1, "<b>First</b>");
        TestSupport.storeArticle(db, 2, "Second");
    }

    private MainActivity start(String push) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push", push);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during setup, such as page creation, before the test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TabsFragment tabs(MainActivity activity) {
        return (TabsFragment) activity.getSupportFragmentManager().findFragmentByTag("tabs");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment f : tabs(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        // Fails the test when no page of that type has been created.
        throw new AssertionError("no page " + type);
    }

    private static int checkedNavItem(MainActivity activity) {
        NavigationView nav = activity.findViewById(R.id.navigationView);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).isChecked()) return i;
        }
        // -1 means no drawer item is checked.
        return -1;
    }

    @Test
    public void opensFourTabsAtThePushTabAndStartsRegistration() {
        // yes_push must open the fourth tab, index 3, and check the matching drawer item.
        MainActivity activity = start("yes_push");

        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        String[] titles = new String[tabLayout.getTabCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = tabLayout.getTabAt(i).getText().toString();
        assertEquals("[Training, Demo, Signals, Articles]", java.util.Arrays.toString(titles));
        // The push start position reaches the ViewPager through TabsFragment's arguments.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(3, checkedNavItem(activity));
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // A second activity started without the push value opens at tab 0.
        assertEquals(0, ((ViewPager) start("no_push").findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void selectingTabsTracksSyncsTheDrawerAndRefreshesArticles() {
        MainActivity activity = start("no_push");
        TabLayout tabLayout = activity.findViewById(R.id.tabs);

        tabLayout.getTabAt(2).select();
        // Selecting a tab checks the drawer item at the same index.
        assertEquals(2, checkedNavItem(activity));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // The screen hit records the page's tracked name, which differs from the tab title.
        assertTrue(TestSupport.tracked("screen: Сигналы"));

        // Stored after the activity started, so it appears only if selecting the tab reloads from
        // the database.
        TestSupport.storeArticle(db, 3, "Third");
        tabLayout.getTabAt(3).select();
        assertEquals(3, checkedNavItem(activity));
        // Being first shows that the newest stored article is listed first.
        assertEquals("Third", page(activity, ArticlesFragment.class).articles.get(0).getTitle());
    }

    @Test
    public void drawerItemsOpenTheirTabOrTheSimulator() {
        MainActivity activity = start("no_push");
        NavigationView nav = activity.findViewById(R.id.navigationView);

        // Calling the listener directly, as a drawer tap would, replaces TabsFragment at position
        // 3.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_articles));
        shadowOf(Looper.getMainLooper()).idle();
        // Views are read through the new TabsFragment, since the drawer replaced the one made at
        // start.
        assertEquals(3, ((ViewPager) tabs(activity).getView().findViewById(R.id.viewpager)).getCurrentItem());
        ((TabLayout) tabs(activity).getView().findViewById(R.id.tabs)).getTabAt(1).select();
        ((TabLayout) tabs(activity).getView().findViewById(R.id.tabs)).getTabAt(3).select();
        // Leaving the articles tab and coming back still shows the two stored rows, with no
        // duplicates.
        assertEquals(2, page(activity, ArticlesFragment.class).articles.size());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_simulator));
        // The simulator item starts an activity instead of changing tabs.
        assertEquals(SimulatorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullScreenVideoHidesTheTabsUntilItEnds() {
        MainActivity activity = start("no_push");
        InfoVideoFragment video = page(activity, InfoVideoFragment.class);
        WebView webView = video.getView().findViewById(R.id.webView);
        assertEquals("http://site.example/guide/", shadowOf(webView).getLastLoadedUrl());
        // The chrome client installed by InfoVideoFragment is driven directly to act as a page
        // entering full screen.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // A null callback is accepted because onHideCustomView checks it before use.
        chrome.onShowCustomView(new FrameLayout(activity), null);
        // Both the tabs and the activity's toolbar are GONE while the video is full screen.
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void articlesShowNewestFirstAndATapOpensTheReader() {
        // Starting with the push value puts the articles page on screen.
        MainActivity activity = start("yes_push");
        RecyclerView list = page(activity, ArticlesFragment.class).getView().findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so it creates its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // Newest first: the row for id 2 comes before the row for id 1.
        assertEquals("Second", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("First", ((TextView) list.getChildAt(1)).getText().toString());

        View row = list.getChildAt(1);
        // A point 5 pixels inside the second row, so findChildViewUnder finds that row.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        // Down then up at the same time and place counts as a single tap for the GestureDetector
        // in RecyclerItemClickListener.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedArticleItemActivity.class.getName(), opened.getComponent().getClassName());
        // Position 1 is the tapped row's adapter position, and the list sent along keeps that
        // order, so item 1 has id 1.
        assertEquals(1, opened.getIntExtra("position", -1));
        ArrayList<?> articles = (ArrayList<?>) opened.getBundleExtra("extra").getSerializable("list");
        assertEquals(1, ((FeedArticle) articles.get(1)).getId());
    }

    @Test
    public void signalsTabHighlightsOnePairAndShowsItsName() {
        MainActivity activity = start("no_push");
        View root = page(activity, SimulatorFragment.class).getView();
        // Clicking a pair's row selects that pair.
        root.findViewById(R.id.layoutUsdJpy).performClick();

        assertEquals("USD/JPY", ((TextView) root.findViewById(R.id.textCurrency)).getText().toString());
        // Only the selected row gets a background; the other three are cleared to null.
        assertTrue(root.findViewById(R.id.layoutUsdJpy).getBackground() != null);
        for (int id : new int[]{R.id.layoutEurUsd, R.id.layoutGbpUsd, R.id.layoutUsdCad}) {
            assertEquals(null, root.findViewById(id).getBackground());
        }
    }

    @Test
    public void demoTabLoadsTheLandingTracksLinksAndReloadsOnRepeat() {
        MainActivity activity = start("no_push");
        View root = page(activity, InfoDemoFragment.class).getView();
        WebView webView = root.findViewById(R.id.webView);
        String landing = "https://landing.example/forex-landing/demo.php?source=com.daldatix.app";
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        // Progress below 100 shows the bar; 100 hides it with GONE.
        assertEquals(View.VISIBLE, root.findViewById(R.id.progressBar).getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, root.findViewById(R.id.progressBar).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landing);
        assertEquals(View.VISIBLE, webView.getVisibility());

        String link = "https://broker.example/open?action=reg&name=acc";
        // true means the WebView does not load the link itself; an ACTION_VIEW intent is started
        // for it instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(link, viewer.getDataString());
        // The tracked event takes its action and label from the link's action and name query
        // values.
        assertTrue(TestSupport.tracked("Переход на брокера / reg / acc"));
        // A mail link returns false, so the WebView keeps handling it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@b.example"));

        // With no active network, finishing the page swaps the web view for the no-connection
        // layout.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landing);
        assertEquals(View.VISIBLE, root.findViewById(R.id.linNoInternet).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // Loading another page first shows that the repeat button really reloads the start page.
        webView.loadUrl("about:blank");
        root.findViewById(R.id.btnRepeat).performClick();
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void parseQuerySkipsPartsWithoutAValue() {
        // A TreeMap sorts the keys so the printed map is stable; part b has no "=" and is left
        // out.
        assertEquals("{a=1, c=3}", new java.util.TreeMap<>(InfoDemoFragment.parseQuery("a=1&b&c=3")).toString());
    }

    @Test
    public void aMissingArticleListShowsNoRows() {
        // A null list gives a count of 0 instead of throwing.
        assertEquals(0, new com.daldatix.app.feed.FeedArticleAdapter(null).getItemCount());
    }
}
