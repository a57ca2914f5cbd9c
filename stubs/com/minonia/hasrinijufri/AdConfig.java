/*
 * Stand-in for the ad service's settings: no ad network is bundled with the app.
 */
package com.minonia.hasrinijufri;

final class AdConfig {
	static final class Banner {
		// the banner networks the app is set up with
		static final String[] AD_NETWORKS = {};
	}
}
