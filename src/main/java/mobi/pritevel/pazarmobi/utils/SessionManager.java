package mobi.pritevel.pazarmobi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user (with his token) in the shared preferences, so the session survives a
 * restart. getCurrentUser is null while nobody is signed in.
 */
public class SessionManager {
	private static final String KEY_USER = "user";
	private SharedPreferences mPrefs;
	private User mCurrentUser;

	public SessionManager(Context context) {
		mPrefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
		String json = mPrefs.getString(KEY_USER, null);
		if (json != null) {
			try {
				mCurrentUser = new User(new JSONObject(json));
			} catch (JSONException e) {
				Log.e(PM.TAG, "stored user unreadable: " + e.getMessage());
			}
		}
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	public void setCurrentUser(User user) {
		mCurrentUser = user;
		saveCurrentUser();
	}

	/**
	 * Stores the fields User.readJSON reads back; null values are left out.
	 */
	public void saveCurrentUser() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("_id", mCurrentUser.getId());
			obj.put("name", mCurrentUser.name);
			obj.put("alias", mCurrentUser.alias);
			obj.put("credits", mCurrentUser.credits);
			obj.put("frames", mCurrentUser.frames);
			obj.put("token", mCurrentUser.token);
			obj.put("email", mCurrentUser.email);
		} catch (JSONException e) {
			Log.e(PM.TAG, e.getMessage());
		}
		mPrefs.edit().putString(KEY_USER, obj.toString()).commit();
	}
}
