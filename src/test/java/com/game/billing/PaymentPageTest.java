/*
 * Robolectric tests of the payment web page AppActivity opens inside its frame. Before each test
 * the activity is built, the web view, progress bar and installed WebViewClient are taken from the
 * frame, and the page is opened with a pay URL, a result URL and a cancel URL. Tests drive the
 * page by calling the client's callbacks directly and by sending back key events, and a closed
 * page is checked by assertClosed: both views hidden, landscape again, one close logged.
 */
package com.game.billing;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static com.game.billing.BillingJobsTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.game.idle.fantasy.AppActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentPageTest {

	private static final String PAY_URL = "https://pay.test/order/7";

	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private ViewGroup frame;
	private WebView webView;
	private ProgressBar progressBar;
	private WebViewClient client;

	@Before
	public void openThePaymentPage() {
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		frame = BillingJobsTest.frame(activity);
		webView = (WebView) frame.getChildAt(0);
		progressBar = (ProgressBar) frame.getChildAt(1);
		// Robolectric's WebView loads nothing, so page events are made by calling this client's
		// callbacks by hand.
		client = shadowOf(webView).getWebViewClient();
		activity.openPingPongPaymentUrl(PAY_URL, "https://shop.test/result", "https://shop.test/cancel");
	}

	private void assertClosed() {
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// Exactly one close must be logged, so a page closed twice would fail here.
		assertEquals(Arrays.asList("onPingPongWebViewClosed"), logged("PurchaseHelper"));
	}

	private static WebResourceRequest request(String url) {
		// Every method of the proxy returns the parsed Uri, so only getUrl may be called on it.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	private boolean back() {
		// The non-short-circuit & sends the key-up even when the key-down is not handled; the
		// result is true only when both are handled.
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
				& activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageOpensInPortraitShowsLoadingAndClosesOnTheResultUrl() {
		// While the page is open the activity is in portrait; assertClosed expects landscape after
		// the close.
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(PAY_URL, shadowOf(webView).getLastLoadedUrl());

		client.onPageStarted(webView, PAY_URL, null);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		client.onPageFinished(webView, PAY_URL);
		assertEquals(View.GONE, progressBar.getVisibility());
		client.onPageStarted(webView, "https://pay.test/step/2", null);
		// A load error on a later step hides the progress bar but leaves the page open.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://pay.test/step/2");
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());

		// The result URL with a query added still closes the page.
		client.onPageStarted(webView, "https://shop.test/result?order=7", null);
		assertClosed();
	}

	@Test
	public void cancelUrlClosesThePageUnlessItIsEmpty() {
		client.onPageStarted(webView, "https://shop.test/cancel?order=7", null);
		assertClosed();

		// Reopened with an empty cancel URL, an ordinary page start leaves the page open.
		activity.openPingPongPaymentUrl(PAY_URL, "https://shop.test/result", "");
		client.onPageStarted(webView, PAY_URL, null);
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void linksOfOtherSchemesOpenInAnotherApp() {
		// false lets the web view load https links itself, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pay.test/step/2")));
		assertNull(shadowOf(activity).getNextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startApp")));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("alipays://platformapi/startApp", intent.getDataString());
		// Other flags may be set too, so only the new-task bit is compared.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void backGoesBackInThePageThenClosesItThenReachesTheActivity() {
		// Two history entries let the web view go back once before the page has to close.
		shadowOf(webView).pushEntryToHistory(PAY_URL);
		shadowOf(webView).pushEntryToHistory("https://pay.test/step/2");
		assertTrue(back());
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(View.VISIBLE, webView.getVisibility());

		// At the first entry, back closes the page but leaves the activity running.
		assertTrue(back());
		assertClosed();
		assertFalse(activity.isFinishing());

		// With the page closed, back reaches the activity, which then finishes.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyTakesTheWebViewOutAndClearsTheKeptPurchases() {
		BillingClient.testPays = true;
		activity.querySkuDetails(new ArrayList<String>(Arrays.asList("gem_100")));
		activity.buyItemInMainThread("gem_100", "profile-7");
		// Reset at once, since testPays is static and this class does not reset it before each
		// test.
		BillingClient.testPays = false;
		assertEquals(1, activity.mPurchaseMap.size());

		controller.destroy();
		// -1 means the web view is no longer a child of the frame.
		assertEquals(-1, frame.indexOfChild(webView));
		assertTrue(activity.mPurchaseMap.isEmpty());
	}
}
