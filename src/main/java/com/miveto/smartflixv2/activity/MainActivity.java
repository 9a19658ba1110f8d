/*
 * Hosts one BrowserFragment in R.id.container and passes activity events to it: launch and
 * new-intent URLs, the back key and the share menu item. The fragment and its WebView call back
 * into the public toolbar, loading and title methods. Every method other than onCreate reads the
 * fragment field, which onCreate sets, so none of them may run before onCreate.
 */
package com.miveto.smartflixv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.miveto.smartflixv2.App;
import com.miveto.smartflixv2.AppSettings;
import com.miveto.smartflixv2.R;
import com.miveto.smartflixv2.web.BrowserFragment;

public class MainActivity extends AppCompatActivity {

    private BrowserFragment fragment;

    public static boolean hasHidingToolbar() {
        return AppSettings.HIDE_TOOLBAR;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Right after the layout, the launch intent's data string becomes the pending URL;
        // getDataString is null for a launch without data, so a launcher start leaves no pending
        // URL.
        setContentView(R.layout.activity_main);
        ((App) getApplication()).setPendingUrl(getIntent().getDataString());
        fragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // After a re-creation the fragment manager restores the earlier fragment, so a new one is
        // added only on first creation; adding one every time would stack two browsers in the
        // container.
        if (fragment == null) {
            fragment = BrowserFragment.newInstance(AppSettings.START_URL);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data, such as a plain relaunch, leaves the current page alone.
        if (intent.getData() != null) {
            fragment.setCurrentUrl(intent.getDataString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // earlier page.
        if (fragment.webView.canGoBack()) {
            fragment.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            fragment.shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToolbar(BrowserFragment fragment) {
        getSupportActionBar().show();
    }

    public void hideToolbar() {
        getSupportActionBar().hide();
    }

    public void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

    /**
     * Shows the title of the page that the WebView went to.
     */
    public void onPageChanged() {
        setTitle(fragment.webView.getTitle());
    }
}
