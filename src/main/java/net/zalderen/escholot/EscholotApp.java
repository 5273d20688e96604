/*
 * Supplies the settings the shared App base class asks for: name, default city, logo, map zoom and
 * an app number. It also reads version data from the installed package's info. Both version
 * methods log a failed lookup and return a fallback rather than throw.
 */
package net.zalderen.escholot;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import net.zalderen.main.App;
import net.zalderen.util.Coordinates;

public class EscholotApp extends App
{
	/** Constants **/
	/**************/

	public static final String APP_NAME = "Escholot";
	public static final String DEFAULT_CITY = "Eschborn";
	public static final int LOGO_ID = R.drawable.logo_escholot;
	private static final String TAG = "EscholotApp";

	/** Application **/
	/*******************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "Created Application.");
	}

	@Override
	public String getAppName()
	{
		return APP_NAME;
	}

	@Override
	public String getDefaultCity()
	{
		return DEFAULT_CITY;
	}

	@Override
	public Coordinates getMapDefaultCenter()
	{
		return MAP_DEFAULT_CENTER;		
	}

	@Override
	public int getMapDefaultZoomlevel()
	{
		return 14;
	}

	@Override
	public int getApp()
	{
		return 2;
	}

	@Override
	public String getAppVersion()
	{
		// Stays null if the package lookup fails, so callers must accept a null version.
		String version = null;
		try
		{
			PackageInfo packageInfo = EscholotApp.this.getPackageManager().getPackageInfo(EscholotApp.this.getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.v(TAG, e.getMessage());
		}
		return version;
	}

	public int getAppRevision()
	{
		// Stays -1 only when the lookup throws, so -1 marks a failed lookup.
		int revision = -1;
		try
		{
			PackageInfo packageInfo = EscholotApp.this.getPackageManager().getPackageInfo(EscholotApp.this.getPackageName(), 0);
			revision = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.v(TAG, e.getMessage());
		}
		return revision;
	}
}
