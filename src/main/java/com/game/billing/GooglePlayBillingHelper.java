/*
 * Wraps one Google Play Billing client for one-time in-app products, reached through getInstance.
 * Callers call init with a Context, then startSetup, which builds the client with this object as
 * its purchase listener and connects. mSetupDone turns true only when the connection reports OK
 * and false on disconnect; until then the query, consume and launch methods throw
 * IllegalStateException. querySkuDetailsAsync caches returned product details in mSkuDetailsList,
 * which launchPurchaseFlow searches by product id, so details must be queried before a purchase
 * can start. Purchase results from the flow and from queryPurchases all go to the single
 * registered OnGPPurchaseFinishedListener.
 */
package com.game.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayBillingHelper implements PurchasesUpdatedListener,ConsumeResponseListener {

	Context mContext;

	/** Has this object been initialized? */
	boolean mSetupDone = false;

	private BillingClient billingClient;

	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static GooglePlayBillingHelper INSTANCE = new GooglePlayBillingHelper();

	// loaded skus details
	private List<ProductDetails> mSkuDetailsList = new ArrayList<ProductDetails>();

	private OnGPPurchaseFinishedListener mPurchaseListener;


	/**
	 * Account id attached to every billing flow; stays empty until setPurchaseUserAccount is
	 * called.
	 */
	private String mAccount = "";

	private GooglePlayBillingHelper() {
	}

	public static GooglePlayBillingHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Save Context. Invoke this function before using the object.
	 */
	public void init(Context context) {
		// Keeps the application context rather than the caller's context, so the singleton does
		// not hold on to an Activity that may be destroyed.
		mContext = context.getApplicationContext();
	}

	public void startSetup() {
		// Only a call after a successful connection fails here; a call while the connection is
		// pending or after a disconnect passes and builds a new client, replacing the old
		// reference.
		if (mSetupDone) throw new IllegalStateException("GooglePlayBillingHelper is already set up.");
		// One-time products must allow pending purchases; enableAutoServiceReconnection asks the
		// library to re-establish the service connection itself.
		billingClient = BillingClient.newBuilder(mContext)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();
		
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Any non-OK code leaves mSetupDone false, so callers polling isSetupDone keep
				// waiting or retrying.
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					mSetupDone = true;
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				mSetupDone = false;
			}
		});
	}

	public void dispose(){
		mSetupDone = false;
		mContext = null;
		mPurchaseListener = null;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

		// Updates arriving while not connected, including after dispose, are dropped without
		// notifying the listener.
		if(!mSetupDone) return;
		// OK with a list calls the listener once per purchase; USER_CANCELED and every other
		// outcome call it once with a null purchase, so listeners must check the code before using
		// the purchase.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (mPurchaseListener != null) {
					mPurchaseListener.onGPPurchaseFinished(billingResult, purchase);
				}
			}	
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			//用户主动取消购买
			if (mPurchaseListener != null) {
				mPurchaseListener.onGPPurchaseFinished(billingResult, null);
			}
		} else {
			if (mPurchaseListener != null) {
				mPurchaseListener.onGPPurchaseFinished(billingResult, null);
			}
		}

	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		billingResult.getResponseCode();
	}

	public void consumeAsync(Purchase purchase) {
		// Throws before touching billingClient if not connected; the outcome arrives in
		// onConsumeResponse because this object is passed as the listener.
		checkSetupDone("consume");
		String purchaseToken = purchase.getPurchaseToken();
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();

		billingClient.consumeAsync(consumeParams, GooglePlayBillingHelper.this);
	}


	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("GooglePlayBillingHelper is not set up. Can't perform operation: " + operation);
		}
	}

	public boolean isSetupDone(){
		return mSetupDone;
	}

	public void querySkuDetailsAsync(final QuerySkuDetailsFinishedListener listener, List<String> skus) {

		checkSetupDone("querySkuDetailsAsync");
		
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		// Each id is requested with the INAPP product type.
		for (String sku :skus){
			productList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(sku)
							.setProductType(BillingClient.ProductType.INAPP)
							.build());
		}

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(ImmutableList.copyOf(productList))
						.build();

		billingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					public void onProductDetailsResponse(BillingResult billingResult,
							QueryProductDetailsResult queryProductDetailsResult	) {
						// Only an OK response reaches the listener; other codes end the callback
						// without calling it.
						if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()){
								// Appends without removing earlier entries, so repeated queries
								// for the same id leave duplicates; launchPurchaseFlow stops at
								// the first match.
								mSkuDetailsList.add(productDetails);
							}

							listener.onQuerySkuDetailsFinished(billingResult, queryProductDetailsResult.getProductDetailsList());

							for(UnfetchedProduct unfetchedProduct: queryProductDetailsResult.getUnfetchedProductList()){

							}
						}
					}
				}
		);
	}

	public void setPurchaseListener(OnGPPurchaseFinishedListener listener){
		mPurchaseListener = listener;
	}

	public void launchPurchaseFlow(Activity activity,String sku, String obfuscatedProfileId){
		checkSetupDone("launchPurchaseFlow");
		ProductDetails selectedProductDetails = null;

		// Linear scan of the cached details; the first entry whose product id equals sku wins.
		for(int i = 0; i < mSkuDetailsList.size(); i++){
			ProductDetails productDetails = mSkuDetailsList.get(i);
			if(productDetails.getProductId().equals(sku)){
				selectedProductDetails = productDetails;
				break;
			}
		}

		// An id never returned by querySkuDetailsAsync finds nothing, and the method returns
		// without launching a flow or reporting anything.
		if(selectedProductDetails != null) {
			ImmutableList productDetailsParamsList =
					ImmutableList.of(
							BillingFlowParams.ProductDetailsParams.newBuilder()
									// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
									.setProductDetails(selectedProductDetails)
									.build()
					);

			// mAccount and the caller's profile id are attached as the flow's account and profile
			// identifiers.
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setObfuscatedAccountId(mAccount)
					.setObfuscatedProfileId(obfuscatedProfileId)
					.setProductDetailsParamsList(productDetailsParamsList)
					.build();
			// The purchase outcome arrives later through onPurchasesUpdated, not from this call.
			billingClient.launchBillingFlow(activity, billingFlowParams);
		}
	}

	public void queryPurchases(){
		checkSetupDone("queryPurchases");
		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();

		billingClient.queryPurchasesAsync(
				queryPurchasesParams,
				new PurchasesResponseListener() {
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						// A null list means there is nothing to report.
						if(purchases == null) return;
						for(int i =0; i < purchases.size(); i++){
							Purchase purchase = purchases.get(i);
							// Only entries in PURCHASED state are forwarded, each with the query's
							// result, so pending purchases wait for a later query.
							if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && mPurchaseListener != null){
								mPurchaseListener.onGPPurchaseFinished(billingResult,purchase);
							}
						}


					}
				}
		);
	}

	public void setPurchaseUserAccount(String userId){
		mAccount = userId;
	}
	
	// Listener for the completion of the query.
	public interface QuerySkuDetailsFinishedListener {
		/**
		 * Called to notify that a product details query operation completed.
		 *
		 * @param result The result of the operation.
		 * @param productDetailsList The product details returned by the query.
		 */
		public void onQuerySkuDetailsFinished(BillingResult result, List<ProductDetails> productDetailsList);
	}

	// Callback for when a purchase is finished
	public interface OnGPPurchaseFinishedListener {
		/**
		 * Called to notify that a purchase operation completed.
		 *
		 * @param result The result of the operation.
		 * @param purchase The purchase information (must not be null if RESULT_OK).
		 */
		public void onGPPurchaseFinished(BillingResult result, Purchase purchase);
	}


}
