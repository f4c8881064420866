/*
 * Signs the user in with Facebook or Google+ and sends the provider's access token to the server.
 * auth() posts it to "/auth", and authListener stores the returned User in App.session and closes
 * the screen. On Google's side, a failed connection is resolved by starting its resolution for
 * REQUEST_CODE_RESOLVE_ERR, and onActivityResult then reconnects. Once connected, a background
 * task fetches an OAuth token and hands it to auth. Both flows share one progress dialog, which
 * each outcome dismisses.
 */
package mobi.pritevel.pazarmobi.views.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets the single Facebook retry allowed after the server rejects a token.
		tries = 0;
		mConnectionProgressDialog = new ProgressDialog(this);
		setContentView(R.layout.login);
		
		SignInButton googleBt = (SignInButton) findViewById(R.id.sign_in_button);
		
		// Initializing google plus api client
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			// Without Play services the Google button gets no click listener, so mPlusClient is
			// used only after it has been built.
			googleBt.setVisibility(View.GONE);
		}
		else {
			mPlusClient = new PlusClient.Builder(this, this, this)
			.setScopes("https://www.googleapis.com/auth/plus.login")
			.build();
			
			googleBt.setOnClickListener(this);
		}
		
		((Button)findViewById(R.id.login_button)).setOnClickListener(this);
        
		Log.i(PM.TAG, "scope: https://www.googleapis.com/auth/plus.login");
	}
	
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private ProgressDialog mConnectionProgressDialog;
	private PlusClient mPlusClient;
	private ConnectionResult mConnectionResult;

	void auth(String access_token, String type) {
    	mConnectionProgressDialog.show();
    	mConnectionProgressDialog.setTitle("Oturum açılıyor...");
    	
    	Map<String, Object> params = new HashMap<String, Object>();
    	// The key is built from the provider name, e.g. type "facebook" gives
    	// "facebookAccessToken".
    	params.put(type + "AccessToken", access_token);
    	req().post("/auth", params, authListener);
	}
    
    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.login_button) loginWithFacebook();
		else if(v.getId() == R.id.sign_in_button) loginWithGoogle();
	}
    
	private void loginWithFacebook() {
		mConnectionProgressDialog.setMessage("Facebook ile bağlanılıyor...");
		mConnectionProgressDialog.show();
		
		// Closing and clearing any earlier session makes openActiveSession start a fresh login
		// instead of reusing a stale token.
		if(Session.getActiveSession() != null) {
    		Session.getActiveSession().closeAndClearTokenInformation();
    	}
		
    	Session.openActiveSession(this, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// The callback can run for several session states; only an opened session goes on
				// to the server.
				if(session.isOpened()) {
					auth(session.getAccessToken(), "facebook");
				}
				else {
					Log.i(PM.TAG, "state=" + state.name());
					mConnectionProgressDialog.dismiss();
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(PM.TAG, "LoginActivity.onActivityResult req: " + requestCode + ", res:" + resultCode);
		// Only a successful resolution reconnects; a cancelled one closes the progress dialog, and
		// every other result goes to the Facebook session, if any.
		if(requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
		else if(requestCode == REQUEST_CODE_RESOLVE_ERR) {
			mConnectionProgressDialog.dismiss();
		}
		else if(Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
   	}
    
    private void loginWithGoogle() {
    	if(mPlusClient.isConnected()) {
    		Log.i(PM.TAG, "already connected with google+");
    	}
    	else {
    		mConnectionProgressDialog.setMessage("Google ile bağlanılıyor...");
        	// A null mConnectionResult means no stored failure, so a plain connect is tried;
        	// otherwise the failure saved by onConnectionFailed is resolved directly.
        	if(mConnectionResult == null) {
        		mConnectionProgressDialog.show();
        		mPlusClient.connect();
        	}
        	else {
        		try {
        			mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// Try connecting again.
					Log.e(PM.TAG, "googleLoginError: " + e.getMessage());
					mConnectionResult = null;
					mPlusClient.connect();
				}
        	}
    	}
    }
    
    @Override
	public void onConnectionFailed(ConnectionResult result) {
    	// A resolution is started only while the dialog shows, i.e. while a login the user began
    	// is in progress. The result is still stored below, so a later button press can resolve
    	// it.
    	if(mConnectionProgressDialog.isShowing()) { 
	        if(result.hasResolution()) {
	            try {
	                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
	            } catch (IntentSender.SendIntentException e) {
	                mPlusClient.connect();
	            }
	        }
	        else {
	            mConnectionProgressDialog.dismiss();
	        }
    	}
        mConnectionResult = result;
    }
    
	@Override
	public void onConnected(Bundle connectionHint) {
		mConnectionProgressDialog.dismiss();
		// onConnected also runs again after a successful resolution, so the token fetch follows
		// every successful connect.
		getGoogleAccessToken();
	}
	
	private void getGoogleAccessToken() {
		Log.i(PM.TAG, "getting google access token");
		final String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
		// GoogleAuthUtil.getToken blocks, so it runs in doInBackground, and auth is called from
		// onPostExecute back on the main thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String token = null;

				try {
					token = GoogleAuthUtil.getToken(LoginActivity.this, mPlusClient.getAccountName(), scope);
				} catch (IOException e) {
					Log.e(PM.TAG, e.toString());
				} catch (UserRecoverableAuthException e) {
					Log.e(PM.TAG, e.toString());
					Intent recover = e.getIntent();
					// Reuses REQUEST_CODE_RESOLVE_ERR, so an OK result reconnects the client, and
					// onConnected then fetches the token again.
					startActivityForResult(recover, REQUEST_CODE_RESOLVE_ERR);
				} catch (GoogleAuthException authEx) {
					Log.e(PM.TAG, "GoogleAuthException" + authEx.toString());
				}

				// Null on any failure; then nothing is sent to auth.
				return token;
			}

			@Override
			protected void onPostExecute(String token) {
				if(token != null) auth(token, "google");
			}
		};

		task.execute();
	}
    
	@Override
	protected void onDestroy() {
		// The Google client is let go with the screen.
		if(mPlusClient != null) mPlusClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onDisconnected() {
		Log.d(PM.TAG, "google+ disconnected");
	}
	
	/**
	 * Counts Facebook retries after a server rejection; reset in onCreate.
	 */
	private int tries;

    PMRequestListener authListener = new PMRequestListener() {
		@Override
		public void onComplete(boolean success, Object data) {
	    	mConnectionProgressDialog.dismiss();
	    	
	    	if(success) {
	    		JSONObject response = (JSONObject) data;
	    		
				JSONObject userJSON = null;
	    		
				// The server reply may wrap the user in a "user" field or be the user object
				// itself; both shapes are accepted.
				if(response.has("user")) {
					try {
						userJSON = response.getJSONObject("user");
					} catch (JSONException e) {
						Log.e(PM.TAG, e.getMessage());
					}
	    		}
	    		else {
	    			userJSON = response;
	    		}
				
				User user = new User(userJSON);
				App.session.setCurrentUser(user);
				Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.welcome, user.name), Toast.LENGTH_SHORT).show();
				finish();
	    	}
	    	else {
	    		// Only a Facebook session is cleared and retried on failure; a rejected Google
	    		// token just leaves the dialog dismissed.
	    		if(Session.getActiveSession() != null) {
	    			Log.i(PM.TAG, "clearing active session");
	        		Session.getActiveSession().closeAndClearTokenInformation();
	        		if(tries == 0) {
	        			tries++;
	        			// Try once again
	        			loginWithFacebook();
	        		}
	        	}
	    	}
		}
	};

}
