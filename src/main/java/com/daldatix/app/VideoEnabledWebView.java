/*
 * A plain WebView subclass with the constructors used from code and from layout XML; it adds no
 * behavior of its own.
 */
package com.daldatix.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that VideoEnabledChromeClient shows full-screen videos for.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
