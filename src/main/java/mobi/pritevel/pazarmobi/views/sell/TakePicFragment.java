/*
 * Lets the user collect up to four square pictures for a post, either shot with the camera or
 * picked from the gallery, and shows them as a row of thumbnails. Each new picture first appears
 * as a full-width preview with accept and reject buttons. Accepting animates the preview into the
 * next thumbnail slot and appends its bitmap to the list held by PostItemActivity, which outlives
 * this view. Tapping a thumbnail reopens it in the same preview, where reject deletes it and
 * accept just closes the preview. mPreviewImage and mSelectedIndex carry this state between the
 * click handlers, the picture callback, the resize task and the animation's end action.
 */
package mobi.pritevel.pazarmobi.views.sell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.views.pazar.PazarSelectionActivity;

public class TakePicFragment extends Fragment implements View.OnClickListener {

	CameraSurfaceView mCameraSurfaceView;
	LinearLayout mConfirmBar;
	RelativeLayout mTakePictureBar;
	LinearLayout mVideoContainer;
	LinearLayout mThumbContainer;
	/**
	 * These mirror the bars' current visibility, so the setters below only touch a view when the
	 * state really changes.
	 */
	boolean mConfirmBarVisible=false;
	boolean mTakePictureBarVisible=true;
	Camera.PictureCallback mPhotoCallback;
	ImageView mPreviewImage;
	/**
	 * Holds -1 while the preview shows a new picture. Otherwise it holds the index of the
	 * thumbnail being viewed, which is also its index in the bitmap list because both are appended
	 * and removed together.
	 */
	int mSelectedIndex=-1;
	RelativeLayout mRootView;
	ProgressBar mProgressBar;

	PostItemActivity getPostItemActivity() {
		return (PostItemActivity) getActivity();
	}
	
	/**
	 * The list lives in the activity, so pictures survive this fragment's view being rebuilt, and
	 * onCreateView redraws the thumbnails from it.
	 */
	ArrayList<Bitmap> getBitmaps() {
		return getPostItemActivity().mBitmaps;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.post_item, container, false);
		// A view built again starts with the capture bar and no preview, as its layout shows it.
		mPreviewImage=null;
		mConfirmBarVisible=false;
		mTakePictureBarVisible=true;

		mConfirmBar = (LinearLayout) rootView.findViewById(R.id.confirm);
		mTakePictureBar = (RelativeLayout) rootView.findViewById(R.id.take_picture);
		mVideoContainer = (LinearLayout) rootView.findViewById(R.id.preview_container);
		mThumbContainer = (LinearLayout) rootView.findViewById(R.id.thumb_container);
		
		ImageButton captureButton= (ImageButton) rootView.findViewById(R.id.button_capture);
    	captureButton.setOnTouchListener(App.buttonTintListener);
    	captureButton.setOnClickListener(this);
    	
		ImageButton acceptButton= (ImageButton) rootView.findViewById(R.id.button_accept);
		acceptButton.setOnClickListener(this);
		acceptButton.setOnTouchListener(App.buttonTintListener);
		
		ImageButton rejectButton= (ImageButton) rootView.findViewById(R.id.button_reject);
		rejectButton.setOnClickListener(this);
		rejectButton.setOnTouchListener(App.buttonTintListener);
		
		ImageButton browseButton=(ImageButton) rootView.findViewById(R.id.button_browse);
		browseButton.setOnClickListener(this);
		
		mCameraSurfaceView=new CameraSurfaceView(getActivity());
		mVideoContainer.addView(mCameraSurfaceView);
		
	    // Called by the camera once a shot is taken; resizing is handed to a background task,
	    // whose onPostExecute shows the result as a preview.
	    mPhotoCallback=new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

				mSelectedIndex=-1;
        		new BitmapResizerTask().execute(data);
			}
        };
        
        // addToArray is false here, since these bitmaps are already in the list and only their
        // thumbnails need rebuilding.
        for (Bitmap bmp : getBitmaps())
    		addImage(bmp, false);
        
        mRootView=(RelativeLayout)rootView.findViewById(R.id.root);
    			
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_capture:

				// Four is the cap on pictures, also checked in the browse branch and in addImage.
				if (getBitmaps().size()>=4) {
					ViewUtil.showToast(getActivity(), R.string.max_number_of_images);
					return;
				}
				// A spinner is centered over the root until BitmapResizerTask's onPostExecute
				// removes it.
				mProgressBar=new ProgressBar(getActivity());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				mProgressBar.setLayoutParams(lp);
		        mRootView.addView(mProgressBar);
				
				mCameraSurfaceView.getCamera().takePicture(null, null, mPhotoCallback);
				// Hiding the capture bar keeps the button from firing another takePicture. It
				// comes back on reject or at the end of accept's animation.
				setTakePictureBarVisibility(false);
				break;
			case R.id.button_browse:

				if (getBitmaps().size()>=4) {
					ViewUtil.showToast(getActivity(), R.string.max_number_of_images);
					return;
				}
				// A gallery picture is a new one, so accept will animate it into a new slot.
				mSelectedIndex=-1;
				
				// Pick an image from the gallery, cropped square into a temp file
				File tempFile=new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
				Uri tempUri=Uri.fromFile(tempFile);
				
				// Asks the picker for a 640x640 square crop, written as JPEG to the temp file that
				// onActivityResult then decodes. Code 333 ties the result back to this branch.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				photoPickerIntent.setType("image/*");
				photoPickerIntent.putExtra("crop", "true");
				photoPickerIntent.putExtra("outputX", 640);
				photoPickerIntent.putExtra("outputY", 640); 
				photoPickerIntent.putExtra("aspectX", 1);
				photoPickerIntent.putExtra("aspectY", 1);
				photoPickerIntent.putExtra("scale", true);
				photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
				photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				
				startActivityForResult(photoPickerIntent, 333);
				
				break;
			case R.id.button_reject:
				reject();
				break;
			case R.id.button_accept:
				accept();
				break;
		}
	}
	
	@Override
	  public void onActivityResult(final int requestCode, final int resultCode,
	      final Intent intent) {
		if (requestCode == PazarSelectionActivity.REQUEST_CODE) {
			Log.i(PM.TAG, "Pazar selected");
		} else if (requestCode == 333) {
			if (resultCode == Activity.RESULT_OK){
	    	   	Bitmap image = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/temp.jpg");
	    	    if (image == null)
	    	    	return;
	    	    Log.i(PM.TAG, "picked from camera. image="+image+" ("+image.getWidth()+"x"+image.getHeight()+")" );
				// Only the width is tested: a 400x600 image is refused, while a 640x640 crop
				// passes. An image that passes goes straight into a thumbnail without waiting for
				// the user to confirm.
				if (image.getWidth() < 480) {
						ViewUtil.showToast(getActivity(), R.string.image_too_small);
				} else {
					showImagePreview(image);
					accept();
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED){
			Toast.makeText(getActivity(), "error occured during opening camera", Toast.LENGTH_SHORT).show();
	    }
	  }

	
	void accept() {
		if (mPreviewImage==null)
			return;
		Log.i(PM.TAG, "accept selectedIndex="+mSelectedIndex);
		// A thumbnail being viewed is already stored, so accepting it only closes the preview, and
		// passing true brings back the capture bar.
		if (mSelectedIndex>-1) {
			mRootView.removeView(mPreviewImage);
			mPreviewImage=null;
			setConfirmBarVisibility(false, true);
			if (mCameraSurfaceView.getCamera()!=null)
				mCameraSurfaceView.getCamera().startPreview();
		} else {
			// Passing false leaves the capture bar hidden until the animation's end action shows
			// it.
			setConfirmBarVisibility(false, false);
			float w = getResources().getDimensionPixelSize(R.dimen.default_page_width);
			float thumbSize = getResources().getDimensionPixelSize(R.dimen.take_pic_thumb_size);
			float pad = getResources().getDimensionPixelSize(R.dimen.default_page_margin);
			// The translations move the preview's center, since scaling pivots on it. With w=600,
			// thumbSize=100, pad=10 and one stored picture, ty=(600+100)/2+10=360 puts the center
			// 60 below the preview's bottom edge, which is a pad gap plus half a thumbnail.
			// tx=1*110+50+10-300=-130 lands the center at 170 from the preview's left edge, the
			// middle of the second slot, when slots are thumbSize+pad wide after a leading pad.
			// The scale is 100/600.
			float ty = (w+thumbSize)/2+pad;
			float tx = getBitmaps().size() * (thumbSize + pad)+ thumbSize/2 + pad - w/2;
			int dur=500;
			float targetScale=thumbSize/w;
			Log.i(PM.TAG, "animate w="+w+", pad="+pad+", tx="+tx+", scale="+targetScale);
			// Shrink the preview into the next thumbnail slot, then add it as a thumbnail
			mPreviewImage.animate().setDuration(dur).translationX(tx).translationY(ty).
				scaleX(targetScale).scaleY(targetScale).withLayer().withEndAction(new Runnable() {
				public void run() {
					// Passing null makes addImage take the bitmap from the preview, append it and
					// remove the preview.
					addImage(null, true);
			        mCameraSurfaceView.getCamera().startPreview();
					setTakePictureBarVisibility(true);
				}
			});
		}
	}
	
	void reject() {
		if (mPreviewImage == null)
			return;
		
		// Rejecting a viewed thumbnail deletes it from both the row and the list at the same
		// index. A new picture was never stored, so for it only the preview goes.
		if (mSelectedIndex>-1) {
			mThumbContainer.removeViewAt(mSelectedIndex);
			getBitmaps().remove(mSelectedIndex);
			if (getBitmaps().size() == 0) {
				// With no pictures left the Next button is hidden, and addImage shows it again.
				getPostItemActivity().mNextButton.setVisibility(View.GONE);
			}
		}
		
		mCameraSurfaceView.getCamera().startPreview();
		setConfirmBarVisibility(false, true);
		
		mRootView.removeView(mPreviewImage);
		mPreviewImage=null;
	}


	
	void addImage(Bitmap bmp, boolean addToArray) {
		// Returns before anything else, so a preview that arrives when four pictures already exist
		// is left on screen. Thumbnails rebuilt for pictures already in the list pass.
		if (addToArray && getBitmaps().size()>=4) {
			ViewUtil.showToast(getActivity(), R.string.max_number_of_images);
			return;
		}

		
		int px=getResources().getDimensionPixelSize(R.dimen.take_pic_thumb_size);
		int pad=getResources().getDimensionPixelSize(R.dimen.default_page_margin);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
		lp.setMargins(0, 0, pad, 0);

		// A preview on screen wins over the bmp argument: its bitmap is the one stored, and the
		// preview is removed. With neither a preview nor a bitmap, nothing is added.
		if (mPreviewImage!=null) {
			bmp=((BitmapDrawable)mPreviewImage.getDrawable()).getBitmap();
			mRootView.removeView(mPreviewImage);
			mPreviewImage=null;
		} else if (bmp==null)
			return;
		
		if (addToArray)
			getBitmaps().add(bmp);
		ImageView iv=new ImageView(getActivity());
		iv.setImageBitmap(bmp);
		iv.setClickable(true);
		iv.setOnClickListener(onThumbClicked);
		iv.setLayoutParams(lp);
		mThumbContainer.addView(iv);
		
		getPostItemActivity().mNextButton.setVisibility(View.VISIBLE);
		getPostItemActivity().mNextButton.setText(getActivity().getString(R.string.next));
	}
	
	View.OnClickListener onThumbClicked=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(PM.TAG, "click "+v);
			// Finds the tapped view by identity. Its position doubles as the bitmap index, since
			// the row and the list change together.
			for (int i = 0; i < mThumbContainer.getChildCount(); i++)
				if (mThumbContainer.getChildAt(i)==v) {
					mSelectedIndex=i;
					break;
				}
			showImagePreview(getBitmaps().get(mSelectedIndex));
			setConfirmBarVisibility(true, true);
		}
	};

	void showImagePreview(Bitmap bmp){
		int w = getResources().getDimensionPixelSize(R.dimen.default_page_width);
		// Only one preview exists at a time, so an older one is taken off the root first.
		if (mPreviewImage!=null)
			mRootView.removeView(mPreviewImage);
		mPreviewImage=new ImageView(getActivity());
		mPreviewImage.setBackgroundColor(Color.GREEN);
		Log.i(PM.TAG,"w="+w+", dip="+R.dimen.default_page_width+", mPreviewImage="+mPreviewImage);
		// The preview is a square of page width, the same shape as the 640x640 bitmaps.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, w);
		mPreviewImage.setLayoutParams(lp);
		mRootView.addView(mPreviewImage);
		mPreviewImage.setImageBitmap(bmp);
	}
	
	void setTakePictureBarVisibility(boolean isVisible) {
		if (mTakePictureBarVisible!=isVisible) {
			
			if (isVisible)
				mTakePictureBar.setVisibility(View.VISIBLE);
			else
				mTakePictureBar.setVisibility(View.GONE);
			
			mTakePictureBarVisible=isVisible;
		}
	}
	
	/**
	 * toggleTakePicture sets the capture bar to the opposite state, but only when the confirm bar
	 * actually changes.
	 */
	void setConfirmBarVisibility(boolean isVisible, boolean toggleTakePicture) {
		if (mConfirmBarVisible!=isVisible) {
			
			if (isVisible)
				mConfirmBar.setVisibility(View.VISIBLE);
			else
				mConfirmBar.setVisibility(View.GONE);
			
			if (toggleTakePicture)
				setTakePictureBarVisibility(!isVisible);
			
			mConfirmBarVisible=isVisible;
		}
	}
	
	class BitmapResizerTask extends AsyncTask<byte[], Integer, Bitmap> {
		  @Override
		  protected Bitmap doInBackground(byte[]... arrays) {
			  byte[] data = arrays[0];
			  Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			  Log.i(PM.TAG, "bmp="+bmp.getWidth()+"x"+bmp.getHeight());
			  Matrix matrix = new Matrix();
			  // Rotates a quarter turn, -90 for the front camera and 90 for the back one, applied
			  // while the crop is drawn.
			  if (mCameraSurfaceView.isFrontFacing)
				  matrix.postRotate(-90);
			  else
				  matrix.postRotate(90);
			  int w=bmp.getWidth(),h=bmp.getHeight();
			  // Crop a square of the picture's height, rotated upright
			  int x = 0;
			  // The square is h wide. For a 1280x720 frame, the back camera keeps x from 0 to 720
			  // and the front camera keeps x from 1280-720=560 to 1280. After rotation the square
			  // is scaled to 640x640.
			  if (mCameraSurfaceView.isFrontFacing)
				  x=w-h;
			  bmp = Bitmap.createBitmap(bmp, x, 0, h, h, matrix, true); 
			  return Bitmap.createScaledBitmap(bmp, 640, 640, true);
		  }
		  
		  @Override
		  protected void onPostExecute(Bitmap result) {
			  // Runs on the UI thread. It shows the confirm bar, where the hide request for the
			  // capture bar is a no-op because the bar is already hidden, then drops the spinner
			  // and shows the result.
			  setConfirmBarVisibility(true, true);
			  mRootView.removeView(mProgressBar);
			  mProgressBar=null;
	          showImagePreview(result);
	     }
	 }
	
}
