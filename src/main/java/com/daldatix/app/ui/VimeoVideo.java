/*
 * Video screen that embeds the given address in an iframe inside a WebView page built in code,
 * with caching off, and pauses and resumes the WebView along with the activity.
 */
package com.daldatix.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.daldatix.app.R;

public class VimeoVideo extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_vimeo);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");

        webView = (WebView) findViewById(R.id.videoView);
        // JavaScript is enabled for the player page loaded inside the iframe.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Отключим кеширование
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The address passed in the url extra is played. Without one the built-in video is shown.
        String videoUrl = url != null ? url : "https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/3235/5/141175143/422644195.mp4?token=VIMEO_TOKEN_PLACEHOLDER";
        // A padding-bottom of 56.25% is 9/16 of the width, so the container keeps a 16:9 box: at
        // 400 px wide it is 225 px tall, and the absolutely placed iframe fills it.
        String html = "<style>iframe { padding: 0; margin: 0; } .embed-container { padding: 0; margin: 0; position: relative; padding-bottom: 56.25%; height: 0; overflow: hidden; max-width: 100%; height: auto; } .embed-container iframe, .embed-container object, .embed-container embed { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }</style><body style=\"margin: 0; padding: 0\"><div class='embed-container'><iframe src='" + videoUrl + "' frameborder='0' webkitAllowFullScreen mozallowfullscreen allowFullScreen></iframe></div></body>";
        webView.loadDataWithBaseURL("", html, "text/html","UTF-8", "");

    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the WebView suspend its page work while the activity is
        // not in the foreground.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
