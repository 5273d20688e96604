package net.zalderen.util;

import android.util.Log;

public class Geo
{
	private static final String TAG = "Geo";
	
	// Earth radius in km
	public static double EARTH_RADIUS = 6378.135;
	
	// default coordinates: somewhere in Antarctica
	public static final Coordinates LOCATION_ANTARCTICA = new Coordinates(-77.000001,  1.000001);
		
	/**
	 * Returns the distance between two points on the earth surface.
	 * @param lati1 latitude of first point.
	 * @param long1 longitude of first point.
	 * @param lati2 latitude of second point. 
	 * @param long2 longitude of second point.
	 * @return returns the distance between two points in km. 
	 */
	public static double distance(double lati1, double long1, double lati2, double long2)
	{
		double lati1rad = Math.toRadians(lati1); 
		double long1rad = Math.toRadians(long1);
		double lati2rad = Math.toRadians(lati2);
		double long2rad = Math.toRadians(long2);
		
		// This is the spherical law of cosines. Rounding can push the acos argument just past 1
		// for identical points, which gives NaN.
		double zeta = Math.acos(Math.sin(lati1rad) * Math.sin(lati2rad) + Math.cos(lati1rad) * Math.cos(lati2rad) * Math.cos(long2rad - long1rad));
		double distance = EARTH_RADIUS * zeta;
		
		return distance;
	}
	
	
	/**
	 * Returns the distance between two points on the earth surface.
	 * @param point1 First point.
	 * @param point2 Second point.
	 * @return returns the distance between two points in km. 
	 */
	public static double distance(Coordinates point1, Coordinates point2)
	{
		return distance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
	}
	
	
	/**
	 * Returns the map zoom level for a given radius, limited to 1..21.
	 * @param radius map radius in kilometers.
	 * @return zoom level.
	 */
	public static int calculateZoomLevel(double radius)
	{
		// A larger radius gives a smaller zoom, e.g. 10 km gives log2(1.25751e-4) ≈ -12.96, times
		// -0.86 ≈ 11.14, floored to 11.
		double zoom_level_double = -0.86 * CMath.log2(1.25751e-5 * radius);
		Log.v(TAG, String.format("Radius: %f km, Zoom level: %f", radius, zoom_level_double));
		
		int zoom_level = (int) Math.floor(zoom_level_double);
		
		if(zoom_level < 1)
		{
			zoom_level = 1;
		}
		
		if(zoom_level > 21)
		{
			zoom_level = 21;
		}
		
		return zoom_level;
	}
	
}
