/*
 * Shows the user's stored cards in a cover-flow gallery fed by a cursor adapter, and shows either
 * the gallery, a no-cards message or the login buttons. repaint() needs the view from onCreateView
 * and an attached activity; it requeries the adapter, reattaches it and then calls
 * onLoginStatusChange with the API's login guess. Tapping the centered card or the details button
 * opens the detail activity with the card's QR text in the data URI.
 */
package net.zalderen.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import com.bralavo.widget.gallery.GalleryFlowCover;

import net.zalderen.activities.MyCardsDetailsActivity;
import net.zalderen.main.App;
import net.zalderen.util.QRCodeParser;

public class TabsMyCardsFragment extends Fragment {
	private static final String TAG = "TabsMyCardsFragment";
	/**
	 * Set by onCreateView; repaint() returns early while it is null.
	 */
	private View view = null;
	private GalleryFlowCover coverflow = null;
	private View galleryView = null;
	private View loginView = null;
	private View noCardsView = null;
	private MyAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built in onCreate, so it queries the card list once before any view
		// exists.
		adapter = new MyAdapter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(net.zalderen.escholot.R.layout.fragment_my_cards, container, false);
		
		repaint();
		
		// Return view to activity
		return view;
	}
	
	@SuppressLint("NewApi")
	public void repaint() {
		if(this.getActivity() == null || this.view == null) {
			return;
		}
		Log.d(TAG, "Repaint.");

		// Get view references
		coverflow = (GalleryFlowCover) view.findViewById(net.zalderen.escholot.R.id.coverflow);
		
		// Disable reflection when hardware acceleration is enabled
		Log.d(TAG, "Android API version: " + Build.VERSION.SDK_INT);
		// From Honeycomb on, reflection is switched off when the action bar home view is hardware
		// accelerated.
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			View home_logo = getActivity().findViewById(android.R.id.home);
			Log.d(TAG, "Hardware acceleration: " + home_logo.isHardwareAccelerated());
			if(home_logo.isHardwareAccelerated()) {
				coverflow.setReflected(false);
			}
		}
		
		// Assign adapter
		adapter.refreshData();
		coverflow.setAdapter(adapter);
		
		// Handle click events
		coverflow.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a tap on the already selected card opens details; taps on other positions
				// do nothing here.
				if(position == parent.getSelectedItemPosition()) {
					String qr = adapter.getItemQR(position);
					Log.d(TAG, "MyCard QR: " + qr);
					
					// Start detail activity
					Intent intent = new Intent(getActivity(), MyCardsDetailsActivity.class);
					intent.setData(Uri.parse("myCard://" + qr));
					startActivity(intent); 
				}
			}
		});
		
		// Check login state
		onLoginStatusChange(((App)getActivity().getApplicationContext()).getAPI().probablyLoggedIn());
	}
	
	/**
	 * Exactly one of the three views ends up visible: gallery when logged in with cards, the
	 * no-cards message when logged in without cards, and login buttons when not logged in.
	 */
	public void onLoginStatusChange(boolean loggedIn) {
		galleryView = view.findViewById(net.zalderen.escholot.R.id.galleryView);
		loginView = view.findViewById(net.zalderen.escholot.R.id.loginView);
		noCardsView = view.findViewById(net.zalderen.escholot.R.id.noCardsView);
		if(loggedIn) {
			// Show gallery or message, but never login buttons
			if(adapter.getCount() > 0) {
				galleryView.setVisibility(View.VISIBLE);
				loginView.setVisibility(View.GONE);
				noCardsView.setVisibility(View.GONE);
			} else {
				galleryView.setVisibility(View.GONE);
				loginView.setVisibility(View.GONE);
				noCardsView.setVisibility(View.VISIBLE);
			}
		} else {
			// Show only login buttons
			galleryView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			noCardsView.setVisibility(View.GONE);
		}
	}
	
	public void onButtonShowCardDetailsClicked(View view) {
		// Get QR code
		int position = coverflow.getSelectedItemPosition();
		String qr = adapter.getItemQR(position);
		Log.d(TAG, "Show MyCard with QR: " + qr);
		
		// Start detail activity
		Intent intent = new Intent(getActivity(), MyCardsDetailsActivity.class);
		intent.setData(Uri.parse("myCard://" + qr));
		startActivity(intent); 
	}
	
	/**
	 * Holds one cursor at a time and moves it to the requested position for each read, so every
	 * item lookup depends on the current cursor.
	 */
	private static class MyAdapter extends BaseAdapter {
		private Cursor c;
		private final Context context;

		public MyAdapter(Context context) {
			this.context = context;
			refreshData();
		}
		
		public void refreshData() {
			// The previous cursor is closed before it is replaced.
			if(c != null) {
				c.close();
			}
			c = ((App)context.getApplicationContext()).getMyCardsData().queryList();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return c.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are just positions; card data is read from the cursor on demand.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public String getItemQR(int position) {
			c.moveToPosition(position);
			return c.getString(c.getColumnIndex("qr"));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Prepare values
			c.moveToPosition(position);
			String campaign = c.getString(c.getColumnIndex("campaign"));
			int current = c.getInt(c.getColumnIndex("current"));
			int stamps = c.getInt(c.getColumnIndex("stamps"));
			// Current and total stamps become one label, e.g. 3 and 10 give "3/10".
			String current_and_total = String.format(App.LOCALE_DEFAULT, "%d/%d", current, stamps);
			String qr = c.getString(c.getColumnIndex("qr"));
			// The card image is chosen by the master QR derived from the card's QR.
			String master_qr = QRCodeParser.getMasterQR(qr);
	    	String url = String.format("http://static.vendor.example/img/card/%s.jpg", master_qr);
	    	int honored = c.getInt(c.getColumnIndex("honored"));

	    	// Fill item view
	    	MyCardsItemView v;
	        // A recycled view is reused and refilled instead of creating a new one.
	        if(convertView == null) {
	            v = new MyCardsItemView(context);
	        }
	        else {
	            v = (MyCardsItemView)convertView;
	        }
	        v.setCampaign(campaign);
	        v.setStampsCount(current_and_total);
	        // Honored cards (honored == 1) show the black-and-white image.
	        if(honored == 1) {
	        	v.setImageBW(url);
	        } else {
	        	v.setImage(url);
	        }
	        return v;
	    }
		
		@Override
		public void unregisterDataSetObserver(
			DataSetObserver observer
		) {
			// DataSetObservable throws when an observer is null or not registered; these
			// exceptions are ignored, so unregistering twice does not fail.
			if (observer != null) {
				try {
					super.unregisterDataSetObserver(observer);
				} catch (IllegalStateException ex) {
					//do nothing
				} catch (IllegalArgumentException ex) {
					//do nothing
		        }
			}
		}
	}
}
