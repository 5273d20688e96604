/*
 * Shows one stored location on a Google map. setLocationID must be called before the view is
 * created; otherwise onCreateView logs an error and returns null. With an id set, the view reads
 * the location's row, builds a category key and a snippet, and centres the camera. It then adds a
 * hidden marker and downloads a flag icon in the background, showing the marker once the download
 * ends. My-location updates from the map are written back into the app's shared device object.
 */
package net.zalderen.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Locale;

import net.zalderen.main.App;
import net.zalderen.util.Coordinates;
import net.zalderen.util.Formatter;

public class MapLocationDetailsFragment extends SupportMapFragment
{
	/** Constants **/
	/***************/

	private static final String TAG = "MapLocationDetailsFragment";

	/** Data-Fields **/
	/******************/

	private Integer lid = null;

	/** Setter.. **/
	/****************/

	public void setLocationID(int lid)
	{
		// Autoboxed into the Integer field, so any int, including 0, counts as set; only the
		// initial null means unset.
		this.lid = lid;
	}

	/** Lifecycle **/
	/**************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(this.lid != null)
		{
			//Get Details for location
			Cursor cursor = ((App)this.getActivity().getApplication()).getLocationsData().getDetails(this.lid);
			// Only the first row of the details query is read, and the code assumes there is one.
			cursor.moveToFirst();
			int lat = cursor.getInt(cursor.getColumnIndex("latitude"));
			int lon = cursor.getInt(cursor.getColumnIndex("longitude"));
			// The row stores latitude and longitude as integers, which fromE6 turns into a
			// Coordinates value used for the snippet, the camera and the marker.
			Coordinates coordinates = Coordinates.fromE6(lat, lon);
			String catids_raw = cursor.getString(cursor.getColumnIndex("catids"));
			//parse catids
			catids_raw = catids_raw.replace("[", "");
			// With both brackets removed, "[3,7]" becomes "3,7", which splits into ids 3 and 7,
			// while "[]" becomes empty and yields no ids.
			catids_raw = catids_raw.replace("]", "");
			// A location without categories has none, not one empty id.
			String[] catids_str = catids_raw.isEmpty() ? new String[0] : catids_raw.split(",");
			LinkedList<Integer> catids = new LinkedList<Integer>();
			for(int i = 0; i < catids_str.length; i++)
			{
				// Tokens are parsed without trimming, so each must be a bare integer or parseInt
				// throws NumberFormatException.
				catids.add(Integer.parseInt(catids_str[i]));
			}
			//build categories-key
			String categoriesKey = null;
			// Joins ids with underscores in stored order, so ids 3 and 7 give "3_7"; with no ids
			// the key stays null.
			for(Integer c : catids)
			{
				if(categoriesKey == null)
				{
					categoriesKey = c.toString();
				}
				else
				{
					categoriesKey += "_" + c.toString();
				}
			}
			//other infos
			String title = cursor.getString(cursor.getColumnIndex("title")).trim();
			String street = cursor.getString(cursor.getColumnIndex("street")).trim();
			String streetNumber = cursor.getString(cursor.getColumnIndex("street_number")).trim();
			cursor.close();
			// Trimming the joined text drops the separating space when one part is empty, so
			// "Main" with an empty number gives "Main".
			String address = String.format("%s %s", street, streetNumber).trim();
			//use centralized snippet-formatting-method
			String snippet = Formatter.formatSnippet(address, coordinates, ((App)this.getActivity().getApplication()).getDevice().getLocation());
			//init map
			GoogleMap map = MapLocationDetailsFragment.this.getMap();
			//setup buttons
			map.getUiSettings().setMyLocationButtonEnabled(true);
	        map.setMyLocationEnabled(true);
	    	//setup sensors
	        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
			{
				// Each fix reported by the map replaces the location in the app's device object,
				// the same object the snippet's location was read from.
				@Override
				public void onMyLocationChange(Location location) 
				{
					((App)MapLocationDetailsFragment.this.getActivity().getApplication()).getDevice().setLocation(location);
				}
			});
	    	//center map to location
	    	try 
	    	{
				// A Play services failure here is only printed; setup carries on to the camera
				// update.
				MapsInitializer.initialize(this.getActivity());
			} 
	    	catch (GooglePlayServicesNotAvailableException e) 
			{
				e.printStackTrace();
			}
	    	// The zoom comes from the app subclass; EscholotApp returns 14.
	    	int zoom = ((App)this.getActivity().getApplication()).getMapDefaultZoomlevel();
	    	CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(coordinates.getLatitude(), coordinates.getLongitude()), zoom);
	    	map.animateCamera(cu);
			//add clickable marker
			Marker marker = map.addMarker(
					new MarkerOptions()
						.title(title)
						.snippet(snippet)
			            .position(new LatLng(coordinates.getLatitude(), coordinates.getLongitude()))
			            .visible(false)); //disable marker first. Need to load correct icon form network
			// The info window is opened while the marker is still hidden, so title and snippet are
			// set up before the icon arrives.
			marker.showInfoWindow();
            // The anonymous AsyncTask can only capture effectively final locals, and categoriesKey
            // was reassigned while it was built, hence this copy.
            String categoriesKeyCopy = categoriesKey;
            //asynch download icon and set visible
            new AsyncTask<String, Integer, Bitmap>()
            {
            	protected Bitmap doInBackground(String... urls)
            	{
            		Bitmap bmp = null;
            		try 
            		{
            			// The key names the flag file, so "3_7" requests "3_7.png"; a null key is
            			// formatted as "null.png".
            			String url = String.format(Locale.US, "http://static.app.example/img/categories/flags/%s.png", categoriesKeyCopy);
            			URL urlConnection = new URL(url);
            			HttpURLConnection connection = (HttpURLConnection)urlConnection.openConnection();
            			connection.setDoInput(true);
            			connection.connect();
            			InputStream inputStream = connection.getInputStream();
            			bmp = BitmapFactory.decodeStream(inputStream);
            			inputStream.close();
            			connection.disconnect();
            		} 
            		catch (IOException e) 
            		{
            			e.printStackTrace();
            			Log.e(TAG, "Download error: " + e.getMessage().toString());
            		}
            		// Null when the connection or stream throws, and also when BitmapFactory
            		// cannot decode the data.
            		return bmp;
            	}
            	
            	// Runs on the UI thread after the download, where the marker may be changed.
            	protected void onPostExecute(Bitmap result) 
            	{
            		super.onPostExecute(result);
            		// Without an icon the marker keeps the default one.
            		if(result != null)
            		{
            			marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
            		}
        			// The marker is shown whether or not an icon arrived, so a failed download
        			// never leaves it hidden.
        			marker.setVisible(true);
            	}
            	
            }.execute();       
		}
		else
		{
			Log.e(TAG, "Cannot create View for MapLocationDetailsFragment. Location ID not set.");
			// Returning null leaves the fragment without a view instead of a map.
			view = null;
		}
		return view;
	}
}
