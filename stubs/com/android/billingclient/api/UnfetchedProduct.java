// Stand-in for the Google Play Billing Library: a product that was asked for and not found.
package com.android.billingclient.api;

public class UnfetchedProduct {
}
