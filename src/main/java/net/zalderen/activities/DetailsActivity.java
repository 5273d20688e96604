/*
 * Shows one campaign's details, chosen by the authority part of the URI in the starting intent.
 * onCreate loads the matching row from the campaigns data and the user's stamp total from the
 * cards data. It formats those values, fills the layout's text views and loads the campaign image.
 * The qr field holds the value stored in the row and is later passed to
 * LocationsForCampaignActivity by the locations button. Menu creation and handling are passed to
 * MainMenuMaker.
 */
package net.zalderen.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;
import net.zalderen.main.App;
import net.zalderen.util.Formatter;
import net.zalderen.util.ImageDownloader;
import net.zalderen.util.QRCodeParser;

/**
 *
 * Campaign Details Activity
 *
 */
public class DetailsActivity extends SherlockActivity {

  /*
   * Logging
   */
  public static final String TAG = "DetailsActivity";

  /**
   * The campaign's QR Code
   */
  private String qr = null;

    /**
     * Fills the screen in one pass, so setContentView must run before any findViewById lookup
     * below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        // Disable icon in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Get campaign from intent data
        Intent caller = getIntent();
        Uri uri = caller.getData();
	String intentQR = uri.getAuthority();
        // A Java assert only runs when assertions are enabled, so an invalid value still reaches
        // the query.
        assert QRCodeParser.isValidQRMaster(intentQR) ;
	qr = intentQR;

        Log.d(TAG, String.format("Intent: URI=%s, qr=%s", uri.toString(), qr));

        // Get data from database
        Cursor cursor = ((App) getApplication()).getCampaignsData().getDetails(qr);
        // If no row matches the QR, there is nothing to show.
        if (!cursor.moveToFirst()) {
          // The cursor is closed before finishing, and the return skips every column read and view
          // update that expects a row.
          cursor.close();
          finish();
          return;
        }
        Log.d(TAG, "Getting data from database ...");
        // Get column values
	String campaign = cursor.getString(cursor.getColumnIndex("campaign"));
	String description = cursor.getString(cursor.getColumnIndex("description"));
	// Overwrites qr with the stored value, and the stamp count, image name and locations button
	// all use this value.
	qr = cursor.getString(cursor.getColumnIndex("qr"));
        // The collected count comes from the user's cards, not from this campaign row, which only
        // holds the total needed.
        int current = ((App) getApplication()).getMyCardsData().getTotalStampsByCampaign(qr);
        int stamps = cursor.getInt(cursor.getColumnIndex("stamps"));
        // For example, 3 stamps collected of 10 needed gives "3/10".
        String current_and_total = String.format(App.LOCALE_DEFAULT, "%d/%d", current, stamps);
        Log.d(TAG, "Setting stamps count: " + current_and_total);

        double value = cursor.getDouble(cursor.getColumnIndex("value"));
        double costs = cursor.getDouble(cursor.getColumnIndex("costs"));
        String operator = cursor.getString(cursor.getColumnIndex("operator"));
        String end_date = cursor.getString(cursor.getColumnIndex("end_date"));
        int timeleft = cursor.getInt(cursor.getColumnIndex("timeleft"));
        cursor.close();

        // Format results
        String text_time_remaining = Formatter.formatTimeRemainingAndEndDate(
          end_date, timeleft,
          getString(R.string.time_remaining_infinity)
        );
        // Both branches below assign this, so it is always set before being shown.
        String text_value;
        // App id 2 selects the escholot value patterns; any other id falls back to the zalderen
        // ones.
        if (((App) getApplication()).getApp() == 2) {
          text_value = Formatter.formatCampaignValue(
            value,
	    getString(R.string.escholot_pattern_value),
            getString(R.string.escholot_pattern_value_float),
            getString(R.string.escholot_pattern_value_one)
          );
        } else {
          text_value = Formatter.formatCampaignValue(
            value,
	    getString(R.string.zalderen_pattern_value),
            getString(R.string.zalderen_pattern_value_float),
            getString(R.string.zalderen_pattern_value_one)
          );
        }
        // Extra costs are rendered through the text_extra_costs string resource.
        String text_extra_costs = Formatter.formatExtraCosts(costs, getString(R.string.text_extra_costs));

        // Set text boxes
        actionBar.setTitle(operator);
	((TextView) findViewById(R.id.textCampaign)).setText(campaign);
	((TextView) findViewById(R.id.textCampaignDescription)).setText(description);
	((TextView) findViewById(R.id.textCampaignStampsCollected)).setText(current_and_total);
	((TextView) findViewById(R.id.textCampaignTimeRemaining)).setText(text_time_remaining);
	((TextView) findViewById(R.id.textCampaignValue)).setText(text_value);
	((TextView) findViewById(R.id.textCampaignExtraCosts)).setText(text_extra_costs);
	((TextView) findViewById(R.id.textCampaignOperator)).setText(operator);
        // The image file is named after the campaign qr taken from the row.
        ImageDownloader idl = ((App) getApplication()).getImageDownloader();
        idl.download(
          String.format("http://static.stampcards.example/img/card/%s.jpg", qr),
          (ImageView) findViewById(R.id.detailsImageCampaign)
        );
    }

    /**
     * Event handler for showing the Location(s) for a specific Campaign.
     */
    public void onButtonLocationsClick(View button) {
        Log.d(TAG, "Go to LocationsForCampaign QR: " + qr);
        Intent intent = new Intent(DetailsActivity.this, LocationsForCampaignActivity.class);
        // The qr travels as the URI authority, the same way this activity reads its own qr in
        // onCreate.
        intent.setData(Uri.parse("locationsForCampaign://" + qr));
        startActivity(intent);
    }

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
