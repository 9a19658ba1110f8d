/*
 * Wraps WebView so that one Listener hears page starts, finishes, errors and downloads, while any
 * client given to setWebViewClient still receives the same events. setListener must run before
 * openFileChooser, because the picker is started from the fragment that setListener stores. A file
 * chooser's callback is held from openFileChooser until onActivityResult answers it once.
 * handleDownload is static and needs only a Context.
 */
package com.miveto.smartflixv2.widget;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.miveto.smartflixv2.widget.listener.WebViewActionListener;

/**
 * A WebView that reports page events and downloads to a Listener, hands a picked file back to the
 * page, and lets the page's script call the toolbar actions.
 */
public class AdvancedWebView extends WebView {

    /**
     * Receives the events that setListener's client and download listener forward;
     * onExternalPageRequest is never called from this class.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

        void onExternalPageRequest(String url);
    }

    /**
     * The request code of the file picker for a page's file input.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * The name under which the page's script finds the toolbar actions, as
     * ToolbarBridge.onMenuClick() and ToolbarBridge.onHomeClick().
     */
    private static final String TOOLBAR_BRIDGE = "ToolbarBridge";

    private Fragment fragment;
    private Listener listener;
    /**
     * Starts as a plain WebViewClient, so the wrapper from setListener always has a target to
     * forward to, even if setWebViewClient is never called.
     */
    private WebViewClient customClient = new WebViewClient();
    private ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Fragment fragment, final Listener listener) {
        this.fragment = fragment;
        this.listener = listener;
        // For each page event the wrapper tells the listener first and then the kept client. It is
        // installed through super so that the override below does not take it as the kept client.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
                customClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
                customClient.onPageFinished(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
                customClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link handling is left wholly to the kept client; the listener hears nothing
                // here.
                return customClient.shouldOverrideUrlLoading(view, url);
            }
        });
        // The method reference matches DownloadListener's five arguments one for one.
        setDownloadListener(listener::onDownloadRequested);
    }

    /**
     * Keeps the client, which the one set by setListener calls for every page event.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Before setListener the client is installed directly. After setListener the wrapper stays
        // installed and only its forwarding target changes, so setWebViewClient and setListener
        // may be called in either order.
        if (listener == null) {
            super.setWebViewClient(client);
        }
        customClient = client;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    /**
     * Installs on the WebView the bridge through which the page's script calls the toolbar
     * actions; each call reaches the listener on the UI thread.
     */
    public void setActionListener(final WebView webView, final WebViewActionListener actionListener) {
        // The page can reach only the methods marked @JavascriptInterface.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onMenuClick() {
                // The page's calls arrive on a WebView background thread, not the UI thread, so
                // each action is posted to the view's queue before it touches any view.
                webView.post(actionListener::onMenuClick);
            }

            @JavascriptInterface
            public void onHomeClick() {
                webView.post(actionListener::onHomeClick);
            }
        }, TOOLBAR_BRIDGE);
    }

    /**
     * Opens a file picker from the fragment for the page's file input; onActivityResult hands the
     * pick to the callback.
     */
    @SuppressWarnings("deprecation")
    public void openFileChooser(ValueCallback<Uri[]> callback) {
        // Kept until onActivityResult answers it; a later call replaces it.
        fileUploadCallback = callback;
        // Any openable file of any type may be picked.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        fragment.startActivityForResult(intent, REQUEST_CODE_FILE_PICKER);
    }

    /**
     * Hands the file picked for the page's file input back to the page: the picked Uri, or none
     * when the pick was cancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes, or with no callback waiting, are ignored.
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        Uri picked = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        fileUploadCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
        // Cleared so the callback is answered at most once and a repeated result is ignored.
        fileUploadCallback = null;
    }

    /**
     * Ends the WebView for good.
     */
    public void onDestroy() {
        destroy();
    }

    /**
     * Queues the file with DownloadManager, saved under fileName in the public Downloads folder.
     *
     * @return whether the download could be queued
     */
    public static boolean handleDownload(Context context, String url, String fileName) {
        try {
            // DownloadManager.Request throws IllegalArgumentException for a URI that is not http
            // or https, so a data: URL lands in the catch and the method returns false.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The notification shows while the file downloads and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
