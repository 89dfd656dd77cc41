/*
 * Shows one feed article's HTML content inside a styled page in a WebView, and moves to the next
 * item of the passed list by relaunching itself. onCreate first applies the language saved in
 * preferences to the default locale and the resource configuration, before setContentView, so the
 * layout inflates with localized strings. It then reads the list and index from the intent, logs a
 * push-click event to both trackers when "notification" is "click", and sets the title.
 * loadContent runs only after content and webView are set. The next button passes the list and the
 * next index to a new instance and finishes this one.
 */
package com.daldatix.app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.daldatix.app.AppController;
import com.daldatix.app.R;
import com.daldatix.app.model.FeedArticle;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

public class FeedArticleItemActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private int position;
    private WebView webView;
    private String content;
    private Button nextButton;
    private String title = "";
    private int articleId;
    private FirebaseAnalytics analytics;
    /**
     * Holds the language code read from preferences in onCreate.
     */
    String language = "";

    /**
     * Wraps content in an HTML page whose head loads the Roboto web font and defines body text,
     * responsive image, heading and .link2 button styles. The content is inserted as-is between
     * the body tags, so its own markup renders directly.
     */
    private void loadContent() {
        String dataAll = "<HTML><HEAD>" +
                "<link href='https://fonts.googleapis.com/css?family=Roboto:400,500,700&subset=latin,cyrillic' rel='stylesheet' type='text/css'>\n" +
                "\n<style>\n" +
                "body{\n font-family: 'Roboto', sans-serif;\n font-size: 1.1em;\n line-height: 1.3em;\n color: #333;\n}\n" +
                ".img-responsive{display:block;width:100%;height:auto}\n" +
                "h1, h2, h3 { font-size: 25px;}\n" +
                ".link2 {text-align:center}\n" +
                ".link2 .button2 {\n    background-color: #3093c7;\n    background-image: linear-gradient(to bottom, #3093c7, #1c5a85);\n    border: 1px solid #25729a;\n    border-radius: 3px;\n    color: #ffffff;\n    display: inline-block;\n    font-size: 25px;\n    font-weight: bold;\n    margin: 10px;\n    padding: 20px;\n    text-decoration: none;\n    text-shadow: -1px -1px 0 rgba(0, 0, 0, 0.3);\n}" +
                "</style>\n" +
                "</HEAD><body>";
        dataAll = dataAll + content;
        // The base and history URLs are empty strings, and the page is declared as UTF-8 HTML so
        // non-ASCII text in the content is decoded correctly.
        webView.loadDataWithBaseURL("", dataAll+"</body></HTML>", "text/html", "UTF-8", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the preference has never been set, the default language string resource is used.
        language = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", getString(R.string.pref_default_language));
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // This must come before setContentView, because inflation resolves strings against the
        // configuration that is current at that moment.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.activity_item_article);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        analytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        final ArrayList list = (ArrayList) getIntent().getBundleExtra("extra").getSerializable("list");
        position = intent.getIntExtra("position",0);
        // hasExtra is checked first because getStringExtra returns null for a missing extra.
        // ArticlesFragment sends "noclick", so opening from the list logs nothing here.
        if (intent.hasExtra("notification") && intent.getStringExtra("notification").equals("click")) {
            AppController.getInstance().trackEvent("Push", "Push Click", "Push Click");
            // The Firebase event is logged only when an analytics instance was obtained.
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Push");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Push Click");
                analytics.logEvent("Push_Click", bundle);
            }
        }
        articleId = ((FeedArticle) list.get(position)).getId();
        title = ((FeedArticle) list.get(position)).getTitle();
        // Position must be a valid index here; the title and content of that item drive the
        // toolbar, screen tracking and the page body.
        content = ((FeedArticle) list.get(position)).getContent();
        Log.d("myLogs", "Id article: " + ((FeedArticle) list.get(position)).getId());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml(title));
        AppController.getInstance().trackScreenView(title);
        nextButton = (Button) findViewById(R.id.btnNext);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        loadContent();
        // Hidden on the last item; for a 3-item list that is position 2.
        if (position == list.size()-1) nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position++;
                Bundle extras = new Bundle();
                extras.putSerializable("list", list);
                Intent i = new Intent(FeedArticleItemActivity.this, FeedArticleItemActivity.class);
                i.putExtra("extra", extras);
                i.putExtra("position",position);
                // The relaunch carries no "notification" extra, so moving to later items never
                // logs another push click.
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
