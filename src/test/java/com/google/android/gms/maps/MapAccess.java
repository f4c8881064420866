package com.google.android.gms.maps;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import mobi.pritevel.pazarmobi.R;

/** Test access to the map stand-in on a screen: its marker and a long press. */
public class MapAccess {
	static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The position of the one marker shown, or null when there is none. */
	public static LatLng marker(FragmentActivity activity) {
		GoogleMap map = map(activity);
		return map.markers.size() == 1 ? map.markers.get(0).getPosition() : null;
	}

	public static void longPress(FragmentActivity activity, LatLng point) {
		map(activity).onMapLongClickListener.onMapLongClick(point);
	}
}
