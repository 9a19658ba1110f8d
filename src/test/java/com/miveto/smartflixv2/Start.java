/*
 * Drives MainActivity under Robolectric from a system property, then replays the page-load
 * callbacks a real WebView would send for whatever URL the activity requested. Once the main
 * looper is drained, it prints the resulting title, toolbar and view states instead of asserting
 * on them.
 */
package com.miveto.smartflixv2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.miveto.smartflixv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start: MainActivity launched with -Durl as its intent's data; the WebView's part for
 * the page it was asked to load is played as a real WebView would, then the screen is printed.
 * Not part of the test run (mvn test -Dtest=Start -Durl=...).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String url = System.getProperty("url");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // A missing or empty property falls back to a plain ACTION_MAIN launch with no data URI.
        if (url != null && !url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // setup() runs the create, start and resume steps, so any load the activity triggers there
        // has already been recorded by the shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.scrollable);
        ShadowWebView web = shadowOf(webView);
        // This is null when nothing was loaded, and then the callback replay below is skipped.
        String loaded = web.getLastLoadedUrl();
        if (loaded != null) {
            // The order is started, then 100 percent progress, then finished, as a real WebView
            // reports it; the favicon is passed as null.
            web.getWebViewClient().onPageStarted(webView, loaded, null);
            web.getWebChromeClient().onProgressChanged(webView, 100);
            web.getWebViewClient().onPageFinished(webView, loaded);
        }
        // Running the queued main-looper tasks lets work posted by the callbacks reach the views
        // before they are printed.
        shadowOf(getMainLooper()).idle();
        System.out.println("MainActivity loaded: " + loaded);
        System.out.println("title: " + activity.getTitle());
        System.out.println("toolbar: " + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        System.out.println("loading view: " + shown(activity.findViewById(R.id.loading)));
        System.out.println("error view: " + shown(activity.findViewById(R.id.empty_view)));
    }

    /**
     * Both INVISIBLE and GONE are reported as hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
