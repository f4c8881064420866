// Stand-in for Google Play in-app billing: the Play store's purchase flow can't be had here, so
// every purchase answers unpaid. Nothing in the app sets "paid"; only test code in this package
// may switch it on, and then a purchase answers paid with a purchase token.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PlayBilling {

	public interface Callback {
		void onResult(boolean paid, String purchaseToken);
	}

	static boolean paid;

	private static int sTokens;

	/**
	 * Answers on the main thread, after the caller returns, as the Play purchase flow does.
	 */
	public static void purchase(Activity activity, final String sku, final Callback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (paid)
					callback.onResult(true, "stand-in-" + sku + "-" + (++sTokens));
				else
					callback.onResult(false, null);
			}
		});
	}
}
