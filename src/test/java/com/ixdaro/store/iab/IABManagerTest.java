/*
 * Tests IABManager under Robolectric with the IabHelper stub and a loopback VerifyServer. A
 * purchase opens the stub's store screen, buy answers it, and IABManager posts the purchase as
 * action Verify before reporting. A shadow records each nativeOnConsumed report as "success
 * orderId sku diamonds". Whether the server verifies decides if a purchase is credited or stays
 * held for a later queryInventory. The last tests call NetworkHelper, Skus and
 * PurchaseVerifyHelper directly.
 */
package com.ixdaro.store.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.ixdaro.drawofwar.drawofwar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import verifyserver.VerifyServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IABManagerTest.ShadowIABManager.class)
public class IABManagerTest {

	@Implements(IABManager.class)
	public static class ShadowIABManager {
		static final List<String> consumed = new ArrayList<String>();

		@Implementation
		protected static void nativeOnConsumed(boolean success, String orderId, String sku, int diamondCount) {
			consumed.add(success + " " + orderId + " " + sku + " " + diamondCount);
		}
	}

	private VerifyServer server;
	private ActivityController<drawofwar> controller;
	private drawofwar activity;

	@Before
	public void startGame() throws Exception {
		ShadowIABManager.consumed.clear();
		server = new VerifyServer(System.getProperty("drawofwar.verifyServerUrl"));
		// Set before setup because onCreate copies ANDROID_ID into drawofwar.duid, which the
		// Verify post must carry as uid.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "android-id-2");
		controller = Robolectric.buildActivity(drawofwar.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// Buys the sku; the store's screen answers with resultCode, and a purchase when that is RESULT_OK
	private void buy(String sku, String orderId, int resultCode) throws Exception {
		IABManager.purchase(sku);
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The purchase echoes the sku and payload the screen was opened with, and its token and
		// signature follow the order id so purchases can be told apart.
		String json = new JSONObject().put("orderId", orderId).put("packageName", activity.getPackageName())
				.put("productId", screen.intent.getStringExtra("ITEM_ID")).put("purchaseTime", 1L)
				.put("purchaseState", 0).put("developerPayload", screen.intent.getStringExtra("DEVELOPER_PAYLOAD"))
				.put("purchaseToken", "token-" + orderId).toString();
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", "signature-" + orderId);
		// Robolectric finds the request code the screen was started with and calls
		// onActivityResult, which drawofwar hands to IABManager.
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	@Test
	public void verifiedPurchaseIsConsumedAndCredited() throws Exception {
		server.setVerifies(true);

		buy("diamond_4000", "order-1", Activity.RESULT_OK);

		// Credited with 4000 diamonds, the number in the sku.
		assertEquals(Arrays.asList("true order-1 diamond_4000 4000"), ShadowIABManager.consumed);
		Map<String, String> verify = server.posts.get(server.posts.size() - 1);
		assertEquals("Verify", verify.get("action"));
		assertEquals("diamond_4000", new JSONObject(verify.get("purchase")).getString("productId"));
		assertEquals("signature-order-1", verify.get("signature"));
		assertEquals("android-id-2", verify.get("uid"));
		assertEquals("1.0", verify.get("version"));

		// The consumed purchase has left the stub's inventory, so querying again credits nothing
		// more.
		IABManager.queryInventory();
		assertEquals(1, ShadowIABManager.consumed.size());
	}

	@Test
	public void cancelledPurchaseFails() throws Exception {
		buy("diamond_36000", "order-1", Activity.RESULT_CANCELED);

		// The stub passes no purchase for a cancelled screen, and the failure report carries an
		// empty order id.
		assertEquals(Arrays.asList("false  diamond_36000 36000"), ShadowIABManager.consumed);
	}

	@Test
	public void refusedPurchasesStayHeldAndAreRestoredOnceVerified() throws Exception {
		buy("diamond_16000", "order-1", Activity.RESULT_OK);
		buy("diamond_80000", "order-2", Activity.RESULT_OK);
		// By default the server answers code 101, so both paid purchases are reported as failures.
		// Nothing consumes them, so the stub keeps both.
		assertEquals(Arrays.asList("false  diamond_16000 16000", "false  diamond_80000 80000"),
				ShadowIABManager.consumed);

		ShadowIABManager.consumed.clear();
		server.setVerifies(true);
		IABManager.queryInventory();
		// Together the two queries must credit each held purchase exactly once, in the order
		// bought.
		IABManager.queryInventory();

		assertEquals(Arrays.asList("true order-1 diamond_16000 16000", "true order-2 diamond_80000 80000"),
				ShadowIABManager.consumed);
	}

	@Test
	public void destroyedGameTakesNoMorePurchaseResults() throws Exception {
		// Read from the private field before destroy, so the disposed manager can still be handed
		// a late result.
		IABManager manager = ReflectionHelpers.getField(activity, "iabManager");
		IABManager.purchase("diamond_4000");
		// onDestroy disposes the manager while its purchase screen is still open.
		controller.pause().stop().destroy();

		assertFalse(manager.handleActivityResult(10003, Activity.RESULT_CANCELED, null));
		assertTrue(ShadowIABManager.consumed.isEmpty());
	}

	@Test
	public void networkIsOpenOnlyWithAnActiveNetwork() {
		assertTrue(NetworkHelper.isOpenNetwork(activity));

		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network is enough for the helper to report closed.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(NetworkHelper.isOpenNetwork(activity));
	}

	@Test
	public void diamondsAreReadFromTheSku() {
		// The diamond count is the number in the sku; a sku without one gives -1.
		assertEquals(140000, Skus.getDiamondBySku(Skus.DIAMOND_140000));
		assertEquals(-1, Skus.getDiamondBySku("diamond_gold"));
	}

	@Test
	public void verifyAnswersTheServersCodeOrRepurchase() throws Exception {
		// A body with code 101 gives FAILED, but a body with no code gives REPURCHASE.
		assertEquals(PurchaseVerifyHelper.FAILED,
				PurchaseVerifyHelper.verify(new StringEntity("{\"code\":101,\"info\":\"not verified\"}")));
		assertEquals(PurchaseVerifyHelper.REPURCHASE,
				PurchaseVerifyHelper.verify(new StringEntity("{\"info\":\"no code\"}")));
	}
}
