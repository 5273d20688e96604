/*
 * Chooses its screen by asking the API whether it is probably logged in. If probablyLoggedIn
 * returns true, it shows the scan layout and immediately launches CaptureActivity on top.
 * Otherwise it shows a layout whose buttons, through goToRegistration and goToLogin, open the
 * registration or login screen. The check runs only in onCreate, so logging in later does not
 * change an instance that already exists.
 */
package net.zalderen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import net.zalderen.escholot.R;
import net.zalderen.main.App;
import net.zalderen.zxing.client.CaptureActivity;

public class ScanActivity extends SherlockActivity {
	private static final String TAG = "ScanActivity";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(false);

	    boolean logged_in = ((App)getApplication()).getAPI().probablyLoggedIn();
	    
	    if (logged_in) {
	    	setContentView(R.layout.activity_scan);
	    	
	    	Intent intent = new Intent(this, CaptureActivity.class);
	  		startActivity(intent);
	    }
	    else {
	    	setContentView(R.layout.activity_scan_register_or_login);
	    }
	}
		
	public void goToRegistration(View v) {
		Log.d(TAG, "Registration button clicked.");
		startActivity(new Intent(this, RegistrationActivity.class));
	}
	
	public void goToLogin(View v) {
		Log.d(TAG, "Login button clicked.");
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	/**
	 * Returning true with no items shows an empty menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
}
