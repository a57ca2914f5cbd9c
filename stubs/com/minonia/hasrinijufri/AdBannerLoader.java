/*
 * Stand-in for the ad service's banner loader. The ad service is not part of the app, so no
 * banner is shown: the ad area is left empty and takes no room.
 */
package com.minonia.hasrinijufri;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdBannerLoader {

	static void load(Activity activity, LinearLayout adLayout, String[] adNetworks) {
		adLayout.removeAllViews();
		adLayout.setVisibility(View.GONE);
	}
}
