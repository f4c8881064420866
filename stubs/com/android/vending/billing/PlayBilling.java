// Stand-in for Google Play in-app billing: the Play store's purchase flow can't be had here, so
// every purchase answers unpaid. Nothing in the app sets "paid"; only test code in this package
// may switch it on, and then a purchase answers paid with a purchase token. The API replacement
// credits a purchase only for such a token, once (redeem), as the Play store would verify it.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PlayBilling {

	public interface Callback {
		void onResult(boolean paid, String purchaseToken);
	}

	static boolean paid;

	private static int sTokens;
	private static final Set<String> sIssued = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Answers on the main thread, after the caller returns, as the Play purchase flow does.
	 */
	public static void purchase(Activity activity, final String sku, final Callback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					String token = "stand-in-" + sku + "-" + (++sTokens);
					sIssued.add(token);
					callback.onResult(true, token);
				} else
					callback.onResult(false, null);
			}
		});
	}

	/** True once for each token that a paid purchase handed out; false for any other. */
	public static boolean redeem(String purchaseToken) {
		return sIssued.remove(purchaseToken);
	}
}
