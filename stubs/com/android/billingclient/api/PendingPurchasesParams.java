// Stand-in for the Google Play Billing Library: pending purchases are taken as they are.
package com.android.billingclient.api;

public class PendingPurchasesParams {

	public static PendingPurchasesParams newBuilder() {
		return new PendingPurchasesParams();
	}

	public PendingPurchasesParams enableOneTimeProducts() {
		return this;
	}

	public PendingPurchasesParams build() {
		return this;
	}
}
