package mobi.pritevel.pazarmobi.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.utils.Log;

/**
 * Registers the device for push messages once and keeps the registration id, also in the
 * preferences so it survives restarts. App.deviceId() hands it to the API.
 */
public class GcmManager {
	private static final String SENDER_ID = "pazarmobi";
	private static final String PREFS = "gcm";
	private static final String PROPERTY_REG_ID = "registration_id";

	public volatile String gcmDeviceId;

	public GcmManager(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		gcmDeviceId = prefs.getString(PROPERTY_REG_ID, null);
		if (gcmDeviceId != null) return;

		// register() blocks, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
					gcmDeviceId = regId;
					Log.i(PM.TAG, "gcm registered: " + regId);
				} catch (IOException e) {
					Log.e(PM.TAG, "gcm register failed: " + e);
				}
			}
		}).start();
	}
}
