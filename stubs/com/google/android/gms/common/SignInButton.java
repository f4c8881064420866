// Stand-in for Google Play services' SignInButton: a plain button placed from a layout, showing
// "Google ile giriş" unless the layout gives it a text.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) setText("Google ile giriş");
	}
}
