/*
 * Starts the game on top of PurchaseActivity and answers its billing hooks. onCreate binds the
 * shared GooglePlayBillingHelper to this activity and starts its setup, all before super.onCreate
 * runs. A finished buy is kept in mPurchaseMap under its product id before it is logged.
 */
package com.game.idle.fantasy;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.game.billing.GooglePlayBillingHelper;
import com.game.billing.PurchaseActivity;

import java.util.ArrayList;
import java.util.List;

// The game's start. The game side that takes these hooks is not part of this project, so each logs what it got.
public class AppActivity extends PurchaseActivity {

	private static final String TAG = "AppActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GooglePlayBillingHelper helper = GooglePlayBillingHelper.getInstance();
		helper.init(this);
		// The helper is one shared instance, so a later activity finds it already set up and does
		// not start setup again.
		if (!helper.isSetupDone()) {
			helper.startSetup();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void buyItemFinished(Purchase purchase) {
		// Only the first product id of the purchase is used as its key.
		String productId = purchase.getProducts().get(0);
		mPurchaseMap.put(productId, purchase);
		logPurchase(productId, purchase.getPurchaseToken());
	}

	@Override
	protected void queryInventoryStarted() {
		Log.i(TAG, "queryInventoryStarted");
	}

	@Override
	protected void queryInventoryFinished(boolean success) {
		Log.i(TAG, "queryInventoryFinished " + success);
	}

	@Override
	protected void querySkuDetailsFinished(List<ProductDetails> productDetailsList, boolean success) {
		List<String> productIds = new ArrayList<String>();
		// A null list logs as empty brackets, e.g. "querySkuDetailsFinished false []".
		if (productDetailsList != null) {
			for (ProductDetails productDetails : productDetailsList) {
				productIds.add(productDetails.getProductId());
			}
		}
		Log.i(TAG, "querySkuDetailsFinished " + success + " " + productIds);
	}

	@Override
	protected void logPurchase(String productId, String purchaseToken) {
		Log.i(TAG, "logPurchase " + productId + " " + purchaseToken);
	}
}
