package mobi.pritevel.pazarmobi.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

/**
 * The device position from Android's location service: the newest last known fix on start, then
 * updates until stopped. getLocation is null until any provider has given a fix.
 */
public class LocationManager implements LocationListener {
	private android.location.LocationManager mManager;
	private Location mLocation;

	public LocationManager(Context context) {
		mManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public LatLng getLocation() {
		return mLocation == null ? null : new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
	}

	public void onStart() {
		for (String provider : mManager.getProviders(true)) {
			Location last = mManager.getLastKnownLocation(provider);
			if (last != null && (mLocation == null || last.getTime() > mLocation.getTime()))
				mLocation = last;
			mManager.requestLocationUpdates(provider, 60000, 100, this);
		}
	}

	public void onStop() {
		mManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
