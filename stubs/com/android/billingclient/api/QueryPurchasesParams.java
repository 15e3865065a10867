// Stand-in for the Google Play Billing Library: which kind of owned purchases to list.
package com.android.billingclient.api;

public class QueryPurchasesParams {

	public static QueryPurchasesParams newBuilder() {
		return new QueryPurchasesParams();
	}

	public QueryPurchasesParams setProductType(String productType) {
		// Type ignored; the library requires one.
		return this;
	}

	public QueryPurchasesParams build() {
		return this;
	}
}
