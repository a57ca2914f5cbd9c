/*
 * Builds and starts intents for links: openUrl hands any URL to whichever app views it, and
 * openIntentUri turns an app link's host into a screen class and passes the path as the
 * NAVIGATION_PAGE extra.
 */
package com.minonia.hasrinijufri;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts the apps and screens that links lead to. */
final class ExternalIntents {

	// Views the URL in another app. An ActivityNotFoundException reaches the caller.
	static void openUrl(Context context, String url) {
		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if(!(context instanceof Activity)) {
			// Android throws when a non-Activity context starts an activity without NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	// Opens <scheme>://<Screen>/<page> in that screen on its page; false if the app has no such screen.
	static boolean openIntentUri(Activity activity, Uri uri) {
		final String className = activity.getPackageName() + "." + uri.getHost();
		if(!AndromoActivity.isDeclaredActivity(activity, className)) {
			return false;
		}
		final Intent i = new Intent();
		i.setClassName(activity, className);
		i.putExtra("com.minonia.hasrinijufri.NAVIGATION_PAGE", uri.getPath());
		activity.startActivity(i);
		return true;
	}
}
