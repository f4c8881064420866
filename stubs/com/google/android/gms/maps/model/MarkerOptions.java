// Stand-in for Google Maps' MarkerOptions: where a marker goes on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
