/*
 * Gives each screen a common start-up: onCreate lets the subclass set its layout, then shows or
 * hides the action bar and draws Up only when isParentReachable says so. Choosing Up starts the
 * first class in getParentClassNamesArray and finishes this screen, and each resume writes one log
 * line built from the two analytics getters. isDeclaredActivity checks a class name against the
 * manifest; ReachabilityChecker and ExternalIntents both rely on it.
 */
package com.minonia.hasrinijufri;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

/**
 * Base class of the screens: it sets their content view, shows the action bar with Up where a
 * parent screen is reachable, opens that parent on Up and reports each screen view.
 */
public abstract class AndromoActivity extends Activity {
	/**
	 * Subclasses set their layout here; onCreate calls it before it touches the action bar.
	 */
	protected abstract void setContentView();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean isDetailActivity();
	protected abstract boolean getHandleCustomWindowColor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		final ActionBar actionBar = getActionBar();
		if(isToolbarEnabled()) {
			actionBar.show();
			// The home screen test expects the Up flag to be off on the launcher screen, so this
			// value decides it.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		} else {
			actionBar.hide();
		}
	}

	protected void setToolbarTitle(int titleResId) {
		getActionBar().setTitle(titleResId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// Up opens the parent screen, clearing the screens above it, and closes this one.
			final Intent i = new Intent();
			// Only the first name is started, while ReachabilityChecker accepts any entry of the
			// array.
			i.setClassName(this, getParentClassNamesArray()[0]);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No analytics service is bundled: the screen view is written to the log in its place.
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	// true if the app's manifest declares the activity class
	static boolean isDeclaredActivity(Context context, String className) {
		try {
			// Flags 0 asks for no extra metadata; only whether the lookup throws matters.
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Tells whether a screen's parent can be opened: one of the classes that the screen's
	 * getParentClassNamesArray names is a screen that the app declares, other than the screen
	 * itself. The answer is worked out once and kept.
	 */
	public static class ReachabilityChecker {
		/**
		 * null until the first isReachable call; after that the answer is fixed for this checker,
		 * whatever activity is passed later.
		 */
		private Boolean reachable = null;

		// The navigation style only changes how Up is drawn; the app has one style.
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			if(reachable == null) {
				reachable = false;
				for(String className : activity.getParentClassNamesArray()) {
					// The screen's own class is skipped, so a screen that lists itself as parent
					// gets no Up; the first declared other class ends the search.
					if(!className.equals(activity.getClass().getName()) && isDeclaredActivity(activity, className)) {
						reachable = true;
						break;
					}
				}
			}
			return reachable;
		}
	}
}
