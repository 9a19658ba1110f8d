/*
 * Built from the fragment's views and its WebView, and installed as the WebView's chrome client.
 * It only changes visibility, progress and layout, and WebView calls its methods on the UI thread.
 */
package com.miveto.smartflixv2.widget.webview;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miveto.smartflixv2.web.BrowserFragment;
import com.miveto.smartflixv2.widget.AdvancedWebView;

/**
 * Shows the load progress, opens the file picker for a page's file input, and shows a page's
 * full-screen video over the fragment's layout.
 */
public class BrowserChromeClient extends WebChromeClient {

    private final FrameLayout rootLayout;
    private final AdvancedWebView webView;
    private final SwipeRefreshLayout swipeRefresh;
    private final ProgressBar progressBar;

    /**
     * Set only while a full-screen view is shown, so onHideCustomView can remove that same view.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    public BrowserChromeClient(BrowserFragment fragment, FrameLayout rootLayout, AdvancedWebView webView,
                               SwipeRefreshLayout swipeRefresh, ProgressBar progressBar) {
        this.rootLayout = rootLayout;
        this.webView = webView;
        this.swipeRefresh = swipeRefresh;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Below 100 the bar shows the percentage, so 40 gives a visible bar at 40. At 100 the bar
        // hides and any pull-to-refresh spinner stops, because the page has loaded.
        if (progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        } else {
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        webView.openFileChooser(filePathCallback);
        // Returning true takes ownership of the callback, which AdvancedWebView answers from
        // onActivityResult.
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        // The refresh layout is hidden, and the full-screen view fills the root layout in its
        // place until onHideCustomView.
        swipeRefresh.setVisibility(View.GONE);
        rootLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        rootLayout.removeView(customView);
        customView = null;
        swipeRefresh.setVisibility(View.VISIBLE);
        // The WebView is told last, after the normal layout is back.
        customViewCallback.onCustomViewHidden();
    }
}
