/*
 * Immutable latitude/longitude pair in degrees that also converts to and from integer
 * micro-degrees (E6).
 */
package net.zalderen.util;

/**
 * Struct to store coordinates
 */
public class Coordinates {

	private double _latitude;
	private double _longitude;

	public Coordinates(double latitude, double longitude) {
		_latitude = latitude; 
		_longitude = longitude;
	}
	
	/**
	 * The cast truncates toward zero, e.g. 50.1234567 becomes 50123456, so converting through
	 * fromE6 can drop detail finer than a micro-degree.
	 */
	public int getLatitudeE6() {
		return (int) (_latitude*1E6);
	}
	public int getLongitudeE6() {
		return (int) (_longitude*1E6);
	}
	@Override
	public String toString() {
		return "("+_latitude+","+_longitude+")";
	}
	
  public double getLatitude() {
    return _latitude;
  }

  public double getLongitude() {
    return _longitude;
  }
	
	static public Coordinates fromE6(int latitudeE6, int longitudeE6) {
		return new Coordinates(latitudeE6/1e6, longitudeE6/1e6);
	}
}
