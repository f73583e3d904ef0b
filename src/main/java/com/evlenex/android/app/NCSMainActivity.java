/*
 * Drives the app's start screen: it shows a loading view, checks whether the cached server
 * configuration page is still fresh, fetches it through ImageFetcher when it is not, and then
 * switches to the content view with the main menu or the fragment left on the back stack. The page
 * URL carries screen size, density, timezone, country and stored device id, and also serves as the
 * cache key. A parsed page leads to scheduleRefresh, which posts a one-second runnable that calls
 * updateView. onStop cancels that runnable and marks the state so that onResume posts it again.
 * The class also offers store-opening helpers and action bar and fullscreen controls for
 * fragments.
 */
package com.evlenex.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.MainMenuFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NCSMainActivity extends AppCompatActivity {

	private boolean paused = false;
	private boolean fragmentShown = false;

	private boolean pendingFragmentRestore = false;

	/**
	 * Child 0 is the loading view and child 1 the content layout; onBackPressed and updateView
	 * depend on this order.
	 */
	private ViewSwitcher viewSwitcher;

	/**
	 * exitState moves from TIMEOUT to COMMITED in scheduleRefresh, to SUCCESS in onStop if a
	 * refresh was still pending, and back to TIMEOUT when exitRunnable runs.
	 */
	private static final int EXIT_TIMEOUT = 0;
	private static final int EXIT_COMMITED = 1;
	private static final int EXIT_SUCCESS = 2;

	private int exitState = EXIT_TIMEOUT;

	/**
	 * Stays true until the first updateView pass, which sets up the fragment; a fresh cache in
	 * onCreate clears it at once.
	 */
	private boolean initialLoad = true;

	private final int cacheMaxAge = 240; 

	Fragment currentFragment;
	String fragmentTag;
	/**
	 * Tag of the last attached tagged fragment, stored in and restored from the "curFragment" key
	 * of the saved state.
	 */
	private String savedFragmentTag;
	private boolean pendingGcmStart = false;

	/**
	 * Resolves a market details intent for this package and returns true only if one of the
	 * handlers belongs to com.android.vending; an empty handler list gives false.
	 */
	public static boolean isPlayStoreAvailable() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NCSApp.getInstance().getPackageName()));
		List<ResolveInfo> appList = NCSApp.getInstance().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : appList) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Pins the intent to the com.android.vending activity and starts it from the application
	 * context, which is why FLAG_ACTIVITY_NEW_TASK is set; without such a handler nothing happens.
	 */
	public static void openStoreListing() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NCSApp.getInstance().getPackageName()));
		List<ResolveInfo> appList = NCSApp.getInstance().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : appList) {
			String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (packageName.equals("com.android.vending")) {
				ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(componentName);
				NCSApp.getInstance().startActivity(intent);
				break;
			}
		}
	}

	public static void openStoreOrWebsite() {
		openStoreListing();
	}

	private String formatScreenSize() {
		// Both sides are written as four hex digits, so 1920x1080 gives "w=0780&h=0438" (13
		// chars); a side above 0xFFFF or a negative side changes the length and falls back to
		// zeros.
		String ss = String.format("w=%04X&h=%04X", NCSApp.getInstance().screenLongSide, NCSApp.getInstance().screenShortSide);
		if (ss.length() != 13) {
			ss = "w=0000&h=0000";
		}
		return ss;
	}

	private void startGcmService() {
		
		Intent intent = new Intent(this, NCSGcmRegistrationIntentService.class);
	    startService(intent);
	}

	/**
	 * Returns false for null, but true for an empty string because the loop never runs.
	 */
	private boolean isNumeric(String str) {
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				if (Character.isDigit(str.charAt(i))) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private void showProgress() {
		ListStateViews.showProgress(this);
	}

	/**
	 * Stale when the parsed config is incomplete or the page cached under the current URL is older
	 * than cacheMaxAge.
	 */
	private boolean isCacheStale() {
		NCSApp app = NCSApp.getInstance();
		return !app.serverConfig.isComplete() || app.textCache.isExpired(buildPageUrl(), cacheMaxAge, getApplicationContext());
	}

	private void loadContent(boolean showError) {
		fetchPage(showError, false);
	}

	/**
	 * Reads the cached page unless forceRefresh is set; a parse that succeeds schedules the
	 * refresh. A missing page, failed parse or exception goes to the network on a first attempt
	 * (showError false) and to the retry screen or refresh on the fallback pass.
	 */
	private void fetchPage(boolean showError, boolean forceRefresh) {
		String url = buildPageUrl();
		NCSApp app = NCSApp.getInstance();
		// The fallback pass reads the cache with freshness 0, while a first attempt uses
		// cacheMaxAge.
		int freshness = showError ? 0 : cacheMaxAge;
		String cached = "";
		if (!forceRefresh) {
			cached = app.textCache.read(url, freshness, getApplicationContext());
		}
		if (cached.length() > 0) {
			try {
				if (app.parseServerConfig(cached)) {
					scheduleRefresh();
				} else if (!showError) {
					loadPageWithCallbacks(url);
				} else {
					showNetworkDialogOrRefresh();
				}
			} catch (Exception e) {
				if (!showError) {
					loadPageWithCallbacks(url);
				} else {
					showNetworkDialogOrRefresh();
				}
			}
		} else if (!showError) {
			loadPageWithCallbacks(url);
		} else {
			showNetworkDialogOrRefresh();
		}
	}

	/**
	 * Without a complete config the user gets a retry screen; with one, the app goes on with what
	 * it already has.
	 */
	private void showNetworkDialogOrRefresh() {
		NCSApp app = NCSApp.getInstance();
		if (!app.serverConfig.isComplete()) {
			ListStateViews.showErrorWithRetry(this, new RetryAction());
			return;
		}
		scheduleRefresh();
	}

	/**
	 * A positive messageCode adds an update prompt whose button runs StoreOrWebsiteAction with
	 * that code.
	 */
	private void showError(String message) {
		hideActionBarIfShown();
		if (NCSApp.getInstance().messageCode > 0) {
			ListStateViews.showUpdatePrompt(this, message, new StoreOrWebsiteAction(NCSApp.getInstance().messageCode));
		} else {
			ListStateViews.showErrorMessage(this, message);
		}
	}

	private void showAlert(String message) {
		// Cleared first so later updateView calls reach the pending service start instead of
		// showing the alert again.
		NCSApp.getInstance().hasMessage = false;
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	private void measureScreenIfUnknown() {
		if (NCSApp.getInstance().screenLongSide == 0 || NCSApp.getInstance().screenShortSide == 0) {
			NCSApp.getInstance().measureScreen(NCSMainActivity.this);
		}
	}

	/**
	 * Skips the cache and uses showError false, so a failure here goes back through the network
	 * and fallback path.
	 */
	public class RetryAction implements ListStateViews.RetryListener {
		@Override
		public void onRetry() {
			showProgress();
			fetchPage(false, true);
		}
	}

	public class StoreOrWebsiteAction implements ListStateViews.RetryListener {
		int action;

		public StoreOrWebsiteAction(int action) {
			this.action = action;
		}

		@Override
		public void onRetry() {
			// Only code 1 with the Play Store present opens the store listing; any other code, or
			// no store, opens the website.
			if (action != 1 || !NCSMainActivity.isPlayStoreAvailable()) {
				NCSMainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.autogallery.example/")));
			} else {
				NCSMainActivity.openStoreOrWebsite();
			}
		}
	}

	/**
	 * Caches the content under fileName, the page URL, only after it parses; a failed parse or
	 * exception returns false and leaves the cache untouched.
	 */
	public class SaveCallback implements ImageFetcher.ResponseValidator {
		@Override
		public boolean isValid(String content, String fileName) {
			try {
				NCSApp app = NCSApp.getInstance();
				if (!app.parseServerConfig(content)) {
					return false;
				}
				app.textCache.write(fileName, content, NCSMainActivity.this.getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			scheduleRefresh();
			return true;
		}
	}

	public class OfflineFallbackCallback implements ImageFetcher.FetchCallback {
		@Override
		public void onGiveUp() {
			loadContent(true);
		}
	}

	public void loadPageWithCallbacks(String fileName) {
		String host = NCSApp.getInstance().getCurrentHost();
		ImageFetcher.fetchWithFallback(host, false, fileName, new SaveCallback(), new OfflineFallbackCallback());
	}

	private void startCacheCleanup() {
		new CacheCleanupTask().execute();
	}

	/**
	 * Deletes expired cache entries off the main thread.
	 */
	private class CacheCleanupTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... voids) {
			NCSApp.getInstance().textCache.deleteExpired();
			return true;
		}
	}

	/**
	 * Shows the content view and action bar; the first pass sets up the fragment unless the
	 * activity is paused, in which case onResume does it.
	 */
	private void updateView() {
		viewSwitcher.setDisplayedChild(1);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.show();
		}
		// pendingGcmStart is consumed only when no message alert is shown. Otherwise the service
		// starts on a later updateView call.
		if (initialLoad) {
			initialLoad = false;
			pendingGcmStart = true;
			if (!paused) {
				showFragment();
				// The alert or service start only follows when no fragment was restored or the
				// restored one is the main menu.
				if (savedFragmentTag == null || savedFragmentTag.equals("ncsMS")) {
					if (NCSApp.getInstance().hasMessage) {
						showAlert(NCSApp.getInstance().messageText);
					} else if (pendingGcmStart) {
						pendingGcmStart = false;
						startGcmService();
					}
				}
			} else {
				pendingFragmentRestore = true;
			}
		} else if (NCSApp.getInstance().hasMessage) {
			showAlert(NCSApp.getInstance().messageText);
		} else if (pendingGcmStart) {
			pendingGcmStart = false;
			startGcmService();
		}
	}

	private String formatScale() {
		// Density times 100, rounded, in four hex digits: 2.625 gives 263, written "0107".
		String scale = String.format("%04X", Math.round(NCSApp.getInstance().screenDensity * 100.0f));
		if (scale.length() != 4) {
			scale = "0000";
		}
		return scale;
	}

	/**
	 * Takes the network country, falls back to the locale country, and normalises to two uppercase
	 * letters: "usa" becomes "US", "u" becomes "UX" and empty becomes "NN".
	 */
	private String getCountryCode() {
		String netCt;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			netCt = tm.getNetworkCountryIso();
		} else {
			netCt = "NN";
		}
		if (netCt.equals("NN") || netCt.equals("")) {
			netCt = getResources().getConfiguration().locale.getCountry();
		}
		if (netCt.equals("")) {
			netCt = "NN";
		} else if (netCt.length() > 2) {
			netCt = netCt.substring(0, 2);
		} else if (netCt.length() == 1) {
			netCt = netCt + "X";
		}
		if (netCt.length() != 2) {
			netCt = "NN";
		}
		return netCt.toUpperCase();
	}

	private String getSessionToken() {
		return NCSApp.getInstance().getStoredDeviceId();
	}

	private String getTimezoneOffsetCode() {
		// Only the Calendar uses GMT; getTime() yields a plain Date and the formatter uses the
		// default zone, so the device offset is reported with minutes dropped, "+0530" giving
		// "E05".
		Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
		String tmz = new SimpleDateFormat("Z", Locale.US).format(mCalendar.getTime());
		// "Z" gives e.g. "+0100": sign plus two hour digits become "E01" / "W05"
		if (tmz.length() == 5) {
			String timeOffset = tmz.substring(1, 3);
			if (isNumeric(timeOffset)) {
				if (tmz.charAt(0) == '+') {
					return "E" + timeOffset;
				}
				return "W" + timeOffset;
			}
		}
		return "E01";
	}

	/**
	 * Gives for example "main64472.xml?w=0780&h=0438&s=0107&t=E01&c=DE&r=" plus the device id; any
	 * change in these values changes the cache key too.
	 */
	private String buildPageUrl() {
		String timezone = getTimezoneOffsetCode();
		String country = getCountryCode();
		return "main" + Integer.toString(64472) + ".xml?" + formatScreenSize() + "&s=" + formatScale() + "&t=" + timezone + "&c=" + country + "&r=" + getSessionToken();
	}

	/**
	 * Reuses the fragment named by the top back stack entry, or else the "ncsMS" main menu
	 * fragment, creating it if absent. currentFragment persists between calls, so an earlier
	 * choice is kept. Without a complete config it falls back to showNetworkDialogOrRefresh.
	 */
	private void showFragment() {
		if (NCSApp.getInstance().serverConfig.isComplete()) {
			FragmentManager manager = getSupportFragmentManager();
			if (manager.getBackStackEntryCount() > 0) {
				fragmentTag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
				currentFragment = manager.findFragmentByTag(fragmentTag);
				if (currentFragment != null) {
					fragmentTag = currentFragment.getTag();
				}
			}
			if (currentFragment == null) {
				fragmentTag = "ncsMS";
				currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
				if (currentFragment == null) {
					currentFragment = new MainMenuFragment();
				}
			}
			manager.beginTransaction().replace(R.id.empty, currentFragment, fragmentTag).commit();
			fragmentShown = true;
			return;
		}
		showNetworkDialogOrRefresh();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the loading view is shown.
		if (viewSwitcher.getDisplayedChild() == 0) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getString("curFragment") != null) {
			savedFragmentTag = savedInstanceState.getString("curFragment");
		}
		// let the content draw behind the system bars
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		viewSwitcher = new ViewSwitcher(this);
		viewSwitcher.addView(View.inflate(this, R.layout.ncs_loading_view, null));
		viewSwitcher.addView(View.inflate(this, R.layout.ncs_empty, null));
		setContentView(viewSwitcher);
		measureScreenIfUnknown();
		showProgress();
		// A blocking server message wins. A stale cache clears expired entries and forces a
		// network fetch behind the loading view. A fresh cache shows content at once.
		if (NCSApp.getInstance().messageDisabled && NCSApp.getInstance().hasMessage) {
			showError(NCSApp.getInstance().messageText);
		} else if (isCacheStale()) {
			initialLoad = true;
			startCacheCleanup();
			showLoadingView();
			fetchPage(false, true);
		} else {
			initialLoad = false;
			viewSwitcher.setDisplayedChild(1);
			showFragment();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// SUCCESS means the activity stopped with a refresh pending, so it is posted again.
		if (exitState == EXIT_SUCCESS) {
			scheduleRefresh();
		} else if (pendingFragmentRestore && !fragmentShown) {
			pendingFragmentRestore = false;
			showFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (savedFragmentTag != null) {
			outState.putString("curFragment", savedFragmentTag);
		}
	}

	@Override
	public void onAttachFragment(Fragment frg) {
		super.onAttachFragment(frg);
		if (frg.getTag() != null) {
			savedFragmentTag = frg.getTag();
		}
	}

	private Handler handler = new Handler();
	/**
	 * Runs one second after scheduleRefresh and moves the screen to the content view.
	 */
	private Runnable exitRunnable = new Runnable() {
		@Override
		public void run() {
			exitState = EXIT_TIMEOUT;
			updateView();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the callback keeps updateView from running while stopped; COMMITED becomes
		// SUCCESS so onResume reposts it.
		handler.removeCallbacks(exitRunnable);
		if (exitState == EXIT_COMMITED) {
			exitState = EXIT_SUCCESS;
		}
	}

	/**
	 * A blocking server message shows the error instead of the content.
	 */
	public void scheduleRefresh() {
		if (NCSApp.getInstance().messageDisabled && NCSApp.getInstance().hasMessage) {
			showError(NCSApp.getInstance().messageText);
			return;
		}
		exitState = EXIT_COMMITED;
		handler.postDelayed(exitRunnable, 1000);
	}

	/**
	 * Returns the bar's new visibility, or false when there is no action bar.
	 */
	public boolean toggleActionBar() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (bar.isShowing()) {
				bar.hide();
				return false;
			}
			bar.show();
			return true;
		}
		return false;
	}

	/**
	 * Immersive sticky mode hides status and navigation bars until the user swipes, and they hide
	 * again afterwards.
	 */
	public void enterFullscreen() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		View v = getWindow().getDecorView();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	public void exitFullscreen() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		getWindow().getDecorView().setSystemUiVisibility(0);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().show();
	}

	/**
	 * Shows the logo instead of a title and no up arrow, unlike setTitleRes and setTitleText,
	 * which show a title with an up arrow.
	 */
	public void setLogoActionBar() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setLogo(R.drawable.mm_logo);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(false);
			bar.setDisplayUseLogoEnabled(true);
		}
	}

	public void setTitleRes(int id) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowCustomEnabled(false);
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(id);
		}
	}

	public void setTitleText(String title) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowCustomEnabled(false);
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(title);
		}
	}
	
	/**
	 * The bar is hidden together with the loading view; updateView shows it again with the
	 * content.
	 */
	public void showLoadingView() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}
		viewSwitcher.setDisplayedChild(0);
	}

	public void hideActionBarIfShown() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}
	}
}
