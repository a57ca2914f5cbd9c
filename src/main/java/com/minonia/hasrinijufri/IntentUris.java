/*
 * Rewrites links before they leave the app: withOptions rebuilds a URI from its decoded parts,
 * applying the flag steps in a fixed order, and resolve turns video-app links into web addresses.
 */
package com.minonia.hasrinijufri;

import android.net.Uri;

import java.util.Locale;

/** Cleans the links that the screens hand to other apps. */
final class IntentUris {
	// 0x01: lower-case the scheme
	static final int STANDARD_FLAGS = 0x01;
	// 0x02: turn the opaque store form market:details?... into market://details?...
	static final int MARKET_FLAGS = STANDARD_FLAGS | 0x02;


	/**
	 * Returns the link with its percent-escapes decoded and one step for each flag that is set:
	 * 0x01 and 0x02 as above, 0x08 trims white space around what follows the scheme, 0x10 removes
	 * white space inside it and 0x20 drops the fragment.
	 */
	static Uri withOptions(Uri uri, int flags) {
		String scheme = uri.getScheme();
		// The part and fragment come back decoded and Uri.parse does not encode them again, so
		// "TEL:%20555%20123%20#part" with 0x08 yields "TEL:555 123#part".
		String part = uri.getSchemeSpecificPart();
		String fragment = uri.getFragment();
		if((flags & 0x01) != 0) {
			scheme = scheme.toLowerCase(Locale.ROOT);
		}
		if((flags & 0x02) != 0 && part.startsWith("details?")) {
			part = "//" + part;
		}
		if((flags & 0x08) != 0) {
			part = part.trim();
		}
		if((flags & 0x10) != 0) {
			part = part.replaceAll("\\s", "");
		}
		if((flags & 0x20) != 0) {
			fragment = null;
		}
		return Uri.parse(scheme + ":" + part + (fragment != null ? "#" + fragment : ""));
	}

	// a video link (vnd.youtube:ID or vnd.youtube://ID) as its web page; other links unchanged
	static Uri resolve(Uri uri) {
		if(!"vnd.youtube".equals(uri.getScheme())) {
			return uri;
		}
		String id = uri.getSchemeSpecificPart();
		if(id.startsWith("//")) {
			id = id.substring(2);
		}
		return Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(id));
	}
}
