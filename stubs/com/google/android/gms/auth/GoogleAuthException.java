// Stand-in for Google Play services' GoogleAuthException: a failed token request (the stand-in
// GoogleAuthUtil never fails).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
