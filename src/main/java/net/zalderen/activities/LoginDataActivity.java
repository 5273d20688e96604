/*
 * Shows one of two panels, logged in with the stored e-mail, or logged out with login and
 * registration buttons. The choice is made again in every onResume, so returning from the login or
 * registration screen shows the current state. Logging out goes through the App object and
 * switches straight to the logged-out panel. The public methods taking a View act as click
 * handlers, and the action bar adds no menu items.
 */
package net.zalderen.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.escholot.R;
import net.zalderen.main.App;

public class LoginDataActivity extends SherlockActivity {
	
	private static final String TAG = "LoginDataActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_data);
		
		ActionBar actionBar = getSupportActionBar();
      	actionBar.setDisplayUseLogoEnabled(false);
      	actionBar.setDisplayHomeAsUpEnabled(false);
	}

	@Override
	protected void onResume() {
		// Refreshing here rather than in onCreate picks up a login made in another activity while
		// this one was paused.
		super.onResume();
		
	    // Fill text field for E-Mail.
	    refresh();  
	}
	
	
	private void refresh() {	
		
		//
		// Determine if user already logged in.
		//
		if(((App)getApplication()).getAPI().probablyLoggedIn()) {
			// logged in
						
			// Get email from preferences.
			SharedPreferences extras = PreferenceManager.getDefaultSharedPreferences(this);
			// The e-mail is read from the default shared preferences, not from the API object.
			String email = extras.getString("email", "");
			
			// Insert email to fill the text view.
			String text = String.format(getString(R.string.logged_in_as), email);
			((TextView) findViewById(R.id.textLoggedInAs)).setText(text);
			
			// Inform user
			swapScreen(true);
		}
		else {
			// not logged in
			
			// Inform user
			swapScreen(false);
		}
	}
	
	
	/**
	 * Keeps exactly one of the two panels visible. GONE also removes the hidden panel from the
	 * layout.
	 */
	private void swapScreen(boolean logged_in) {
		
		if(logged_in) {
			findViewById(R.id.viewLoggedIn).setVisibility(View.VISIBLE);
			findViewById(R.id.viewLoggedOut).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.viewLoggedIn).setVisibility(View.GONE);
			findViewById(R.id.viewLoggedOut).setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Shows the logged-out panel right after fireLogout, without asking the API again.
	 */
	public void onButtonLogoutClick(View v) {
		
		// Log out using App subclass.
        ((App) getApplication()).fireLogout();            
        
        // Inform user.
        swapScreen(false);
    }
	
	
	public void goToRegistration(View v) {
		
		// Start registration activity
		Log.d(TAG, "Registration button clicked.");
		startActivity(new Intent(this, RegistrationActivity.class));
	}
	
	
	public void goToLogin(View v) {
		
		// Start login activity
		Log.d(TAG, "Login button clicked.");
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	
	/** ****************************************************************************************** **
     ** ActionBar.
    ** ****************************************************************************************** **/
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {	
    	
    	// Returns true without adding any item, so the action bar menu stays empty.
    	return true;
    }
    
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	return true;
    }
}
