/*
 * Shows HTML pages bundled in the app's asset folder inside a WebView hosted by a toolbar
 * activity. onCreate configures the WebView, attaches PageViewClient and ChromeClient, then picks
 * the start page: a page path from the launching intent if isArchivePagePath accepts it, otherwise
 * the URL from a string resource on first launch or the saved WebView state after recreation.
 * PageViewClient sends link taps to other apps by URI scheme or lets the WebView load them, and it
 * sets the shared pageLoading flag that drives the refresh indicator. ChromeClient parks a
 * geolocation callback and origin in fields that onRequestPermissionsResult later answers and
 * clears.
 */
package com.minonia.hasrinijufri;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

public class Html82226 extends AndromoActivity {
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the parent
	 * activity can be reached under the "material" key.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	
	/**
	 * -1 means the theme has not been resolved yet, so onCreate looks it up only when the field
	 * still holds that value.
	 */
	int themeResId = -1;
	WebView webView; // this is regenerated and restored from its own bundle.
	MenuItem refreshItem;

    private int unusedState = -1;
	private boolean externalLinksEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already started.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a rationale dialog or system permission
     * request is open; it is answered by the dialog listeners or by onRequestPermissionsResult,
     * which also clears it together with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // true if the page path has no parent-folder segments, so it stays inside the archive folder
    private static boolean isArchivePagePath(String page) {
        // The page is appended to the asset base and parsed, and getPath returns the decoded path,
        // so an encoded "%2e%2e" also becomes "..". Tabs and line breaks are removed and
        // backslashes turned into slashes before splitting, so "/a/.\t./b.html" and "/a\..\b.html"
        // both yield a ".." segment and are rejected, while "/docs/index.html" passes.
        final String path = Uri.parse("file:///android_asset/Html82226" + page).getPath();
        // A URI with no path is rejected rather than loaded.
        if(path == null) {
            return false;
        }
        for(String segment : path.replaceAll("[\\t\\n\\r]", "").replace('\\', '/').split("/")) {
            if("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    // calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                // Only public methods are found by getMethod; a missing method or an exception
                // thrown inside it is swallowed, so the lifecycle callbacks that call this carry
                // on either way.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        }
    }

    /**
     * The expanded action view of the refresh item is the loading indicator; onPageFinished
     * collapses it. The item is null until the options menu exists, so calls before then do
     * nothing.
     */
    protected final void startRefreshIndicator() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html82226_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only resolved when still unset, so a value already stored on this instance is kept.
		if(themeResId == -1) { themeResId = ThemeResolver.getThemeResId(this); }
		
		this.setToolbarTitle(R.string.Html82226_activity_title);

        // Creates the sync manager instance that onPause, onResume and onPageFinished later obtain
        // through getInstance.
        CookieSyncManager.createInstance(this);

		// Components...
		webView = findViewById(R.id.webView1);
		// The chrome client handles database quota and geolocation prompts; the view client
		// decides which URLs the WebView loads itself.
		webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// web database storage
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data directory, named by the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		// enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);

        // mixed content in compatibility mode, accept third-party cookies
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookie settings exist only from Lollipop on, hence the
            // version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		
		// enable plugins if available
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// apply zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Set download listener
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// A download is handed to whichever app can view that URL with the given MIME
				// type; if none exists, ExternalIntents.openUrl gets the bare URL instead.
				final Intent i = new Intent(Intent.ACTION_VIEW);

				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException e) {
					ExternalIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		Intent i = this.getIntent();
		// Starts as an empty string, but getStringExtra returns null when the extra is absent, so
		// both cases are checked below.
		String navigationPage = "";
		if(i != null) {
			navigationPage = i.getStringExtra("com.minonia.hasrinijufri.NAVIGATION_PAGE");
		}
		if(navigationPage != null && !navigationPage.equals("") && isArchivePagePath(navigationPage)) {
			// The page is joined straight onto the asset base, so a page such as
			// "/docs/index.html" must start with a slash to form a valid path.
			webView.loadUrl("file:///android_asset/Html82226" + navigationPage);
		} else {
			// A navigation page from the intent takes priority even on recreation; saved state is
			// restored only when no valid page was passed.
			if(savedInstanceState == null) {
				webView.loadUrl(getString(R.string.Html82226_webview_content));
			} else {
				webView.restoreState(savedInstanceState);
			}
		}
		
		// create and handle ad banner
		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.Banner.AD_NETWORKS);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
		// Covers a load that began before the menu was inflated, when startRefreshIndicator could
		// not yet find the item.
		if(pageLoading) { startRefreshIndicator(); }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
        // Back steps through the WebView's own history first, and only leaves the activity through
        // super once there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.refresh:
			// Reload is skipped if the WebView is missing, but the item still counts as handled.
			if(webView != null) {
				webView.reload();
			}
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	} 

	@Override
	protected void onPause() {
		super.onPause();

        // Pauses the WebView's own processing along with the activity.
        invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        invokeWebViewMethod("onResume");

		// start syncing cookies
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this bundle when no navigation page is
		// given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private final class PageViewClient extends WebViewClient {
		/**
		 * The last URL handled or passed to an app; the about:blank branch of handleUrl uses it to
		 * retry.
		 */
		String lastUrl = "";
		
		/**
		 * Records lastUrl before trying, so it is set even when no app can take the intent. A
		 * failResId of 0 suppresses the toast; handleUrl ignores the returned success flag.
		 */
		private boolean launchIntent(String action, Uri uri, int failResId) {
			boolean success = false;
			this.lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				success = true;
			} catch(Exception e) {
				if(failResId != 0) {
					Toast.makeText(getApplicationContext(), failResId, Toast.LENGTH_SHORT).show();
				}
			}
			return success;
		}

		/**
		 * Returns true when the WebView must not load the URL itself. The order of checks matters:
		 * intent URIs are tested first, then the app-handled schemes, then the external-links
		 * rule, and only then the WebView-specific cases, so for example a tel link is dialled
		 * even when external links are enabled.
		 */
		private boolean handleUrl(WebView view, final Uri uri) {
			boolean handled;
			final String scheme = uri.getScheme();
			final String urlStr = uri.toString();
			
            if(UriClassifier.isIntentUri(uri)) {
                if(!ExternalIntents.openIntentUri(Html82226.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                handled = true;
			} else if("tel".equals(scheme)) {
				// tel URIs
				launchIntent(Intent.ACTION_DIAL, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 0x38), R.string.dialer_not_available);
				handled = true;
			} else if("mailto".equals(scheme)) {
				// mailto URIs
				launchIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
				handled = true;
			} else if("geo".equals(scheme)) {
				// map URIs
				launchIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.STANDARD_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if("market".equals(scheme)) {
				// market URIs
				launchIntent(Intent.ACTION_VIEW, IntentUris.withOptions(uri, IntentUris.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if("vnd.youtube".equals(scheme)) {
				// youtube URIs
				launchIntent(Intent.ACTION_VIEW, IntentUris.resolve(uri), R.string.no_app_found_to_open_url);
				handled = true;
			} else if(externalLinksEnabled) {
				handled = true;
				Uri newUri = null;
				String newUrl = null;
				try {
					// URLs judged in-app return false so the WebView loads them; all others are
					// resolved and opened in another app.
					if(!UriClassifier.isInAppUrl(uri)) {
						newUri = IntentUris.resolve(uri);
						newUrl = newUri.toString();
						try {
							ExternalIntents.openUrl(view.getContext(), newUrl);
						} catch(ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = newUrl;
					} else {
						this.lastUrl = urlStr;
						handled = false;
					}
				} catch(Exception e) {
                    // The toast shows the URL that was being opened when the failure happened: the
                    // original for in-app URLs, the resolved one if resolving finished, else the
                    // original.
                    if(UriClassifier.isInAppUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.toDisplayString(UriClassifier.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						this.lastUrl = urlStr;
					} else if(newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlStr;
					}
				}
			} else if("file:///android_asset/webkit/".equals(urlStr)) {
				handled = false;
			} else if("about:blank".equalsIgnoreCase(urlStr)) {
				// on about:blank, retry the last URL
				boolean reload = false;
				final Uri lastUri = Uri.parse(lastUrl);
				if(lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					reload = "andromo".equals(lastScheme) ||
							 "tel".equals(lastScheme) ||
							 "mailto".equals(lastScheme) ||
							 "geo".equals(lastScheme) ||
							 "market".equals(lastScheme) ||
							 "vnd.youtube".equals(lastScheme);
				}
				if(reload) {
					// The retried URI has one of the listed schemes, not about:blank, so this
					// recursion goes one level deep.
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				handled = true;
			} else {
				// remember last URI
				this.lastUrl = urlStr;
				handled = false;
			}
			return handled;
		}

        @Override
        @TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			// Overload called from Android N on; both overloads route through handleUrl so they
			// behave alike.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
			boolean handled;
			// A null or empty URL is cancelled by returning true, and lastUrl records that value.
			if(urlString == null || urlString.equals("")) {
				handled = true;
				lastUrl = urlString;
			} else {
                handled = handleUrl(view, Uri.parse(urlString));
			}

            return handled;
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
        public void onPageFinished(final WebView view, final String url) {
            // Clears the flag so a menu built later does not restart the indicator.
            pageLoading = false;
            if(refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // persist cookies
            CookieSyncManager.getInstance().sync();
        }
		
		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
	}
	
	private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; an estimated 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // While geolocation is disabled, every prompt is refused at once and the refusal is
            // not remembered.
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed, with retain false so the WebView asks again next time.
                if(ContextCompat.checkSelfPermission(Html82226.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(Html82226.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, because the answer arrives later in
                    // another callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system advises a rationale, a dialog explains it first: OK goes on
                    // to the permission request, while Cancel or dismissing the dialog denies the
                    // origin.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html82226.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                       ActivityCompat.shouldShowRequestPermissionRationale(Html82226.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html82226.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html82226.this).setMessage(R.string.location_permission_request).setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No rationale needed, so the system request is made straight away with
                        // the same request code.
                        ActivityCompat.requestPermissions(Html82226.this, locationPermissions, 1);
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The same two permissions are requested from both places; request code 1 ties their result to
     * onRequestPermissionsResult.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // Only answered when a callback is pending. Access is allowed only if the result
                // array is non-empty and every entry is granted: [GRANTED, DENIED] gives false,
                // and an empty array, as returned for an interrupted request, also gives false.
                if(pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean accepted = true;
                    if(grantResults.length > 0) {
                        for(int result : grantResults) {
                            if(result != PackageManager.PERMISSION_GRANTED) {
                                accepted = false;
                                break;
                            }
                        }
                    } else {
                        accepted = false;
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, accepted, false);
                    // Cleared after answering so a later result with code 1 does not invoke the
                    // same callback again.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling

            default:
                // Also reached from case 1 when nothing is pending, since that case has no break
                // on its other path.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
