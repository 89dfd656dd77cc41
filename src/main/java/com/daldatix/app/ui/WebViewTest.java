/*
 * Loads a web guide page in a VideoEnabledWebView and lets embedded video go full screen through
 * VideoEnabledChromeClient. The client gets the normal layout, the video container, a loading view
 * and the WebView; when it reports a full-screen change, the activity sets or clears the window's
 * full-screen and keep-screen-on flags. Back presses go first to the client, then to the page
 * history, and only then close the activity.
 */
package com.daldatix.app.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.daldatix.app.R;
import com.daldatix.app.VideoEnabledChromeClient;
import com.daldatix.app.VideoEnabledWebView;

public class WebViewTest extends AppCompatActivity {

    private VideoEnabledChromeClient videoChromeClient;
    private VideoEnabledWebView webView;

    // Восстановление экрана при возврате
    @Override
    public void onBackPressed() {

        // A true result from the client ends handling here; otherwise Back walks the WebView
        // history before closing the activity.
        if (!videoChromeClient.onBackPressed()) {

            if (webView.canGoBack())
                webView.goBack();
            else
                super.onBackPressed();

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_test);

        // The layout must declare this view as a VideoEnabledWebView, or the cast fails.
        webView = (VideoEnabledWebView) findViewById(R.id.webView);

        // Включим веб панель
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);

        // Инициализация видео перехватчика
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // onProgressChanged is overridden with an empty body, so progress updates are ignored.
        videoChromeClient = new VideoEnabledChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        };

        // Включение полноэкранного режима видео
        videoChromeClient.setOnFullscreenToggleListener(new VideoEnabledChromeClient.OnFullscreenToggleListener() {
            @Override
            public void onFullscreenToggled(boolean isFullscreen) {

                // Entering full screen ORs both flags in and dims the system bars with low-profile
                // mode on API 14 and later; leaving clears the same flags with AND NOT and makes
                // the bars visible again.
                if (isFullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });

        webView.setWebChromeClient(videoChromeClient);

        // Вызов страницы
        webView.loadUrl("http://site.example/guide/");

    }
}
