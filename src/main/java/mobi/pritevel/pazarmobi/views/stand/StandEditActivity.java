/*
 * Lets the user create or edit a stand. The form is filled from the Stand passed in the intent, or
 * from a new Stand placed at the device location, and an existing stand is also refreshed from the
 * server. The save button posts the form back. The cover photo and map position arrive through
 * onActivityResult from an image picker and a location picker. A picked photo is written to a
 * fixed temp file, checked for size, and flagged in isPicturePicked so that save attaches it.
 * fillForm and showPosition copy the shared stand field into the views, and the TextWatcher keeps
 * the header in step with the name and alias fields.
 */
package mobi.pritevel.pazarmobi.views.stand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.widgets.MapLocationPickerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StandEditActivity extends BaseActivity implements TextWatcher {

    /**
     * Request codes tell the two results in onActivityResult apart; the map code is taken from
     * MapLocationPickerActivity itself.
     */
    private static final int RQ_MAP_LOCATION = MapLocationPickerActivity.REQUEST_CODE;
    private static final int RQ_STAND_IMAGE = 333;

    private ImageView mCoverPic;
    private EditText mName;
    private EditText mAlias;
    private EditText mAbout;
    private EditText mMobilePhone;
    private EditText mLandPhone;
    private CheckBox mShowLocation;
    private GoogleMap mMap;
    private TextView mStandTitle;
    private TextView mStandSubtitle;

    /**
     * The stand being edited. It is not null after onCreate, because a missing intent extra is
     * replaced by a new Stand; save and delete read its _id to tell a new stand from an existing
     * one.
     */
    private Stand stand;
    /**
     * Set only when a picked image passed the size check; save then uploads the temp file as
     * "img".
     */
    private boolean isPicturePicked;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Save copies every form field into stand before building params, so any values loaded
        // into stand from the server are replaced by what the form shows.
        getButtonSet().addButton(R.string.save, new View.OnClickListener() {
            public void onClick(View v) {
                stand.alias = mAlias.getText().toString();
                stand.name = mName.getText().toString();
                stand.about = mAbout.getText().toString();
                stand.landPhone  = mLandPhone.getText().toString();
                stand.gsmPhone   = mMobilePhone.getText().toString();
                stand.showPosition = mShowLocation.isChecked();

                Map<String,Object> params = stand.getParams();
                
                if ( isPicturePicked ) {
                    // The upload reads the same temp file that the picker wrote and
                    // onActivityResult checked.
                    params.put("img", new File(getTempFileName()));
                } else {
                    // a new stand cannot be saved without a cover photo
                    if ( stand._id==null || stand._id.length()<1 ) {
                        return;
                    }
                }

                // An empty alias or name aborts silently with no message. These checks run after
                // the photo check, so a new stand without a photo returns before reaching them.
                if ( stand.alias.length()<1 ) return;
                if ( stand.name.length()<1 ) return;

                // An existing stand posts to its own path and a new one (null _id) to the
                // collection path. On failure nothing happens and the activity stays open for
                // another try.
                req().post(stand._id!=null?"/stands/"+stand._id:"/stands", params, new PMRequestListener() {
                    public void onComplete(boolean success, Object data) {
                        if ( success ) {
                            if ( isPicturePicked ) {
                                // Re-fetches the cover URL without reading Picasso's memory cache,
                                // so the newly uploaded image is downloaded.
                                Picasso.with(StandEditActivity.this)
                                        .load(stand.getImageUrl()).skipMemoryCache().fetch();
                            }
                            // RESULT_OK tells the starting activity that the stand was saved.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
        });
        setContentView(R.layout.stand_edit);

        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        // getMap may return null; every later use of the map checks mMap first.
        mMap = mapFragment.getMap();
        if ( mMap!=null ) {
            UiSettings settings = mMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            // Gestures and zoom are off, so the map acts as a static preview and the position
            // changes only through the picker.
            settings.setAllGesturesEnabled(false);
        }

        mStandTitle   =  (TextView) findViewById(R.id.title);
        mStandSubtitle =  (TextView) findViewById(R.id.subtitle);
        mAlias    =  (EditText) findViewById(R.id.stand_alias);
        mName     =  (EditText) findViewById(R.id.stand_name);
        mAbout    =  (EditText) findViewById(R.id.stand_about);
        mMobilePhone    =  (EditText) findViewById(R.id.stand_gsm_phone);
        mLandPhone    =  (EditText) findViewById(R.id.stand_land_phone);

        mShowLocation =  (CheckBox) findViewById(R.id.stand_show_location);
        mCoverPic    =  (ImageView) findViewById(R.id.stand_image);

        // A stand extra means edit mode; with no extra, a new stand is created in the else branch.
        stand = getIntent().getParcelableExtra("stand");
        AQuery aq = new AQuery(this);
        if ( stand!=null ) {
            // skipMemoryCache makes the current cover load rather than a cached copy held in
            // memory.
            Picasso.with(this).load(stand.getImageUrl()).skipMemoryCache().into(mCoverPic);
            fillForm();

            // Fetches the full record with the ?me query. On success the form is refilled, which
            // replaces any edits typed before the response arrived.
            req().get("/stands/"+stand._id+"?me", new PMRequestListener() {
                public void onComplete(boolean success, Object data) {
                    if ( success ) {
                        try {
                            stand.loadJSON(((JSONObject)data).getJSONObject("stand"));
                            fillForm();
                        } catch (JSONException e) {
                            Log.e(PM.TAG, "invalid stand json");
                        }
                    }
                }
            });
            // Delete is offered only for existing stands; for a new stand the button keeps the
            // visibility set in the layout.
            Button deleteButton =  (Button) findViewById(R.id.delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteStand();
                }
            });
        } else {
            stand = new Stand();
            // App.location() may be null, which leaves the new stand without a position.
            stand.position = App.location();
            fillForm();
        }

        // Opens the gallery with crop extras that ask for a 640x256 JPEG at a 5:2 ratio, written
        // to the temp file. onActivityResult reads that file rather than the returned data.
        aq.id(mCoverPic).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                File tempfile = new File(getTempFileName());
                Uri tempfileuri = Uri.fromFile(tempfile);
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra("outputX", 640);
                intent.putExtra("outputY", 256);
                intent.putExtra("aspectX", 5);
                intent.putExtra("aspectY", 2);
                intent.putExtra("return-data", true);
                intent.putExtra("scale", true);
                intent.putExtra("crop", "true");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempfileuri);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, RQ_STAND_IMAGE);
            }
        });
        aq.id(R.id.map_button).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(StandEditActivity.this, MapLocationPickerActivity.class);
                // A new stand with no device location has no position: the picker opens without one.
                if (stand.position != null)
                    i.putExtra("position", new double[]{stand.position.latitude, stand.position.longitude});
                startActivityForResult(i, RQ_MAP_LOCATION);
            }
        });
        // The listeners are attached after the first fillForm, but the later async refill still
        // triggers afterTextChanged through setText.
        mAlias.addTextChangedListener(this);
        mName.addTextChangedListener(this);
    }

    private String getTempFileName() {
        // A fixed path on external storage shared by the picker output, the size check and the
        // upload; each pick overwrites it.
        return Environment.getExternalStorageDirectory() + "/~pazarmobi_stand.jpg";
    }

    /**
     * Copies every stand field into the views; a null alias gives an empty subtitle.
     */
    void fillForm() {
        mStandTitle.setText(stand.name);
        mStandSubtitle.setText(stand.alias != null ? "pritevel.mobi/" + stand.alias : "");
        mAlias.setText(stand.alias);
        mName.setText(stand.name);
        mAbout.setText(stand.about);
        mMobilePhone.setText(stand.gsmPhone);
        mLandPhone.setText(stand.landPhone);
        mShowLocation.setChecked(stand.showPosition);
        showPosition();
    }

    void showPosition() {
        // With no stored position the marker falls back to the device location, but stand.position
        // itself stays null. With neither, or with no map, nothing is drawn.
        LatLng pos = stand.position==null ? App.location() : stand.position;
        if ( pos!=null && mMap!=null ) {
            // Clearing first removes the previous marker, so only one marker is shown.
            mMap.clear();
            MarkerOptions mo = new MarkerOptions();
            mo.position(pos);
            mMap.addMarker(mo);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving the position and the picture flag unchanged.
        if ( resultCode==RESULT_OK ) {
            if ( requestCode==RQ_MAP_LOCATION ) {
                // The picker returns [latitude, longitude]; this code assumes both the data and
                // the array are present.
                double[] pos = data.getDoubleArrayExtra("position");
                stand.position = new LatLng(pos[0], pos[1]);
                showPosition();
            } else if ( requestCode==RQ_STAND_IMAGE ) {
                // Decodes the temp file written by the picker. A null decode (file missing or
                // unreadable) leaves isPicturePicked as it was.
                Bitmap image = BitmapFactory.decodeFile(getTempFileName());

                if ( image!=null ) {
                    Log.i(PM.TAG, "image picked: "+image.getWidth()+"x"+ image.getHeight());
                    // The minimum size is 500x200. A 640x256 crop passes; a 400x160 one shows a
                    // toast and clears the flag, so save will not upload it.
                    if ( image.getWidth()>=500 && image.getHeight()>=200 ) {
                        isPicturePicked = true;
                        mCoverPic.setImageBitmap(image);
                    } else {
                        isPicturePicked = false;
                        Toast.makeText(this, getString(R.string.image_too_small), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    void deleteStand() {
        // Asks for confirmation first; only the positive button sends the delete request.
        Dialog dialog = ViewUtil.showConfirm(this, R.string.warning, R.string.confirm_delete_stand, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ( which==DialogInterface.BUTTON_POSITIVE ) {
                    req().del("/stands/"+stand._id, new PMRequestListener() {
                        public void onComplete(boolean success, Object data) {
                            if ( success ) {
                                ViewUtil.showToast(StandEditActivity.this, R.string.stand_deleted);
                                // Refreshes My Items so the deleted stand no longer
                                // shows in its list.
                                MainActivity.invalidateTab(MainActivity.TAB_MY_ITEMS);
                                finish();
                            }
                        }
                    });
                }
            }
        });
        // Relabels the positive button. The cast requires showConfirm to return an AlertDialog
        // whose buttons already exist.
        Button ok = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setText(R.string.delete);
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {
        // Mirrors the typed name and alias into the header; an empty alias clears the subtitle, as
        // fillForm does for a null alias.
        mStandTitle.setText(mName.getText().toString());
        mStandSubtitle.setText(mAlias.getText().length()>0 ? "pritevel.mobi/" + mAlias.getText().toString() : "");
    }
}
