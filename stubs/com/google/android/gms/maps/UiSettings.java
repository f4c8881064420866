// Stand-in for Google Maps' UiSettings: the map's control switches; the stand-in map draws no
// controls and takes no gestures, so they are only kept.
package com.google.android.gms.maps;

public class UiSettings {
	boolean zoomControlsEnabled = true;
	boolean allGesturesEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
