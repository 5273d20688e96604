// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.maps.model;

/** Builder for a Marker; each setter returns this. */
public class MarkerOptions {
	private String title = null;
	private String snippet = null;
	private BitmapDescriptor icon = null;
	private LatLng position = null;
	private boolean visible = true;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	String getTitle() {
		return title;
	}

	String getSnippet() {
		return snippet;
	}

	BitmapDescriptor getIcon() {
		return icon;
	}

	LatLng getPosition() {
		return position;
	}

	boolean isVisible() {
		return visible;
	}
}
