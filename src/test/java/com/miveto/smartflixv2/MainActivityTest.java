/*
 * Robolectric tests for MainActivity, its BrowserFragment and the WebView clients, driven through
 * the shadows of the activity, WebView and connectivity service. The static fields hold the
 * objects from the latest start() and are also read by HandOffTest. Each test therefore calls
 * start before using them, and a second start within a test replaces them. Helpers idle the main
 * looper wherever the code under test posts work, such as the script bridge's toolbar actions.
 */
package com.miveto.smartflixv2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miveto.smartflixv2.activity.MainActivity;
import com.miveto.smartflixv2.web.BrowserFragment;
import com.miveto.smartflixv2.widget.AdvancedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(); they are static so that HandOffTest can reach them through static imports.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    static BrowserFragment fragment;
    static AdvancedWebView webView;
    static ShadowWebView web;

    /**
     * Starts MainActivity as the launcher does, with the given URL (or none) as the intent's data.
     */
    static void start(String url) {
        // ACTION_MAIN with no data stands for a launcher start; ACTION_VIEW carries the URL as
        // intent data, which MainActivity stores as the pending URL.
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // fragment and its WebView exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        webView = fragment.webView;
        web = shadowOf(webView);
    }

    static boolean toolbarShows() {
        // Toolbar changes can be posted, so queued work runs before the action bar is read.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportActionBar().isShowing();
    }

    static boolean shows(int id) {
        // Only VISIBLE counts; GONE and INVISIBLE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startLoadsStartUrlWithSettingsAndFollowsTheFragmentLifecycle() {
        start(null);
        assertEquals(AppSettings.START_URL, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(toolbarShows());

        // The fragment must pass pause, resume and destroy on to the WebView.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void intentUrlWinsOverStartUrlUnlessItIsNoWebUrl() {
        start("https://example.org/video");
        assertEquals("https://example.org/video", web.getLastLoadedUrl());

        // A second start in the same test builds a new activity; the ftp URL is refused, so the
        // start URL loads.
        start("ftp://example.org/file");
        assertEquals(AppSettings.START_URL, web.getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkNothingLoadsAndRetryLoadsCurrentUrl() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before start so that the very first load already finds no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("https://example.org/video");

        // Expects nothing loaded, the loading view gone and the empty view showing the
        // no-connection message.
        assertNull(web.getLastLoadedUrl());
        assertFalse(shows(R.id.loading));
        assertTrue(shows(R.id.empty_view));
        assertEquals(context.getString(R.string.no_connection), ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(AppSettings.START_URL, web.getLastLoadedUrl());
    }

    @Test
    public void pageEventsReachTheFragment() {
        start(null);
        WebViewClient client = web.getWebViewClient();
        WebChromeClient chrome = web.getWebChromeClient();
        // The first page start shows a hidden toolbar; after the toolbar is hidden again, a later
        // start leaves it hidden.
        activity.hideToolbar();
        client.onPageStarted(webView, AppSettings.START_URL, null);
        assertTrue(toolbarShows());
        activity.hideToolbar();
        client.onPageStarted(webView, AppSettings.START_URL, null);
        assertFalse(toolbarShows());

        chrome.onProgressChanged(webView, 40);
        assertTrue(shows(R.id.progressbar));
        assertEquals(40, fragment.progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertFalse(shows(R.id.progressbar));

        // A finished page hides both the loading view and the empty view.
        fragment.showEmptyView("erro");
        client.onPageFinished(webView, AppSettings.START_URL);
        assertFalse(shows(R.id.loading));
        assertFalse(shows(R.id.empty_view));
        // History is not cleared without a new intent, and while the history is empty the title
        // stays the app name.
        assertFalse(web.wasClearHistoryCalled());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        // Once the history has an entry, the title follows the WebView's title.
        web.pushEntryToHistory("https://example.com/other");
        client.onPageFinished(webView, "https://example.com/other");
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }

    @Test
    public void newIntentLoadsItsUrlAndClearsHistoryOnceItFinishes() {
        start(null);
        // The new intent's URL loads at once, and the history is cleared only when that page
        // finishes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/new")));
        assertEquals("https://example.org/new", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView, "https://example.org/new");
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void backWalksTheHistoryThenLeaves() {
        start(null);
        // When canGoBack is true, back calls goBack once and the activity stays; when it is false,
        // the activity finishes.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsAndStopsWhenThePageHasLoaded() {
        start(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        assertTrue(swipe.isEnabled());
        swipe.setRefreshing(true);
        // onRefresh reloads once, and progress 100 ends the spinner set just before.
        fragment.onRefresh();
        assertEquals(1, web.getReloadInvocations());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void fileInputOpensThePickerAndThePickOrCancelReachesThePage() {
        start(null);
        ShadowActivity shadowActivity = shadowOf(activity);
        List<Uri[]> received = new ArrayList<>();
        // Collects every answer, so two picks give two entries.
        ValueCallback<Uri[]> callback = received::add;
        Uri picked = Uri.parse("content://files/1");

        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult hands the picker's result back through the activity; the callback must get
        // an array holding the picked Uri.
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled pick must hand the callback null.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(2, received.size());
        assertEquals(picked, received.get(0)[0]);
        assertNull(received.get(1));
    }

    @Test
    public void fullScreenVideoCoversTheFragmentAndComesBack() {
        start(null);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback only flips a flag, which shows whether onCustomViewHidden was called.
        web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout root = fragment.rootLayout;
        // The video's parent must be the fragment's root layout, with the refresh container
        // hidden.
        assertEquals(root, video.getParent());
        assertFalse(shows(R.id.swipe_container));

        web.getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertTrue(shows(R.id.swipe_container));
        assertTrue(hidden[0]);
    }

    @Test
    public void pageScriptHidesAndShowsTheToolbarThroughTheBridge() throws Exception {
        start(null);
        // The bridge is looked up under the same name the page's script uses.
        Object bridge = web.getJavascriptInterface("ToolbarBridge");
        java.lang.reflect.Method menu = bridge.getClass().getMethod("onMenuClick");
        // setAccessible is needed because the bridge is an anonymous class, which is not public,
        // so its methods cannot otherwise be invoked by reflection from here.
        menu.setAccessible(true);
        menu.invoke(bridge);
        // Menu hides the toolbar and home shows it again, each check made after the posted action
        // runs.
        assertFalse(toolbarShows());
        java.lang.reflect.Method home = bridge.getClass().getMethod("onHomeClick");
        home.setAccessible(true);
        home.invoke(bridge);
        assertTrue(toolbarShows());
    }

    @Test
    public void shareSendsTitleAppNameAndStoreLinkThroughAChooser() {
        start(null);
        // A history entry gives the WebView a page title for the share text.
        web.pushEntryToHistory("https://example.com/filme");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the intent that the chooser wraps.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(webView.getTitle()));
        // The text must start with the page title and end with the app name and the store link.
        assertTrue(text, text.endsWith(activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=com.miveto.smartflixv2"));
    }
}
