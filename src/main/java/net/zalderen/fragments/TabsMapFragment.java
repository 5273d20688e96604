/*
 * Shows the location pins from the app's location data on a Google map and hides each pin whose
 * categories are all unselected in the shared category selection. repaint() rebuilds every marker
 * together with four maps keyed by marker id, and the info-window listener and the icon update
 * read those maps later. Each marker starts with a default flag; a bitmap for its category
 * combination is then fetched once in the background and cached across repaints. The filter dialog
 * edits the selection and repaints, and repaint() only draws once onCreateView has set up the map.
 */
package net.zalderen.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import net.zalderen.activities.LocationDetailsActivity;
import net.zalderen.main.App;
import net.zalderen.util.CategoriesSelections;
import net.zalderen.util.Coordinates;
import net.zalderen.util.Formatter;

public class TabsMapFragment extends Fragment {
	private static final String TAG = "TabsMapFragment";
	private MapView mapView = null;
	private GoogleMap map = null;
	/**
	 * Maps each marker id to its marker; the next three maps use the same ids and are refilled in
	 * step by repaint(), so any lookup by a current marker id finds an entry in all four.
	 */
	private HashMap<String, Marker> markers = new HashMap<String, Marker>();
	private HashMap<String, LinkedList<Integer>> markersCategories = new HashMap<String, LinkedList<Integer>>();
	private HashMap<String, Integer> markersLocations = new HashMap<String, Integer>();
	private HashMap<String, String> markersAddresses = new HashMap<String, String>();
	/**
	 * Keyed by a category combination such as "3_7". Unlike the marker maps, repaint() never
	 * clears it, so a fetched flag is reused by later repaints.
	 */
	private HashMap<String, Bitmap> categoriesBitmaps = new HashMap<String, Bitmap>();
	/**
	 * A key is present once a flag fetch has started for it: true while the fetch runs, false
	 * after success. A failed fetch leaves true behind, so that key is not fetched again.
	 */
	private HashMap<String, Boolean> categoriesDownloadingStatus = new HashMap<String, Boolean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The section number is only logged here; it is not stored.
		int i = getArguments().getInt("section_number");
		Log.d(TAG, "Creating TabsMapFragment at tab number " + i + " ...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflating the view
		View view = inflater.inflate(net.zalderen.escholot.R.layout.fragment_map, container, false);

		//Getting the map
		mapView = (MapView) view.findViewById(net.zalderen.escholot.R.id.map);
		// MapView needs its own onCreate before the map is read; the lifecycle overrides below
		// forward the other callbacks.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.setMyLocationEnabled(true);
		// Each location fix is stored on the app's device object, which repaint() later passes to
		// Formatter.formatSnippet.
		map.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				((App)getActivity().getApplication()).getDevice().setLocation(location);
			}
		});
		
		try {
			// On failure the stack trace is printed and setup carries on.
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		
		// Move the camera to default position.
		Coordinates center = ((App)getActivity().getApplication()).getMapDefaultCenter();
		int zoomlevel = ((App)getActivity().getApplication()).getMapDefaultZoomlevel();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
			new LatLng(center.getLatitude(), center.getLongitude()), zoomlevel);
		map.animateCamera(cameraUpdate);

		// Open location details on info window click
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Marker ids are registered in markersLocations by repaint(), so the location id
				// of any tapped pin is found here.
				int lid = markersLocations.get(marker.getId());
				Log.d(TAG, "Go to location: " + lid);
				
				// Start detail activity
				Intent intent = new Intent(getActivity(), LocationDetailsActivity.class);
				intent.setData(Uri.parse("locationFromOverviewMap://" + lid));
				getActivity().startActivity(intent); 
			}
		});

		repaint();

		return view;
	}

	/**
	 * Does nothing but log while map is null. Otherwise it rebuilds all markers from the pins
	 * query and then sets each marker's visibility from the category selection.
	 */
	public void repaint() {
		Log.d(TAG, "Try to repaint ...");
		
		if(map == null) {
			Log.e(TAG, "Map not available.");
		} else {
			// map.clear() drops every marker, so the id maps are emptied too and hold no ids of
			// removed markers.
			map.clear();
			markers.clear();
			markersCategories.clear();
			markersLocations.clear();
			markersAddresses.clear();
			
			// Query all locations
			Cursor c = ((App)getActivity().getApplication()).getLocationsData().queryPins();
			if (c.moveToFirst()) {
				do {
					// Extract coordinates
					int latitudeE6 = c.getInt(c.getColumnIndex("latitude"));
					int longitudeE6 = c.getInt(c.getColumnIndex("longitude"));
					// Latitude and longitude are stored as E6 integers and turned into Coordinates
					// here.
					Coordinates location = Coordinates.fromE6(latitudeE6, longitudeE6);
					
					// Extract category IDs
					String catids_raw = c.getString(c.getColumnIndex("catids"));
					// catids is stored like "[3,7]". The brackets are stripped and the rest is
					// split on commas. Each token must parse as an integer, so a token with spaces
					// throws NumberFormatException; "[]" gives no ids.
					catids_raw = catids_raw.replace("[","");
					catids_raw = catids_raw.replace("]","");
					String[] catids_str = catids_raw.isEmpty() ? new String[0] : catids_raw.split(",");
					LinkedList<Integer> catids = new LinkedList<Integer>();
					for (int i = 0; i < catids_str.length; ++i) {
						catids.add(Integer.parseInt(catids_str[i]));
					}
							
					// Extract other values
					int lid = c.getInt(c.getColumnIndex("lid"));
					String title = c.getString(c.getColumnIndex("title")).trim();
					String street = c.getString(c.getColumnIndex("street")).trim();
					String street_number = c.getString(c.getColumnIndex("street_number")).trim();
					String zipcode = c.getString(c.getColumnIndex("zipcode"));
					String city = c.getString(c.getColumnIndex("city"));
					
					// Format values to one single line
					String text_address = Formatter.formatAddressSingleLine(street, street_number, zipcode, city);
					// The snippet joins the one-line address with the pin position and the
					// device's last stored location.
					String text_snippet = Formatter.formatSnippet(
						text_address,
						location,
						((App)getActivity().getApplication()).getDevice().getLocation()
					);
					
					// Add new marker
					Marker marker = map.addMarker(new MarkerOptions()
						.title(title)
						.snippet(text_snippet)
						.icon(BitmapDescriptorFactory.fromResource(net.zalderen.escholot.R.drawable.flag_default))
						.position(new LatLng(location.getLatitude(), location.getLongitude()))
					);
					
					// Check if images are available ...
					String categoriesKey = null;
					// The key joins the ids in stored order with "_": [3,7] gives "3_7" and [5]
					// gives "5". Order matters, so [7,3] gives "7_3", a different flag.
					for (Integer catid : catids) {
						if (categoriesKey == null) {
							categoriesKey = catid.toString();
						} else {
							categoriesKey = categoriesKey + "_" + catid.toString();
						}
					}
					// A flag already cached replaces the default icon at once.
					if (
						categoriesBitmaps.containsKey(categoriesKey) &&
						categoriesBitmaps.get(categoriesKey) != null
					) {
						// ... use available image
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(categoriesBitmaps.get(categoriesKey)));
					} else if (!categoriesDownloadingStatus.containsKey(categoriesKey)) {
						// ... or start downloading images if not already in progress
						categoriesDownloadingStatus.put(categoriesKey, true);
						// The anonymous task needs a final copy of the key.
						final String categoriesKeyCopy = categoriesKey;
						(new AsyncTask<String, Integer, Bitmap>() {
							@Override
							protected Bitmap doInBackground(String... urls) {
								Bitmap result = null;
								// The flag image is named after the combination key; Locale.US
								// keeps the formatting independent of the device locale.
								String urlString = String.format(Locale.US,
									"http://static.vendor.example/img/categories/flags/%s.png",
									categoriesKeyCopy
								);
								try {
									URL url = new URL(urlString);
									Log.d(TAG, "Download " + url.toString());
									HttpURLConnection connection = (HttpURLConnection) url.openConnection();
									connection.setDoInput(true);
									connection.connect();
									InputStream input = connection.getInputStream();
									result = BitmapFactory.decodeStream(input);
									input.close();
									connection.disconnect();
								} catch (IOException e) {
									// On an IOException the result stays null, which onPostExecute
									// treats as failure.
									e.printStackTrace();
									Log.e(TAG, "Download error: " + e.getMessage().toString());
								}
								return result;
							}
							
							@Override
							protected void onPostExecute(Bitmap result) {
								super.onPostExecute(result);
								// onPostExecute runs on the main thread, the same thread on which
								// repaint() changes the marker maps.
								if (result == null) {
									Log.e(TAG, "Failed to download flag '" + categoriesKeyCopy + "'. Result is null.");
								} else {
									categoriesBitmaps.put(categoriesKeyCopy, result);
									categoriesDownloadingStatus.put(categoriesKeyCopy, false);
									// Updates every current marker with this key, including
									// markers created by repaints that ran while the fetch was in
									// progress.
									newCategoryBitmapsDownloaded(categoriesKeyCopy); 
								}
							}
						}).execute();
					}
					
					// Add marker to list
					markers.put(marker.getId(), marker);
					markersCategories.put(marker.getId(), catids);
					markersLocations.put(marker.getId(), lid);
					
					// Save original address
					markersAddresses.put(marker.getId(), text_address);
				} while (c.moveToNext());
			}
			c.close();
			
			// Filter markers
			CategoriesSelections css = ((App)getActivity().getApplication()).getCategoriesData().getSelection();
			// The table maps a category id to its selected state; an id with no entry counts as
			// unselected.
			HashMap<Integer, Boolean> table = css.getTable();

			// Set visibility of markers
			Iterator<String> itr = markers.keySet().iterator();
			while (itr.hasNext()) {
				// Get marker information
				String markerId = itr.next();
				Marker marker = markers.get(markerId);
				LinkedList<Integer> categories = markersCategories.get(markerId);
				String text_address = markersAddresses.get(markerId);
				Coordinates location = new Coordinates(marker.getPosition().latitude, marker.getPosition().longitude);
				
				// Calculate marker visibility
				boolean has_match = false;
				// A marker is visible if any of its categories is selected: [3,7] with {3:false,
				// 7:true} is shown; a pin with no categories is always hidden.
				for (int category : categories) {
					if (
						table.get(category) != null &&
						table.get(category) == true
					) {
						has_match = true;
					}
				}

				// Set marker visibility
				if(has_match) {
					marker.setVisible(true);
					
					// Update address line
					String text_snippet = Formatter.formatSnippet(
						text_address,
						location,
						((App)getActivity().getApplication()).getDevice().getLocation()
					);
					// The snippet is rebuilt only for visible markers, using the device location
					// at this point.
					marker.setSnippet(text_snippet);
				} else {
					marker.setVisible(false);
				}
			}
		}
	}

	// Called when downloading pin has been completed
	private void newCategoryBitmapsDownloaded(String newCategoriesKey) {
		// Recomputes each marker's key the same way repaint() does and sets the new flag on each
		// match; a marker with no categories has a null key and never matches.
		Log.d(TAG, "Received flag " + newCategoriesKey);
		
		// Update icons of markers
		Iterator<String> itr = markers.keySet().iterator();
		while (itr.hasNext()) {
			// Get marker information
			String markerId = itr.next();
			Marker marker = markers.get(markerId);
			LinkedList<Integer> categories = markersCategories.get(markerId);
			
			// Calculate categories key
			String categoriesKey = null;
			for (Integer c : categories) {
				if (categoriesKey == null) {
					categoriesKey = c.toString();
				} else {
					categoriesKey = categoriesKey + "_" + c.toString();
				}
			}
			
			// Reset icon of mark with new bitmap
			if (TextUtils.equals(newCategoriesKey, categoriesKey)) {
				Bitmap icon = categoriesBitmaps.get(categoriesKey);
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
			}
		}
	}
	
	@Override
	public void onResume() {
		// MapView is forwarded each lifecycle callback so it can resume, pause, free memory and be
		// destroyed with the fragment.
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		Log.d(TAG, "Pause map.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	// Called by clicking on filter button on map screen
	public void onFilterButtonClicked(View view) {
		// Get categories configuration
		final CategoriesSelections css = ((App)getActivity().getApplication()).getCategoriesData().getSelection();
		// Checkbox changes are written into this table as they happen; only the OK button hands it
		// to setSelections and repaints.
		final HashMap<Integer, Boolean> table = css.getTable();
		
		// Build dialog
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(net.zalderen.escholot.R.string.map_filter);
		dialog.setCancelable(true);

		// Add categories list
		dialog.setMultiChoiceItems(css.titles, css.selections, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// which indexes css.cids, which runs parallel to the titles and selections arrays
				// given to the dialog.
				int cid = css.cids[which];
				// Save values
				table.put(cid, isChecked);
			}
		});

		// Add buttons
		dialog.setNegativeButton(getActivity().getString(net.zalderen.escholot.R.string.mapFilterDialogButtonCancel), null);
		dialog.setPositiveButton(
			getActivity().getString(net.zalderen.escholot.R.string.mapFilterDialogButtonOk),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Save categories configuration
					((App)getActivity().getApplication()).getCategoriesData().setSelections(table);
					// Repaint with new configuration
					repaint();
				}
			}
		);
		
		// Show dialog
        dialog.show();
	}
}
