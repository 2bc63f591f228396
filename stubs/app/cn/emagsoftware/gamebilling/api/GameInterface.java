/*
 * Ignores context, useSms and repeated, never calls onUserOperCancel, and reads sPaid when
 * doBilling is called rather than when it answers.
 */
package cn.emagsoftware.gamebilling.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the carrier's game billing library, which this machine lacks. No item is ever
 * activated, and every billing answers unpaid (fail), once, later, on the main thread. Only a
 * test's own call to setPaidForTest makes it answer paid.
 */
public class GameInterface {

	public interface BillingCallback {
		void onBillingSuccess(String billingIndex);

		void onBillingFail(String billingIndex);

		void onUserOperCancel(String billingIndex);
	}

	private static boolean sPaid = false;

	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public static boolean getActivateFlag(String billingIndex) {
		return false;
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated, final String billingIndex,
			final BillingCallback callback) {
		final boolean paid = sPaid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paid) {
					callback.onBillingSuccess(billingIndex);
				} else {
					callback.onBillingFail(billingIndex);
				}
			}
		});
	}
}
