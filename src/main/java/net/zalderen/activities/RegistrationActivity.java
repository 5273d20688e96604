/*
 * Collects an email and two passwords, checks them locally, then registers them through the
 * application's API on a background thread. Local checks and the background call both reduce their
 * outcome to one integer code, which handleRegistrationResult turns into a dialog. Because both
 * sides share the same codes, an error looks the same to the user wherever it was found.
 * doRegister writes the email and passwd1 fields, and handleRegistrationResult reads them later
 * and stores them on success. The form and a spinner swap visibility while the request runs.
 */
package net.zalderen.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.escholot.R;
import net.zalderen.exceptions.RegApikeyInvalidException;
import net.zalderen.exceptions.RegEmailAlreadyInUseException;
import net.zalderen.exceptions.RegEmailInvalidException;
import net.zalderen.exceptions.RegEmptyEmailException;
import net.zalderen.exceptions.RegEmptyPasswordException;
import net.zalderen.exceptions.RegPasswordTooShortException;
import net.zalderen.exceptions.RegUnexpectedException;
import net.zalderen.main.App;
import net.zalderen.util.SyntaxChecker;

public class RegistrationActivity extends SherlockActivity {	

	public static final String TAG = "RegisterActivity";
	
	/**
	 * These fields are set on every doRegister call and are still read after the background task
	 * finishes. On success, email and passwd1 are the values saved to preferences.
	 */
	private String email;
	private String passwd1;
	/**
	 * Used only for the equality check against passwd1; it is never sent or stored.
	 */
	private String passwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registration);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    
	    String html = "Durch die Registrierung akzeptierst du unsere <a href='http://www.loyalty-app.example/datenschutz/'>Datenschutzerklärung</a> und <a href='http://www.loyalty-app.example/nutzungsbedingungen/'>Nutzungsbedingungen</a>.";
	    TextView textView = (TextView)findViewById(R.id.registrationTermsAndConditions);
	    // Html.fromHtml turns the anchors into link spans. The LinkMovementMethod on the next line
	    // is what makes them respond to taps; without it the links render but do nothing.
	    textView.setText(Html.fromHtml(html));
	    textView.setMovementMethod(LinkMovementMethod.getInstance());	  
	}
		
	/**
	 * showSpinner and showForm always set the two views to opposite states, so exactly one of form
	 * and spinner is visible.
	 */
	private void showSpinner() {
		findViewById(R.id.viewSpinner).setVisibility(View.VISIBLE);
		findViewById(R.id.viewForm).setVisibility(View.GONE);
	}
	
	private void showForm() {
		findViewById(R.id.viewSpinner).setVisibility(View.GONE);
		findViewById(R.id.viewForm).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from the layout. The checks run in a fixed order and only the first failure is
	 * reported. For example, an empty email with an empty password yields 16389 (email empty), not
	 * 16386.
	 */
	public void doRegister(View view) {
		email = ((EditText)findViewById(R.id.newEmail)).getText().toString();
		passwd1 = ((EditText)findViewById(R.id.newPassword1)).getText().toString();
		passwd2 = ((EditText)findViewById(R.id.newPassword2)).getText().toString();
		
		Log.d(TAG, String.format("Call doRegister with email: %s", email));
		
        // Validate information.
		if (email.equals("")) {
			handleRegistrationResult(16389);
		} else if (!SyntaxChecker.checkEmail(email)) {
			handleRegistrationResult(16390);
		} else if (passwd1.equals("")) {
			handleRegistrationResult(16386);
		} else if (!SyntaxChecker.checkPasswordLength(passwd1)) {
			handleRegistrationResult(16387);
		} else if (!passwd1.equals(passwd2)) {
			// The mismatch check runs only after passwd1 has passed the empty and length checks.
			// An empty passwd2 paired with a valid passwd1 therefore ends here with 16388.
			handleRegistrationResult(16388);
		} else {
			// Everything ok! Register!
			startRegistrationProcess(email, passwd1);
		}		
	}
	
	private void startRegistrationProcess(String email, String password) {
		// The form is hidden before the task starts, so its button cannot be pressed again while
		// the request is running.
		showSpinner();
		new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {

				String email = params[0];
				String password = params[1];
				
				// Each registration exception maps to the code the local check would give. 16391
				// and 16392 can only come from this call. 18841 matches no case in
				// handleRegistrationResult and so ends in its default branch.
				try {
					((App)RegistrationActivity.this.getApplication()).getAPI().register(email, password);
				} catch (RegEmptyEmailException e) {
					return 16389;
				} catch (RegEmailInvalidException e) {
					return 16390;
				} catch (RegEmailAlreadyInUseException e) {
					return 16391;
				} catch (RegEmptyPasswordException e) {
					return 16386;
				} catch (RegPasswordTooShortException e) {
					return 16387;
				} catch (RegUnexpectedException e) {
					return 18841;
				} catch (RegApikeyInvalidException e) {
					return 16392;
				}
				
				// Reached only when register returns without throwing.
				return 16385;
			}
				
			// onPostExecute runs on the main thread, so handleRegistrationResult may change views
			// and show dialogs here.
			protected void onPostExecute(final Integer result) {			
				handleRegistrationResult(result);		
			}
		}.execute(email, password);
	}
	
	
	// Result codes: 16385 success, 16386-16392 validation/API errors, anything else unexpected.
	private void handleRegistrationResult(int result) {
		// Show result 
		switch (result) {
		case 16385:
			Log.i(TAG, "Registration successful for user: " + email);
			
			// On success the entered email and password are written to the default shared
			// preferences under "email" and "password". commit writes them synchronously before
			// the dialog appears.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("email", email);
			editor.putString("password", passwd1);
			editor.commit();
		
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.success);
			dialog.setMessage(R.string.reg_success);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					// Start the tabs activity
					Intent intent = new Intent(RegistrationActivity.this, TabsActivity.class); 
					// With CLEAR_TOP, if TabsActivity is already in the task, the activities above
					// it are closed instead of a new copy being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);					
				}
			});
			dialog.show();
			
			break;
		case 16386:
			Log.i(TAG, "Password empty.");
			// showForm brings back the form that the spinner hid. For errors found locally the
			// form was never hidden, so the call changes nothing.
			showForm();
			
			AlertDialog.Builder dialog1 = new AlertDialog.Builder(this);
			dialog1.setTitle(R.string.error);
			dialog1.setMessage(R.string.reg_password_empty);
			// Dismissing the dialog clears both password fields and focuses the first, so both
			// must be typed again.
			dialog1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					((EditText) findViewById(R.id.newPassword1)).setText("");
					((EditText) findViewById(R.id.newPassword2)).setText("");
					findViewById(R.id.newPassword1).requestFocus();
				}
			});
			dialog1.show();
			
			break;
		case 16387:
			Log.i(TAG, "Password too short.");
			showForm();
			
			AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
			dialog2.setTitle(R.string.error);
			dialog2.setMessage(R.string.reg_password_too_short);
			dialog2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					((EditText) findViewById(R.id.newPassword1)).setText("");
					((EditText) findViewById(R.id.newPassword2)).setText("");
					findViewById(R.id.newPassword1).requestFocus();
				}
			});
			dialog2.show();
			
			break;
		case 16388:
			Log.i(TAG, "Password too short.");
			showForm();
			
			AlertDialog.Builder dialog3 = new AlertDialog.Builder(this);
			dialog3.setTitle(R.string.error);
			dialog3.setMessage(R.string.reg_passwords_unequal);
			dialog3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					((EditText) findViewById(R.id.newPassword1)).setText("");
					((EditText) findViewById(R.id.newPassword2)).setText("");
					findViewById(R.id.newPassword1).requestFocus();
				}
			});
			dialog3.show();
			
			break;
		case 16389:
			Log.i(TAG, "Email address empty.");
			showForm();
			
			AlertDialog.Builder dialog4 = new AlertDialog.Builder(this);
			dialog4.setTitle(R.string.error);
			dialog4.setMessage(R.string.reg_email_empty);
			// For email errors the entered text is kept and only the focus moves back to the email
			// field.
			dialog4.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					findViewById(R.id.newEmail).requestFocus();
				}
			});
			dialog4.show();
			
			break;
		case 16390:
			Log.i(TAG, "Email address invalid: " + email);
			showForm();
			
			AlertDialog.Builder dialog5 = new AlertDialog.Builder(this);
			dialog5.setTitle(R.string.error);
			dialog5.setMessage(R.string.reg_email_invalid);
			dialog5.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					findViewById(R.id.newEmail).requestFocus();
				}
			});
			dialog5.show();
			
			break;
		case 16391:
			Log.i(TAG, "Email address already exists: " + email);
			showForm();
			
			AlertDialog.Builder dialog6 = new AlertDialog.Builder(this);
			dialog6.setTitle(R.string.error);
			dialog6.setMessage(R.string.reg_email_already_in_use);
			dialog6.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					findViewById(R.id.newEmail).requestFocus();
				}
			});
			dialog6.show();
			
			break;
		case 16392:
			Log.e(TAG, "API key invalid.");
			showForm();
			
			AlertDialog.Builder dialog7 = new AlertDialog.Builder(this);
			dialog7.setTitle(R.string.error);
			dialog7.setMessage(R.string.reg_apikey_invalid);
			// A null listener means OK only dismisses the dialog. The filled form stays as it was
			// and can be submitted again.
			dialog7.setPositiveButton(android.R.string.ok, null);
			dialog7.show();
			
			break;
		// Catches 18841 from the background task and any other code not listed above.
		default:
			Log.e(TAG, "Unknown error.");
			showForm();
			
			AlertDialog.Builder dialog8 = new AlertDialog.Builder(this);
			dialog8.setTitle(R.string.error);
			dialog8.setMessage(R.string.reg_unexpected_error);
			dialog8.setPositiveButton(android.R.string.ok, null);
			dialog8.show();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {  
		return true;
	}
}
