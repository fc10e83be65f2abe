// Stand-in for Google Play in-app billing (no store is reached): it holds the purchases made through
// it until they are consumed. Its purchase screen is answered only by a test, so nothing is paid otherwise.
package com.googleiab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * Ignores the key; the real helper keeps it to check each purchase's signature.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true), new Inventory(owned));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		queryInventoryAsync(listener);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		purchaseListener = listener;
		// Starts a plain intent with ITEM_ID and DEVELOPER_PAYLOAD extras. The real helper instead
		// gets a buy intent from the billing service and starts it with
		// startIntentSenderForResult.
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("ITEM_ID", sku)
				.putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (resultCode != Activity.RESULT_OK || json == null || signature == null) {
			listener.onIabPurchaseFinished(new IabResult(false), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
			owned.put(purchase.getSku(), purchase);
			listener.onIabPurchaseFinished(new IabResult(true), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(false), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Consumes at once on the calling thread, unlike the real helper, which works on a
		// background thread.
		listener.onConsumeFinished(purchase, new IabResult(owned.remove(purchase.getSku()) != null));
	}

	public void dispose() {
		purchaseListener = null;
	}
}
