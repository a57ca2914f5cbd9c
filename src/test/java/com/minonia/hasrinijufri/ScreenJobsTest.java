/*
 * Parameterised Robolectric tests that run every case once for each of the three screen classes,
 * each on a freshly built screen. Most cases take the WebViewClient, WebChromeClient and
 * DownloadListener from the shadow WebView and call them directly, then read started intents from
 * the application shadow and toasts from ShadowToast. nextStarted removes what it returns, so a
 * test sees only its own starts; checkActivities(true) makes starts with no matching app fail,
 * which is how the toast cases are reached.
 */
package com.minonia.hasrinijufri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs that each of the three screens offers, run through each screen as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Prefix of the screen class names and of the NAVIGATION_PAGE extra key.
     */
    private static final String PACKAGE = "com.minonia.hasrinijufri.";
    private static final String PAGE = "https://example.com/page";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Html82226"}, {"Html82228"}, {"Html82229"}});
    }

    private final String screenName;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private WebView webView;
    private WebViewClient client;

    public ScreenJobsTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void startScreen() throws Exception {
        // setup() leaves the screen resumed and visible, so the WebView already has its client,
        // listener and first page.
        controller = Robolectric.buildActivity(Class.forName(PACKAGE + screenName).asSubclass(Activity.class)).setup();
        screen = controller.get();
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private boolean tap(String url) {
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void pressBack() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void inAppLinkOpensThatScreenOnItsPage() throws Exception {
        // A screen does not link to itself here: Html82228 links to Html82229, the others to
        // Html82228.
        String target = screenName.equals("Html82228") ? "Html82229" : "Html82228";
        assertTrue(tap("andromo://" + target + "/index.html"));
        Intent intent = nextStarted();
        assertEquals(PACKAGE + target, intent.getComponent().getClassName());
        assertEquals("/index.html", intent.getStringExtra(PACKAGE + "NAVIGATION_PAGE"));

        Activity opened = Robolectric.buildActivity(Class.forName(PACKAGE + target).asSubclass(Activity.class), intent).setup().get();
        assertEquals("file:///android_asset/" + target + "/index.html", shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
        // substring(4) drops "Html", so Html82228 is expected to be titled "Html 82228".
        assertEquals("Html " + target.substring(4), opened.getActionBar().getTitle());
        assertTrue((opened.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // An unknown screen is still claimed as handled, but nothing starts and the failure toast
        // names the link.
        assertTrue(tap("andromo://Html99999/index.html"));
        assertNull(nextStarted());
        assertEquals(screen.getString(R.string.failed_to_open_url, "andromo://Html99999/index.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksGoOutCleanedOrShowTheirToast() {
        // Each row: tapped link, expected action, expected cleaned data and the toast when no app
        // takes it. The tel and market links lose their spaces, the mailto link its spaces and
        // fragment, and the geo link keeps its inner space but drops its fragment.
        Object[][] links = {
                {"tel:555%20123%204567", Intent.ACTION_DIAL, "tel:5551234567", R.string.dialer_not_available},
                {"mailto:%20a@example.com%20#top", Intent.ACTION_VIEW, "mailto:a@example.com", R.string.no_email_clients_configured},
                {"geo:0,0?q=cafe%20bar#map", Intent.ACTION_VIEW, "geo:0,0?q=cafe bar", R.string.no_app_found_to_open_map_location},
                {"market:details?id=com.example.%20app", Intent.ACTION_VIEW, "market://details?id=com.example.app", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "https://www.youtube.com/watch?v=abc123", R.string.no_app_found_to_open_url}};
        String loaded = shadowOf(webView).getLastLoadedUrl();
        for (Object[] link : links) {
            assertTrue(tap((String) link[0]));
            Intent intent = nextStarted();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
        }
        // App links never reach the WebView: its last loaded URL is unchanged after all five taps.
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());

        // From here a start with no matching app fails, and each link is expected to show its own
        // toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Object[] link : links) {
            assertTrue(tap((String) link[0]));
            assertEquals(screen.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webLinksLoadInTheWebViewAndEmptyOnesAreSwallowed() {
        // false lets the WebView load the page itself; in-app asset pages are treated the same
        // way.
        assertFalse(tap(PAGE));
        assertFalse(tap("file:///android_asset/Html82226/index.html"));
        assertTrue(tap(""));
        assertNull(nextStarted());
    }

    @Test
    public void aboutBlankRepeatsTheLastLink() {
        tap("tel:5551234");
        nextStarted();
        // about:blank replays the previous tap: after an app link the same intent starts again,
        // after a web link the screen loads that page.
        assertTrue(tap("about:blank"));
        assertEquals("tel:5551234", nextStarted().getDataString());

        tap(PAGE);
        assertTrue(tap("about:blank"));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileAPageLoads() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The client's page callbacks are called by hand; the refresh item's action view is
        // expanded only between start and finish.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(refresh.isActionViewExpanded());

        client.onPageStarted(webView, PAGE, null);
        // Rebuilding the menu in the middle of a load must keep the progress view expanded, so the
        // loading state has to survive menu recreation.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void backStepsThroughTheHistoryThenCloses() {
        // With two entries the first back goes back inside the WebView and the second, with no
        // history left, finishes the screen.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "2");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadsGoToAnAppForTheirTypeElseTheUrlIsViewed() {
        DownloadListener downloads = shadowOf(webView).getDownloadListener();
        downloads.onDownloadStart(PAGE, "", "", "application/pdf", 10);
        Intent intent = nextStarted();
        assertEquals(Uri.parse(PAGE), intent.getData());
        assertEquals("application/pdf", intent.getType());

        // Only a browser for https links is registered, so the typed intent finds no app and the
        // plain URL view, with no type, starts instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter webPages = new IntentFilter(Intent.ACTION_VIEW);
        webPages.addCategory(Intent.CATEGORY_DEFAULT);
        webPages.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, webPages);
        downloads.onDownloadStart(PAGE, "", "", "application/pdf", 10);
        intent = nextStarted();
        assertEquals(Uri.parse(PAGE), intent.getData());
        assertNull(intent.getType());
    }

    @Test
    public void recreationRestoresTheHistory() {
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "2");
        // recreate saves and restores instance state, so the WebView's history has to be saved and
        // restored across it.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView1);
        assertTrue(restored.canGoBack());
        assertEquals(PAGE + "2", restored.getUrl());
    }

    @Test
    public void databaseQuotaIsTwiceTheEstimate() {
        long[] quota = {0};
        // With the current quota and total use at 0, the 5,000,000-byte estimate must come back as
        // 10,000,000.
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota(PAGE, "db", 0, 5_000_000, 0, newQuota -> quota[0] = newQuota);
        assertEquals(10_000_000, quota[0]);
    }

    @Test
    public void locationIsRefusedAndAStrayPermissionResultIsPassedOn() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Object[] answer = new Object[2];
        chrome.onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; });
        assertEquals(PAGE, answer[0]);
        assertEquals(false, answer[1]);
        // A result for request code 1 must be taken without throwing; there is no assertion.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void webViewPausesAndResumesWithTheScreen() {
        // setup already resumed the screen, so the WebView's onResume has run; pausing the screen
        // must pause it too.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
    }

    @Test
    public void resumingLogsTheScreenView() {
        // The expected line joins the type "HTML Archive" with the action bar title, for example
        // "HTML Archive: Html 82226".
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("HTML Archive: " + screen.getActionBar().getTitle())));
    }
}
