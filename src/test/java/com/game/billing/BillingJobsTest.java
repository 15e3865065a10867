/*
 * Robolectric tests of the billing jobs AppActivity runs through the shared
 * GooglePlayBillingHelper: setup at start, product queries, buying, restoring and consuming owned
 * purchases, and the retry when billing is gone. Each test starts from a disposed helper and an
 * unpaying client and builds activities with start(). Results are read from the messages logged
 * under the AppActivity and BillingClient tags and from the activity's mPurchaseMap. Owned
 * purchases are kept by the client, so they carry over between activities of one test until the
 * helper is disposed.
 */
package com.game.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.game.idle.fantasy.AppActivity;
import com.game.idle.fantasy.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

	/**
	 * getInstance gives the same helper in every test, which is why each test disposes it first.
	 */
	private final GooglePlayBillingHelper helper = GooglePlayBillingHelper.getInstance();
	private final ArrayList<String> gems = new ArrayList<String>(Arrays.asList("gem_100", "gem_500"));

	@Before
	public void startOnANewBillingClient() {
		// the helper outlives each test; disposed, the next start sets it up on a new client that owns nothing
		helper.dispose();
		// testPays is static, so a value set by one test would stay set for the next.
		BillingClient.testPays = false;
	}

	static AppActivity start() {
		// setup() drives the activity through create, start and resume, so billing setup from
		// onCreate has run by the time this returns.
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	static ViewGroup frame(AppActivity activity) {
		// The first child of the content view is the frame the activity adds its views to; the
		// payment web view and progress bar are its children 0 and 1.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		// Messages come back in the order they were logged, so tests can check both contents and
		// counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static void idleSeconds(int seconds) {
		// Runs main-looper tasks that come due within that much simulated time, which steps the 5
		// s retries without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private AppActivity startAndBuy(String productId) {
		AppActivity activity = start();
		activity.querySkuDetails(gems);
		activity.buyItemInMainThread(productId, "profile-7");
		return activity;
	}

	@Test
	public void startSetsUpBillingHidesThePaymentPageAndQueriesOwnedPurchases() {
		AppActivity activity = start();

		assertTrue(helper.isSetupDone());
		ViewGroup frame = frame(activity);
		assertTrue(frame.getChildAt(0) instanceof WebView);
		assertTrue(frame.getChildAt(1) instanceof ProgressBar);
		assertEquals(View.GONE, frame.getChildAt(0).getVisibility());
		assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
		// After start, exactly one hook has logged: the owned purchases query began.
		assertEquals(Collections.singletonList("queryInventoryStarted"), logged("AppActivity"));
	}

	@Test
	public void productQueryAnswersADetailForEachProduct() {
		start().querySkuDetails(gems);

		// One detail per asked product, in the order they were asked.
		assertTrue(logged("AppActivity").contains("querySkuDetailsFinished true [gem_100, gem_500]"));
	}

	// billing is lost, the call is made, and billing is back after 24 s: the fifth try, at 25 s, answers; a call after that tries no more
	private void assertRetriedEvery5sAtMost5Times(AppActivity activity, Runnable call, String answer) {
		helper.dispose();
		call.run();
		idleSeconds(24);
		// Billing comes back by the same steps AppActivity.onCreate takes.
		helper.init(activity);
		helper.startSetup();
		// Counted after setup, so whatever setup itself logs is left out and the next assert sees
		// only what the try at 25 s adds.
		int answers = Collections.frequency(logged("AppActivity"), answer);
		idleSeconds(1);
		assertEquals(answers + 1, Collections.frequency(logged("AppActivity"), answer));

		helper.dispose();
		call.run();
		helper.init(activity);
		helper.startSetup();
		idleSeconds(60);
		// 60 s is twelve 5 s periods, yet the count still stands at answers + 1.
		assertEquals(answers + 1, Collections.frequency(logged("AppActivity"), answer));
	}

	@Test
	public void productQueryBeforeSetupRetriesEvery5sAtMost5Times() {
		final AppActivity activity = start();
		assertRetriedEvery5sAtMost5Times(activity, () -> activity.querySkuDetails(gems), "querySkuDetailsFinished true [gem_100, gem_500]");
	}

	@Test
	public void restoreBeforeSetupRetriesEvery5sAtMost5Times() {
		final AppActivity activity = start();
		// The restore job's answer is the queryInventoryStarted hook, the same message start()
		// logs.
		assertRetriedEvery5sAtMost5Times(activity, activity::queryPurchases, "queryInventoryStarted");
	}

	@Test
	public void buyOpensTheFlowForTheAccountAndIsUnpaidUnlessATestPays() {
		helper.setPurchaseUserAccount("user-42");
		AppActivity activity = startAndBuy("gem_100");
		assertEquals(Collections.singletonList("billing flow gem_100 account user-42 profile profile-7"), logged("BillingClient"));
		// Unpaid, the flow answers with no purchases, so nothing is kept.
		assertTrue(activity.mPurchaseMap.isEmpty());

		BillingClient.testPays = true;
		activity.buyItemInMainThread("gem_100", "profile-7");
		// Each paid purchase gets a random token, so the token is read back from the kept
		// purchase.
		Purchase purchase = activity.mPurchaseMap.get("gem_100");
		assertTrue(logged("AppActivity").contains("logPurchase gem_100 " + purchase.getPurchaseToken()));

		activity.buyItemInMainThread("never_queried", "profile-7");
		// Still two flows: the unqueried product opened none.
		assertEquals(2, logged("BillingClient").size());
	}

	@Test
	public void buyWithoutBillingShowsTheDialogWhoseLearnMoreOpensTheLocalHelpPage() {
		// For pt-BR the help link carries hl=pt&gl=br: the language as it is and the country in
		// lower case.
		Locale.setDefault(new Locale("pt", "BR"));
		AppActivity activity = start();
		// Disposed after start, so billing is gone when the buy comes.
		helper.dispose();
		activity.buyItemInMainThread("gem_100", "profile-7");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Learn more", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main-looper tasks already posted, without moving the clock, before the started
		// activity is read.
		idleSeconds(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://support.google.com/googleplay/?hl=pt&gl=br", intent.getDataString());
	}

	@Test
	public void nextStartRestoresTheOwnedPurchase() {
		BillingClient.testPays = true;
		Purchase purchase = startAndBuy("gem_100").mPurchaseMap.get("gem_100");

		// No dispose in between, so this start shares the set-up client and its owned purchases
		// query hands back the very Purchase object bought above.
		AppActivity next = start();
		assertSame(purchase, next.mPurchaseMap.get("gem_100"));
	}

	@Test
	public void confirmConsumesTheKeptPurchaseOnlyForItsToken() {
		BillingClient.testPays = true;
		AppActivity activity = startAndBuy("gem_100");
		Purchase purchase = activity.mPurchaseMap.get("gem_100");
		String token = purchase.getPurchaseToken();

		// The kept purchase is given only for its own token.
		assertNull(activity.getPurchaseOnline("gem_100", "other-token"));
		assertSame(purchase, activity.getPurchaseOnline("gem_100", token));
		activity.confirmPurchaseOnline("gem_100", "other-token");
		// A confirm with another token consumes nothing: a fresh start still restores the
		// purchase.
		assertSame(purchase, start().mPurchaseMap.get("gem_100"));

		// The right token consumes it, so it leaves both this activity's map and the client's
		// owned list, and the next start restores nothing.
		activity.confirmPurchaseOnline("gem_100", token);
		assertTrue(activity.mPurchaseMap.isEmpty());
		AppActivity next = start();
		assertTrue(next.mPurchaseMap.isEmpty());

		next.buyItemInMainThread("gem_500", "profile-7");
		next.confirmPurchase(next.mPurchaseMap.get("gem_500"));
		assertTrue(start().mPurchaseMap.isEmpty());
	}
}
