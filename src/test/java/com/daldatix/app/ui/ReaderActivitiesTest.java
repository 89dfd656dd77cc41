/*
 * Drives the reader screens under Robolectric and checks what each one shows and where it
 * navigates. Each test builds a screen with the intent that open() makes, a serialized list plus a
 * position, then checks the action bar title, the HTML given to the WebView, the next button, and
 * back or up navigation. Models without setters are filled by reflection through with(). The video
 * and guide screens are built directly, because one takes a url extra and the other no extras.
 */
package com.daldatix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.daldatix.app.R;
import com.daldatix.app.TestSupport;
import com.daldatix.app.model.Article;
import com.daldatix.app.model.FeedArticle;
import com.daldatix.app.model.RssChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivitiesTest {

    /** Sets private fields, for the models that only have getters. */
    private static <T> T with(T item, Object... fieldsAndValues) throws Exception {
        // The varargs are read as name/value pairs. Even indexes are names of fields declared on
        // the item's own class and odd indexes are their values, so with(a, "id", 7) sets id to 7.
        // An odd count throws ArrayIndexOutOfBoundsException on the last name. getDeclaredField
        // does not find inherited fields, and a value of the wrong type fails in Field.set.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field field = item.getClass().getDeclaredField((String) fieldsAndValues[i]);
            field.setAccessible(true);
            field.set(item, fieldsAndValues[i + 1]);
        }
        return item;
    }

    /**
     * The items go into a Bundle under "list" as an ArrayList, which keeps them Serializable, and
     * that bundle goes under "extra" with the position and a "notification" value of "click".
     * setup() runs the lifecycle through resume, so the returned screen has already shown its
     * first item.
     */
    private static <T extends Activity> T open(Class<T> type, int position, Serializable... items) {
        Bundle extras = new Bundle();
        extras.putSerializable("list", new ArrayList<>(Arrays.asList(items)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("extra", extras).putExtra("position", position).putExtra("notification", "click");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The content wraps the raw title in a paragraph, so "<b>First</b>" gives "<p><b>First</b>
     * text</p>", which the first test expects at the end of the page.
     */
    private static FeedArticle feedArticle(int id, String title) {
        FeedArticle article = new FeedArticle();
        article.setId(id);
        article.setTitle(title);
        article.setContent("<p>" + title + " text</p>");
        return article;
    }

    /**
     * Throws NullPointerException if the screen has no support action bar or no title set.
     */
    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void feedArticleShowsTitleAndPageAndGoesToTheNext() {
        FeedArticle first = feedArticle(1, "<b>First</b>"), second = feedArticle(2, "Second");
        FeedArticleItemActivity activity = open(FeedArticleItemActivity.class, 0, first, second);

        // The bold tags are expected to be stripped from the title while the page body keeps them.
        assertEquals("First", title(activity));
        // The shadow records the last loadDataWithBaseURL call. The page must carry a style block
        // and end with the article content followed by the closing tags.
        String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<style>") && page.endsWith("<p><b>First</b> text</p></body></HTML>"));
        // Opening with the "click" notification extra must record this event name, which is
        // checked through TestSupport.
        assertTrue(TestSupport.tracked("Push / Push Click"));
        // Next from position 0 of a two-item list must start the same screen at position 1 and
        // finish this one.
        activity.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("position", -1));
        assertTrue(activity.isFinishing());

        // At the last position there is no next item, so the button must be gone, and the home
        // item must finish the screen.
        FeedArticleItemActivity last = open(FeedArticleItemActivity.class, 1, first, second);
        assertEquals(View.GONE, last.findViewById(R.id.btnNext).getVisibility());
        last.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(last.isFinishing());
    }

    @Test
    public void articleShowsItsTitleAndHidesNextOnTheLast() throws Exception {
        // A one-item list makes position 0 the last, so next is hidden here as well.
        Article article = with(new Article(), "id", 7, "title", "<i>Only</i>");
        ArticleItemActivity activity = open(ArticleItemActivity.class, 0, article);
        assertEquals("Only", title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btnNext).getVisibility());
    }

    @Test
    public void trainingItemShowsTheVideoOnlyWhenItHasOne() throws Exception {
        // Only the first channel has a videoUrl, and the second leaves it unset, which must hide
        // the video view.
        RssChannel withVideo = with(new RssChannel(), "title", "Lesson", "content", "<p>Lesson</p>",
                "videoUrl", "https://video.example/lesson.mp4");
        RssChannel withoutVideo = with(new RssChannel(), "title", "Reading", "content", "<p>Reading</p>");

        FormacionItemActivity activity = open(FormacionItemActivity.class, 0, withVideo, withoutVideo);
        assertEquals("Lesson", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNext).getVisibility());
        // Position 1 is opened as a separate screen only to read its video visibility.
        assertEquals(View.GONE, open(FormacionItemActivity.class, 1, withVideo, withoutVideo)
                .findViewById(R.id.videoView).getVisibility());
    }

    @Test
    public void vimeoPagePlaysThePassedVideoAndResumesWithTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VimeoVideo.class)
                .putExtra("url", "https://video.example/lesson");
        // pause() then resume() after setup() lets the test check that the screen passes both
        // lifecycle calls on to its WebView.
        VimeoVideo activity = Robolectric.buildActivity(VimeoVideo.class, intent).setup().pause().resume().get();
        WebView webView = activity.findViewById(R.id.videoView);
        // The passed url must end up as the src of an iframe in the loaded HTML.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<iframe src='https://video.example/lesson'"));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void guideBackLeavesFullScreenThenGoesBackInHistory() {
        // The screen is built without extras, so the guide address checked next is fixed in the
        // screen itself.
        WebViewTest activity = Robolectric.buildActivity(WebViewTest.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://site.example/guide/", shadowOf(webView).getLastLoadedUrl());

        // This imitates the player entering full screen through the chrome client with a null
        // callback, and the video layout must then become visible.
        shadowOf(webView).getWebChromeClient().onShowCustomView(new FrameLayout(activity), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoLayout).getVisibility());
        // The first back press must only leave full screen: the video layout is hidden, the normal
        // layout is shown and the activity stays open.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertFalse(activity.isFinishing());

        // With history available, back goes back once in the WebView. Without history, the next
        // back press finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
