// Stand-in for the Google Play Billing Library: what a billing flow buys, and for whom.
package com.android.billingclient.api;

import java.util.List;

/**
 * Builder and params are one object here; in the library newBuilder returns a separate
 * BillingFlowParams.Builder.
 */
public class BillingFlowParams {

	String accountId;
	String profileId;
	List<ProductDetailsParams> productDetailsParamsList;

	public static BillingFlowParams newBuilder() {
		return new BillingFlowParams();
	}

	public BillingFlowParams setObfuscatedAccountId(String accountId) {
		this.accountId = accountId;
		return this;
	}

	public BillingFlowParams setObfuscatedProfileId(String profileId) {
		this.profileId = profileId;
		return this;
	}

	public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
		this.productDetailsParamsList = productDetailsParamsList;
		return this;
	}

	public BillingFlowParams build() {
		return this;
	}

	public static class ProductDetailsParams {

		ProductDetails productDetails;

		public static ProductDetailsParams newBuilder() {
			return new ProductDetailsParams();
		}

		public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
			this.productDetails = productDetails;
			return this;
		}

		public ProductDetailsParams build() {
			return this;
		}
	}
}
