// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean myLocationButtonEnabled = false;

	public void setMyLocationButtonEnabled(boolean enabled) {
		// Only stored here; the real setting shows or hides the button.
		myLocationButtonEnabled = enabled;
	}
}
