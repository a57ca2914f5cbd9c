/*
 * Robolectric tests of the launcher screen and of the shared link helpers. The first test finds
 * the launcher activity through the package manager, as a device would, then checks its title,
 * absent Up, loaded asset page and hidden ad area. Others check that a page path leaving the
 * screen's folder is ignored, that Up from the other two screens starts the home screen with
 * CLEAR_TOP and finishes them, and that each IntentUris flag performs only its own step.
 */
package com.minonia.hasrinijufri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen, Up to it, and the link rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static String loadedUrl(Activity screen) {
        // Nothing is rendered; the page a screen loads is read from the shadow WebView's last
        // loaded URL.
        return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensTheHomeScreenWithItsTitleAndPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; with no launcher activity get(0) throws and the test fails.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity home = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();

        assertEquals(Html82226.class, home.getClass());
        assertEquals("Html 82226", home.getActionBar().getTitle());
        assertEquals(0, home.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("file:///android_asset/Html82226/index.html", loadedUrl(home));
        assertEquals(View.GONE, home.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void homeScreenRefusesAPageOutsideItsFolder() {
        // The path climbs out of Html82226's asset folder with "..", so the screen must keep its
        // own index page.
        Intent intent = new Intent().putExtra("com.minonia.hasrinijufri.NAVIGATION_PAGE", "/../Html82228/index.html");
        Activity home = Robolectric.buildActivity(Html82226.class, intent).setup().get();
        assertEquals("file:///android_asset/Html82226/index.html", loadedUrl(home));
    }

    @Test
    public void upOpensTheHomeScreenAndCloses() {
        for (Class<? extends Activity> screenClass : Arrays.asList(Html82228.class, Html82229.class)) {
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            shadowOf(screen).clickMenuItem(android.R.id.home);
            // getNextStartedActivity removes the intent it returns, so each loop pass reads the
            // start from its own click.
            Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Html82226.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void intentUrisCleanLinksOneStepPerFlag() {
        Uri phone = Uri.parse("TEL:%20555%20123%20#part");
        // 0x01 lowers only the scheme; the decoded part keeps its spaces.
        assertEquals("tel: 555 123 #part", IntentUris.withOptions(phone, 0x01).toString());
        assertEquals("TEL:555 123#part", IntentUris.withOptions(phone, 0x08).toString());
        assertEquals("TEL:555123#part", IntentUris.withOptions(phone, 0x10).toString());
        // Dropping the fragment leaves the spaces around the number untouched.
        assertEquals("TEL: 555 123 ", IntentUris.withOptions(phone, 0x20).toString());
        assertEquals("market://details?id=a", IntentUris.withOptions(Uri.parse("market:details?id=a"), IntentUris.MARKET_FLAGS).toString());
        assertEquals("market://details?id=a", IntentUris.withOptions(Uri.parse("market://details?id=a"), IntentUris.MARKET_FLAGS).toString());

        assertEquals("https://www.youtube.com/watch?v=abc", IntentUris.resolve(Uri.parse("vnd.youtube://abc")).toString());
        assertEquals("https://example.com/v", IntentUris.resolve(Uri.parse("https://example.com/v")).toString());
    }
}
