// Stand-in for Google Play services' GooglePlayServicesUtil: tells whether the services are
// there; the stand-ins in stubs/ are, so it always answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
