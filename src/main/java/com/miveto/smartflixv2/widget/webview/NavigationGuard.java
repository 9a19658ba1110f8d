/*
 * Checked before a URL is loaded. The scheme test runs first, so a non-web URL is refused silently
 * even when offline. Only a refusal for lack of a network can show the error view, and only when
 * the caller asks for it.
 */
package com.miveto.smartflixv2.widget.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import com.miveto.smartflixv2.R;
import com.miveto.smartflixv2.web.BrowserFragment;
import com.miveto.smartflixv2.widget.AdvancedWebView;

/**
 * Decides whether a URL may be loaded: an http or https URL while the device is connected.
 */
public class NavigationGuard {

    private final BrowserFragment fragment;
    private final AdvancedWebView webView;

    public NavigationGuard(BrowserFragment fragment, AdvancedWebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * @param showError whether a refusal for want of a network shows the fragment's error view
     */
    @SuppressWarnings("deprecation")
    public boolean isAllowed(String url, boolean showError) {
        if (!URLUtil.isNetworkUrl(url)) {
            return false;
        }
        Context context = webView.getContext();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }
        if (showError) {
            fragment.showEmptyView(context.getString(R.string.no_connection));
        }
        return false;
    }
}
