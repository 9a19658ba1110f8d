/*
 * Hosts a configured WebView that loads a start URL, sends certain links out to other apps, and
 * offers a chooser of external apps for direct .mp4 links. onCreate takes the URL from the
 * arguments, and onCreateView inflates and finds the views. onActivityCreated then wires
 * listeners, settings and both clients, and loads either a pending URL held by App or currentUrl,
 * but only once NavigationGuard allows currentUrl. Page events come back through the
 * AdvancedWebView.Listener methods, which drive the toolbar, the loading indicator, history
 * clearing and the empty view. Lifecycle calls are forwarded to the WebView, and downloads pass a
 * storage-permission check and a background file-name lookup first.
 */
package com.miveto.smartflixv2.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miveto.smartflixv2.App;
import com.miveto.smartflixv2.AppSettings;
import com.miveto.smartflixv2.R;
import com.miveto.smartflixv2.activity.MainActivity;
import com.miveto.smartflixv2.task.FileNameResolver;
import com.miveto.smartflixv2.widget.AdvancedWebView;
import com.miveto.smartflixv2.widget.listener.WebViewActionListener;
import com.miveto.smartflixv2.widget.webview.BrowserChromeClient;
import com.miveto.smartflixv2.widget.webview.NavigationGuard;

import java.util.ArrayList;
import java.util.List;

public class BrowserFragment extends Fragment implements AdvancedWebView.Listener, SwipeRefreshLayout.OnRefreshListener {

    // the target of a load operation has been set but has not finished yet
    private final static int LOADSTAGE_TARGET_SELECTED = 1;

    /**
     * Bundle key under which newInstance stores the start URL and onCreate reads it back.
     */
    static String URL_ARG = "url";
    /**
     * Null until onCreate copies it from the arguments or setCurrentUrl is called. onPageFinished
     * compares finished URLs against it, and the retry button reloads it.
     */
    public String currentUrl = null;

    /**
     * The four view fields are assigned in onCreateView and stay null before it, so any method
     * that touches them, including the lifecycle forwards and setCurrentUrl, must run after the
     * view exists.
     */
    public FrameLayout rootLayout;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public AdvancedWebView webView;

    /**
     * Both are created in onActivityCreated; navigationGuard must exist before the first load,
     * since that load is gated on it.
     */
    public BrowserChromeClient chromeClient;
    public NavigationGuard navigationGuard;

    /**
     * 0 means no page has started since onCreate set it; onPageStarted moves it to
     * LOADSTAGE_TARGET_SELECTED, and nothing shown here moves it back to 0 except onCreate.
     */
    public int loadStage = 0;
    /**
     * Set by setCurrentUrl and consumed by the next onPageFinished, which clears the back history
     * once, so Back cannot return to pages shown before the switch.
     */
    private boolean clearHistoryPending = false;

    /**
     * The URL travels in the arguments Bundle rather than a field, so onCreate can read it when
     * the fragment is created.
     */
    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(URL_ARG, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the WebView follows the fragment's lifecycle; onPause and onResume do the
        // same with their own calls.
        webView.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and looks up views. Listeners, settings and the first load are all set up
        // in onActivityCreated, which relies on these fields being non-null.
        rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_observable_web_view, container, false);
        progressBar = rootLayout.findViewById(R.id.progressbar);
        webView = rootLayout.findViewById(R.id.scrollable);
        swipeRefresh = rootLayout.findViewById(R.id.swipe_container);
        return rootLayout;
    }

    @Override
    public void onRefresh() {
        // Only reached when onActivityCreated registered this fragment as the refresh listener,
        // which it does only with AppSettings.PULL_TO_REFRESH on.
        webView.reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passed on so results of activities started for the WebView reach it, after the
        // fragment's own handling.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // The toolbar is shown only on the first page start, and only when MainActivity has a
        // hiding toolbar. Every later start returns here and leaves loadStage unchanged until
        // onCreate resets it.
        if (loadStage == 0 && MainActivity.hasHidingToolbar()) {
            ((MainActivity)getActivity()).showToolbar(this);
        } else if (loadStage != 0) {
            return;
        }

        loadStage = LOADSTAGE_TARGET_SELECTED;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

        // With no permission yet, a dialog is shown and this download is dropped; nothing is
        // queued, so the user has to start it again after granting.
        if (!checkStoragePermission(getActivity())) {
            return;
        }

        // Captured before the task runs, so onPostExecute uses this Activity for the download and
        // the toasts.
        final Activity activity = getActivity();
        // The name is looked up in the background, and the download starts on the UI thread once
        // the lookup answers. If the task fails, contentFileName is null and the name is guessed
        // below.
        new FileNameResolver() {
            @Override
            protected void onPostExecute(String contentFileName) {
                String filenameFormated = contentFileName;
                if(filenameFormated == null) {
                    filenameFormated = URLUtil.guessFileName(url, null,
                            MimeTypeMap.getFileExtensionFromUrl(url));
                }
                // handleDownload's boolean result only chooses which of the two toasts is shown.
                if (AdvancedWebView.handleDownload(activity, url, filenameFormated)) {
                    Toast.makeText(activity, activity.getString(R.string.download_done), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(url);
    }

    /* Requests the WRITE_EXTERNAL_STORAGE permission if it was not granted yet. If the permission
     * was already granted, the method will have no visible effects (i.e. will not open any dialog)
     *
     * @return	whether or not the permission was already granted
     */
    private static boolean checkStoragePermission(final Activity activity) {
        // Below API 23 (M) storage permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted: the explanation dialog is shown and false is returned at once, without
        // waiting for the user's choice.
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setMessage(R.string.download_permission_explaination);
            alertDialogBuilder.setPositiveButton(R.string.common_permission_grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Always true here, because the method already returned for versions below M.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request is made on the Activity with request code 1, so its answer
                        // goes to the Activity's onRequestPermissionsResult, not to this fragment.
                        activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                }
            });
            alertDialogBuilder.create().show();
            return false;
        }
        return true;
    }
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Keeps only apps that have a launch intent and whose package name contains the fixed id;
     * contains is a substring test, so a package with extra text around the id also matches. A
     * package that throws is logged and skipped, and an empty result makes the caller show an
     * install prompt.
     */
    public List<ApplicationInfo> findAdmApps(List<ApplicationInfo> packages)
    {
        // getContext() needs the fragment to be attached; the callers run from dialog clicks while
        // it is.
        PackageManager pm = getContext().getPackageManager();
        ArrayList<ApplicationInfo> launchablePackages = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            try {
                Intent LaunchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                if (LaunchIntent != null) {
                    if ((packageInfo.packageName.contains("com.dv.adm"))) {
                        launchablePackages.add(packageInfo);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return launchablePackages;
    }
    /**
     * Same filter as findAdmApps, with a different package id; the caller uses an empty result to
     * offer the install prompt.
     */
    public List<ApplicationInfo> findServerCasterApps(List<ApplicationInfo> packages)
    {
        PackageManager pm = getContext().getPackageManager();
        ArrayList<ApplicationInfo> launchablePackages = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            try {
                Intent LaunchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                if (LaunchIntent != null) {
                    if ((packageInfo.packageName.contains("com.instantbits.cast.dcast"))) {
                        launchablePackages.add(packageInfo);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return launchablePackages;
    }

    /**
     * Same filter again, for the package id that the first card in the .mp4 dialog launches.
     */
    public List<ApplicationInfo> findWebVideoCasterApps(List<ApplicationInfo> packages)
    {
        PackageManager pm = getContext().getPackageManager();
        ArrayList<ApplicationInfo> launchablePackages = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            try {
                Intent LaunchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                if (LaunchIntent != null) {
                    if ((packageInfo.packageName.contains("com.instantbits.cast.webvideo"))) {
                        launchablePackages.add(packageInfo);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return launchablePackages;
    }

    /**
     * Same filter, for the package id that the last card in the .mp4 dialog launches.
     */
    public List<ApplicationInfo> findMxPlayerApps(List<ApplicationInfo> packages)
    {
        PackageManager pm = getContext().getPackageManager();
        ArrayList<ApplicationInfo> launchablePackages = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            try {
                Intent LaunchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                if (LaunchIntent != null) {
                    if ((packageInfo.packageName.contains("com.mxtech.videoplayer.ad"))) {
                        launchablePackages.add(packageInfo);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return launchablePackages;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments only seed currentUrl while it is still null, so a URL already set on this
        // instance is not replaced by the start URL; loadStage is reset only in that case.
        if (getArguments() != null && currentUrl == null) {
            currentUrl = getArguments().getString(URL_ARG);
            loadStage = 0;
        }
    }
    /**
     * Needs the view to exist, since it loads at once; the flag makes the next finished page wipe
     * the older history.
     */
    public void setCurrentUrl(String url) {
        currentUrl = url;
        clearHistoryPending = true;
        webView.loadUrl(url);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without the flag the swipe gesture is disabled, so onRefresh is never called.
        if (AppSettings.PULL_TO_REFRESH) {
            swipeRefresh.setOnRefreshListener(this);
        } else {
            swipeRefresh.setEnabled(false);
        }

        // Registers this fragment to receive the Listener callbacks such as onPageStarted,
        // onPageFinished and onDownloadRequested.
        webView.setListener(this, this);
        // With a hiding toolbar, the toolbar is shown right away; the action listener then hides
        // it on a menu click and shows it again on a home click.
        if (MainActivity.hasHidingToolbar())
        {
            final MainActivity activity = (MainActivity) getActivity();
            activity.showToolbar(this);
            webView.setActionListener(webView, new WebViewActionListener() {
                @Override
                public void onMenuClick() {
                    ((MainActivity)getActivity()).hideToolbar();
                }

                @Override
                public void onHomeClick() {
                    ((MainActivity)getActivity()).showToolbar(BrowserFragment.this);
                }
            });
        }

        webView.requestFocus();
        // JavaScript, DOM storage, database and app cache are turned on for web apps, and the
        // built-in zoom controls are turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setGeolocationEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Without support for multiple windows, a link that asks for a new window loads in this
        // same WebView instead.
        if (AppSettings.MULTI_WINDOWS) {
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
        }

        // Built before the WebView client and before the load check near the end, which both rely
        // on it existing.
        navigationGuard = new NavigationGuard(this, this.webView);
        // Rules are checked in order and the first match wins. Returning true cancels the
        // WebView's own load; returning false lets it load the URL. Each hand-off rule below opens
        // an ACTION_VIEW intent pinned to one package, retries with no package if that app is
        // missing, then reloads the page still shown.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                if (url != null && url.startsWith("https://www.youtube.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        // Without a package, the system chooses any app that can view the URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    // Returning true leaves the WebView on its current page, and this reloads that
                    // page.
                    view.reload();
                    return true;
                }
                // This and the next rule match anywhere in the URL, not only in the host. Any URL
                // containing the text is handed off.
                if (url != null && url.contains("instagram.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.instagram.android");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.contains("facebook.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.facebook.katana");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && "t.me".equals(Uri.parse(url).getHost())) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("org.telegram.messenger");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                // From here down to the .mp4 check, each rule matches a fixed https host prefix
                // and sends the URL to the same browser package as the first rule, leaving the
                // WebView where it was.
                if (url != null && url.startsWith("https://adclick.g.doubleclick.net")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://googleads.g.doubleclick.net")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://www.googleadservices.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://trc.taboola.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://tpc.googlesyndication.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://members.bet365.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://h.lqm.io")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://s0.2mdn.net")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://ww1097.smartadserver.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                if (url != null && url.startsWith("https://pool.admedo.com")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                // Last prefix rule; a URL matching none of them goes on to the .mp4 check.
                if (url != null && url.startsWith("https://apps-shop.example")) {

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    view.reload();
                    return true;
                }
                // direct video links: offer casting and download apps
                if (url.endsWith(".mp4")) {

                    // A translucent dialog holding four app cards and a back icon; returning true
                    // below keeps the WebView on its current page while the dialog is up.
                    final Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Translucent);
                    dialog.setContentView(R.layout.activity_external);

                    final CardView castWebVideo = dialog.findViewById(R.id.cast_1);
                    final CardView castServer = dialog.findViewById(R.id.cast_2);

                    final CardView downloadAdm = dialog.findViewById(R.id.down_1);
                    final CardView downloadMx = dialog.findViewById(R.id.down_2);
                    final ImageView icBack = dialog.findViewById(R.id.ic_back);

                    icBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    //WEB VIDEO CASTER
                    castWebVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click scans all installed apps again, so an app installed
                            // through the prompt is found on the next tap without restarting.
                            PackageManager pm = getContext().getPackageManager();
                            List packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List apps = findWebVideoCasterApps(packages);
                            if (apps.isEmpty())
                            {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                                alert.setIcon(R.drawable.webcast);
                                alert.setTitle("WebVideoCaster não detectado");
                                alert.setMessage("Para prosseguir, você precisa instalar o aplicativo, instale e volte aqui");
                                alert.setCancelable(true);
                                alert.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The market: scheme opens the store app at that package's
                                        // page.
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instantbits.cast.webvideo")));
                                    }
                                });
                                // This local dialog shadows the outer one, so the card dialog
                                // stays open under the alert.
                                AlertDialog dialog = alert.create();
                                dialog.show();
                            } else {
                                // setDataAndType replaces the URI from the constructor and adds
                                // the video/mp4 type, and setPackage limits the intent to that one
                                // app.
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.setDataAndType(Uri.parse(url), "video/mp4");
                                intent.setPackage("com.instantbits.cast.webvideo");

                                startActivity(intent);
                            }
                        }
                    });

                    //SERVER CASTER
                    castServer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PackageManager pm = getContext().getPackageManager();
                            List packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List apps = findServerCasterApps(packages);
                            if (apps.isEmpty())
                            {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                                alert.setIcon(R.drawable.servercaster);
                                alert.setTitle("Server Caster não detectado");
                                alert.setMessage("Para prosseguir, você precisa instalar o aplicativo, instale e volte aqui");
                                alert.setCancelable(true);
                                alert.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instantbits.cast.dcast")));
                                    }
                                });
                                AlertDialog dialog = alert.create();
                                dialog.show();
                            } else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.setPackage("com.instantbits.cast.dcast");
                                // The order of these two calls does not matter; setDataAndType
                                // leaves the package alone.
                                intent.setDataAndType(Uri.parse(url), "video/mp4");

                                startActivity(intent);
                            }
                        }
                    });

                    //ADM DOWNLOAD
                    downloadAdm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PackageManager pm = getContext().getPackageManager();
                            List packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            // Same check as the casting cards, with a different package id and
                            // icon.
                            List apps = findAdmApps(packages);

                            if (apps.isEmpty())
                            {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                                alert.setIcon(R.drawable.admicon);
                                alert.setTitle("ADM NÃO DETECTADO");
                                alert.setMessage("Para prosseguir, você precisa instalar o aplicativo, instale e volte aqui");
                                alert.setCancelable(true);
                                alert.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dv.adm")));
                                    }
                                });
                                AlertDialog dialog = alert.create();
                                dialog.show();
                            } else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.setPackage("com.dv.adm");
                                intent.setDataAndType(Uri.parse(url), "video/mp4");

                                startActivity(intent);
                            }
                        }
                    });

                    //MX PLAYER DOWNLOAD
                    downloadMx.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PackageManager pm = getContext().getPackageManager();
                            List packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            // Same check again, for the last card's package id.
                            List apps = findMxPlayerApps(packages);

                            if (apps.isEmpty())
                            {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                                alert.setIcon(R.drawable.mxdownload);
                                alert.setTitle("MX PLAYER NÃO DETECTADO");
                                alert.setMessage("Para prosseguir, você precisa instalar o aplicativo, instale e volte aqui");
                                alert.setCancelable(true);
                                alert.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
                                    }
                                });
                                AlertDialog dialog = alert.create();
                                dialog.show();
                            } else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.setPackage("com.mxtech.videoplayer.ad");
                                intent.setDataAndType(Uri.parse(url), "video/mp4");

                                startActivity(intent);
                            }
                        }
                    });
                    // Shown only after every card has its listener.
                    dialog.show();
                    return true;
                }
                // A bit.ly URL is opened by an external viewer, yet false is still returned, so
                // the WebView loads it as well.
                if (url.contains("bit.ly")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Any URL that matched no rule loads in the WebView as usual.
                return false;
            }
        });

        // The chrome client is given the root layout, WebView, refresh layout and progress bar to
        // work with.
        chromeClient = new BrowserChromeClient(this, rootLayout, webView, swipeRefresh, progressBar);
        webView.setWebChromeClient(chromeClient);


        // The pending URL is considered only when currentUrl passes the guard, and it must pass
        // too; if both pass it is loaded and currentUrl is left as it was. If currentUrl fails,
        // nothing loads and only the loading indicator is hidden.
        if (navigationGuard.isAllowed(currentUrl, true)) {

            String urlFromIntent = ((App) getActivity().getApplication()).getPendingUrl();
            if (urlFromIntent != null && navigationGuard.isAllowed(urlFromIntent, true)) {
                webView.loadUrl(urlFromIntent);
            }
            else {
                webView.loadUrl(currentUrl);
            }
        }
        else {
            // The cast throws if the activity is not a MainActivity; the exception is logged and
            // the method ends.
            try {
                ((MainActivity)getActivity()).hideLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageFinished(String url) {
        if (!url.equals(currentUrl) && getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.onPageChanged();
        }

        // Same cast guard as in onActivityCreated; the indicator is hidden on every finished page.
        try {
            ((MainActivity) getActivity()).hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing after the finish keeps the new page as the only entry, since
        // WebView.clearHistory keeps the current item and drops the rest.
        if (clearHistoryPending) {
            clearHistoryPending = false;
            webView.clearHistory();
        }

        // A finished load always removes the empty view that an earlier error may have shown.
        hideEmptyView();
    }

    /**
     * Each call sets the message and replaces the retry listener. On retry, a WebView that never
     * got a URL loads currentUrl; otherwise the current document is emptied and the page reloaded.
     */
    public void showEmptyView(String message) {

        View emptyView = rootLayout.findViewById(R.id.empty_view);

        emptyView.setVisibility(View.VISIBLE);

        TextView titleTxt = emptyView.findViewById(R.id.title);
        titleTxt.setText(message);

        View retry = emptyView.findViewById(R.id.retry_button);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.getUrl() == null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    // Empties the displayed document first, so old content is not seen while the
                    // reload runs.
                    webView.loadUrl("javascript:document.open();document.close();");
                    webView.reload();
                }
            }
        });
    }

    /**
     * Changes visibility only when the view is shown, so calling it while hidden does nothing.
     */
    public void hideEmptyView() {

        View emptyView = rootLayout.findViewById(R.id.empty_view);
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds plain-text share content from share_body, filled with the page title and the app name
     * followed by a store link made from this app's package name, and offers it through a chooser.
     */
    public void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String appName = getString(R.string.app_name);

        sendIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(getString(R.string.share_body), webView.getTitle(),
                        appName + " https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));

        startActivity(Intent.createChooser(sendIntent, getText(R.string.sharetitle)));
    }
}
