/*
 * Builds and handles the shared main options menu for several activities. onCreateOptionsMenu
 * inflates R.menu.main through the Sherlock inflater and routes clicks on the scan item's action
 * view into the same selection handler as a normal menu click. The onOptionsItemSelected overload
 * for platform menu items wraps the item and forwards it to the Sherlock overload. Selections
 * start other activities, navigate up, or refresh the app's data.
 */
package net.zalderen.auxiliary;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.activities.ImprintActivity;
import net.zalderen.activities.LoginDataActivity;
import net.zalderen.activities.ScanActivity;
import net.zalderen.escholot.R;
import net.zalderen.main.App;

public class MainMenuMaker {

	private static final String TAG = "MainManuMaker";

	public static boolean onCreateOptionsMenu(final Menu menu,
			final Activity activity) {

		// Only SherlockActivity and SherlockFragmentActivity offer getSupportMenuInflater, so each
		// type is cast separately. For any other activity nothing is inflated, but the loop below
		// still scans whatever items the menu already has.
		if (activity instanceof SherlockActivity) {
			// SherlockActivity
			SherlockActivity sherlockActivity = (SherlockActivity) activity;
			MenuInflater inflater = sherlockActivity.getSupportMenuInflater();
			inflater.inflate(R.menu.main, menu);
		} else if (activity instanceof SherlockFragmentActivity) {
			// SherlockFragmentActivity
			SherlockFragmentActivity sherlockFragmentActivity = (SherlockFragmentActivity) activity;
			MenuInflater inflater = sherlockFragmentActivity
					.getSupportMenuInflater();
			inflater.inflate(R.menu.main, menu);
		} else {
			// Unknown
			Log.e(TAG, "Unknown activity type.");
		}

		// A custom action view takes its own clicks. This listener makes tapping it behave like
		// choosing the scan item, which opens ScanActivity.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.menu_scan) {
				View itemChooser = item.getActionView();
				// getActionView is null when the scan item has no action view, so there is nothing
				// to wire.
				if (itemChooser != null) {
					itemChooser.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onOptionsItemSelected(item, activity);
						}
					});
				}
			}
		}

		return true;
	}

	public static boolean onOptionsItemSelected(android.view.MenuItem item,
			final Activity activity) {
		// Forwards to the Sherlock overload, with the platform item wrapped as a Sherlock MenuItem.
		return onOptionsItemSelected(new MenuItemWrapper(item), activity);
	}

	public static boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item, final Activity activity) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared in the manifest for this activity.
			NavUtils.navigateUpFromSameTask(activity);
			break;

		case R.id.menu_scan:
			Log.d(TAG, "Scan button clicked.");
			Log.d(TAG, "Opening ScanActivity ...");
			activity.startActivity(new Intent(activity, ScanActivity.class));
			break;

		case R.id.menu_imprint:
			// Start imprint activity
			Log.d(TAG, "Imprint button clicked.");
			// Inside ImprintActivity itself, choosing this item does not start a second copy.
			if (!(activity instanceof ImprintActivity)) {
				Log.d(TAG, "Opening ImprintActivity ...");
				activity.startActivity(new Intent(activity,
						ImprintActivity.class));
			}
			break;

		case R.id.menu_logindata:
			Log.d(TAG, "Logindata button clicked.");
			Log.d(TAG, "Opening LoginDataActivity ...");
			activity.startActivity(new Intent(activity, LoginDataActivity.class));
			break;

		case R.id.menu_refresh:
			Log.d(TAG, "Refresh button clicked.");
			App app = (App) activity.getApplication();
			// Refresh is delegated to the application object, not to the current activity.
			app.refreshEverything();
			break;

		default:
			Log.e(TAG, "Unknown button clicked.");
		}

		// Every id counts as handled, including home and unknown ids, so the caller reports each
		// selection as consumed.
		return true;
	}

}
