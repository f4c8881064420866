// Stand-in for Google Maps' GoogleMap: draws nothing; it keeps its markers, its last camera move
// and its long-click listener (package fields, so a test in this package can read them and
// invoke the listener as a long press would).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	CameraUpdate camera;
	OnMapLongClickListener onMapLongClickListener;
	private final UiSettings mUiSettings = new UiSettings();

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void clear() {
		markers.clear();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}
}
