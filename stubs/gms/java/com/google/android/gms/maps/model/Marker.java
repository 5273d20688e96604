// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.maps.model;

/** A marker on the map; it is only state, nothing is drawn. */
public class Marker {
	private final String id;
	private final String title;
	private final LatLng position;
	private String snippet;
	private BitmapDescriptor icon;
	private boolean visible;
	private boolean infoWindowShown = false;

	/** Made by GoogleMap.addMarker. */
	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.title = options.getTitle();
		this.position = options.getPosition();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.visible = options.isVisible();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Marks the info window as shown. */
	public void showInfoWindow() {
		// Only sets the flag, which nothing clears; the real map shows one info window at a time
		// and closes any other.
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
