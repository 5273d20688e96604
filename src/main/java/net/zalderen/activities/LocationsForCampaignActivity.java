/*
 * Shows a loading layout, takes a campaign QR code from the authority of the launching intent's
 * data URI, and asks the app's API for that campaign's locations on a background thread. When the
 * API call returns, it reads the locations from the local database on the UI thread. If exactly
 * one row comes back, it opens that location's details and finishes itself. Otherwise it swaps in
 * a list whose rows are bound through a view binder that formats distance and address, and a tap
 * opens the details of the tapped row. The adapter's cursor is kept for the whole life of the
 * activity and is closed in onDestroy.
 */
package net.zalderen.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;
import net.zalderen.main.App;
import net.zalderen.util.Formatter;
import net.zalderen.util.QRCodeParser;

public class LocationsForCampaignActivity extends SherlockActivity {	
	
	public static final String TAG = "LocationsForCampaignActivity";
	
	private ListView listView;
	private SimpleCursorAdapter adapter;
	
	/**
	 * Column names, bound by position to the view IDs in TO. The binder formats distance and
	 * address, and "location" keeps the adapter's default text binding.
	 */
	private static final String[] FROM = {
		"location",
		"street", 
		"distance" ,
	};
	/**
	 * Must keep the same length and order as FROM, since the adapter pairs the two arrays index by
	 * index.
	 */
	private static final int[] TO = {
		R.id.location, 
		R.id.address,
		R.id.rowDistance
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Show loading. This will be replaced by the locations list layout.
        setContentView(R.layout.view_loading);
      
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        
        // Set app specific title.
        if(((App) getApplication()).getApp() == 2) {
        	actionBar.setTitle(R.string.escholot_locations);
        }
        else if(((App) getApplication()).getApp() == 1) {
        	actionBar.setTitle(R.string.zalderen_locations);
        }
        
        // Populate locations list.
        loadLocations(getIntent());       
    }

    // The list's cursor lives as long as the screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is still null if the activity is destroyed before onPostExecute ran. In the
        // single-location case the adapter exists, so its cursor is closed here after finish().
        if (adapter != null) {
            adapter.getCursor().close();
        }
    }
    
    
    private void loadLocations(Intent caller)
    {    	
    	
    	// Get QR code.
        Uri uri = caller.getData();
        final String intentQR = uri.getAuthority();
        // Java assertions run only when they are enabled, so this check does not stop a normal
        // run.
        assert(QRCodeParser.isValidQRMyCard(intentQR));
        Log.d(TAG, String.format("Intent: URI='%s', qr='%s'", uri.toString(), intentQR));
        
        // Let AsyncTask do the long work.
        final LocationsForCampaignActivity activity = this;
        // doInBackground runs off the UI thread, and onPostExecute runs on the UI thread
        // afterwards. Because of this, all cursor, adapter and view work sits in onPostExecute.
        new AsyncTask<String, Void, Void>() {
        	
        	@Override 
        	protected Void doInBackground(String... params) {
        		
        		// The single argument given to execute(intentQR) below.
        		String qr = params[0];
        		        		
        		// Get locations for campaign later shown in the list. (Gets stored in the DB
        		//   automatically.)
        		((App) getApplication()).getAPI().getLocationsForCampaign(qr);
        		
        		return null;
        	}
        	
        	@Override
        	protected void onPostExecute(Void v) {
        		
        		// Get locations for campaign from database.
                Cursor cursor = ((App) getApplication()).getLocationsForCampaignData().queryLocations(intentQR);                
                // Puts the cursor on its first row so the single-location branch can read "lid"
                // directly. With no rows the count is 0, and the code falls to the list branch,
                // which shows an empty list.
                cursor.moveToFirst();
                
                
                // Create list adapter. 
                LocationsForCampaignActivity.this.adapter = new SimpleCursorAdapter(activity, R.layout.row_location, 
        	                                                                        cursor, FROM, TO);	                
        	                
                
        		// A count of 1 skips the list entirely. 0 or 2 and more both show the list.
        		if( adapter.getCount() == 1 ) {
        			
        			Log.d(TAG, "Only 1 location for campaign found.");
        			
        			// Reads from the first row, where moveToFirst left the cursor.
        			int lid = cursor.getInt(cursor.getColumnIndex("lid"));
        		        		        		        		
        			// Start location details activity and finish this one.
        			startLocationActivity(lid, true);
        		}
        		else {  
        			
        			// Set view binder for distance and address.    	                
        			LocationsForCampaignActivity.this.adapter.setViewBinder(VIEW_BINDER_L4C);   	                
    	            
    	                   	                
                    // Replace loading layout with locations list.
                    activity.setContentView(R.layout.activity_locations_for_campaign);
                    
                    // Display locations, including distance.
                    activity.listView = (ListView) findViewById(R.id.listLocationsForCampaign);
                    activity.listView.setAdapter(LocationsForCampaignActivity.this.adapter);
                    
                                
            		// Set on click callback.
            		activity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            		{
            			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            			{
            				// Get LID.
            				Cursor cursor = (Cursor) LocationsForCampaignActivity.this.adapter.getItem(position);
            				// getItem returns the adapter's cursor moved to the tapped position,
            				// so "lid" is read from that row.
            				int lid = cursor.getInt(cursor.getColumnIndex("lid"));
            		        
            		        // Start location details activity and don't finish this one.
            				startLocationActivity(lid, false);
            			}
            		});
        		}         
        	}
        	
        }.execute(intentQR);
    }
    
    
    /**
     * Opens the details screen for one location. When finish is true, this screen is closed, so
     * Back skips the list, as in the single-location case. Taps from the list pass false and keep
     * it.
     */
    private void startLocationActivity(int lid, boolean finish)
    {
    	Log.d(TAG, "Open Location Activity. Lid: " + lid);
    	
		Intent intent = new Intent(this, LocationDetailsActivity.class);
		intent.setData(Uri.parse("location://" + lid));
		startActivity(intent);
		
		// Some situations will finish the calling activity.
		if(finish) {
			finish();
		}        	
    }
    
    
    /**
     * Define functions to set formatted distances and addresses.
     */
    private final SimpleCursorAdapter.ViewBinder VIEW_BINDER_L4C = new SimpleCursorAdapter.ViewBinder()
    {
    	// Shadows the activity's TAG, so log lines from the binder use this tag.
    	public static final String TAG = "VIEW_BINDER_L4C";
    	
    	// Returning true means the binder has filled the view. Returning false lets
    	// SimpleCursorAdapter apply its default binding.
    	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    	{
    		boolean ret;
    		
    		if(view.getId() == R.id.rowDistance) {
	    		double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
	    		String distance_text =  Formatter.formatDistance(distance);
	    		
	    		// A null result hides the distance. VISIBLE is set again in the other branch so a
	    		// row view hidden earlier and then reused shows its distance.
	    		if(distance_text != null) {
	    			view.setVisibility(View.VISIBLE);
	    			((TextView) view).setText(distance_text);
	    		}
	    		else {
	    			view.setVisibility(View.GONE);
	    		}
	    		
	    		ret = true;
    		}
    		else if(view.getId() == R.id.address) {
    			
    			String street = cursor.getString(cursor.getColumnIndex("street"));
    			String street_number  = cursor.getString(cursor.getColumnIndex("street_number"));
    			String zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
    			String city = cursor.getString(cursor.getColumnIndex("city"));
    			
    			// For example, street "A", number "1", zipcode "Z" and city "C" give "A 1, Z C". A
    			// null column is printed as "null" by String.format.
    			String address = String.format("%s %s, %s %s", street, street_number, zipcode, city);
    			
		    	((TextView) view).setText(address);
		    	
    			ret = true;
    		}
    		else {
    			// This is the path for R.id.location, which then gets the adapter's default text
    			// binding.
    			Log.d(TAG , "Call setViewValue on unknown view id: " + view.getId());
    			ret = false;
    		}	
    		
    		return ret;
    	}
    };
    
    
    //
    // ActionBar (SherlockLibrary) specific section.
    //
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Menu creation and handling are delegated to MainMenuMaker, with this activity as
    	// context.
    	return MainMenuMaker.onCreateOptionsMenu(menu, this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return MainMenuMaker.onOptionsItemSelected(item, this);
    }
}
