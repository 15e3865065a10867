// Stand-in for the Google Play Billing Library: a client whose billing service lives on this device.
// It answers straight away on the calling thread, and answers a billing flow unpaid unless a test has set testPays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

	/** Set by a test's own call alone: billing flows then pay. */
	public static boolean testPays = false;

	private PurchasesUpdatedListener listener;
	/**
	 * Owned purchases live in this client object, so a new client owns none; in the library they
	 * belong to the user's Google account.
	 */
	private final List<Purchase> owned = new ArrayList<Purchase>();

	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	public static BillingClient newBuilder(Context context) {
		return new BillingClient();
	}

	public BillingClient setListener(PurchasesUpdatedListener listener) {
		this.listener = listener;
		return this;
	}

	public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
		return this;
	}

	public BillingClient enableAutoServiceReconnection() {
		return this;
	}

	public BillingClient build() {
		return this;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> details = new ArrayList<ProductDetails>();
		for (QueryProductDetailsParams.Product product : params.productList) {
			details.add(new ProductDetails(product.productId));
		}
		responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
				new QueryProductDetailsResult(details, new ArrayList<UnfetchedProduct>()));
	}

	/**
	 * The listener runs inside this call, before it returns; in the library the purchase screen
	 * answers later.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
		Log.i("BillingClient", "billing flow " + productId + " account " + params.accountId + " profile " + params.profileId);
		if (testPays) {
			Purchase purchase = new Purchase(productId, UUID.randomUUID().toString());
			owned.add(purchase);
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
		} else {
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
		}
		return new BillingResult(BillingResponseCode.OK);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>(owned));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		for (Purchase purchase : owned) {
			if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
				owned.remove(purchase);
				responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
				return;
			}
		}
		responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
	}
}
