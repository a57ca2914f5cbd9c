/*
 * Stand-in for appcompat's alert dialog and its builder, which the screens call under these
 * shortened names for the location-permission prompt. It is built on the framework's
 * AlertDialog, as appcompat's dialog would need its own theme and resources.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        // the message
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        // the positive button
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        // the negative button
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        // create
        public c a() {
            return dialog;
        }
    }
}
