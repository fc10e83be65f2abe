/*
 * Records the device's ANDROID_ID and the package's version name in public statics, then starts
 * the CMStore listener and an IABManager. Activity results go to that manager first and reach
 * Activity only when it declines them. onDestroy disposes the manager before the activity itself
 * goes.
 */
package com.ixdaro.drawofwar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.ixdaro.cm.CMStore;
import com.ixdaro.store.iab.IABManager;

public class drawofwar extends Activity {

	public static String duid;
	public static String version;

	private IABManager iabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		duid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package isn't found, version keeps its earlier static value, which is null on
			// first start.
			e.printStackTrace();
		}

		CMStore.initListener(this);
		iabManager = new IABManager(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!iabManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		iabManager.onDestroy();
		super.onDestroy();
	}
}
