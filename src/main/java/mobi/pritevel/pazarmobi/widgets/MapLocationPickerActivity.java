/*
 * Lets the user pick a map point: a long press drops the only marker and stores the position. OK
 * then returns it with RESULT_OK as a "position" extra holding {latitude, longitude}. An incoming
 * extra of the same form becomes the initial marker, with the camera at zoom 15. REQUEST_CODE is
 * for callers that start this activity for a result.
 */
package mobi.pritevel.pazarmobi.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.R;

public class MapLocationPickerActivity extends BaseActivity implements GoogleMap.OnMapLongClickListener {
    public static final int REQUEST_CODE = 222;
    private GoogleMap mMap;

    LatLng getPos() {
        return mPos;
    }

    /**
     * Clearing the map first keeps at most one marker. mMap must already be set, so this works
     * only after onCreate has called getMap.
     */
    void setPos(LatLng pos) {
        mPos = pos;
        MarkerOptions mo = new MarkerOptions();
        mo.position(pos);
        mMap.clear();
        mMap.addMarker(mo);
    }

    private LatLng mPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_test);

        ButtonSet buttonSet = new ButtonSet(this);
        buttonSet.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is ignored until a position exists, so the activity stays open.
                if (getPos() == null)
                    return;
                Intent data = new Intent();
                data.putExtra("position", new double[] {getPos().latitude, getPos().longitude});
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Buttons added before attaching already sit in group 0's container; attaching adds the
        // title and spinner.
        buttonSet.attachToActionBar(getSupportActionBar());

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMap = mapFragment.getMap();

        // A starting "position" of two doubles is optional; without it the map stays where it is
        // and OK does nothing until a long press sets one.
        double[] position = getIntent().getDoubleArrayExtra("position");
        if (position != null) {
            setPos(new LatLng(position[0], position[1]));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getPos(), 15f));
        }

        // Registered after any initial marker, so each long press replaces that marker and the
        // stored position.
        mMap.setOnMapLongClickListener(this);
    }

    @Override
    public void onMapLongClick(LatLng pos) {
        setPos(pos);
    }
}
