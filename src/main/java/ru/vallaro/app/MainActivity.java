/*
 * Capacitor bridge activity that puts a CoverScreen over its web view and moves the cover between
 * states. Inputs come from page-load events, connectivity changes and the retry button. The
 * pageBroken flag records whether the last page load failed. When the network comes back, the app
 * reloads if that load failed or the page is still incomplete, and otherwise just hides the cover.
 * applyBars colours the status and navigation bars and the cover to match the light or dark theme.
 */
package ru.vallaro.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CoverScreen cover;
	private ConnectivityManager.NetworkCallback network;
	/**
	 * Set by failed() and cleared by started(). The network callback reads it to choose between
	 * reloading and simply hiding the cover.
	 */
	private boolean pageBroken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(SystemBarsPlugin.class);
		super.onCreate(savedInstanceState);
		// Takes the night-mode bits from the current configuration to pick the initial theme.
		boolean dark = (getResources().getConfiguration().uiMode
			& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		// Built after super.onCreate, so the overlay is added after the bridge's content view and
		// sits on top of it.
		cover = new CoverScreen(this, dark, this::retry);
		applyBars(this, dark);
		setUpWebView();
		cover.show(online() ? CoverScreen.State.LOADING : CoverScreen.State.OFFLINE);
		watchNetwork();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		// Stays null below API 24, where watchNetwork registers nothing.
		if (network != null) connectivity().unregisterNetworkCallback(network);
		super.onDestroy();
	}

	private void setUpWebView() {
		WebView web = getBridge().getWebView();
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		web.setOverScrollMode(View.OVER_SCROLL_NEVER);
		getBridge().setWebViewClient(new AppWebViewClient(getBridge(), new AppWebViewClient.Events() {
			@Override
			public void started() {
				pageBroken = false;
				cover.show(CoverScreen.State.LOADING);
			}

			@Override
			public void ready() {
				// Hides the cover only from LOADING, so a ready event arriving after a failure
				// leaves the OFFLINE or FAILED message on screen.
				if (cover.state() == CoverScreen.State.LOADING) cover.show(CoverScreen.State.HIDDEN);
			}

			@Override
			public void failed() {
				pageBroken = true;
				cover.show(online() ? CoverScreen.State.FAILED : CoverScreen.State.OFFLINE);
			}
		}));
	}

	private void retry() {
		if (!online()) {
			cover.show(CoverScreen.State.OFFLINE);
			return;
		}
		cover.show(CoverScreen.State.LOADING);
		WebView web = getBridge().getWebView();
		// A null URL means no page has been loaded yet, so there is nothing to reload and the
		// server URL is loaded instead.
		if (web.getUrl() == null) web.loadUrl(getBridge().getServerUrl());
		else web.reload();
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	}

	private boolean online() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private void watchNetwork() {
		// registerDefaultNetworkCallback needs API 24. Older devices rely only on page events and
		// the retry button.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
		network = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network net) {
				// The work is posted to the main-thread handler so the cover is updated from the
				// UI thread. After 500 ms, an OFFLINE cover over a complete, unbroken page is
				// simply hidden; otherwise the app retries.
				handler.postDelayed(() -> {
					if (cover.state() != CoverScreen.State.OFFLINE) return;
					if (pageBroken || getBridge().getWebView().getProgress() < 100) retry();
					else cover.show(CoverScreen.State.HIDDEN);
				}, 500);
			}

			@Override
			public void onLost(Network net) {
				handler.postDelayed(() -> {
					// Checks online() again after 2 s, so a short switch between networks does not
					// bring up the offline cover.
					if (!online()) cover.show(CoverScreen.State.OFFLINE);
				}, 2000);
			}
		};
		connectivity().registerDefaultNetworkCallback(network);
	}

	static void applyBars(Activity activity, boolean dark) {
		Window window = activity.getWindow();
		int surface = Color.parseColor(dark ? "#0E0D0C" : "#F3F0EA");
		WindowInsetsControllerCompat bars =
			WindowCompat.getInsetsController(window, window.getDecorView());
		// Light status-bar icons exist only from API 23 and light navigation-bar icons only from
		// API 26. Below those levels, black bars keep the icons readable.
		window.setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? surface : Color.BLACK);
		window.setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? surface : Color.BLACK);
		bars.setAppearanceLightStatusBars(!dark);
		bars.setAppearanceLightNavigationBars(!dark);
		// applyBars accepts any Activity, but it recolours the cover only for a MainActivity whose
		// cover has already been created.
		if (activity instanceof MainActivity && ((MainActivity) activity).cover != null)
			((MainActivity) activity).cover.setDark(dark);
	}
}
