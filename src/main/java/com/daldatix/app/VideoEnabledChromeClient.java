/*
 * Swaps between a page's normal layout and a full-screen video view handed over by WebView. When
 * the page asks for full screen, onShowCustomView stores the view and its callback, hides
 * nonVideoLayout and fills videoLayout with the video. onHideCustomView undoes that, tells WebView
 * through the stored callback and clears the stored references. isVideoFullscreen links the two,
 * so a hide without a show does nothing, and onBackPressed gives the host the same way out. The
 * listener is told after each switch.
 */
package com.daldatix.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in videoLayout in place of nonVideoLayout, with loadingView
 * while the video loads, and tells the listener when full screen starts and ends.
 */
public class VideoEnabledChromeClient extends WebChromeClient {

    public interface OnFullscreenToggleListener {
        void onFullscreenToggled(boolean isFullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnabledWebView webView;
    /**
     * True from onShowCustomView until onHideCustomView; videoView and videoViewCallback are set
     * only while it is true.
     */
    private boolean isVideoFullscreen;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private OnFullscreenToggleListener onFullscreenToggleListener;

    public VideoEnabledChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnFullscreenToggleListener(OnFullscreenToggleListener listener) {
        this.onFullscreenToggleListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE, unlike GONE, keeps the page's layout space, so the page returns at the same
        // size.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (onFullscreenToggleListener != null) onFullscreenToggleListener.onFullscreenToggled(true);
    }

    @Override
    public void onHideCustomView() {
        // A hide with no matching show returns here, so the callback and the listener are not
        // called twice.
        if (!isVideoFullscreen) return;
        isVideoFullscreen = false;
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // The callback may be null, as when a caller passes none to onShowCustomView.
        if (videoViewCallback != null) videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        // Focus goes back to the page once the video view has been removed.
        webView.requestFocus();
        if (onFullscreenToggleListener != null) onFullscreenToggleListener.onFullscreenToggled(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }

    /**
     * Leaves full screen if a video is in it. Returns whether back was used up by that.
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
