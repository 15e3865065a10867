// Stand-in for the Google Play Billing Library: the products found, and those not found.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {

	private final List<ProductDetails> productDetailsList;
	private final List<UnfetchedProduct> unfetchedProductList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
		this.productDetailsList = productDetailsList;
		this.unfetchedProductList = unfetchedProductList;
	}

	public List<ProductDetails> getProductDetailsList() {
		return productDetailsList;
	}

	public List<UnfetchedProduct> getUnfetchedProductList() {
		return unfetchedProductList;
	}
}
