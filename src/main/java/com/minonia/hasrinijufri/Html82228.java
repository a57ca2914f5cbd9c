/*
 * Hosts a single WebView that shows a bundled asset page named by an intent extra, a saved WebView
 * state, or a start URL from resources, in that order of preference. onCreate turns on JavaScript,
 * DOM and database storage, zoom and cookies, and installs a chrome client and a URL client. The
 * chrome client grows storage quotas and answers geolocation prompts; it keeps a pending prompt in
 * fields until onRequestPermissionsResult answers it. The URL client sends phone, mail, map,
 * market and video links to other apps, and remembers the last URL so it can replay that URL when
 * about:blank arrives. The loading flag and the refresh menu item tie page start and finish to the
 * spinning refresh icon.
 */
package com.minonia.hasrinijufri;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html82228 extends AndromoActivity
{
	/**
	 * Requested with request code 1, which is the code onRequestPermissionsResult checks for.
	 */
	private static final String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the "material" parent.
	 */
	private static final AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Starts as WHITE so that onCreate replaces it with the resolved theme color; any other
	 * starting value would be kept.
	 */
	int themeColor = Color.WHITE;

	private int lastIndex = -1;
	/**
	 * When true, handleUrl sends links that UriClassifier.isInAppUrl rejects out of the app; while
	 * false, ordinary links load inside the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load still shows the refresh icon as busy.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * every origin is denied without being remembered.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin this holds one pending prompt from the request until the permission
	 * result; both null means nothing is waiting.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a null webView, a missing
	 * method or a failing call all end quietly with nothing done.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException exc) {
			} catch (IllegalAccessException exc) {
			} catch (InvocationTargetException exc) {
			}
	}

	/**
	 * Expanding the action view shows the busy state; nothing happens until onCreateOptionsMenu
	 * has set refreshItem.
	 */
	protected final void startRefreshIcon()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Html82228_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected void setContentView() { setContentView(R.layout.webview_main); }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeColor == Color.WHITE)
			themeColor = ThemeResolver.resolveThemeColor(this);

		setToolbarTitle(R.string.Html82228_activity_title);

		// The sync manager instance must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeEventClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new UrlLoadingClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// The mixed-content mode and third-party cookie calls exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// One flag drives all five zoom settings; built-in zoom with hidden display controls gives
		// pinch zoom without on-screen buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads open in whatever app claims the URL and MIME type. If no app does, the URL
		// goes to ExternalIntents.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException exc) {
					ExternalIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is missing, hence the null check below.
		String pageName = "";
		Intent startingIntent = getIntent();
		if (startingIntent != null)
			pageName = startingIntent.getStringExtra("com.minonia.hasrinijufri.NAVIGATION_PAGE");

		// A page extra wins over saved state, so a rotation while showing an extra-chosen page
		// reloads that page rather than restoring history.
		if (pageName != null && !pageName.equals(""))
		{
			webView.loadUrl("file:///android_asset/Html82228" + pageName);
		}
		else
		{
			// Restore state or load initial url
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
			{
				webView.loadUrl(getString(R.string.Html82228_webview_content));
			}
		}

		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.Banner.AD_NETWORKS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse it; if a load is already running, the
		// icon is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshIcon();

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first; only when there is none does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			// The reload fires onPageStarted, which turns the icon busy again.
			if (webView != null)
				webView.reload();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The WebView is paused before cookie syncing stops; onResume does the reverse.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (geoCallback != null && geoOrigin != null)
			{
				boolean granted = false;
				// An empty result array, as from a cancelled request, leaves granted false;
				// [GRANTED, DENIED] also gives false.
				if (grantResults.length > 0)
				{
					// All permissions must be granted.
					granted = true;
					for (int grantResult : grantResults)
						if (grantResult != PackageManager.PERMISSION_GRANTED)
						{
							granted = false;
							break;
						}

				}

				// Passing false for retain makes the WebView ask again next time; clearing the
				// fields means a later code-1 result with nothing pending falls through to the
				// base class.
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// No pending geolocation request: let the base class handle it.

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Save webView instance state
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private final class ChromeEventClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// The new quota depends only on the estimate, not on the current quota: an estimate of
			// 5 MB yields 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
		{

			if (!geolocationEnabled)
				callback.invoke(origin, false, false);
			else
			{
				// Both fine and coarse location must already be granted to answer at once;
				// otherwise the callback is stored and the user is asked.
				if (ContextCompat.checkSelfPermission(Html82228.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED  &&
					 ContextCompat.checkSelfPermission(Html82228.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;

					// A rationale dialog is shown if the system asks for one for either
					// permission; OK requests both permissions, while Cancel or dismissing denies
					// through the stored callback.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html82228.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html82228.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html82228.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html82228.this).setMessage(R.string.location_permission_request).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html82228.this, locationPermissions, 1);
				}
			}
		}
	}

	private final class UrlLoadingClient extends WebViewClient
	{
		/**
		 * The last URL that was handled, launched or left to the WebView; an about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, so even a failed launch is what about:blank will replay;
		 * any exception shows the toast unless failResourceId is 0. Returns whether startActivity
		 * succeeded.
		 */
		private boolean launchIntent(String action, Uri uri, int failResourceId)
		{
			boolean success = false;
			lastUrl = uri.toString();
			try
			{
				startActivity(new Intent(action, uri));
				success = true;
			}
			catch (Exception exc)
			{
				if (failResourceId != 0)
					Toast.makeText(getApplicationContext(), failResourceId, Toast.LENGTH_SHORT).show();
			}
			return success;
		}

		/**
		 * Returns true when the app consumed the navigation and false when the WebView should load
		 * it. Checks run in this order: intent URIs, fixed schemes, external opening, the asset
		 * root, about:blank, and then everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			boolean handled = true;
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// For intent URIs and the fixed schemes below, handled stays true even if no app opens
			// the link, so the WebView never tries to load them.
			if (UriClassifier.isIntentUri(uri))
			{
				if (!ExternalIntents.openIntentUri(Html82228.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme))
				launchIntent(Intent.ACTION_DIAL, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 0x38), R.string.dialer_not_available);
			else if ("mailto".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
			else if ("geo".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
			else if ("market".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
			else if ("vnd.youtube".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUris.resolve(uri), R.string.no_app_found_to_open_url);
			else if (openExternally)
			{
				// Only URIs that UriClassifier.isInAppUrl rejects go to the external browser.
				// Internal ones stay in the WebView by returning false.
				Uri browserUri = null;
				try
				{
					if (!UriClassifier.isInAppUrl(uri))
					{
						// Set before opening, so if a later step throws, the catch block can tell
						// that resolving had already succeeded.
						browserUri = IntentUris.resolve(uri);
						urlString = browserUri.toString();
						try {
							ExternalIntents.openUrl(view.getContext(), urlString);
						} catch (android.content.ActivityNotFoundException exc) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = urlString;
					}
					else
					{
						lastUrl = urlString;
						handled = false;
					}
				}
				catch (Exception exc)
				{
					// Chooses which form of the URL the failure toast shows: the in-app display
					// form, the resolved browser URI, or the original.
					if (UriClassifier.isInAppUrl(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.toDisplayString(UriClassifier.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else if (browserUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
				handled = false;
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// Replays lastUrl: a remembered tel, mailto, geo, market, vnd.youtube or andromo
				// URL goes through handleUrl again, and anything else is loaded in the WebView.
				// For example, "tel:123" followed by about:blank opens the dialer again. The
				// result is always true.
				Uri lastUri = Uri.parse(lastUrl);
				boolean alreadyProcessed = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					if (("andromo".equals(lastScheme) ||
						 "tel".equals(lastScheme) ||
						 "mailto".equals(lastScheme) ||
						 "geo".equals(lastScheme) ||
						 "market".equals(lastScheme) ||
						 "vnd.youtube".equals(lastScheme)))
						alreadyProcessed = true;
				}

				if (alreadyProcessed)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
			}
			else
			{
				// Ordinary URLs are remembered and left to the WebView.
				lastUrl = urlString;
				handled = false;
			}

			return handled;
		}

		/**
		 * Overload for API 24 and later; it passes the request URL straight to handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
        }

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// On the older overload, a null or empty URL is consumed and stored as lastUrl instead
			// of being parsed.
			boolean handled = false;
			if (urlString != null && !urlString.equals(""))
				handled = handleUrl(view, Uri.parse(urlString));
			else
			{
				lastUrl = urlString;
				handled = true;
			}

			return handled;
		}

		@Override
		public void onLoadResource (WebView view, String url) {}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the busy state and icon, then flushes cookies so the page's cookies are
			// written out.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon)
		{
			// Marks loading first so that a menu created later also shows the busy icon.
			loading = true;
			startRefreshIcon();
		}

		@Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {}

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
	}
}
