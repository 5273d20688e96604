// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: a drawable resource id (0 if none) or a Bitmap (null if none). */
public class BitmapDescriptor {
	/**
	 * Public fields here; the real class exposes none.
	 */
	public final int resourceId;
	public final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
