// Stand-in for Google Play services' GoogleAuthUtil: hands out an access token without network,
// made from the account name, so the same account always gives the same token (and user at /auth).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return "google:" + accountName;
	}
}
