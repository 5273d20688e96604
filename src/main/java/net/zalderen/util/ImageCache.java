/*
 * Keeps downloaded bitmaps as PNG files in the app's private files directory, keyed by URL.
 * storeInCache writes or overwrites the file. loadFromCache reads it back only while it is younger
 * than one day; otherwise it returns null, so the caller downloads again and stores the fresh
 * copy.
 */
package net.zalderen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache
{
	public static final String TAG = "ImageCache";
	
	private final Context mContext;
	
	public ImageCache(Context context)
	{
		mContext = context;
	}
	
	/**
	 * The name comes from url.hashCode(), so URLs with equal hash codes share one file.
	 */
	private static String filenameFromUrl(String url)
	{
		return String.format("imgcache_%s.png", String.valueOf(url.hashCode()));
	}
	
	public void storeInCache(String url, Bitmap bitmap)
	{
		Log.d(TAG, String.format("Storing image to cache: %s, %d x %d px", url, bitmap.getWidth(), bitmap.getHeight())); 
		
		String filename = filenameFromUrl(url);
		
		FileOutputStream fos = null;
		try
		{
			fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
		}
		catch(FileNotFoundException e)
		{
			Log.e(TAG, "File " + filename + " not found.");
		}
		
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		
		try
		{
			fos.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public Bitmap loadFromCache(String url)
	{
		Bitmap bitmap = null;  
		
		Log.d(TAG, "Requesting image from cache: " + url);
		
		String filename = filenameFromUrl(url);
		File f = new File(mContext.getFilesDir().getAbsolutePath(), filename);
		// Stale files are not deleted. They stay until the next store overwrites them and resets
		// their modified time.
		if(!f.exists())
		{
			Log.d(TAG, "Image not in cache.");
		}
		else if((System.currentTimeMillis() - f.lastModified()) > (1000 * DateTimeHelper.DAY))
		{
			// older than 24 hours
			Log.d(TAG, "Image in cache too old.");
		}
		else
		{
			FileInputStream fis = null;
			try
			{
				fis = mContext.openFileInput(filename);
			}
			catch(FileNotFoundException e)
			{
				Log.d(TAG, "Image not in cache.");
				return bitmap;
			}

			Log.d(TAG, "Reuse.");
			// decodeStream returns null if the file cannot be decoded, just as every miss above
			// returns null.
			bitmap = BitmapFactory.decodeStream(fis);
			try
			{
				fis.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		return bitmap;
	}

}
