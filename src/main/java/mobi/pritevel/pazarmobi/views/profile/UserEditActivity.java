/*
 * Lets the signed-in user edit name, alias, email and picture and post them to the server.
 * onCreate fills the fields from the current user and routes the action-bar save button and the
 * picture to onClick, which either opens a cropping image picker or saves. The picker writes into
 * a temp file whose path is built once and reused; onActivityResult checks that file and sets
 * isPicturePicked, which decides whether saveUser attaches it. A successful save refreshes the
 * stored user, drops cached copies of the picture and closes with RESULT_OK.
 */
package mobi.pritevel.pazarmobi.views.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.widgets.ButtonSet;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEditActivity extends BaseActivity implements View.OnClickListener {

	private AQuery aq;
	private ButtonSet mButtonSet;
	/**
	 * Set only by an accepted pick in onActivityResult; when true, saveUser sends the temp file as
	 * "img".
	 */
	private boolean isPicturePicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mButtonSet = new ButtonSet(this);
		mButtonSet.attachToActionBar(getSupportActionBar());
		mButtonSet.addButton(R.string.save, this);
		
		setContentView(R.layout.user_edit);
		
		aq = new AQuery(this);
		User currentUser = App.currentUser();
		if (currentUser != null) {
			aq.id(R.id.name).text(currentUser.name);
			aq.id(R.id.alias).text(currentUser.alias);
			aq.id(R.id.email).text(currentUser.email);

			aq.id(R.id.picture).image(currentUser.getLargeImageUrl())
					.clicked(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the picture view and the save button use this listener, so any other id means save.
		if (v.getId() == R.id.picture)
			pickImage();
		else
			saveUser();
	}

	private void saveUser() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", aq.id(R.id.name).getText());
		params.put("alias", aq.id(R.id.alias).getText());
		params.put("email", aq.id(R.id.email).getText());
		if (isPicturePicked) {
			// Sends the file the picker wrote; its name is kept from the pick on.
			params.put("img", new File(getTempFileName()));
		}

		req().post("/me", params, new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object data) {
				// On failure nothing happens and the screen stays open for another try.
				if (success) {
					try {
						User currentUser = App.currentUser();
						currentUser.readJSON(((JSONObject) data)
								.getJSONObject("user"));
						App.session.saveCurrentUser();
					} catch (JSONException e) {
						Log.e(PM.TAG, e.getMessage());
					}
					// Evicting both image sizes and the bitmap cache makes later screens fetch the
					// picture again instead of showing a cached one; this runs even if parsing the
					// reply failed.
					ViewUtil.removeFromCache(UserEditActivity.this, App
							.currentUser().getImageUrl());
					ViewUtil.removeFromCache(UserEditActivity.this, App
							.currentUser().getLargeImageUrl());
					BitmapAjaxCallback.clearCache();
					setResult(RESULT_OK, new Intent());
					finish();
				}
			}
		});
	}

	private String mTempFileName;

	private String getTempFileName() {
		// Named by calendar day, so picks on the same day overwrite one file; the name is kept
		// once built, so a save after midnight still finds the picked file.
		if (mTempFileName == null)
			mTempFileName = Environment.getExternalStorageDirectory()
					+ "/~tmp_pazarmobi_user_"
					+ DateTime.now().toString("yyyy-MM-dd") + ".jpg";
		return mTempFileName;
	}

	private void pickImage() {
		Uri uri = Uri.fromFile(new File(getTempFileName()));

		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");

		// The picker is asked to crop to a square and write a JPEG into the temp file through
		// EXTRA_OUTPUT; onActivityResult reads the result from that file, not from the returned
		// intent.
		i.putExtra("outputX", 640);
		i.putExtra("outputY", 640);
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		i.putExtra("return-data", true);
		i.putExtra("scale", true);
		i.putExtra("crop", "true");
		i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// 333 is the request code onActivityResult matches.
		startActivityForResult(i, 333);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 333) {
				// If the file can't be decoded, isPicturePicked keeps its earlier value.
				Bitmap picture = BitmapFactory
						.decodeFile(getTempFileName());
				if (picture != null) {
					// Pictures under 480 pixels wide are refused and the flag cleared, so a
					// too-small pick is not sent even if an earlier one was accepted; a 400x400
					// crop, for example, shows image_too_small.
					if (picture.getWidth() < 480) {
						Log.w(PM.TAG, picture.getWidth() + "x" + picture.getHeight());
						isPicturePicked = false;
						Toast.makeText(this, getString(R.string.image_too_small), Toast.LENGTH_SHORT).show();
					} else {
						isPicturePicked = true;
						aq.id(R.id.picture).image(picture);
					}
				}
			}
		}
	}
}
