/*
 * Two callbacks, run on the UI thread after AdvancedWebView's bridge posts them.
 */
package com.miveto.smartflixv2.widget.listener;

/**
 * The toolbar actions that the page's script calls through AdvancedWebView's bridge.
 */
public interface WebViewActionListener {

    void onMenuClick();

    void onHomeClick();
}
