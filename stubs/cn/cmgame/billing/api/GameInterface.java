// Stand-in for China Mobile's game billing SDK: charges nothing and answers unpaid (2),
// unless a test's own call to setBillingAnswer gives another answer.
package cn.cmgame.billing.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class GameInterface {

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object status);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	private static int resultCode = 2;
	private static Object status = "";

	public static void setBillingAnswer(int answerCode, Object answerStatus) {
		resultCode = answerCode;
		status = answerStatus;
	}

	public static void doBilling(Context context, boolean useSms, boolean isRepeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		// Calls back at once with the set answer and ignores context, useSms, isRepeated and
		// cpParam, which the real SDK uses for its billing.
		callback.onResult(resultCode, billingIndex, status);
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context).setMessage("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}
}
