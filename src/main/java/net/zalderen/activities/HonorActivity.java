/*
 * Shows a collected stamp card and lets the user honor it, which is an API call that runs off the
 * main thread. onCreate reads the qr from the intent URI authority and fills the confirm view from
 * the user's cards data. The honor button switches to the loading view and starts a background
 * task. That task calls the API and turns each honor exception into an integer result code. Back
 * on the main thread, handleHonorResult shows the result view and a dialog; on success it also
 * marks the card honored in the local database. setView keeps exactly one of the three page views
 * visible, and the next button returns to TabsActivity.
 */
package net.zalderen.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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
import net.zalderen.exceptions.HonorApikeyInvalidException;
import net.zalderen.exceptions.HonorCodeInvalidException;
import net.zalderen.exceptions.HonorNotEnoughStampsException;
import net.zalderen.exceptions.HonorNotLoggedInException;
import net.zalderen.exceptions.HonorUnexpectedException;
import net.zalderen.main.App;
import net.zalderen.util.Formatter;
import net.zalderen.util.ImageDownloader;
import net.zalderen.util.QRCodeParser;

public class HonorActivity extends SherlockActivity {

  /*
   * Logging
   */
    public static final String TAG = "HonorActivity";


  /**
   * MyCard
   */

  private String qr = null;

  /**
   * Campaign title
   */
  private String campaign = null;

  /**
   * The visible view id of the page
   */
  private int VIEW_HONOR_CONFIRM = R.id.honorConfirm;
  /**
   * Each of these three view ids names a container in activity_honor, and setView switches between
   * them.
   */
  private int VIEW_LOADING = R.id.honorLoading;
  private int VIEW_HONOR_RESULT = R.id.honorResult;

  /*
   * Activity lifecycle handlers
   */

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_honor);

    // By default, show view honor confirm
    setView(VIEW_HONOR_CONFIRM);

    // Disable icon in action bar
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(false);

    // Get campaign from intent data
    Intent caller = getIntent();
    Uri uri = caller.getData();
    String intentQR = uri.getAuthority();
    assert QRCodeParser.isValidQRMyCard(intentQR) ;
    qr = intentQR;

    Log.d(TAG, String.format("Intent: URI=%s, qr=%s", uri.toString(), qr));

    // Get data from database
    Cursor cursor = ((App) getApplication()).getMyCardsData().getDetails(qr);
    cursor.moveToFirst();

    // Get column values
    campaign = cursor.getString(cursor.getColumnIndex("campaign"));
    String description = cursor.getString(cursor.getColumnIndex("description"));
    // This local qr is the row's value and shadows the field, so honor() still sends the qr that
    // came from the intent.
    String qr = cursor.getString(cursor.getColumnIndex("qr"));
    int current = cursor.getInt(cursor.getColumnIndex("current"));
    int stamps = cursor.getInt(cursor.getColumnIndex("stamps"));
    double costs = cursor.getDouble(cursor.getColumnIndex("costs"));
    String operator = cursor.getString(cursor.getColumnIndex("operator"));

    // Format results
    String text_extra_costs = Formatter.formatExtraCosts(
      costs,
      getString(R.string.text_extra_costs)
    );

    // Check if honored already ...
    boolean honored;
    // Only a stored value of 1 counts as honored; any other value reads as not honored.
    if (1 == cursor.getInt(cursor.getColumnIndex("honored"))) {
      honored = true;
    }
    else {
      honored = false;
    }
    cursor.close();

    assert honored;

    // Get Master QR to fetch campaign image
    String master_qr = QRCodeParser.getMasterQR(qr);

    // Set values
    String current_and_total = String.format(App.LOCALE_DEFAULT, "%d/%d", current, stamps);
    Log.d(TAG, "Setting stamps count: " + current_and_total);
    ((TextView) findViewById(R.id.myCardsExtraCosts)).setText(text_extra_costs);
    ((TextView) findViewById(R.id.myCardsCampaignTitle)).setText(campaign);
    ((TextView) findViewById(R.id.myCardsCampaignDescription)).setText(description);
    ((TextView) findViewById(R.id.myCardsCampaignStampsCollected)).setText(current_and_total);
    ((TextView) findViewById(R.id.myCardsCampaignOperator)).setText(operator);
    // The operator name is inserted into the honor_explanation format resource.
    String honor_explanation = String.format(getString(R.string.honor_explanation), operator);
    ((TextView) findViewById(R.id.myCardsHonorExplanation)).setText(honor_explanation);

    ImageDownloader idl = ((App) getApplication()).getImageDownloader();
    // The card image is fetched under the master qr derived from the card qr, so cards of the same
    // campaign share one image.
    idl.download(
      String.format("http://static.stampcards.example/img/card/%s.jpg", master_qr),
      (ImageView) findViewById(R.id.myCardsCampaignImage)
    );

  }


  /**
   * Helper
   */
  private void setView(int view_id) {
    // Hide previous
    findViewById(VIEW_HONOR_CONFIRM).setVisibility(View.GONE);
    // All three containers are hidden first, so the view that ends up visible does not depend on
    // which one was showing before.
    findViewById(VIEW_LOADING).setVisibility(View.GONE);
    findViewById(VIEW_HONOR_RESULT).setVisibility(View.GONE);
    // Show new
    findViewById(view_id).setVisibility(View.VISIBLE);
  }

  /**
   * Helper: Show success message
   */
  private void showSuccess(String text) {
    showMessage(text, "success");
  }

  /**
   * Helper: Show error message
   */
  private void showError(String text) {
    showMessage(text, "error");
  }

  /**
   * Helper: Show Message
   */
  private void showMessage(String text, String type) {
    // Success and error messages both appear in the same honorResultText view inside the result
    // container.
    setView(VIEW_HONOR_RESULT);
    TextView view = (TextView) HonorActivity.this.findViewById(R.id.honorResultText);
    view.setText(text);
  }

  /**
   * Event handler: Go to next activity
   */
  public void onNextButtonClick(View v) {

    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing TabsActivity in the task,
    // so the user lands there instead of stacking a new copy.
    Intent i = new Intent(this, TabsActivity.class);

    // Clean activity stack.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(i);

  }


  /**
   * Event handler: "Honor a campaign" button
   */
  public void onHonorButtonClick(View v) {
    honor();
  }


  /**
   * Honor a campaign.
   */
  private void honor() {

    // Show loading view
    setView(VIEW_LOADING);

    // The task receives the card qr through execute(qr) and returns an integer result code, which
    // onPostExecute passes on.
    new AsyncTask<String, Void, Integer>() {

      // Holds the outer activity so the callback can reach its private handler.
      private final HonorActivity activity = HonorActivity.this;

      @Override
      protected Integer doInBackground(String... params) {

        // params[0] is the qr passed to execute below.
        String code = params[0];

        // Each honor exception type below is mapped to its own result code, and handleHonorResult
        // switches on these codes.
        try {

          ((App) getApplication()).getAPI().honor(code);

        } catch (HonorNotLoggedInException e) {

          Log.d(TAG, "User not logged in.");
          return 4100;

        } catch (HonorUnexpectedException e) {

          return 6553;

        } catch (HonorNotEnoughStampsException e) {

          return 4098;

        } catch (HonorApikeyInvalidException e) {

          return 4101;

        } catch (HonorCodeInvalidException e) {

          return 4099;

        }

        // Reached only when honor() returns without throwing, which the handler treats as success.
        return 4097;
      }

      @Override
      protected void onPostExecute(Integer result) {
        // onPostExecute runs on the main thread, so the handler can change views and show dialogs.
        activity.handleHonorResult(result);
      }
    }.execute(qr);

  }

  /**
   * Handle honor result
   */
  private void handleHonorResult(int result) {

    AlertDialog.Builder dialog;

    // Every known code leaves the result view shown and opens a dialog, unless the user has left
    // the screen. An unknown code leaves the loading view visible.
    switch (result) {
      // Success marks the card honored locally, using the qr field that was sent to the API.
      case 4097:

        Log.i(TAG, "Honor successful.");

        // Set the campaign honored in local database
        ((App) getApplication()).getMyCardsData().setHonored(qr);

        String text_success = String.format(getString(R.string.honor_success), campaign);
        showSuccess(text_success);
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.honor_title_success);
        dialog.setMessage(text_success);
        dialog.setPositiveButton(
          android.R.string.ok,
          null
        );
        // The task can finish after the activity has started finishing, and a dialog is not shown
        // in that case.
        if (!isFinishing()) {
          dialog.show();
        }
        break;

      case 4100:
        Log.i(TAG, "Honor error: not logged in.");
        // The not-logged-in message is shown in the result view and repeated in an error dialog;
        // the error cases below follow the same pattern.
        showSuccess(getString(R.string.honor_not_logged_in));
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.honor_not_logged_in);
        dialog.setPositiveButton(
          android.R.string.ok,
          null
        );
        if (!isFinishing()) {
          dialog.show();
        }
        break;

      case 4098:
        Log.i(TAG, "Honor error: not enough stamps.");
        showSuccess(getString(R.string.honor_not_enough_stamps));
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.honor_not_enough_stamps);
        dialog.setPositiveButton(
          android.R.string.ok,
          null
        );
        if (!isFinishing()) {
          dialog.show();
        }
        break;

      case 4101:
        Log.i(TAG, "Honor error: Apikey invalid.");
        showSuccess(getString(R.string.honor_apikey_invalid));
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.honor_apikey_invalid);
        dialog.setPositiveButton(
          android.R.string.ok,
          null
        );
        if (!isFinishing()) {
          dialog.show();
        }
        break;

      case 4099:
        Log.i(TAG, "Honor error: code invalid.");
        showSuccess(getString(R.string.honor_code_invalid));
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.honor_code_invalid);
        dialog.setPositiveButton(
          android.R.string.ok,
          null
        );
        if (!isFinishing()) {
          dialog.show();
        }
        break;

      case 6553:
        Log.i(TAG, "Honor error: unexpected error.");
        showSuccess(getString(R.string.honor_unexpected_error));
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.honor_unexpected_error);
        dialog.setPositiveButton(
          android.R.string.ok,
          null
        );
        if (!isFinishing()) {
          dialog.show();
        }
        break;

      default:
        Log.i(TAG, "Honor error: unexpected result value: " + result);
        break;

    }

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

  /*
   * Standard activity lifecycle
   */

  public void onResume()
  {
    super.onResume();
    // isRunning is true between onResume and onPause.
    this.isRunning = true;
  }

  public void onPause()
  {
    super.onPause();
    this.isRunning = false;
  }

  /**
   * Whether the activity is in the foreground
   */
  private boolean isRunning;

}
