/*
 * Hosts a demo page in a WebView and switches between the page, a progress bar and a no-internet
 * layout depending on connectivity. onCreateView starts the WebView hidden. Its client reveals it
 * when a page finishes with a network up, and its chrome client shows and fills the progress bar
 * while the page loads. Each link the page tries to open is parsed for its "action" and "name"
 * query values and reported to three trackers. Then http and https links open in an external app
 * through ACTION_VIEW, and other schemes load in the WebView. context is set in onAttach, cleared
 * in onDetach, and read by the connectivity check and the page loader.
 */
package com.daldatix.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.daldatix.app.AppController;
import com.daldatix.app.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class InfoDemoFragment extends Fragment {

    private WebView webView;
    private LinearLayout noInternetLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private String currentUrl = "";
    private FirebaseAnalytics analytics;
    /**
     * Non-null only between onAttach and onDetach.
     */
    private Context context;

    /**
     * With no context it reports a network as available. Otherwise it returns true only when an
     * active network exists and is connected.
     */
    private boolean isNetworkAvailable() {
        boolean isNetwork = true;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isNetwork = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return isNetwork;
    }

    // Splits "key=value" pairs separated by '&'; parts without '=' are skipped
    public static Map<String, String> parseQuery(final String query) {
        // For example, "action=open&name=x&flag" gives {action=open, name=x}. With "a=b=c" only
        // "b" is kept as the value. For a repeated key, the last pair wins.
        final String parts[] = query.split("&");

        final Map<String, String> data = new HashMap<String, String>();

        for (final String part : parts) {
            final String[] pair = part.split("=");
            if (pair.length > 1) {
                data.put(pair[0], pair[1]);
            }
        }
        return data;
    }

    private void loadDemoPage() {
        // Requires context to be non-null; the app's package name goes in as the source query
        // value.
        webView.loadUrl("https://landing.example/forex-landing/demo.php?source=" + context.getApplicationContext().getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_demo, container, false);
        // The logger is captured by the WebViewClient below and reports the viewed-content event
        // on every intercepted link.
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        analytics = FirebaseAnalytics.getInstance(context);
        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.linNoInternet);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressText = (TextView) rootView.findViewById(R.id.textViewPb);
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // Connectivity is checked again when loading ends, because onPageFinished also
                // fires for failed loads. When offline, the page and progress UI are hidden and
                // the layout with the repeat button is shown.
                if (isNetworkAvailable()) {
                    noInternetLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    noInternetLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String action = "";
                String name = "";
                Map<String, String> query_pairs = parseQuery(url.substring(url.indexOf('?') + 1));
                for (Map.Entry<String, String> entry : query_pairs.entrySet()) {
                    String k = entry.getKey(), v = entry.getValue();
                    if (k.equals("action")) action = v;
                    if (k.equals("name")) name = v;
                }
                // All three trackers are called for every intercepted link, whatever its scheme,
                // before the scheme is checked.
                AppController.getInstance().trackEvent("Переход на брокера", action, name);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Переход на брокера");
                bundle.putString("action", action);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "click-ads");
                analytics.logEvent("click_ads", bundle);
                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, name);
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, action);
                logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params);
                if (url == null) return false;
                // Returning true stops the WebView from loading the link, since the external
                // viewer handles it; returning false lets the WebView load it itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                } else {
                    return false;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // While offline, progress updates are ignored; the no-internet layout shown by
                // onPageFinished stays in place.
                if (isNetworkAvailable()) {
                    // The progress views are shown only on the first update below 100 while they
                    // are hidden. For example, 10 shows the bar, 60 only advances it, and 100
                    // hides both views again.
                    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        noInternetLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        progressText.setVisibility(ProgressBar.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                    if (progress == 100) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        progressText.setVisibility(ProgressBar.GONE);
                    }
                }
            }
        });
        loadDemoPage();
        Button buttonRepeat = (Button) rootView.findViewById(R.id.btnRepeat);
        // Repeat reloads the same demo URL, and the page-finished check then decides between the
        // page and the offline layout again.
        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDemoPage();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        this.context = mContext;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }
}
