/*
 * Builds the training page. It inflates the layout and wires a VideoEnabledChromeClient to the
 * page's web view, its two layouts and a separately inflated loading view, then loads the guide
 * page. The client's toggle listener forwards full-screen changes to the parent TabsFragment,
 * which hides or shows its tabs.
 */
package com.daldatix.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldatix.app.R;
import com.daldatix.app.VideoEnabledChromeClient;
import com.daldatix.app.VideoEnabledWebView;

/**
 * The training tab: the guide page in a video-enabled WebView. A full-screen video hides the
 * tabs and the toolbar until it leaves full screen.
 */
public class InfoVideoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_webview_test, container, false);
        VideoEnabledWebView webView = (VideoEnabledWebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        View nonVideoLayout = rootView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) rootView.findViewById(R.id.videoLayout);
        // Inflated with no parent, so it is attached only when the chrome client hands it to
        // WebView as the video loading view.
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);
        VideoEnabledChromeClient videoChromeClient = new VideoEnabledChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        videoChromeClient.setOnFullscreenToggleListener(new VideoEnabledChromeClient.OnFullscreenToggleListener() {
            @Override
            public void onFullscreenToggled(boolean isFullscreen) {
                // Precondition: this fragment is a child of TabsFragment; if it is hosted anywhere
                // else, the cast or the call fails.
                TabsFragment tabsFragment = (TabsFragment) getParentFragment();
                if (isFullscreen) {
                    tabsFragment.hideTabs();
                } else {
                    tabsFragment.showTabs();
                }
            }
        });
        // The chrome client is set before loadUrl so full-screen requests from the first load
        // already reach it.
        webView.setWebChromeClient(videoChromeClient);
        webView.loadUrl("http://site.example/guide/");
        return rootView;
    }
}
