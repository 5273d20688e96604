// Stand-in for Google Play services / Maps (no rendering): an empty view holding one GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;

	public MapView(Context context) {
		super(context);
		map = new GoogleMap(context);
	}

	/** Used when inflated from a layout. */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(context);
	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * Empty here, while the real MapView needs these lifecycle calls forwarded to it.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Turns the my-location layer off, so no location listener outlives the view. */
	public void onDestroy() {
		map.setMyLocationEnabled(false);
	}

	public void onLowMemory() {
	}
}
