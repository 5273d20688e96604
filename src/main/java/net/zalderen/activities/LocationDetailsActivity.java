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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.auxiliary.CampaignsViewBinder;
import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;
import net.zalderen.main.App;
import net.zalderen.util.Formatter;
import net.zalderen.util.ImageDownloader;

/**
 *
 * LocationDetails Activity
 *
 */
public class LocationDetailsActivity extends SherlockActivity {

    /*
     * Logging
     */
    public static final String TAG = "LocationDetailsActivity";

    /**
     * The location's database Id
     */
    private Integer lid = null;

    /**
     * If to show the "Show on map" link
     */
    private boolean showMapLink = true;

      /**
     * If to show the campaigns list
     */
    private boolean showCampaigns = false;

    /*
     * Activity lifecycle handlers
     */

      @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set here. Which layout is shown depends on the caller's scheme.
        super.onCreate(savedInstanceState);
 
        // Disable icon in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Get location from intent data
        Intent caller = getIntent();
        Uri uri = caller.getData();

        // Check caller
        if (uri.getScheme().equals("locationFromOverviewMap")) {
          // Show campaigns and hide "Show on map" link
          showMapLink = false;
          showCampaigns = true;
        }

	String intentLID = uri.getAuthority();     	
	lid = Integer.parseInt(intentLID);

        Log.d(TAG, String.format("Intent: URI=%s, lid=%s", uri.toString(), lid));

      // Get data from database

      Cursor cursor = ((App) getApplication()).getLocationsData().getDetails(lid);
      // The same cursor, left on its first row, is passed to createLocationScreen, which reads the
      // remaining columns from it.
      cursor.moveToFirst();

      // Set title
      String title = cursor.getString(cursor.getColumnIndex("title"));
      actionBar.setTitle(title);

      // Showing campaigns first needs a server round trip, so a loading layout is shown until
      // onPostExecute builds the real screen.
      if (showCampaigns) {

        // First hide view and show loading screen
        setContentView(R.layout.view_loading);

	// Fetch campaigns list at this location from server
	new AsyncTask<Integer, Void, Void>() {

            private final LocationDetailsActivity activity = LocationDetailsActivity.this;

            @Override
            protected Void doInBackground(Integer... params) {
 
       	      int lid = params[0];

              ((App) getApplication()).getAPI().getCampaignsInLocation(lid);

              // The result is not used here. createLocationScreen reads the campaign list from
              // local data after this call returns.
              return null;
 
            }
 
            @Override
            protected void onPostExecute(Void result) {
 
	      // Go on with displaying location
              activity.createLocationScreen(cursor);
 
 	    }
 
        }.execute(lid);
 
      } else {

	// Create screen with given data
        createLocationScreen(cursor);

      }

    }

    /**
     * Create location screen
     * 
     * @param cursor Cursor containing data for location
     */
    private void createLocationScreen(Cursor cursor) {

      // Replaces the loading layout when there was one. Every view lookup below depends on this
      // layout.
      setContentView(R.layout.activity_location_details);

      Log.d(TAG, "Getting data from database ...");

      String title = cursor.getString(cursor.getColumnIndex("title"));
      String street = cursor.getString(cursor.getColumnIndex("street"));
      String street_number = cursor.getString(cursor.getColumnIndex("street_number"));
      String zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
      String city = cursor.getString(cursor.getColumnIndex("city"));
      String description = cursor.getString(cursor.getColumnIndex("description"));
      String address = Formatter.formatAddress(street, street_number, zipcode, city);
      String phone = cursor.getString(cursor.getColumnIndex("phone"));
      cursor.close();
      
      ((TextView) findViewById(R.id.locationTitle)).setText(title);
      ((TextView) findViewById(R.id.locationAddress)).setText(address);
      // An empty phone hides the field. A null value would throw here.
      if (phone.equals("")) {
        // Hide phone
        findViewById(R.id.locationPhone).setVisibility(View.GONE);
      } else {
        // Show phone  
        ((TextView) findViewById(R.id.locationPhone)).setText(phone);
      }

      // An empty description hides the field. A null value would throw here.
      if (description.equals("")) {
        // Hide description
        findViewById(R.id.locationDescription).setVisibility(View.GONE);
      } else {
        // Show Description
        ((TextView) findViewById(R.id.locationDescription)).setText(description);  
      }

      // "Show on map" link: hide or show
      if (!showMapLink) {
        findViewById(R.id.viewShowOnMap).setVisibility(View.GONE);
      }

      // Campaigns list: hide or show
      if (!showCampaigns) {
        findViewById(R.id.viewCampaignsList).setVisibility(View.GONE);
      }

      // Customer Image
      ImageDownloader idl = ((App) getApplication()).getImageDownloader();
      // The location image is looked up by numeric id, e.g. lid 42 gives
      // ".../img/locations/42.png".
      idl.download(
        String.format("http://static.stampcards.example/img/locations/%d.png", lid),
        (ImageView) findViewById(R.id.locationImage)
      );

      // Show campaigns list (if requested)
      if (showCampaigns) {

        // Get QR codes of campaigns at this location
        String[] campaigns = ((App) getApplication()).getLocationsForCampaignData().campaignsAtLocation(lid);

        // Check if has campaigns
        if (campaigns == null) {
          // Hide view
          findViewById(R.id.viewCampaignsList).setVisibility(View.GONE);
        }
        else {

          // Get cursor
          Cursor cursorCampaigns = ((App) getApplication()).getCampaignsData().queryListByQrCodes(campaigns);

          // CampaignsViewBinder supplies the column-to-view mapping and binds the row views.
          final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row, cursorCampaigns, CampaignsViewBinder.FROM, CampaignsViewBinder.TO);

          adapter.setViewBinder(new CampaignsViewBinder(this));

          // Create list view
          ListView listView = (ListView) findViewById(R.id.listCampaigns);
          listView.setAdapter(adapter);
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // adapter.getItem() returns Cursor type here
                Cursor theCursor = (Cursor) adapter.getItem(position);

                // Get QR
                String qr = theCursor.getString(theCursor.getColumnIndex("qr"));

                Log.d(TAG, "Campaign: " + id + ", QR: " + qr);

                // Go to corresponding Details Activity
                Intent intent = new Intent(LocationDetailsActivity.this, DetailsActivity.class);
                // Set the qr code of the selected campaign in Intent data
                intent.setData(Uri.parse("campaign://" + qr));
                // Start page
                startActivity(intent);

              }
          });
        }
      }
    }

    /**
     * Event handler: Button "Show on map"
     */
    public void onButtonMapClick(View v) {

	Log.d(TAG, "Location: lid: " + lid);

	// Go to map activity
	Intent intent = new Intent(LocationDetailsActivity.this, MapLocationDetailsActivity.class);
	// The id is passed as the URI authority, the same form this activity receives it in.
	intent.setData(Uri.parse("location://" + lid));
	startActivity(intent);
    }

    /*
     * Sherlock
     */

    /**
     * Create options menu 
     */
    public boolean onCreateOptionsMenu(Menu menu) {
      return MainMenuMaker.onCreateOptionsMenu(menu, this);
    }

    /**
     * Handle options menu item selected
     */
    public boolean onOptionsItemSelected(MenuItem item) {
      return MainMenuMaker.onOptionsItemSelected(item, this);
    }

}
