/*
 * Runs a two-step posting flow in one activity: pictures first, then the details form, then an
 * upload of both to /items. mStep tracks which step is shown (-1 before the first, 0 for pictures,
 * 1 for details) and guards the swaps, so a fragment is added only when its step is not already
 * showing. The shared Next button moves on from the pictures. It first asks for a pazar through
 * PazarSelectionActivity when none is known, and on the details step it posts. The details
 * fragment reports readiness and pazar changes back through ItemEditorCallback.
 */
package mobi.pritevel.pazarmobi.views.sell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.views.pazar.PazarSelectionActivity;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;

import org.joda.time.DateTime;

public class PostItemActivity extends BaseActivity implements PostDetailsFragment.ItemEditorCallback {

	/**
	 * Id of the frame that holds whichever fragment the current step shows.
	 */
	static final int VIEW_ID = 1234567;
	/**
	 * Pictures for the post, starting empty; submit writes each one to a file.
	 */
	ArrayList<Bitmap> mBitmaps;
	int mStep = -1;
	TakePicFragment mTakePicFragment;
	PostDetailsFragment mPostDetailsFragment;
	Button mNextButton;
	/**
	 * 0 means no pazar yet, which makes Next open the pazar picker first.
	 */
	int mPazarId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pictures and the step are not kept when Android restarts the screen, so no fragment
		// is brought back either: the flow starts again from the pictures.
		super.onCreate(null);
		
		mNextButton = (Button) getButtonSet().addButton(R.string.next, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( mStep == 0 ){
					// On the pictures step, Next does nothing until at least one picture exists.
					if ( mBitmaps.size() > 0 ){
						if ( mPazarId == 0 )
							selectPazar();
						else 
							showDetailsForm();
					}
				}
				else if ( mStep == 1 ){
					submit();
				}
				
			}
		}); 
		// Hidden until the details form reports a non-empty description through onSetReady.
		mNextButton.setVisibility(View.INVISIBLE);

		RelativeLayout frame = new RelativeLayout(this);
		frame.setId(VIEW_ID);
		setContentView( frame, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );

		mBitmaps = new ArrayList<Bitmap>();
		
		showTakePicFragment();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// A post cancelled by onStop never answers, so posting is free again.
		mNextButton.setEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
				// Up on the details step returns to the pictures; on any other step it leaves the
				// screen.
				if (mStep == 1)
					showTakePicFragment();
				else
					onBackPressed();
			return true;
		}

		// Every item counts as handled.
		return true;
	}

	void selectPazar () {
		Intent intent = new Intent(this, PazarSelectionActivity.class);
		startActivityForResult(intent, PazarSelectionActivity.REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results change nothing, so the flow stays on its current step.
		if ( resultCode == Activity.RESULT_OK ){
			if ( requestCode == PazarSelectionActivity.REQUEST_CODE ){
				mPazarId = data.getIntExtra("pazarId", 0);
				showDetailsForm();
			} else if ( requestCode == ProductListActivity.REQUEST_CODE ){
				submit(); // try again.
			}
		}
	}
	
	void showTakePicFragment(){
		// The guard stops the fragment from being added twice; the same fragment instance is
		// reused when the user comes back.
		if ( mStep != 0 ){
			mNextButton.setText(getString(R.string.next));
			if ( mTakePicFragment == null ){
				mTakePicFragment = new TakePicFragment();
			}
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if ( mPostDetailsFragment != null )
				ft.remove(mPostDetailsFragment);
			ft.add(VIEW_ID, mTakePicFragment, "f1");
			ft.commit();
			mStep = 0;
			setTitle(R.string.shoot_to_sell);
		}
	}
	void showDetailsForm(){
		if ( mStep != 1 ){
			mNextButton.setText(getString(R.string.post));
			// Created once. The callback must be set before the fragment builds its view, because
			// onCreateView calls it. The first of the user's stands is preselected.
			if ( mPostDetailsFragment == null ){
				mPostDetailsFragment = new PostDetailsFragment();
				mPostDetailsFragment.callback = this;
				mPostDetailsFragment.setPazarId(mPazarId);
				if ( App.currentUser().stands != null && App.currentUser().stands.size() > 0 )
					mPostDetailsFragment.setStandId(App.currentUser().stands.get(0)._id);
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if ( mTakePicFragment != null )
				ft.remove(mTakePicFragment);
			ft.add(VIEW_ID, mPostDetailsFragment);
			ft.commit();
			mStep = 1;
			setTitle(R.string.provide_details);
		}

	}

	void submit() {
		Log.i(PM.TAG, "submit");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("caption", mPostDetailsFragment.getCaption());
        // Price is left out when the field is empty, unparseable or not above 0.
        if ( mPostDetailsFragment.getPrice() > 0 )
			params.put("price", mPostDetailsFragment.getPrice());
		params.put("pazarId", mPazarId);
        // Empty string when no stand is chosen.
        params.put("standId", mPostDetailsFragment.getStandId());
        params.put("allowComments", mPostDetailsFragment.getAllowComments() ? "1" : "0");
		// All files from one post share this prefix with the picture index appended, so picture 0
		// becomes <prefix>_0.jpg in the external storage root.
		String timestamp = "Pazarmobi_"+new DateTime().toString("yyyy-MM-dd-HH-mm-ss");
		for ( int i =0; i < mBitmaps.size() ; i++ ){
			Bitmap bmp = mBitmaps.get(i);
			File sdCardDirectory = Environment.getExternalStorageDirectory();
			File filePath = new File(sdCardDirectory, timestamp+"_"+i+".jpg");
			try {
				FileOutputStream out = new FileOutputStream(filePath);
				// JPEG at quality 100.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				// An image whose file could not be written is skipped, so the image keys can have
				// gaps.
				params.put("image"+i, filePath);
			} catch (IOException e) {
				Log.e(PM.TAG, e.getMessage());
			}
		}
        
        req().post("/items", params, new PMRequestListener() {
			
			@Override
			public void onComplete(boolean success, Object data) {
				// Inputs come back on any outcome, so the user can edit and post again.
				mPostDetailsFragment.enabled(true);
				mNextButton.setEnabled(true);
				if ( success ){
					ViewUtil.showToast(PostItemActivity.this, R.string.congrats);
                    MainActivity.invalidateTab(MainActivity.TAB_MY_ITEMS);
					finish();
				} else {
					// This failure code sends the user to the frames screen; an OK result from
					// there retries submit in onActivityResult.
					if ( data.equals("NOT_ENOUGH_FRAMES") ){
						Intent intent = new Intent(PostItemActivity.this, ProductListActivity.class);
						intent.putExtra("frames", true);
						startActivityForResult(intent, ProductListActivity.REQUEST_CODE);
					}
				}
			}
		});
		mPostDetailsFragment.enabled(false);
		// One post at a time: a second tap while it is sent would post the item twice.
		mNextButton.setEnabled(false);
		
	}

	@Override
	public void onSetReady(boolean ready) {
		mNextButton.setVisibility( ready ? View.VISIBLE : View.GONE );
	}

    @Override
    public void onPazarIdChanged(int pazarId) {
        // Kept so that submit sends the pazar picked inside the form, not the first pick.
        mPazarId = pazarId;
    }

    @Override
    public void onFragmentReady() {

    }	
}
