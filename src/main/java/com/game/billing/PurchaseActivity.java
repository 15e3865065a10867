/*
 * Abstract Cocos2d-x activity base that drives in-app purchases through the
 * GooglePlayBillingHelper singleton and hosts a hidden WebView for an external payment page.
 * onCreate registers the purchase listener and builds the WebView; each onResume queries owned
 * purchases, and while billing is not yet connected queryPurchases and querySkuDetails retry on a
 * 5-second timer with a limited budget. Completed purchases go to buyItemFinished and product
 * detail results to querySkuDetailsFinished, both implemented by subclasses.
 * openPingPongPaymentUrl shows the WebView, which hides again when a page matching the result or
 * cancel URL starts loading, or when back is pressed with no history.
 */
package com.game.billing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.game.idle.fantasy.R;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class PurchaseActivity extends Cocos2dxActivity {

	/**
	 * Purchases keyed by product id; the code here only reads, removes and clears entries, and
	 * matches one only when its token also equals the given token.
	 */
	protected Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Remaining delayed retries while billing is not connected; never reset, so the budget is
	 * shared across every resume of this activity instance.
	 */
	private int retryInitPurchaseCount = 5;
	private int retryGetSkuDetailsCount = 5;

	private WebView webView;
	private ProgressBar circularProgressBar;
	private String payResultUrl = "";
	private String payCancelUrl = "";

	/**
	 * Maps a non-OK response to a null list with success false; otherwise passes the details list
	 * through.
	 */
	private GooglePlayBillingHelper.QuerySkuDetailsFinishedListener mGetSkuDetailsListener = new GooglePlayBillingHelper.QuerySkuDetailsFinishedListener() {
		@Override
		public void onQuerySkuDetailsFinished(BillingResult result, List<ProductDetails> productDetailsList) {
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				querySkuDetailsFinished(null, false);
				return;
			}

			querySkuDetailsFinished(productDetailsList, true);
		}
	};

	private GooglePlayBillingHelper.OnGPPurchaseFinishedListener mPurchaseFinishedListener = new GooglePlayBillingHelper.OnGPPurchaseFinishedListener() {
		@Override
		public void onGPPurchaseFinished(BillingResult result, Purchase purchase) {
			// Cancellations, errors, null purchases and pending purchases all stop here, so
			// buyItemFinished only sees completed ones.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				return;
			}

			if (purchase == null) {
				return;
			}

			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				buyItemFinished(purchase);
			}
		}
	};

	public PurchaseActivity(){
		// Runs in the constructor, before onCreate, so PurchaseHelper gets this instance as soon
		// as the activity object exists.
		PurchaseHelper.init(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper holds one listener, so registering on every create replaces any listener left
		// by an earlier instance.
		GooglePlayBillingHelper.getInstance().setPurchaseListener(mPurchaseFinishedListener);

		createWebView();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so owned, unconsumed purchases are reported each time the activity
		// returns to the foreground.
		queryPurchases();
	}

	@Override
	protected void onDestroy() {
		removeWebView();
		mPurchaseMap.clear();
		super.onDestroy();
	}

	abstract protected void buyItemFinished(Purchase purchase);

	abstract protected void queryInventoryStarted();

	abstract protected void queryInventoryFinished(boolean success);

	abstract protected void querySkuDetailsFinished(List<ProductDetails> productDetailsList,boolean success);

	abstract protected void logPurchase(String productId, String purchaseToken);

	protected void confirmPurchase(Purchase purchase) {
		// Consumes immediately; consumeAsync throws IllegalStateException if billing is not
		// connected.
		GooglePlayBillingHelper.getInstance().consumeAsync(purchase);
	}

	public void confirmPurchaseOnline(String productId, String purchaseToken) {
		Purchase purchase = mPurchaseMap.get(productId);
		// Consumes only when the stored purchase for productId carries the same token, then drops
		// the entry; a mismatch or absent entry leaves the map unchanged.
		if (purchase != null && purchase.getPurchaseToken().equals(purchaseToken)) {
			GooglePlayBillingHelper.getInstance().consumeAsync(purchase);
			mPurchaseMap.remove(productId);
		}
	}

	public Purchase getPurchaseOnline(String productId, String purchaseToken) {
		Purchase purchase = mPurchaseMap.get(productId);
		if (purchase != null && purchase.getPurchaseToken().equals(purchaseToken)) {
			return purchase;
		}

		return null;
	}

	private void retryInitPurchase(int retryCount) {
		// Example: the first failure passes 5, posts one retry and the caller lowers the count to
		// 4; once the count reaches 0 no further retry is scheduled.
		if (retryCount <= 0) {
			return;
		}

		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one, such as the main thread.
		Handler retryHandler = new Handler();
		Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				queryPurchases();

			}
		};
		int delayInMillis = 5000;

		retryHandler.postDelayed(retryRunnable, delayInMillis);
	}

	protected void queryPurchases(){
		// Runs before the setup check, on every attempt including retries.
		DataProvider.init(this);

		GooglePlayBillingHelper helper = GooglePlayBillingHelper.getInstance();
		if (helper.isSetupDone()) {
			queryInventoryStarted();
			helper.queryPurchases();
		} else {
			// The count is passed before it is decremented, so retryInitPurchase checks the value
			// this attempt was granted.
			retryInitPurchase(retryInitPurchaseCount);
			retryInitPurchaseCount--;
		}
	}

	protected void retryQuerySkuDetails(int retryCount, ArrayList<String> skuList) {
		if (retryCount <= 0) {
			return;
		}

		Handler retryHandler = new Handler();
		Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				querySkuDetails(skuList);

			}
		};
		int delayInMillis = 5000;

		retryHandler.postDelayed(retryRunnable, delayInMillis);
	}

	/**
	 * Same retry scheme as queryPurchases, with its own counter retryGetSkuDetailsCount.
	 */
	protected void querySkuDetails(ArrayList<String> skuList) {
		GooglePlayBillingHelper helper = GooglePlayBillingHelper.getInstance();
		if (helper.isSetupDone()) {
			helper.querySkuDetailsAsync(mGetSkuDetailsListener, skuList);
		} else {
			retryQuerySkuDetails(retryGetSkuDetailsCount, skuList);
			retryGetSkuDetailsCount--;
		}
	}


	public void buyItemInMainThread(final String productId, String profileId) {
		// Any exception from launching the flow, including IllegalStateException from the helper,
		// is caught and discarded here.
		try {
			GooglePlayBillingHelper helper = GooglePlayBillingHelper.getInstance();
			if (helper.isSetupDone()) {
				helper.launchPurchaseFlow(this, productId, profileId);
			} else {
				// When billing is not connected a dialog is shown instead of retrying.
				alertBillingNotSupport();
			}
		} catch (Exception e) {

		}


	}

	void alertBillingNotSupport() {
		// The help URL string may contain %lang% and %region% placeholders, filled from the
		// default locale.
		final Uri helpUri = Uri.parse(replaceLanguageAndRegion(getString(R.string.help_url)));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.billing_not_supported_title);
		builder.setMessage(R.string.billing_not_supported_message);
		// Non-cancelable, so only the OK or learn-more button dismisses it.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				safedkStartActivity(PurchaseActivity.this, new Intent(Intent.ACTION_VIEW, helpUri));
			}
		});
		builder.create().show();
	}

	// SafeDK wrapper around startActivity: logs the call and skips a null intent
	public static void safedkStartActivity(PurchaseActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/game/billing/PurchaseActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	private String replaceLanguageAndRegion(String text) {
		// Substitute language and or region if present in string
		if (text.contains("%lang%") || text.contains("%region%")) {
			Locale locale = Locale.getDefault();
			// Example: with locale en_US, %lang% becomes en and %region% becomes us.
			text = text.replace("%lang%", locale.getLanguage().toLowerCase())
					.replace("%region%", locale.getCountry().toLowerCase());
		}
		return text;
	}


	private void createWebView() {

		// A second call keeps the existing WebView instead of building another.
		if(webView != null){
			return;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);
		webView = new WebView(this);
		webView.setLayoutParams(lp);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Below API 26 the URL is loaded in this same WebView; on newer versions returning
				// false lets the WebView load it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					view.loadUrl(url);
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView,WebResourceRequest webResourceRequest){
				Uri uri = webResourceRequest.getUrl();
				String scheme = uri.getScheme();
				// A URL with no scheme is left for the WebView to load.
				if(scheme == null) return false;

				// http and https stay inside the WebView; any other scheme is handed to the system
				// as an ACTION_VIEW intent in a new task, and a missing handler is ignored.
				if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")){
					return false;
				}else{
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						safedkStartActivity(PurchaseActivity.this, intent);
					}catch (ActivityNotFoundException ex){ }
					return true;
				}

			}



			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				if (circularProgressBar != null) {
					circularProgressBar.setVisibility(ProgressBar.VISIBLE);
				}
				// The isEmpty checks matter because every string contains the empty string;
				// without them an unset result or cancel URL would close the view on the first
				// page.
				boolean result = url.contains(payResultUrl) && !payResultUrl.isEmpty();
				boolean cancel = url.contains(payCancelUrl) && !payCancelUrl.isEmpty();
				boolean finish = result || cancel;

				if(finish){
					webView.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				super.onPageStarted(view, url, favicon);
				if (finish) {
					// Closing also clears the page and tells PurchaseHelper the web view closed.
					closeWebView();
				}

			}



			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (circularProgressBar != null) {
					circularProgressBar.setVisibility(ProgressBar.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				if (circularProgressBar != null) {
					circularProgressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});
		String customHtml = "";
		webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
		mFrameLayout.addView(webView);

		// Added after the WebView, so it draws on top of it; onPageStarted shows it and
		// onPageFinished or onReceivedError hides it.
		circularProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		circularProgressBar.setLayoutParams(layoutParams);
		mFrameLayout.addView(circularProgressBar);

		circularProgressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);

	}


	private void removeWebView() {
		if (webView != null) {
			String customHtml = "";
			webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
			webView.clearCache(true);
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			// Destroyed after detaching, then nulled so later closeWebView and dispatchKeyEvent
			// calls skip it.
			webView.destroy();
			webView = null;
		}

	}

	private void closeWebView(){
		if(webView != null){
			String customHtml = "";
			webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
			webView.clearCache(true);
			webView.setVisibility(View.GONE);
			if (circularProgressBar != null) {
				circularProgressBar.setVisibility(ProgressBar.GONE);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// PurchaseHelper is notified even when webView is null.
		PurchaseHelper.onPingPongWebViewClosed();
	}

	public void openPingPongPaymentUrl(String paymentUrl,String resultUrl, String cancelUrl){

		// The payment page runs in portrait; closing restores sensor landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		payResultUrl = resultUrl;
		payCancelUrl = cancelUrl;
		// Requires onCreate to have run, since webView is created there.
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(paymentUrl);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of BACK is handled while the WebView is visible; the matching key-down
		// still goes to super.
		if (webView != null && webView.getVisibility() == View.VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (webView.canGoBack()) {
				webView.goBack();
			}else{
				closeWebView();
			}
			// Consuming the event keeps the back press from reaching the game or the default
			// activity handling.
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Reports each touch to SafeDK before normal dispatch.
		DetectTouchUtils.activityOnTouch("org.coco2dx", event);
		return super.dispatchTouchEvent(event);
	}

}
