// Stand-in for the Google Play Billing Library: a bought product and its token.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

	private final String productId;
	private final String purchaseToken;

	public @interface PurchaseState {
		int PURCHASED = 1;
	}

	Purchase(String productId, String purchaseToken) {
		this.productId = productId;
		this.purchaseToken = purchaseToken;
	}

	public List<String> getProducts() {
		return Collections.singletonList(productId);
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public int getPurchaseState() {
		// Always PURCHASED; library purchases may be PENDING.
		return PurchaseState.PURCHASED;
	}
}
