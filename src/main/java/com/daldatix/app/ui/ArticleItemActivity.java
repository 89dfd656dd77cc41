/*
 * Shows one article from a serialized list passed in the launching intent, and moves forward
 * through that list by relaunching itself. onCreate reads the list from the "extra" bundle and the
 * index from "position", uses the article's HTML title for the toolbar and the screen-view report,
 * and sets up the WebView. The next button hands the same list, the next index and the session id
 * to a fresh instance and finishes this one, so the back stack holds one article screen instead of
 * one per article.
 */
package com.daldatix.app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.daldatix.app.AppController;
import com.daldatix.app.R;
import com.daldatix.app.model.Article;

import java.util.ArrayList;

public class ArticleItemActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private int position;
    private WebView webView;
    private Button nextButton;
    private String title = "";
    private String sessionId = "";
    private int articleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_article);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();
        // The bundle must be present and position must be a valid index into the list, otherwise
        // this line or the list lookups below throw before any view is set up.
        final ArrayList list = (ArrayList) getIntent().getBundleExtra("extra").getSerializable("list");
        position = intent.getIntExtra("position",0);
        sessionId = intent.getStringExtra(getString(R.string.key_session_id));
        articleId = ((Article) list.get(position)).getId();
        title = ((Article)list.get(position)).getTitle();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title may hold HTML tags or entities, so Html.fromHtml turns it into styled text for
        // the action bar.
        getSupportActionBar().setTitle(Html.fromHtml(title));
        AppController.getInstance().trackScreenView(title);
        nextButton = (Button) findViewById(R.id.btnNext);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // From API 11 on, the WebView is switched to a software rendering layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // On the last item there is nothing to move to, so the button is hidden; for a 5-item list
        // this happens at position 4.
        if (position == list.size()-1) nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position++;
                Bundle extras = new Bundle();
                extras.putSerializable("list", list);
                Intent i = new Intent(ArticleItemActivity.this, ArticleItemActivity.class);
                i.putExtra("extra", extras);
                i.putExtra("position",position);
                i.putExtra(getString(R.string.key_session_id), sessionId);
                startActivity(i);
                // Finishing after starting the next instance replaces this screen rather than
                // stacking a new one on top of it.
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
                // Plays the right-in/right-out pair, the reverse of the left-in/left-out
                // transition used when the screen opens.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
