/*
 * Base for the app's activities. On create it builds a ButtonSet attached to the action bar, then
 * a PMRequest bound to that set's progress bar; subclasses reach both through getButtonSet and
 * req. onStart and onStop keep App.activityCount in step and report the activity to analytics, and
 * onStop also cancels pending requests. Titles set through setTitle go to the action bar, the
 * button set and the window.
 */
package mobi.pritevel.pazarmobi;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.widgets.ButtonSet;

public abstract class BaseActivity extends FragmentActivity {
	private ButtonSet mButtonSet;
	
	private PMRequest _req;
	
	public PMRequest req() {
		return _req;
	}
	
	public ButtonSet getButtonSet() {
		return mButtonSet;
	}


	/**
	 * Returns the platform action bar under a support-style name; onCreate calls methods on it
	 * directly, so the theme must provide one.
	 */
	protected ActionBar getSupportActionBar() {
		return getActionBar();
	}		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// The check is true for MainActivity itself, so every other activity shows the up arrow,
		// which onOptionsItemSelected maps to back.
		if(!getClass().isAssignableFrom(MainActivity.class)) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		mButtonSet = new ButtonSet(this);
		mButtonSet.attachToActionBar(actionBar);
		Log.i(PM.TAG, "progressBar=" + mButtonSet.getProgressBar());
		// Built after the button set so it can drive that set's progress bar; req() returns null
		// until this line has run.
		_req = new PMRequest(this, mButtonSet.getProgressBar());
	}		


	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {		
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    protected void onStart() {    	    		    	
    	Log.w(PM.TAG, this.getClass().getName() + " started");
    	App.activityCount++;
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
    	Log.w(PM.TAG, this.getClass().getName() + " stopped");
    	// Paired with the increment in onStart; App.isRunning and MainActivity.onStart read this
    	// count.
    	App.activityCount--;        
        super.onStop();
        // Cancels all requests issued through this activity's PMRequest, so none of them completes
        // for a stopped screen.
        req().cancelAll();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    /**
     * Keeps the action bar, the button set and the window title in agreement.
     */
    public void setTitle(int titleId) {
    	getSupportActionBar().setTitle(titleId);
    	mButtonSet.setTitle(titleId);
    	super.setTitle(titleId);
    }
    
    public void setTitle(CharSequence title) {
    	getSupportActionBar().setTitle(title);
    	mButtonSet.setTitle(title);
    	super.setTitle(title);
    }
    
    
	protected MenuInflater getSupportMenuInflater() {		
		return getMenuInflater();
	}	
  
}
