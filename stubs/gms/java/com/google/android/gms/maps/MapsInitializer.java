// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class MapsInitializer {
	/** Nothing to prepare in the stand-in. */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
