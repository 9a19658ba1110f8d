/*
 * Holds one launch URL for the whole app: MainActivity stores it on create, and the first read
 * takes it, so every later read gets null until a new URL is stored.
 */
package com.miveto.smartflixv2;

import android.app.Application;

public class App extends Application {

    /**
     * The URL that launched the app, loaded instead of the start URL.
     */
    private String pendingUrl;

    public void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /**
     * Hands the pending URL out once.
     */
    public String getPendingUrl() {
        String url = pendingUrl;
        pendingUrl = null;
        return url;
    }
}
