package net.zalderen.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;
import net.zalderen.fragments.MapLocationDetailsFragment;

public class MapLocationDetailsActivity extends SherlockFragmentActivity {
	
	public static final String TAG = "MapLocationDetailsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_location_details);
		
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
      	actionBar.setDisplayHomeAsUpEnabled(false);
      
      	// Get lid from intent.
      	Intent caller = getIntent();
        Uri uri = caller.getData();
        int lid = Integer.parseInt(uri.getAuthority());
        Log.d(TAG, String.format("Intent: URI=%s, lid=%s", uri.toString(), lid));
        
        MapLocationDetailsFragment fragment = new MapLocationDetailsFragment();
        // The id is set before the transaction is committed, so the fragment has it when it is
        // attached.
        fragment.setLocationID(lid);
        
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();              
        // replace, not add: after a re-creation the system has restored the old fragment, without
        // its location id, into the same container.
        fragmentTransaction.replace(R.id.mainLayout, fragment);
        fragmentTransaction.commit();
		
	}
	
	
    //
    // ActionBar (SherlockLibrary) specific section.
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Delegates menu creation and handling to MainMenuMaker, with this activity as context.
    	return MainMenuMaker.onCreateOptionsMenu(menu, this);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return MainMenuMaker.onOptionsItemSelected(item, this);
    }

}
