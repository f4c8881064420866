/*
 * Holds process-wide static state for the app and sets it up when the process starts. On creation
 * it builds the push-messaging, location and session managers from the application context and
 * assembles a User-Agent string; currentUser, location and deviceId rely on those managers, so
 * they are only usable after onCreate has run. The messenger routes "message_received" commands to
 * the conversations tab and, when that conversation is open, to its chat screen.
 * buttonTintListener darkens a view's background while it is pressed, and isRunning reads the
 * started-activity count kept by BaseActivity.
 */
package mobi.pritevel.pazarmobi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.gcm.GcmManager;
import mobi.pritevel.pazarmobi.utils.LocationManager;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.SessionManager;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;

public class App extends Application {
	/**
	 * Incremented in BaseActivity.onStart and decremented in onStop, so it counts started
	 * activities; MainActivity.onCreate resets it to zero.
	 */
	public static int activityCount = 0;
	private static GcmManager gcm;
	public static String userAgent;
	public static LocationManager loc;
	public static SessionManager session;
	public static Context context;
	
	/**
	 * Incoming messages carry a Bundle with a "cmd" string; for "message_received" the same bundle
	 * also supplies a conversationId long and a parcelable message.
	 */
	public static Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if(b.getString("cmd").equals("message_received")) {
                long convId = b.getLong("conversationId");
                mobi.pritevel.pazarmobi.data.Message m = b.getParcelable("message");
                MainActivity.invalidateTab(MainActivity.TAB_CONVERSATIONS);
                // The message is pushed into a chat screen only when one is active and shows the
                // same conversation id; otherwise invalidating the conversations tab is the only
                // effect.
                if(ChatActivity.activeInstance != null && ChatActivity.activeInstance.getConversation().id == convId) {
                    ChatActivity.activeInstance.onMessageReceived(m);
                }

            } else {
            	Log.i(PM.TAG, "handleMessage " + msg.getData());
            }
            super.handleMessage(msg);
        }
    });
	
	/**
	 * onTouch returns false, so the view's own click handling still runs and the tint is purely
	 * visual.
	 */
	public static View.OnTouchListener buttonTintListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setColorFilter(v, 0x6D6D80);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				setColorFilter(v, null);
				break;
			case MotionEvent.ACTION_MOVE:
				Rect r = new Rect();
				v.getLocalVisibleRect(r);
				// getLocalVisibleRect gives the visible area in the view's own coordinates, which
				// matches the view-relative getX and getY.
				if (!r.contains((int)event.getX(), (int)event.getY())) {//if touch type is move and movement is outside button area
					setColorFilter(v, null);
				}
				break;				
			}

			return false;
		}

		private void setColorFilter(View v, Integer filter) {
			if (filter == null) {
				v.getBackground().clearColorFilter();
			} else {
				// LightingColorFilter multiplies each RGB channel by the matching byte of the
				// multiplier and adds nothing, so every channel is scaled down and the background
				// darkens.
				LightingColorFilter darken = new LightingColorFilter(filter, 0);
				v.getBackground().setColorFilter(darken);
			}
			// Asks the drawable to redraw so a set or cleared filter shows immediately.
			v.getBackground().invalidateSelf();
		}
	};


	public static User currentUser() {
		return App.session.getCurrentUser();
	}

	public static LatLng location() {
		return loc.getLocation();
	}
	
	public static String deviceId() {
		return gcm.gcmDeviceId;
	}
	
	@Override
	public void onCreate() {
		context = this.getApplicationContext();
		gcm = new GcmManager(this.getApplicationContext());
		loc = new LocationManager(this.getApplicationContext());
		session = new SessionManager(this.getApplicationContext());
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Produces a value shaped like "pazarmobi/<versionName> (Android; <release>; <brand>
			// <model>)".
			userAgent = "pazarmobi/" + pInfo.versionName + " (Android; " + Build.VERSION.RELEASE + "; " + Build.BRAND + " " + Build.MODEL + ")";
			Log.i(PM.TAG, "User-Agent=" + userAgent);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(PM.TAG, e.getLocalizedMessage());
		}		
		super.onCreate();
	}
	
    /**
     * True while at least one activity is between onStart and onStop.
     */
    public static boolean isRunning() {
    	return activityCount > 0;
    }
}
