// Stand-in for the payment provider's client SDK (no payment SDK is available here): it takes the
// order to pay and answers through the callback, always "not paid", unless a test has switched it to
// paid with setPaidForTest. It moves no money and contacts nobody; it logs what would be paid.
package com.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class PayClient {

	/** Told, on the main thread, whether the order was paid. */
	public interface PayCallback {
		void onPayResult(boolean paid, String message);
	}

	private static volatile boolean paidForTest = false;

	private PayClient() {
	}

	/** For tests only: makes the next payments answer paid (true) or unpaid (false, the default). */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public static void pay(Activity activity, String orderId, String subject, String body, String amount,
			final PayCallback callback) {
		final boolean paid = paidForTest;
		Log.i("PayClient", "would pay " + amount + " for order " + orderId + " (" + subject + ": " + body + "): "
				+ (paid ? "paid" : "not paid"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onPayResult(paid, paid ? "支付成功" : "支付未完成");
			}
		});
	}
}
