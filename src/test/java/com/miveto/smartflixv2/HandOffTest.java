/*
 * Robolectric tests that drive BrowserFragment through the WebView's clients and download
 * listener, then check what it starts, shows and queues. They share MainActivityTest's static
 * activity, fragment and WebView fields, which start() sets afresh, so each test calls start
 * first. Dialogs, started activities, permission requests and DownloadManager requests are read
 * back from Robolectric shadows. The main looper is idled wherever the code under test posts its
 * work.
 */
package com.miveto.smartflixv2;

import static com.miveto.smartflixv2.MainActivityTest.activity;
import static com.miveto.smartflixv2.MainActivityTest.start;
import static com.miveto.smartflixv2.MainActivityTest.web;
import static com.miveto.smartflixv2.MainActivityTest.webView;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/**
 * Jobs that run on BrowserFragment's own code: link hand-off, the .mp4 dialog and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

    @Test
    public void chosenLinksOpenInTheirAppsAndThePageReloads() {
        start(null);
        WebViewClient client = web.getWebViewClient();
        // Each row pairs a link with the package that its hand-off intent must name.
        String[][] links = {
                {"https://www.youtube.com/watch?v=1", "com.android.chrome"},
                {"https://googleads.g.doubleclick.net/ad", "com.android.chrome"},
                {"https://www.instagram.com/p/1", "com.instagram.android"},
                {"https://m.facebook.com/page", "com.facebook.katana"},
                {"https://t.me/channel", "org.telegram.messenger"},
        };
        for (String[] link : links) {
            // True means the WebView does not load the link itself; the hand-off intent is the
            // next activity started.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse(link[0]), intent.getData());
            assertEquals(link[1], intent.getPackage());
        }
        // Expects one reload per handed-off link, five in all.
        assertEquals(links.length, web.getReloadInvocations());

        // A short link returns false, so it still loads in the WebView, and a view intent for it
        // is also started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://bit.ly/abc"));
        assertEquals(Uri.parse("https://bit.ly/abc"), shadowOf(activity).getNextStartedActivity().getData());
        // An ordinary page loads in place and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLinkWhoseAppIsMissingOpensInAnyAppThatViewsIt() {
        start(null);
        Uri uri = Uri.parse("https://www.youtube.com/watch?v=1");
        ResolveInfo browser = new ResolveInfo();
        // Registers one app that can view the link, but no app for any named package.
        browser.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.View"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), browser);
        // With checkActivities on, starting an intent that no activity resolves throws. The code
        // must therefore fall back to an intent with no package, which the registered app
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, uri.toString()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, intent.getData());
        assertNull(intent.getPackage());
    }

    @Test
    public void mp4LinkOffersAppsThatGetTheVideoOrAnInstallPrompt() {
        start(null);
        String video = "https://example.com/movie.mp4";
        // The video link is not loaded; a dialog of app cards opens instead.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, video));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Card i and package i belong together, one app per card.
        int[] cards = {R.id.cast_1, R.id.cast_2, R.id.down_1, R.id.down_2};
        String[] packages = {"com.instantbits.cast.webvideo", "com.instantbits.cast.dcast", "com.dv.adm", "com.mxtech.videoplayer.ad"};

        // With no app installed, each card opens an install prompt whose positive button opens the
        // package's store page.
        for (int i = 0; i < cards.length; i++) {
            dialog.findViewById(cards[i]).performClick();
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the click posted before the started activity is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(Uri.parse("market://details?id=" + packages[i]), shadowOf(activity).getNextStartedActivity().getData());
        }

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Installs each app with a launcher activity; after that, the same card starts the app
        // directly with the video URL and its type.
        for (int i = 0; i < cards.length; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = packages[i];
            packageManager.installPackage(app);
            ComponentName launcher = new ComponentName(packages[i], packages[i] + ".Main");
            packageManager.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(launcher, filter);

            dialog.findViewById(cards[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(packages[i], intent.getPackage());
            assertEquals(Uri.parse(video), intent.getData());
            assertEquals("video/mp4", intent.getType());
        }

        // The back icon closes the dialog.
        dialog.findViewById(R.id.ic_back).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadWithoutPermissionExplainsAndAsksForIt() {
        start(null);
        // The content disposition is null and no storage permission is granted, so an explanation
        // dialog must come before any system permission request.
        web.getDownloadListener().onDownloadStart("https://example.com/a.zip", "agent", null, "application/zip", 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Expects request code 1 for storage write, and no download queued while the permission is
        // missing.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void downloadTakesTheServersFileNameElseGuessesItAndToastsTheResult() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /quoted answer with a quoted file name, paths starting with
            // /bare with an unquoted one, and any other path with no Content-Disposition at all.
            if (path.startsWith("/quoted")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"relatorio final.pdf\"");
            } else if (path.startsWith("/bare")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=dados.csv");
            }
            // A length of -1 sends headers with no body, which is all the HEAD lookup needs.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            start(null);
            // With the permission granted, downloads skip the explanation dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The third path gets no header, so its expected name is the URL's last segment.
            String[][] downloads = {
                    {base + "/quoted/get?id=1", "relatorio final.pdf"},
                    {base + "/bare/get?id=2", "dados.csv"},
                    {base + "/files/filme.zip", "filme.zip"},
            };
            ShadowDownloadManager downloadManager = shadowOf(downloadManager());
            for (int i = 0; i < downloads.length; i++) {
                web.getDownloadListener().onDownloadStart(downloads[i][0], "agent", null, null, 0);
                // The count is still i right after the call, because the request is queued only
                // when the background lookup answers; this shows the UI thread did not wait for
                // it.
                assertEquals("the UI thread waited for the name lookup", i, downloadManager.getRequestCount());
                awaitFileNameLookup();
                DownloadManager.Request request = downloadManager.getRequest(i);
                assertEquals(Uri.parse(downloads[i][0]), shadowOf(request).getUri());
                // The destination's last segment is the saved file name.
                assertEquals(downloads[i][1], shadowOf(request).getDestination().getLastPathSegment());
                assertEquals(activity.getString(R.string.download_done), ShadowToast.getTextOfLatestToast());
            }

            // A data: URL ends with nothing more queued and the failure toast shown.
            web.getDownloadListener().onDownloadStart("data:text/plain,oi", "agent", null, null, 0);
            awaitFileNameLookup();
            assertEquals(downloads.length, downloadManager.getRequestCount());
            assertEquals(activity.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** Waits until the background name lookup posts its answer, then runs it on the UI thread. */
    private static void awaitFileNameLookup() throws InterruptedException {
        // Polls every 10 ms, at most 500 times or about 5 seconds, while the main looper has
        // nothing queued. If nothing ever arrives it stops waiting, and the caller's checks fail.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static DownloadManager downloadManager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
