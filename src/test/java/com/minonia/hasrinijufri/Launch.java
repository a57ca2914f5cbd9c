/*
 * A driver that prints instead of asserting: it starts the launcher screen, then replays the words
 * of the launch system property against the current screen. After each word it drains the main
 * looper and prints the last loaded URL, any started intent and any toast. When the started intent
 * names a class in this app's package, that screen is built and the following words go to it. With
 * no property set only the launcher screen's summary is printed.
 */
package com.minonia.hasrinijufri;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: the launcher screen first, then each word of
 * -Dlaunch="..." in turn: a URL is tapped on the page, "back" presses the back key, "up" picks
 * Up and "refresh" picks Refresh. A screen of the app that is started is opened in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity screen = start(app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name, main);
        // Splitting an empty string yields one empty word, which the next line skips, so an unset
        // property runs no steps.
        for (String word : System.getProperty("launch", "").trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            System.out.println("> " + word);
            WebView webView = screen.findViewById(R.id.webView1);
            if (word.equals("back")) {
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (word.equals("up")) {
                shadowOf(screen).clickMenuItem(android.R.id.home);
            } else if (word.equals("refresh")) {
                shadowOf(screen).clickMenuItem(R.id.refresh);
            } else {
                // As on a device, the screen's WebViewClient may claim the link and return true;
                // otherwise the WebView loads it.
                boolean overridden = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, word);
                if (!overridden) webView.loadUrl(word);
                System.out.println("  WebView loads it itself: " + !overridden);
            }
            // Runs anything the step posted to the main thread before the results are read.
            ShadowLooper.idleMainLooper();
            System.out.println("  last URL loaded: " + shadowOf(webView).getLastLoadedUrl() + (screen.isFinishing() ? " (screen closes)" : ""));
            // Reading the next started intent also removes it, so each intent is reported and
            // followed once.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started.getAction() + " " + started.getData()
                        + (started.getComponent() != null ? " " + started.getComponent().getClassName() : "")
                        + " NAVIGATION_PAGE=" + started.getStringExtra("com.minonia.hasrinijufri.NAVIGATION_PAGE"));
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            // Intents for other apps, or with no component, are only printed and the same screen
            // stays current.
            if (started != null && started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                screen = start(started.getComponent().getClassName(), started);
            }
        }
    }

    private static Activity start(String className, Intent intent) throws ClassNotFoundException {
        // setup() runs create, start, resume and makes the screen visible, so it is fully shown
        // before it is summarised.
        Activity screen = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
        ActionBar actionBar = screen.getActionBar();
        System.out.println(screen.getClass().getSimpleName() + ": title \"" + actionBar.getTitle() + "\", Up "
                + ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "shown" : "not shown")
                + ", loaded " + shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl()
                + ", ad area " + (screen.findViewById(R.id.contentAdLayout).getVisibility() == View.VISIBLE ? "shown" : "empty"));
        return screen;
    }
}
