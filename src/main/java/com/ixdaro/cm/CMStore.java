/*
 * Bridges the China Mobile game billing SDK to native game code. initListener must run first: it
 * stores the activity and builds the pay callback that purchase hands to GameInterface.doBilling.
 * When billing reports a result, the callback calls nativeOnConsumed with the billing index as the
 * order id and its integer value as the count. ExitGame shows the SDK's exit prompt and ends the
 * process only when the user confirms.
 */
package com.ixdaro.cm;

import android.app.Activity;

import cn.cmgame.billing.api.GameInterface;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CMStore {

	/**
	 * Shared by purchase and ExitGame, so it is null until initListener has run.
	 */
	public static Activity activity;

	// 计费点对应的编号
	public static String[] pid_array = { "003", "004", "005", "006", "007" };
	/**
	 * Stays null until initListener runs; purchase passes it on as is.
	 */
	static GameInterface.IPayCallback payCallback = null;

	public static void initListener(Activity _activity) {
		activity = _activity;
		payCallback = new GameInterface.IPayCallback() {

			// Result code 1 is success, 2 is failure, and any other code is treated as a cancel
			// that never reaches native code.
			public void onResult(int resultCode, String billingIndex,
					Object status) {
				String result = "";

				switch (resultCode) {
				case 1: // 成功
					if ("10".equals(status.toString())) {
						// 附加状态为 "10" 时不发放道具
					} else {
						result = "购买道具：[" + billingIndex + "] 成功！";
						// Native code is called directly on the callback's thread here, not queued
						// through runNativeOnConsumed. For example, "003" parses to 3. A
						// non-numeric index throws NumberFormatException.
						nativeOnConsumed(true, billingIndex, "",
								Integer.parseInt(billingIndex));
					}
					break;
				case 2: // 失败
					result = "购买道具：[" + billingIndex + "] 失败！";
					nativeOnConsumed(false, billingIndex, "",
							Integer.parseInt(billingIndex));
					break;
				default:
					result = "购买道具：[" + billingIndex + "] 取消！";
					break;
				}

			}
		};
	}

	/*
	 * 请求购买接口，billingIndex:计费点对应的编号
	 */
	public static void purchase(String _billingIndex) {
		GameInterface.doBilling(activity, true, true, _billingIndex, null,
				payCallback);
	}

	/*
	 * 退出游戏接口，确认退出时结束进程
	 */
	public static void ExitGame() {
		// Nothing happens on cancel, so the game keeps running.
		GameInterface.exit(activity, new GameInterface.GameExitCallback() {

			public void onConfirmExit() {
				System.exit(0);
			}

			public void onCancelExit() {
			}
		});
	}

	public static void runNativeOnConsumed(final boolean success,
			final String orderId, final String sku, final int diamondCount) {
		// Queues the call on the GL thread so native code runs on the renderer thread rather than
		// the caller's.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				CMStore.nativeOnConsumed(success, orderId, sku, diamondCount);
			}
		});
	}

	public static native void nativeOnConsumed(boolean success, String orderId,
			String sku, int diamondCount);
}
