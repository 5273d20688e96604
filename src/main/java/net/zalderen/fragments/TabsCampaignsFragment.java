/*
 * Lists campaigns from the app's campaign data and opens a details screen for a tapped row.
 * onCreate runs the query and builds the adapter before any view exists. onCreateView builds the
 * layout once and, on later calls, detaches the kept layout from its old parent before returning
 * it. repaint re-queries and swaps in the new cursor, and onDestroy closes whichever cursor the
 * adapter then holds.
 */
package net.zalderen.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import net.zalderen.activities.DetailsActivity;
import net.zalderen.auxiliary.CampaignsViewBinder;
import net.zalderen.escholot.R;
import net.zalderen.main.App;

public class TabsCampaignsFragment extends Fragment
{
	/** Constants **/
	/***************/

	private static final String TAG = "TabsCampaignsFragment";

	/** Data-Fields **/
	/******************/

	private RelativeLayout layout = null;
	private SimpleCursorAdapter adapter = null;
	/**
	 * Holds only the first query result; after repaint the adapter owns a newer cursor, which is
	 * why onDestroy closes through the adapter.
	 */
	private Cursor cursor = null;

	/** Lifecycle **/
	/**************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//Called when the fragment is created.
		super.onCreate(savedInstanceState);
		this.cursor = ((App)this.getActivity().getApplication()).getCampaignsData().queryList();
		this.adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.row, this.cursor, CampaignsViewBinder.FROM, CampaignsViewBinder.TO);
		CampaignsViewBinder viewBinder = new CampaignsViewBinder(this.getActivity());
		// The binder decides how each column listed in CampaignsViewBinder.FROM fills its view in
		// TO.
		this.adapter.setViewBinder(viewBinder);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.adapter.getCursor().close();
	}

	public void repaint()
	{
		Log.d(TAG, "Try to repaint ...");
		// The adapter is null until onCreate has run, and then repaint does nothing.
		if(this.adapter != null)
		{
			Log.d(TAG, "Ok, adapter is alive. Update and swap cursor ...");
			Cursor c = ((App)this.getActivity().getApplication()).getCampaignsData().queryList();
			// changeCursor closes the cursor it replaces.
			this.adapter.changeCursor(c);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Called once the fragment has been created in order for you to design its user interface. 
		if(this.layout == null)
		{
			//Always backgroundStyle
			this.layout = new RelativeLayout(this.getActivity(), null, R.attr.backgroundStyle);
			//setup list
			ListView listView = new ListView(this.getActivity());
			// The adapter from onCreate is reused, so later cursor swaps show up in this list.
			listView.setAdapter(this.adapter);
			listView.setOnItemClickListener(
					new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// getItem returns the adapter's cursor moved to the tapped position,
							// so the qr column is read from that row.
							Cursor cursor = (Cursor)TabsCampaignsFragment.this.adapter.getItem(position);
							String qr = cursor.getString(cursor.getColumnIndex("qr"));
							Log.d(TAG, "Campaign: " + id + ", QR: " + qr);
							Intent showDetailsIntent = new Intent(TabsCampaignsFragment.this.getActivity(), DetailsActivity.class);
							showDetailsIntent.setData(Uri.parse("campaign://" + qr));
							TabsCampaignsFragment.this.startActivity(showDetailsIntent);
						}
					});
			this.layout.addView(listView);
		}
		else
		{
			// The kept layout is still attached to the previous container, and a view can have
			// only one parent, so it is removed first.
			Log.d(TAG, "Reusing Layout ...");
			((ViewGroup)this.layout.getParent()).removeView(this.layout);
		}

		return this.layout;
	}
}
