// Stand-in for the payment provider's client SDK (no payment SDK is available here): it takes the
// order to pay and answers through the callback "not paid". Nothing of the app sets it to paid; only test
// code (reflection on the field below) does. It moves no money and contacts nobody; it logs what would be paid.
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

	private static volatile boolean paid = false;

	private PayClient() {
	}

	public static void pay(Activity activity, String orderId, String subject, String body, String amount,
			final PayCallback callback) {
		final boolean paid = PayClient.paid;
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
