/*
 * Login screen. doLogin stores the typed credentials, swaps the form for a spinner and runs
 * API.login() on a background thread. handleLoginResult then, back on the UI thread, either starts
 * the card refresh and opens the tabs, or logs out again, shows the form and an error dialog.
 */
package net.zalderen.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.escholot.R;
import net.zalderen.exceptions.LoginApikeyInvalidException;
import net.zalderen.exceptions.LoginEmailDoesntExistException;
import net.zalderen.exceptions.LoginEmailEmptyException;
import net.zalderen.exceptions.LoginPasswordIncorrectException;
import net.zalderen.exceptions.LoginUnexpectedException;
import net.zalderen.main.API;
import net.zalderen.main.App;
import net.zalderen.services.RefreshService;

/**
 * Logs in with e-mail and password. On success the tabs open and the user's cards are
 * refreshed; on an error its dialog is shown and the credentials are forgotten again.
 */
public class LoginActivity extends SherlockActivity {

	public static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(false);
	}

	private void showSpinner() {
		findViewById(R.id.viewSpinner).setVisibility(View.VISIBLE);
		findViewById(R.id.viewForm).setVisibility(View.GONE);
	}

	private void showForm() {
		findViewById(R.id.viewSpinner).setVisibility(View.GONE);
		findViewById(R.id.viewForm).setVisibility(View.VISIBLE);
	}

	/**
	 * The View argument is ignored; the e-mail and password are read straight from the two fields.
	 */
	public void doLogin(View view) {
		String email = ((EditText)findViewById(R.id.loginEmail)).getText().toString();
		String password = ((EditText)findViewById(R.id.loginPassword)).getText().toString();

		Log.d(TAG, String.format("Call doLogin with email: %s", email));

		// API.login() logs in with the stored credentials.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString(API.PREF_EMAIL, email)
			.putString(API.PREF_PASSWORD, password)
			.commit();

		// The form stays hidden while the request runs; it comes back only on failure, and on
		// success the tabs open instead.
		showSpinner();
		// doInBackground runs off the UI thread, where the network call belongs; onPostExecute
		// runs on it again, so handleLoginResult may touch views.
		new AsyncTask<Void, Void, Integer>() {
			// The result is 0 on success, else the string id of the error message.
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					((App)getApplication()).getAPI().login();
				} catch (LoginEmailEmptyException e) {
					return R.string.login_email_empty;
				} catch (LoginEmailDoesntExistException e) {
					return R.string.login_email_doesnt_exist;
				} catch (LoginPasswordIncorrectException e) {
					return R.string.login_password_incorrect;
				} catch (LoginApikeyInvalidException e) {
					return R.string.login_apikey_invalid;
				} catch (LoginUnexpectedException e) {
					Log.e(TAG, "Unexpected error: " + e.getMessage());
					return R.string.login_unexpected_error;
				}
				// 0 marks success; it cannot be taken for an error, because every failure returns
				// a string resource id and those are never 0.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleLoginResult(result);
			}
		}.execute();
	}

	private void handleLoginResult(int result) {
		if (result == 0) {
			Log.i(TAG, "Login successful.");
			// The cards are refreshed right away, since the session just stored is what getMyCards
			// sends.
			startService(new Intent(this, RefreshService.class).setAction(RefreshService.IA_MY_CARDS));

			Intent intent = new Intent(this, TabsActivity.class);
			// If a TabsActivity is already in the task, the activities above it, this one among
			// them, are finished and it comes to the front.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// On failure fireLogout removes the credentials doLogin just stored, along with any
			// session and the stored cards.
			Log.i(TAG, "Login failed: " + getString(result));
			// The user stays logged out.
			((App)getApplication()).fireLogout();
			showForm();

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.error);
			// result is a string resource id here, so the dialog shows the matching message.
			dialog.setMessage(result);
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		}
	}

	/**
	 * Returns true without adding items, so no main menu is offered before login; selection
	 * likewise consumes every item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
}
