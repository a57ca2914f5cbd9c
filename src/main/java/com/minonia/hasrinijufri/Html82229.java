/*
 * Shows web content in a WebView and decides, link by link, whether the WebView loads the page or
 * another app opens it. PageClient sends phone, mail, map, store and intent links to other apps
 * through intents, and records each URL it handles in lastUrl. It also turns the refresh menu
 * item's loading indicator on and off, using the shared loading flag and refreshItem. ChromeClient
 * allows web geolocation only after the runtime location permissions are granted; it keeps the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it under request code 1. The resume and pause callbacks pass on to the WebView and start
 * or stop cookie syncing; webView is assigned in onCreate, and the later callbacks depend on it.
 */
package com.minonia.hasrinijufri;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * A screen built on the base activity that holds a single WebView, set up once in onCreate and
 * driven by the two nested client classes.
 */
public class Html82229 extends  AndromoActivity  {

    private int pendingState = -1;
    /**
     * When true, handleUrl hands ordinary links to an outside app unless UriClassifier counts them
     * as in-app. It starts false here.
     */
    private boolean openExternally = false;
    private boolean loading = false;
    /**
     * Controls two things: the WebView geolocation setting in onCreate, and whether ChromeClient
     * grants a site's request or refuses it at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate, so they stay in step.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1, and location is granted only
     * if every one comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Holds a geolocation request while the permission dialog is open; it is answered and cleared
     * in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public String[] getParentClassNamesArray() {
        // Takes the parent class names from a string-array resource instead of hard-coding them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod only finds public methods. If the method is missing or throws, the
                // exception is swallowed and the lifecycle call is skipped.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {

        // When the WebView has history, onKeyDown handles the back key first, so this runs only
        // when there is no page to go back to.
        super.onBackPressed();
    }

    WebView webView;
    /**
     * Stays null until the options menu is created, which is why each use checks for null first.
     */
    MenuItem refreshItem;
    private final class PageClient extends WebViewClient {
        /**
         * The last URL handled or sent out. The about:blank branch reads it to repeat that
         * navigation; it starts empty.
         */
        String lastUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request's URI goes to the same handler as the string
            // overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result=true;
            // A null or empty URL is stored without being parsed, and returning true keeps the
            // WebView from loading it.
            if ((url==null)||(url.equals(""))) {
                lastUrl=url;
            } else {
                result=handleUrl(view, Uri.parse(url));
            }
            return result;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            boolean result=true;

            String scheme=uri.getScheme();

            String url=uri.toString();

            // Intent URIs are handed to ExternalIntents; if that fails, a toast shows the URL. In
            // both cases the result stays true.
            if (UriClassifier.isIntentUri(uri)) {
                if (!ExternalIntents.openIntentUri(Html82229.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The return value of startExternalIntent is ignored, so result stays true even
                // when no app accepts the link. The WebView never tries to load these schemes
                // itself.
                startExternalIntent(Intent.ACTION_DIAL, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                // Links with this scheme are resolved by IntentUris and opened with no extra
                // options.
                startExternalIntent(Intent.ACTION_VIEW, IntentUris.resolve(uri), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri httpUri=null;
                try {
                    // In-app URLs stay in the WebView (result false), even with external opening
                    // turned on.
                    if (!UriClassifier.isInAppUrl(uri)) {
                        httpUri=IntentUris.resolve(uri);
                        String httpUrl=httpUri.toString();
                        try {
                            // If no app can take the URL, a toast appears, but lastUrl still
                            // records the resolved URL.
                            ExternalIntents.openUrl(view.getContext(), httpUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = httpUrl;
                    } else {
                        result=false;
                        lastUrl = url;
                    }
                } catch (Exception e) {
                    // Picks the URL to show in the toast by how far handling got. If httpUri is
                    // still null, the failure came before resolution finished, so the original URI
                    // is shown.
                    if (UriClassifier.isInAppUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.toDisplayString(UriClassifier.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (httpUri!=null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = httpUri.toString();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset directory URL is always left to the WebView to load.
                result=false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the last intercepted URL when the page falls back to about:blank.
                Uri origUri=Uri.parse(lastUrl);
                boolean alreadyProcessed = false;
                if (origUri!=null) {
                    String origScheme=origUri.getScheme();
                    alreadyProcessed = "andromo".equals(origScheme)
                            || "tel".equals(origScheme)
                            || "mailto".equals(origScheme)
                            || "geo".equals(origScheme)
                            || "market".equals(origScheme)
                            || "vnd.youtube".equals(origScheme);
                }
                if (alreadyProcessed) {
                    handleUrl(view, origUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Anything not matched above is loaded by the WebView and remembered as the last
                // URL.
                result=false;
                lastUrl=url;
            }
            return result;
        }

        /**
         * Records lastUrl before the attempt so the about:blank branch can repeat it. Returns true
         * only if startActivity did not throw. An errorId of 0 suppresses the toast.
         */
        private boolean startExternalIntent(String action, Uri uri, int errorId) {
            boolean result=false;
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                result=true;
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            // Collapsing the action view ends the loading indicator that onPageStarted expanded.
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies once the page is done, so they survive the process.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag lets onCreateOptionsMenu show the indicator if the menu is created
            // while a page is still loading.
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }


    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page asked for; an estimated 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html82229.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html82229.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument is false, so the grant is not remembered and the WebView
                    // asks again next time.
                    callback.invoke(origin, true, false);
                } else {
                    // Keeps the request so the dialog listeners or onRequestPermissionsResult can
                    // answer it later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system asks for a rationale, a dialog comes first. OK requests the
                    // permissions; Cancel or dismissing the dialog refuses the site.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html82229.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html82229.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html82229.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html82229.this)
                                .setMessage(R.string.location_permission_request)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // With no rationale needed, the request goes straight to the system.
                        ActivityCompat.requestPermissions(Html82229.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation turned off, every site is refused at once and nothing is kept.
                callback.invoke(origin, false, false);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Location counts as granted only if every entry is granted. An empty grantResults
                // array, as when the request is interrupted, counts as refused. For example,
                // [GRANTED, DENIED] gives false.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Cleared after use so a later result cannot answer the same callback twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    // The break is inside the if. When no callback is pending, case 1 falls
                    // through to default and the superclass handles the result.
                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * -1 marks that no theme has been resolved yet; onCreate resolves it once.
     */
    int themeResId = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResId==-1) {
            themeResId=ThemeResolver.getThemeResId(this);
        }
        setToolbarTitle(R.string.Html82229_activity_title);

        // Creates the sync manager before onPageFinished, onResume and onPause call getInstance on
        // it.
        CookieSyncManager.createInstance(this);
        webView=findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        // Turns on JavaScript, automatic pop-ups, database storage and DOM storage, so pages can
        // keep local data.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These settings exist only from Lollipop onward. They allow mixed HTTP and HTTPS content
        // in compatibility mode and accept third-party cookies.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Zoom is on but the on-screen zoom buttons are hidden, so users zoom by gesture.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to an app that handles the URL and its MIME type. If none exists, the URL
        // is opened with ExternalIntents instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalIntents.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage="";
        Intent intent=getIntent();
        if (intent!=null) {
            navigationPage=intent.getStringExtra("com.minonia.hasrinijufri.NAVIGATION_PAGE");
        }
        if ((navigationPage!=null)&&(!navigationPage.equals(""))) {
            webView.loadUrl("file:///android_asset/Html82229" + navigationPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html82229_webview_content));
        }

        // Loads the banner ad into the layout's ad container.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.Banner.AD_NETWORKS);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when no navigation page is given.
        webView.saveState(outState);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item for the loading indicator, and shows the indicator at once if a
        // page is already loading.
        refreshItem=menu.findItem(R.id.refresh);
        if (loading) showLoadingIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Reloads the current page, and returns true to consume the menu event.
                if (webView!=null) webView.reload();
                result = true;
                break;
            }
            default:
                result=super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key moves through the WebView history first. Only with no history left does it
        // reach the default handling.
        if ((keyCode==KeyEvent.KEYCODE_BACK)&&(webView.canGoBack())) {
            webView.goBack();
            result=true;
        } else {
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, because onCreate looks up both by
        // ID.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html82229_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label for analytics, the same for every instance.
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Tells the WebView to resume with the activity, paired with the pause call in onPause.
        invokeWebViewMethod("onResume");

        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected final void showLoadingIndicator() {
        // Expanding the refresh item's action view shows the loading indicator until
        // onPageFinished collapses it.
        if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
    }

}
