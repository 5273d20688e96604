/*
 * Builds one card row. The constructor inflates the cards_item layout into this RelativeLayout and
 * caches its image and two text views. The setters then fill those views, and both image setters
 * hand the URL and the image view to the app's shared image downloader.
 */
package net.zalderen.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalderen.escholot.R;
import net.zalderen.main.App;

public class MyCardsItemView extends RelativeLayout
{
	public static final String TAG = "MyCardsItemView";

	private Context mContext;
	private ImageView viewImage;
	private TextView viewStampsCount;
	private TextView viewCampaign;
	
	public MyCardsItemView(Context context)
	{
		super(context);
		mContext = context;
		// Inflating with this as root attaches the layout's children to this view, which lets the
		// findViewById calls below find them.
		View.inflate(mContext, R.layout.cards_item, this);
		viewImage = (ImageView) findViewById(R.id.image);
		viewStampsCount = (TextView) findViewById(R.id.stampsCount);
		viewCampaign = (TextView) findViewById(R.id.campaign);
	}
	
	public void setCampaign(String campaign)
	{
		viewCampaign.setText(campaign);
	}

	public void setStampsCount(String current_and_total)
	{
		viewStampsCount.setText(current_and_total);
	}
	
	/**
	 * Loading is left to the shared downloader, which fills viewImage itself, so nothing is
	 * returned here.
	 */
	public void setImage(String url)
	{
		((App)mContext.getApplicationContext()).getImageDownloader().download(url, viewImage);
	}
	
	public void setImageBW(String url)
	{
		((App)mContext.getApplicationContext()).getImageDownloader().downloadBW(url, viewImage);
	}
}
