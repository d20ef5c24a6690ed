/*
 * Capacitor's web view client that also tells the activity, through Events, when a page starts
 * loading, when it finished and when its main frame failed. Capacitor's own handling of each event
 * still runs, through super. Errors of sub-resources such as images and scripts report nothing.
 */
package ru.vallaro.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

class AppWebViewClient extends BridgeWebViewClient {
	interface Events {
		void started();

		void ready();

		void failed();
	}

	private final Events events;

	AppWebViewClient(Bridge bridge, Events events) {
		super(bridge);
		this.events = events;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		events.started();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		events.ready();
	}

	/**
	 * From API 23 the web view reports errors to the newer onReceivedError, which Capacitor's client
	 * passes to WebViewClient through super; WebViewClient calls this one for the main frame only.
	 * Below API 23 the web view calls this one directly, and only for the main frame.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		events.failed();
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request,
		WebResourceResponse errorResponse) {
		super.onReceivedHttpError(view, request, errorResponse);
		if (request.isForMainFrame()) events.failed();
	}
}
