package com.game.billing;

import android.util.Log;

public class PurchaseHelper {

	private static final String TAG = "PurchaseHelper";

	private static PurchaseActivity sActivity;

	public static void init(PurchaseActivity activity) {
		// Holds only the activity given last; each init replaces the one before.
		sActivity = activity;
	}

	// The game's native side takes this; it is not part of this project, so the close is logged.
	public static void onPingPongWebViewClosed() {
		Log.i(TAG, "onPingPongWebViewClosed");
	}
}
