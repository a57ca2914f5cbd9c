/*
 * Static tests on link strings: the andromo scheme marks links to the app's own screens, and the
 * asset prefix marks bundled pages, which toDisplayString shows without that prefix.
 */
package com.minonia.hasrinijufri;

import android.net.Uri;

/** Tells the kinds of links that the pages hand on apart, and how to show them. */
final class UriClassifier {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	// the app's own links, <scheme>://<Screen>/<page>
	static boolean isIntentUri(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	// the link as a person reads it, with percent-escapes decoded
	static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	// the app's own pages, bundled as assets
	static boolean isInAppUrl(Uri uri) {
		return uri.toString().startsWith(ASSET_PREFIX);
	}

	// an in-app page without the asset prefix, for example "Html82226/index.html"
	static String toDisplayString(String text) {
		return text.startsWith(ASSET_PREFIX) ? text.substring(ASSET_PREFIX.length()) : text;
	}
}
