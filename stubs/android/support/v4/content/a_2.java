/*
 * Stand-in for the support library's context helper, which the screens call under this
 * shortened name: the permission check is handed on to support-compat's ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
