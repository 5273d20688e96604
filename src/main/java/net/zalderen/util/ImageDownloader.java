/*
 * Sets web images on image views, looking in ImageCache first and otherwise fetching over HTTP in
 * an AsyncTask. The view's tag holds the URL that the view currently waits for. If a reused view
 * is handed another URL before an older fetch ends, onPostExecute finds a different tag and drops
 * the late bitmap. Only bitmaps that decoded successfully are cached.
 */
package net.zalderen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows images from the web in image views. A cached image (ImageCache, 24 hours) is shown at
 * once; otherwise it is fetched off the UI thread, cached and set on the view if the view still
 * waits for that URL.
 */
public class ImageDownloader
{
	public static final String TAG = "ImageDownloader";

	private final ImageCache cache;

	public ImageDownloader(Context context)
	{
		cache = new ImageCache(context);
	}

	public void download(String url, ImageView imageView)
	{
		download(url, imageView, false);
	}

	/**
	 * Shows the image in black and white.
	 */
	public void downloadBW(String url, ImageView imageView)
	{
		download(url, imageView, true);
	}

	private void download(final String url, final ImageView imageView, boolean bw)
	{
		// A saturation of zero makes the matrix greyscale. Colour images pass null to clear the
		// filter, because a reused view would otherwise keep the grey filter from an earlier
		// black-and-white image.
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		imageView.setColorFilter(bw ? new ColorMatrixColorFilter(grey) : null);
		// the view waits for this URL; a view reused for another one drops this download
		imageView.setTag(url);

		Bitmap cached = cache.loadFromCache(url);
		if(cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}

		// Clears the previous picture, so a reused view shows nothing while the fetch runs.
		imageView.setImageBitmap(null);
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				Bitmap bitmap = null;
				try
				{
					Log.d(TAG, "Download " + url);
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream input = connection.getInputStream();
					// decodeStream returns null for data it cannot decode, and such a result is
					// neither cached nor shown.
					bitmap = BitmapFactory.decodeStream(input);
					input.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Download error: " + e.getMessage());
				}
				if(bitmap != null)
				{
					cache.storeInCache(url, bitmap);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if(bitmap != null && url.equals(imageView.getTag()))
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
