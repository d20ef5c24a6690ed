/*
 * Robolectric tests that start MainActivity and drive it the way a device would: through its web
 * view client's page events, the registered network callback, the cover's retry button and
 * messages to the SystemBars plugin. They check the cover's state, head line, button, the bar
 * colours and the web view's loads and reloads. setUp resets the shared static state of
 * DeviceWebView and the connectivity shadow before each test. start must come after any
 * online(false) that the first check should see, and after advances the main looper's clock so
 * delayed work runs.
 */
package ru.vallaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceWebView.class)
public class MainActivityTest {
	/**
	 * Parsed once so the tests compare exact ARGB ints with the window's bar colours and the
	 * cover's background.
	 */
	private static final int LIGHT = Color.parseColor("#F3F0EA");
	private static final int DARK = Color.parseColor("#0E0D0C");

	/**
	 * Robolectric's web view reports no progress and the URL of a load at once; a device's reports
	 * how far the page got and no URL before one is loaded.
	 */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow instances itself; they outlive a test, so
		 * setUp resets them. A progress of 0 stands for an incomplete page and 100 for a complete
		 * one.
		 */
		static int progress;
		static boolean loaded;

		@Implementation
		protected int getProgress() {
			return progress;
		}

		@Implementation
		protected String getUrl() {
			// With loaded false, getUrl answers null as a device does before any page is loaded;
			// the retry test relies on this.
			return loaded ? super.getUrl() : null;
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowConnectivityManager connectivity;

	@Before
	public void setUp() {
		// Capacitor checks the version of the device's WebView package, which Robolectric leaves unset
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0.6723.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		DeviceWebView.progress = 0;
		// Defaults are an incomplete page with a URL, so the retry button reloads unless a test
		// says otherwise.
		DeviceWebView.loaded = true;
		connectivity = shadowOf(RuntimeEnvironment.getApplication()
			.getSystemService(ConnectivityManager.class));
	}

	private void start() {
		// setup drives the new activity through create, start and resume, so the cover, bridge and
		// network callback exist when a test begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private CoverScreen.State state() {
		// Reads the private field named cover by reflection, so renaming that field breaks every
		// test that checks the state.
		return ReflectionHelpers.<CoverScreen>getField(activity, "cover").state();
	}

	private ViewGroup coverView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Takes the cover to be the last child of the content view, that is, added above the web
		// view.
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	/** The cover's visible head line, or "" when it shows none. */
	private String title() {
		// Child 0 of the cover is a container whose child 2 is the head line and child 4 the retry
		// button; these indices must follow the cover's layout.
		TextView title = (TextView) ((ViewGroup) coverView().getChildAt(0)).getChildAt(2);
		return title.getVisibility() == View.VISIBLE ? title.getText().toString() : "";
	}

	private View button() {
		return ((ViewGroup) coverView().getChildAt(0)).getChildAt(4);
	}

	private void online(boolean online) {
		// Only changes what the manager reports; no callback fires, so the tests call network()
		// themselves where the activity should hear of the change.
		connectivity.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
			NetworkInfo.State.CONNECTED) : null);
	}

	private ConnectivityManager.NetworkCallback network() {
		// Takes the first registered callback, so the activity is expected to register a single
		// one.
		return connectivity.getNetworkCallbacks().iterator().next();
	}

	private void after(long ms) {
		// idleFor moves the main looper's clock forward and runs each delayed task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private WebView web() {
		return activity.getBridge().getWebView();
	}

	private WebViewClient client() {
		return shadowOf(web()).getWebViewClient();
	}

	private static WebResourceRequest request(boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse("http://localhost:8080/"); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	private void fail(boolean mainFrame) {
		client().onReceivedError(web(), request(mainFrame), new WebResourceError() {
			// Goes through the newer onReceivedError, which reaches AppWebViewClient's deprecated
			// one for the main frame only, so fail(false) must leave the cover alone.
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
	}

	@Test
	public void startsOnlineWithLoadingCoverLightBarsAndPageClient() {
		// Capacitor keeps the app's version from the first start and compares it at the next
		start();
		controller.destroy();
		start();
		assertEquals(CoverScreen.State.LOADING, state());
		assertEquals(View.VISIBLE, coverView().getVisibility());
		assertEquals(LIGHT, activity.getWindow().getStatusBarColor());
		assertEquals(LIGHT, activity.getWindow().getNavigationBarColor());
		assertFalse(web().isVerticalScrollBarEnabled());
		assertTrue(client() instanceof AppWebViewClient);
		// The server URL is loaded without a trailing slash, while the events below pass it with
		// one.
		assertEquals("http://localhost:8080", shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "night")
	public void startsOfflineInNightModeWithDarkOfflineCover() {
		online(false);
		start();
		assertEquals(CoverScreen.State.OFFLINE, state());
		assertEquals("Нет интернета", title());
		assertEquals(DARK, activity.getWindow().getStatusBarColor());
		assertEquals(DARK, ((ColorDrawable) coverView().getBackground()).getColor());
	}

	@Test
	public void pageEventsMoveTheCover() {
		start();
		client().onPageFinished(web(), "http://localhost:8080/");
		assertEquals(CoverScreen.State.HIDDEN, state());
		// The state turns HIDDEN at once, but the view becomes GONE only once 300 ms have passed.
		after(300);
		assertEquals(View.GONE, coverView().getVisibility());
		client().onPageStarted(web(), "http://localhost:8080/", null);
		assertEquals(CoverScreen.State.LOADING, state());
		// An image that fails leaves the cover alone; the main frame failing does not
		fail(false);
		assertEquals(CoverScreen.State.LOADING, state());
		fail(true);
		assertEquals(CoverScreen.State.FAILED, state());
		assertEquals("Не получилось загрузить", title());
		// A finished event after a failure keeps FAILED, since the web view also finishes loading
		// its error page.
		client().onPageFinished(web(), "http://localhost:8080/");
		assertEquals(CoverScreen.State.FAILED, state());
		online(false);
		// The same main-frame failure shows OFFLINE when no network is reported.
		fail(true);
		assertEquals(CoverScreen.State.OFFLINE, state());
		online(true);
		client().onPageStarted(web(), "http://localhost:8080/", null);
		WebResourceResponse badGateway =
			new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null);
		client().onReceivedHttpError(web(), request(false), badGateway);
		assertEquals(CoverScreen.State.LOADING, state());
		client().onReceivedHttpError(web(), request(true), badGateway);
		assertEquals(CoverScreen.State.FAILED, state());
	}

	@Test
	public void slowLoadOffersRetryOnlyWhileLoading() {
		start();
		assertEquals(View.GONE, button().getVisibility());
		// After 10 s still loading, the head line changes and the retry button appears, yet the
		// state stays LOADING.
		after(10_000);
		assertEquals("Связь медленная", title());
		assertEquals(View.VISIBLE, button().getVisibility());
		assertEquals(CoverScreen.State.LOADING, state());

		// A new start at 10 s, a failure at 15 s and 10 s more: the slow-load timer must not
		// overwrite the failure's head line.
		client().onPageStarted(web(), "http://localhost:8080/", null);
		after(5_000);
		fail(true);
		after(10_000);
		assertEquals("Не получилось загрузить", title());
	}

	@Test
	public void retryButtonReloadsOnlineAndStaysOfflineOtherwise() {
		start();
		fail(true);
		online(false);
		// Offline, the click keeps OFFLINE and does not reload.
		button().performClick();
		assertEquals(CoverScreen.State.OFFLINE, state());
		assertEquals(0, shadowOf(web()).getReloadInvocations());
		online(true);
		button().performClick();
		assertEquals(CoverScreen.State.LOADING, state());
		assertEquals(1, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void retryButtonLoadsServerUrlWhenNoPageWasLoaded() {
		start();
		DeviceWebView.loaded = false;
		// Makes about:blank the last loaded URL, so seeing the server URL afterwards proves the
		// button loaded it anew instead of reloading.
		web().loadUrl("about:blank");
		after(10_000);
		button().performClick();
		assertEquals(CoverScreen.State.LOADING, state());
		assertEquals("http://localhost:8080", shadowOf(web()).getLastLoadedUrl());
		assertEquals(0, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void lostNetworkShowsOfflineOnlyWhenStillOfflineAfterTwoSeconds() {
		start();
		// A lost network that is still reported online after 2 s changes nothing.
		network().onLost(ShadowNetwork.newInstance(1));
		after(2_000);
		assertEquals(CoverScreen.State.LOADING, state());
		online(false);
		network().onLost(ShadowNetwork.newInstance(1));
		after(2_000);
		assertEquals(CoverScreen.State.OFFLINE, state());
	}

	@Test
	public void networkBackHidesOfflineCoverOverCompletePage() {
		online(false);
		start();
		DeviceWebView.progress = 100;
		online(true);
		network().onAvailable(ShadowNetwork.newInstance(1));
		// The network's return acts exactly 500 ms later; over a complete page it only hides the
		// cover, with no reload.
		after(499);
		assertEquals(CoverScreen.State.OFFLINE, state());
		after(1);
		assertEquals(CoverScreen.State.HIDDEN, state());
		assertEquals(0, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void networkBackRetriesBrokenOrIncompletePage() {
		start();
		DeviceWebView.progress = 100;
		online(false);
		// The page is complete, but its main frame failed, so the network's return must reload it.
		fail(true);
		online(true);
		network().onAvailable(ShadowNetwork.newInstance(1));
		after(500);
		assertEquals(CoverScreen.State.LOADING, state());
		assertEquals(1, shadowOf(web()).getReloadInvocations());

		online(false);
		client().onPageStarted(web(), "http://localhost:8080/", null);
		network().onLost(ShadowNetwork.newInstance(1));
		after(2_000);
		// A page at 60 when the network returns is incomplete, so it is reloaded as well, making
		// two reloads.
		DeviceWebView.progress = 60;
		online(true);
		network().onAvailable(ShadowNetwork.newInstance(1));
		after(500);
		assertEquals(CoverScreen.State.LOADING, state());
		assertEquals(2, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void pageSwitchesThemeThroughSystemBarsPlugin() throws InterruptedException {
		start();
		// Capacitor's JavaScript interface; the posted JSON has the same form as a call from the
		// page.
		MessageHandler bridge = (MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge");
		bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"SystemBars\","
			+ "\"methodName\":\"setTheme\",\"options\":{\"dark\":true}}");
		String answer = answer("1");
		assertTrue(answer, answer.contains("\"success\":true"));
		assertEquals(DARK, activity.getWindow().getStatusBarColor());
		assertEquals(DARK, ((ColorDrawable) coverView().getBackground()).getColor());

		bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"2\",\"pluginId\":\"SystemBars\","
			+ "\"methodName\":\"setTheme\",\"options\":{}}");
		answer = answer("2");
		assertTrue(answer, answer.contains("\"success\":false"));
		assertEquals(DARK, activity.getWindow().getStatusBarColor());
	}

	/** Waits for the page to be answered: the plugin runs on Capacitor's own thread. */
	private String answer(String callbackId) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, idling the main looper so the plugin's UI task and
		// the answer's script run; if the answer never comes, the last script is returned for the
		// assertion's message.
		String script = "";
		for (int i = 0; i < 500 && !script.contains("\"callbackId\":\"" + callbackId + "\""); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			script = String.valueOf(shadowOf(web()).getLastEvaluatedJavascript());
		}
		return script;
	}

	@Test
	public void destroyDropsPendingWorkAndUnregistersNetworkCallback() {
		start();
		online(false);
		network().onLost(ShadowNetwork.newInstance(1));
		controller.destroy();
		// Destroying unregisters the callback and drops the pending 2 s offline check, so the
		// state stays LOADING afterwards.
		assertTrue(connectivity.getNetworkCallbacks().isEmpty());
		after(2_000);
		assertEquals(CoverScreen.State.LOADING, state());
	}
}
