/*
 * Drives Google Play in-app billing for the game and reports each outcome to native code. The
 * constructor registers the singleton and posts a GetKey request. Once that request returns a
 * non-empty key, the IabHelper is created and set up, and then owned items are queried. purchase
 * launches the buy flow. A finished purchase that passes verification is consumed, and every
 * consume result is queued to native code on the GL thread. The static entry points depend on the
 * constructor having run. mHelper stays null until the key arrives and again after onDestroy, so
 * each listener checks it first.
 */
package com.ixdaro.store.iab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.googleiab.util.IabHelper;
import com.googleiab.util.IabResult;
import com.googleiab.util.Inventory;
import com.googleiab.util.Purchase;
import com.googleiab.util.SkuDetails;
import com.ixdaro.drawofwar.drawofwar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class IABManager {
	private static final String TAG = "IABManager";
	/**
	 * The system property "drawofwar.verifyServerUrl" overrides the default, and both the GetKey
	 * and Verify posts go to this URL.
	 */
	private static final String VERIFY_SERVER_URL = System.getProperty("drawofwar.verifyServerUrl",
			"http://203.0.113.10:9001/google.php?test=1");

	// The helper object
	private IabHelper mHelper;

	/**
	 * Set by the constructor. The static queryInventory and purchase methods dereference it, so an
	 * instance must exist before either is called.
	 */
	private static IABManager _instance;
	private Activity mActivity;

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10003;

	/**
	 * Static and filled only by the GetKey response, so it is null before that response arrives.
	 */
	private static String base64EncodedPublicKey;

	// 当前购买的商品ID
	private String purchaseSku;

	public IABManager(Activity activity) {
		mActivity = activity;
		_instance = this;

		Init();
	}

	/**
	 * The key is fetched asynchronously, so the helper is not built here. That happens only in the
	 * response listener.
	 */
	private void Init() {

		// 获取公钥base64EncodedPublicKey
		List<NameValuePair> post_dic = new ArrayList<NameValuePair>();
		post_dic.add(new BasicNameValuePair("action", "GetKey"));

		HttpUtils.postAsync(VERIFY_SERVER_URL, post_dic, getKeyPostFinishedListener);
	}

	// 获取公钥返回结果
	private HttpUtils.PostFinishedListener getKeyPostFinishedListener = new HttpUtils.PostFinishedListener(){
		private boolean success = false;
		
		// A non-200 status leaves the flag unchanged, and no helper is ever created.
		public void onPostFinished(HttpResponse response)
		{
			if(response.getStatusLine().getStatusCode()==200)
			{
				Log.d(TAG, "get key: Server response ok");
				
				BufferedReader reader = null;
				InputStream inputStream = null;
				try {
					inputStream = response.getEntity().getContent();
					reader = new BufferedReader(new InputStreamReader(inputStream));
					// Only the first line of the response body is used as the key.
					base64EncodedPublicKey = reader.readLine();
					
					System.out.println("base64EncodedPublicKey:" + base64EncodedPublicKey);
				
					// readLine returns null for an empty body. Both null and "" count as failure.
					if (base64EncodedPublicKey != null && !base64EncodedPublicKey.isEmpty()) {
						success = true;
						
						// The helper is created only after a usable key exists.
						InitHelper();
					} else {
						success = false;
					}
				} catch (IllegalStateException e) {
					success = false;
					e.printStackTrace();
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				} finally {
					// Closes both the reader and the stream even after a parse error.
					try {
						if (reader!=null){
							reader.close();
						}
						if (inputStream!=null){
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}

		@Override
		public boolean success() {
			return success;
		}
	};

	public static void queryInventory() {
		// Runs on the UI thread and asks for details of the SKUs in Skus.list along with the owned
		// items.
		_instance.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				_instance.mHelper.queryInventoryAsync(true, Skus.list, _instance.mGotInventoryListener);
			};
		});
	}

	public static void purchase(String productId) {
		// Remembered so the purchase listener can still name the SKU when the result carries no
		// usable purchase.
		_instance.purchaseSku = productId;
		
		// generate random
		String payload = StringUtil.getRandomString(10);
		
		// The flow's result comes back through handleActivityResult, which the activity must
		// forward.
		_instance.mHelper.launchPurchaseFlow(_instance.mActivity, productId, RC_REQUEST, _instance.mPurchaseFinishedListener,
				payload);
	}
    
    public static void runNativeOnConsumed(final boolean success, final String orderId, final String sku,
            final int diamondCount) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                IABManager.nativeOnConsumed(success, orderId, sku, diamondCount);
            }
        });
    }

	public static native void nativeOnConsumed(boolean success, String orderId, String sku,
			int diamondCount);

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// A disposed helper or a failed query ends the pass without consuming anything.
			if (mHelper == null || result.isFailure()) {
				return;
			}

			// Consume every owned item that passes verification
			for (String sku : Skus.list) {
				
				// Each owned SKU that passes verification is consumed, and consuming triggers the
				// native report. Purchases left unconsumed earlier are therefore delivered here.
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase != null && verifyDeveloperPayload(purchase)) {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		}
	};

	private void InitHelper() {
		// Create the helper, passing it our context and the public key to verify signatures with
				mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						// If setup fails, the method returns quietly and no inventory query
						// follows.
						if (!result.isSuccess()) {
							return;
						}

						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper == null){
							return;
						}

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						mHelper.queryInventoryAsync(_instance.mGotInventoryListener);
					}
				});
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			// A failure is reported with an empty order id and the remembered SKU. For example,
			// diamond_4000 reports 4000.
			if (result.isFailure() || !verifyDeveloperPayload(purchase)) {
				String orderId = "";
				IABManager.runNativeOnConsumed(false, orderId, _instance.purchaseSku,
						Skus.getDiamondBySku(_instance.purchaseSku));
				return;
			}

			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {

			// These values are read before the dispose check.
			int diamond = Skus.getDiamondBySku(purchase.getSku());
			String orderId = purchase.getOrderId();
			String sku = purchase.getSku();
			
			// if we were disposed of in the meantime, quit.
			if (mHelper == null){
				return;
			}

			// The consume result alone decides the flag passed to native code.
			if (result.isSuccess()) {
				IABManager.runNativeOnConsumed(true, orderId, sku, diamond);
			} else {
				IABManager.runNativeOnConsumed(false, orderId, sku, diamond);
			}
		}
	};

	// 验证服务返回结果
	private HttpUtils.PostFinishedListener verifyPostFinishedListener = new HttpUtils.PostFinishedListener() {
		// One flag shared by every Verify request.
		private boolean success = false;

		@Override
		public void onPostFinished(HttpResponse response) {
			if(response.getStatusLine().getStatusCode()==200)
			{
				Log.d(TAG, "Server response ok");

				int code = PurchaseVerifyHelper.verify(response.getEntity());
				// Any code except FAILED (101) counts as verified, so both 100 and 200 set
				// success.
				if (PurchaseVerifyHelper.FAILED != code) {
					success = true;

				} else {
					success = false;
				}
			}
		}

		@Override
		public boolean success() {
			return success;
		}
	};

	// 验证服务器
	private boolean verifyDeveloperPayload(Purchase p) {
		// Sends the purchase JSON, its signature, the user id and the game version to the server,
		// with "price" left blank.
		List<NameValuePair> post_dic = new ArrayList<NameValuePair>();
		post_dic.add(new BasicNameValuePair("action", "Verify"));
		post_dic.add(new BasicNameValuePair("purchase", p.getOriginalJson()));
		post_dic.add(new BasicNameValuePair("signature", p.getSignature()));
		post_dic.add(new BasicNameValuePair("uid", drawofwar.duid));
		post_dic.add(new BasicNameValuePair("version", drawofwar.version));
		post_dic.add(new BasicNameValuePair("price", ""));

		HttpUtils.postAsync(VERIFY_SERVER_URL, post_dic, verifyPostFinishedListener);
		// The post is asynchronous, so this returns whatever the shared flag holds at the moment
		// of return.
		return verifyPostFinishedListener.success();
	}

	/**
	 * Clearing mHelper makes every pending listener return early.
	 */
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Returns false when there is no helper, either before the key arrives or after onDestroy.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// helper not set up yet or already disposed
		if (mHelper == null) {
			return false;
		}
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private void debug_printSkuDetails(SkuDetails details) {
		System.out.println("productId: " + details.getSku());
		System.out.println("type: " + details.getType());
		System.out.println("Title: " + details.getTitle());
		System.out.println("Price: " + details.getPrice());
		System.out.println("Description: " + details.getDescription());
	}

	private void debug_printPurchase(Purchase purchase) {
		System.out.println("developerPayload: " + purchase.getDeveloperPayload());
		System.out.println("itemType: " + purchase.getItemType());
		System.out.println("orderId: " + purchase.getOrderId());
		System.out.println("originJson: " + purchase.getOriginalJson());
		System.out.println("packageName: " + purchase.getPackageName());
		System.out.println("purchaseState: " + purchase.getPurchaseState());
		System.out.println("purchaseTime: " + purchase.getPurchaseTime());
		System.out.println("signature: " + purchase.getSignature());
		System.out.println("sku: " + purchase.getSku());
		System.out.println("token: " + purchase.getToken());
	}
}
