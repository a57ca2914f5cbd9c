/*
 * Stand-in for the support library's menu item helper, which the screens call under this
 * shortened name: b shows and a hides the refresh item's collapsible progress indicator, handed
 * on to support-compat's MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
