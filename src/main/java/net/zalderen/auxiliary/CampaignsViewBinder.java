/*
 * Binds campaign cursor rows to list row views. Four view ids get text or images built here, and
 * for those the binder returns true; for any other id it returns false, so SimpleCursorAdapter
 * falls back to its default binding. FROM and TO are the adapter's column and view lists.
 */
package net.zalderen.auxiliary;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zalderen.escholot.R;
import net.zalderen.main.App;
import net.zalderen.util.Formatter;
import net.zalderen.util.ImageDownloader;

public class CampaignsViewBinder implements SimpleCursorAdapter.ViewBinder {

	public static final String TAG = "CampaignsViewBinder";

	private final Context mContext;

	/**
	 * FROM and TO pair by index, so "qr" feeds R.id.rowImage. The stampsCount view is mapped from
	 * "current", but setViewValue ignores that column and reads "qr" and "stamps" instead.
	 */
	public static final String[] FROM = { "campaign", "description",
			"current", "qr", "distance", "timeleft" };
	public static final int[] TO = { R.id.campaign, R.id.description,
			R.id.stampsCount, R.id.rowImage, R.id.rowDistance,
			R.id.rowTimeRemaining };

	public CampaignsViewBinder(Context context) {
		mContext = context;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

		boolean boolResult = false;

		// Change layout for the stampsCount field
		if (view.getId() == R.id.stampsCount) {

			String qr = cursor.getString(cursor.getColumnIndex("qr"));
			App app = (App) mContext.getApplicationContext();
			// The collected count comes from the app's card data for this campaign's qr, not from
			// the cursor. The total comes from the row's "stamps" column, so 3 collected of 10
			// shows "3/10".
			int currentStamps = app.getMyCardsData().getTotalStampsByCampaign(
					qr);
			int totalStamps = cursor.getInt(cursor.getColumnIndex("stamps"));

			String stampsText = String.format(App.LOCALE_DEFAULT, "%d/%d",
					currentStamps, totalStamps);
			Log.d(TAG, "Setting stamps count: " + stampsText);
			TextView stampsTextView = (TextView) view;
			stampsTextView.setText(stampsText);

			boolResult = true;
		}

		// Change layout for the rowImage field
		else if (view.getId() == R.id.rowImage) {
			String qr = cursor.getString(cursor.getColumnIndex("qr"));
			// The image address is built from the campaign's qr. The app-wide ImageDownloader then
			// loads it into this row's ImageView.
			String url = String.format(
					"http://static.stampcards.example/img/card/%s.jpg", qr);
			Log.d(TAG, "Download image to imageView: " + url);
			App app = (App) mContext.getApplicationContext();
			ImageDownloader imageDownloader = app.getImageDownloader();
			ImageView imageView = (ImageView) view;
			imageDownloader.download(url, imageView);

			boolResult = true;
		}

		// Change layout for the rowDistance field
		else if (view.getId() == R.id.rowDistance) {
			double distance = cursor.getDouble(cursor
					.getColumnIndex("distance"));
			String text = Formatter.formatDistance(distance);
			TextView textView = (TextView) view;
			Log.d(TAG, "Setting text distance: '" + text + "'");
			textView.setText(text);

			boolResult = true;
		}

		// Change layout for the rowTimeRemaining field
		else if (view.getId() == R.id.rowTimeRemaining) {
			String end = cursor.getString(cursor.getColumnIndex("end_date"));
			int timeleft = cursor.getInt(cursor.getColumnIndex("timeleft"));
			// The end date and the timeleft value are formatted together with the localized text
			// for an unlimited campaign and the localized prefix.
			String editedText = Formatter.formatTimeRemaining(end, timeleft,
					mContext.getString(R.string.time_remaining_infinity),
					mContext.getString(R.string.time_remaining_prefix));
			TextView textView = (TextView) view;
			Log.d(TAG, "Setting text time remainingt: '" + editedText + "'");
			textView.setText(editedText);

			boolResult = true;
		} else {
			// Other views, such as campaign and description, land here. They are logged by hex id
			// and left to the adapter's own binding.
			Log.d(TAG, "Call setViewValue on unknown view id: 0x"
					+ Integer.toHexString(view.getId()));
		}

		return boolResult;

	}

}
