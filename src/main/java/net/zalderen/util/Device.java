package net.zalderen.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.zalderen.main.App;

/**
 * Utiliy class to get device specific data like display width and height and device name
 *
 */
public class Device {

	// Tag for logging
	private final static String TAG = "Device";

	// Parent context
	private Context context;
	// Buffered display
	private Display display = null;

	// Location coordinates
	// set to antarctica center
	private double latitude = Geo.LOCATION_ANTARCTICA.getLatitude();
	/**
	 * Until a non-null location is set, the Antarctica coordinates from Geo are reported,
	 * including in getMeta.
	 */
	private double longitude = Geo.LOCATION_ANTARCTICA.getLongitude();

	// *** Public Methods *****************************************************

	public Device(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Read window width from device Width of visible display area without
	 * caption
	 * 
	 * @return Width of display
	 */
	@SuppressWarnings("deprecation")
	public int getDisplayWidth() {
		Display display = getDisplay();
		return display.getWidth();
	}

	/**
	 * Set the device location
	 * 
	 * @param location
	 *            position, null to mark position unknown
	 */
	public void setLocation(Location location) {
		// A null location leaves the stored coordinates unchanged.
		if (location != null)
			setLocation(new Coordinates(location.getLatitude(), location
					.getLongitude()));
	}

	/**
	 * Set the device location
	 * 
	 * @param location
	 *            position, null to mark position unknown
	 */
	public void setLocation(Coordinates location) {
		Log.d(TAG, "Setting device location to: " + location);

		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	/**
	 * Returns the device location
	 * 
	 * @return device position
	 */
	public Coordinates getLocation() {
		// Returns a new object on each call, so callers cannot alter the stored coordinates.
		return new Coordinates(latitude, longitude);
	}

	/**
	 * Read display height from device
	 * 
	 * @return Height of display
	 */
	@SuppressWarnings("deprecation")
	public int getDisplayHeight() {
		Display display = getDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		// The metrics height is returned. The deprecated getHeight value is only logged for
		// comparison.
		int dm_height = displayMetrics.heightPixels;
		int d_height = display.getHeight();

		Log.d(TAG, String.format("Display height 1: %d, height 2: %d",
				dm_height, d_height));

		return dm_height;
	}

	@SuppressWarnings("deprecation")
	private Display getDisplay() {

		// The display is fetched once on first use and reused afterwards.
		if (display == null) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}

		return display;
	}

	/**
	 * Get the height of the status bar
	 * 
	 * @return The height of the status bar [px]
	 */
	public int getStatusBarHeight() {

		int result = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		getDisplay().getMetrics(metrics);

		// Status bar heights in pixels are fixed per density bucket. Any other density, such as
		// XXHIGH, logs an error and returns 0. Below API 11, XHIGH also returns 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// API level 11 variant
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				result = 18;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				result = 24;
				break;

			case DisplayMetrics.DENSITY_HIGH:
				result = 36;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				result = 48;
				break;

			default:
				Log.e(TAG, "Unknown density: " + metrics.densityDpi);
				break;
			}
		} else {
			// Variant for API levels below 11
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				result = 19;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				result = 25;
				break;

			case DisplayMetrics.DENSITY_HIGH:
				result = 38;
				break;

			default:
				Log.e(TAG, "Unknown density" + metrics.densityDpi);
				break;
			}
		}

		Log.d(TAG, String.format("Status bar height: %d", result));

		return result;
	}

	/**
	 * Get name of device
	 * 
	 * @return Device name as string
	 */
	public static String getName() {
		// Built as Build.USER, then "@", then Build.DEVICE.
		return Build.USER + "@" + Build.DEVICE;
	}

	/**
	 * Get name of model
	 * 
	 * @return Device model as string
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Get OS Version
	 * 
	 * @return Returns OS Version of device
	 */
	public static String getOSVersion() {
		return "Android-" + Build.VERSION.RELEASE;
	}

	/**
	 * Encode all device information into a string
	 * 
	 * @return Device meta encoded into a string
	 */
	public String getMeta() {

		// send as name/value pairs

		HashMap<String, String> table = new HashMap<String, String>();
		// HashMap iteration order is unspecified, so the order of the pairs in the output can
		// vary. The format is "Key:value" pairs joined by "__".
		table.put("Application",
				((App) context.getApplicationContext()).getAppName());
		table.put("Version",
				((App) context.getApplicationContext()).getAppVersion());
		table.put("DeviceVersion", getOSVersion());
		table.put("Name", getName());
		table.put("Device", getModel());
		table.put("Latitude", String.valueOf(latitude));
		table.put("Longitude", String.valueOf(longitude));

		// Get value for key

		Set<String> keys = table.keySet();
		Iterator<String> itr = keys.iterator();

		String key;
		String value;

		StringBuilder output = new StringBuilder();
		boolean first = true;

		while (itr.hasNext()) {

			key = itr.next();
			value = table.get(key);

			// The separator goes before every pair except the first.
			if (!first)
				output.append("__");
			else
				first = false;

			output.append(key);
			output.append(":");
			output.append(value);
		}

		return output.toString();
	}

	public int getWindowWidth() {
		return getDisplayWidth();
	}

	public int getWindowHeight() {
		// Display height minus status bar. For example, 800 - 38 = 762 on a high-density device
		// below API 11.
		final int h = this.getDisplayHeight() - this.getStatusBarHeight();
		Log.d(TAG, String.format("Window height: %d", h));

		return h;
	}
}
