// Stand-in for Google Play services / Maps (no rendering): keeps markers, camera and listeners,
// and feeds the my-location layer from the phone's LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	private static final String TAG = "GoogleMap";

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context context;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	/** Never reset, so marker ids are not reused after clear(). */
	private int nextMarkerId = 0;
	private CameraUpdate camera = null;
	private OnInfoWindowClickListener infoWindowClickListener = null;
	private OnMyLocationChangeListener myLocationChangeListener = null;

	/** Hands each location fix to the my-location listener, if one is set. */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Starts or stops GPS updates for the my-location layer. */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		try {
			if (enabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListener, Looper.getMainLooper());
			} else {
				locationManager.removeUpdates(locationListener);
			}
		} catch (SecurityException e) {
			// The real map throws SecurityException when the location permission is missing; here
			// it is only logged and the layer stays off.
			Log.w(TAG, "No location permission: " + e.getMessage());
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Stores the update; there is no camera to move. */
	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	/** Adds a marker with the next id, "m0", "m1", ... */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/** Removes all markers. */
	public void clear() {
		markers.clear();
	}

	/** For tests: the markers in insertion order. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** For tests: the last CameraUpdate given to animateCamera, or null. */
	public CameraUpdate getCamera() {
		return camera;
	}

	/** For tests: a user's tap on the marker's info window. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
