// Stand-in for the Google Play Billing Library: the answer to a product query.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

	void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
