/*
 * Shows the imprint layout under an action bar with neither logo nor up arrow, and offers the
 * shared main menu as its options menu.
 */
package net.zalderen.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;

/**
 * Shows the imprint.
 */
public class ImprintActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imprint);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Both building the menu and handling a choice go to MainMenuMaker, so the items and their
	 * actions come from one place.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MainMenuMaker.onCreateOptionsMenu(menu, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MainMenuMaker.onOptionsItemSelected(item, this);
	}
}
