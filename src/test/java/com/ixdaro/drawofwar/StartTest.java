/*
 * Starts the game activity once under Robolectric, with a VerifyServer at the URL from the
 * drawofwar.verifyServerUrl property, and checks the startup wiring. It covers the application
 * class, duid and version, a GetKey post as the server's first request, and an IABManager purchase
 * that opens a store screen carrying the sku.
 */
package com.ixdaro.drawofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.ixdaro.store.iab.IABManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import verifyserver.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private VerifyServer server;

	@Before
	public void startServer() throws Exception {
		server = new VerifyServer(System.getProperty("drawofwar.verifyServerUrl"));
	}

	@After
	public void stopServer() {
		// Stopping closes the listening socket, so the next test's server can bind the same port.
		server.stop();
	}

	@Test
	public void startsTheGameWithBothStores() {
		// Set before the activity is built, because onCreate copies ANDROID_ID into duid only
		// then.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "android-id-1");

		drawofwar activity = Robolectric.buildActivity(drawofwar.class).setup().get();

		assertTrue(activity.getApplication() instanceof CmgameApplication);
		assertEquals("android-id-1", drawofwar.duid);
		assertEquals("1.0", drawofwar.version);
		assertEquals("GetKey", server.posts.get(0).get("action"));

		IABManager.purchase("diamond_4000");
		ShadowActivity.IntentForResult purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("diamond_4000", purchaseScreen.intent.getStringExtra("ITEM_ID"));
	}
}
