/*
 * Entry screen that offers two choices, registration or login. Each button handler is wired from
 * the layout by its View parameter, logs the click and starts the matching activity. The action
 * bar shows the title but no logo and no up arrow.
 */
package net.zalderen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.escholot.R;

public class RegisterOrLoginActivity extends SherlockActivity {
	
	public static final String TAG = "RegisterOrLoginActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_register_or_login);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	/**
	 * Returning true with no items added lets the options menu be shown, but it stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {  
		// Returning true reports every item as handled, so the superclass never sees a selection.
		return true;
	}
	
	public void goToRegistration(View v) {
		Log.d(TAG, "Registration button clicked.");
		startActivity(new Intent(this, RegistrationActivity.class));
	}
	
	public void goToLogin(View v) {
		Log.d(TAG, "Login button clicked.");
		startActivity(new Intent(this, LoginActivity.class));
	}
}
