/*
 * Shows a read-only profile of the stand passed in the intent. The views are filled at once from
 * the extra and again when the server copy of the stand arrives. fillForm shows or hides the about
 * text, the phone buttons, the map and the creation date according to the stand's fields. Tapping
 * a phone button asks for confirmation and then calls the number shown on that button.
 */
package mobi.pritevel.pazarmobi.views.stand;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInfoActivity extends BaseActivity {
    private TextView mAbout;
    private GoogleMap mMap;
    private Button mMobilePhone;
    private Button mLandPhone;
    private TextView mStandTitle;
    private TextView mStandSubtitle;
    private View mStandPhones;

    private Stand stand;
    AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar feature is requested before super.onCreate sets up the window and is then
        // hidden; the layout's stand_back view handles going back.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stand_info);


        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        // getMap may return null; in that case fillForm hides the map container.
        mMap = mapFragment.getMap();
        if ( mMap!=null ) {
            UiSettings settings = mMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setAllGesturesEnabled(false);
        }

        mStandPhones  =           findViewById(R.id.stand_phones);
        mStandTitle   =    (TextView) findViewById(R.id.stand_title);
        mStandSubtitle =    (TextView) findViewById(R.id.stand_subtitle);
        mAbout    =    (TextView) findViewById(R.id.stand_about);

        mMobilePhone    =    (Button) findViewById(R.id.stand_gsm_phone);
        mLandPhone    =    (Button) findViewById(R.id.stand_land_phone);


        // Shared by both phone buttons. The number is read from the button's own text, so it is
        // whatever fillForm last set there.
        View.OnClickListener onPhoneClick = new View.OnClickListener() {
            public void onClick(View v) {
                Button bt = (Button) v;
                final String number = bt.getText().toString();
                ViewUtil.showAlert(StandInfoActivity.this, getString(R.string.confirm_call)+ "\n"+number,
                        new String[]{getString(R.string.ok),getString(R.string.cancel)},
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the chosen option, so 0 is the OK entry.
                            if ( which==0 ) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                // Spaces are removed before the tel: URI is built; ACTION_CALL
                                // places the call directly instead of opening the dialer.
                                callIntent.setData(Uri.parse("tel:"+ number.replace(" ","")));
                                startActivity(callIntent);
                            }
                        }
                    });
            }
        };
        mMobilePhone.setOnClickListener(onPhoneClick);
        mLandPhone.setOnClickListener(onPhoneClick);

        stand = getIntent().getParcelableExtra("stand");
        aq = new AQuery(this);
        // Without a stand extra nothing is loaded, and the views keep their layout defaults.
        if ( stand!=null ) {
            aq.id(R.id.stand_image).image(stand.getImageUrl());
            fillForm();

            // After a failed request the form keeps what the stand passed in already had.
            req().get("/stands/"+stand._id, new PMRequestListener() {
                public void onComplete(boolean success, Object data) {
                    if (!success)
                        return;
                    try {
                        stand.loadJSON(((JSONObject) data).getJSONObject("stand"));
                        fillForm();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        aq.id(R.id.stand_back).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    void fillForm() {
        mStandTitle.setText(stand.name);

        // A null about hides the field entirely.
        if ( stand.about!=null ) {
            mAbout.setText(stand.about);
            mAbout.setVisibility(View.VISIBLE);
        } else {
            mAbout.setVisibility(View.GONE);
        }
        // A null alias leaves the subtitle as it was rather than clearing it.
        if ( stand.alias!=null ) {
            mStandSubtitle.setText("pritevel.mobi/" + stand.alias);
        }

        // A number counts only if it is longer than 3 characters, so "123" is treated as absent.
        // If neither number qualifies, the phones block is not touched and keeps its previous
        // visibility.
        if ( (stand.gsmPhone!=null && stand.gsmPhone.length()>3) || (stand.landPhone!=null && stand.landPhone.length()>3) ) {
            mStandPhones.setVisibility(View.VISIBLE);
            // Inside that block, each number longer than 3 characters gets its own button.
            if ( stand.gsmPhone!=null && stand.gsmPhone.length()>3 ) {
                mMobilePhone.setText(stand.gsmPhone);
                mMobilePhone.setVisibility(View.VISIBLE);
            } else {
                mMobilePhone.setVisibility(View.GONE);
            }
            if ( stand.landPhone!=null && stand.landPhone.length()>3 ) {
                mLandPhone.setText(stand.landPhone);
                mLandPhone.setVisibility(View.VISIBLE);
            } else {
                mLandPhone.setVisibility(View.GONE);
            }
        }

        // The map container is shown only when the stand has a position and the map exists.
        if ( stand.position!=null && mMap!=null ) {
            findViewById(R.id.map_container).setVisibility(View.VISIBLE);
            mMap.clear();
            MarkerOptions mo = new MarkerOptions();
            mo.position(stand.position);
            mMap.addMarker(mo);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stand.position, 15));
        } else {
            findViewById(R.id.map_container).setVisibility(View.GONE);
        }

        // The creation date is shown as a relative time; a null date leaves the field unchanged.
        if ( stand.created!=null ) {
            aq.id(R.id.stand_create_date).text(getString(R.string.stand_created, DateUtil.relativeDate(this, stand.created)));
        }
    }
}
