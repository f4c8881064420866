// Stand-in for Google Play services' ConnectionResult: the outcome of a connect; here services are
// always there, so SUCCESS is the only status handed out and no failure carries a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	/** No resolution exists in the stand-in, so nothing can be started. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
