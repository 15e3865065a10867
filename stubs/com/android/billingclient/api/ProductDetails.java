// Stand-in for the Google Play Billing Library: a product that can be bought.
package com.android.billingclient.api;

public class ProductDetails {

	private final String productId;

	ProductDetails(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
