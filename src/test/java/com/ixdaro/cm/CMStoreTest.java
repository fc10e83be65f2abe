/*
 * Tests CMStore under Robolectric against the GameInterface billing stub. A shadow swaps CMStore's
 * nativeOnConsumed for one that records each result as "success orderId sku diamonds" in a static
 * list. Each test starts the game activity, sets the stub's billing answer where needed and
 * compares that list. The exit test drives the stub's dialog instead.
 */
package com.ixdaro.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import com.ixdaro.drawofwar.drawofwar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CMStoreTest.ShadowCMStore.class)
public class CMStoreTest {

	@Implements(CMStore.class)
	public static class ShadowCMStore {
		static final List<String> consumed = new ArrayList<String>();

		@Implementation
		protected static void nativeOnConsumed(boolean success, String orderId, String sku, int diamondCount) {
			consumed.add(success + " " + orderId + " " + sku + " " + diamondCount);
		}
	}

	private drawofwar activity;

	@Before
	public void startGame() {
		// The record and the stub's answer are static and outlive each test, so the record is
		// cleared here and the answer is reset after each test.
		ShadowCMStore.consumed.clear();
		activity = Robolectric.buildActivity(drawofwar.class).setup().get();
	}

	@After
	public void unpaidAgain() {
		GameInterface.setBillingAnswer(2, "");
	}

	@Test
	public void unpaidPurchaseFails() {
		CMStore.purchase("003");

		// With the default answer 2, one failure is reported, with "003" in the order field, an
		// empty sku and 3 diamonds.
		assertEquals(Arrays.asList("false 003  3"), ShadowCMStore.consumed);
	}

	@Test
	public void paidPurchaseIsCreditedByItsBillingIndex() {
		GameInterface.setBillingAnswer(1, "");
		CMStore.purchase("003");
		CMStore.purchase("005");

		assertEquals(Arrays.asList("true 003  3", "true 005  5"), ShadowCMStore.consumed);
	}

	@Test
	public void paidWithStatus10OrCancelledIsNotCredited() {
		// Neither answer 1 with status "10" nor answer 3 may report anything, not even a failure.
		GameInterface.setBillingAnswer(1, "10");
		CMStore.purchase("003");
		GameInterface.setBillingAnswer(3, "");
		CMStore.purchase("004");

		assertTrue(ShadowCMStore.consumed.isEmpty());
	}

	@Test
	public void resultIsHandedOnThroughTheEngine() {
		CMStore.runNativeOnConsumed(true, "order-1", "003", 3);

		assertEquals(Arrays.asList("true order-1 003 3"), ShadowCMStore.consumed);
	}

	@Test
	public void cancellingTheExitDialogKeepsTheGameRunning() {
		CMStore.ExitGame();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button's click posts the dismissal to the main looper, so the looper must idle
		// before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
