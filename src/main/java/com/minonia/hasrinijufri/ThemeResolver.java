/*
 * Reads a screen's theme resource from the package manager and its primary colour through the
 * current theme.
 */
package com.minonia.hasrinijufri;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;

/** Looks up the theme that a screen runs with, and its colours. */
final class ThemeResolver {

	// the theme the manifest gives the screen, else the application's
	static int getThemeResId(Activity activity) {
		try {
			// getThemeResource already falls back to the application's theme when the activity
			// sets none; the catch covers a component the package manager cannot find.
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch(PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().theme;
		}
	}

	// the theme's primary colour, white where the theme has none
	static int resolveThemeColor(Context context) {
		final TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
			return value.data;
		}
		return Color.WHITE;
	}
}
