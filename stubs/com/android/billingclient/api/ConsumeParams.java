// Stand-in for the Google Play Billing Library: which purchase to consume.
package com.android.billingclient.api;

public class ConsumeParams {

	String purchaseToken;

	public static ConsumeParams newBuilder() {
		return new ConsumeParams();
	}

	public ConsumeParams setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
		return this;
	}

	public ConsumeParams build() {
		return this;
	}
}
