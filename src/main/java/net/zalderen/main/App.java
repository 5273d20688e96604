/*
 * Application base class. onCreate builds the data classes over one DbHelper, then the cache,
 * device, image downloader and API, and starts a refresh. All of them are reached through the
 * getters, which return null before onCreate has run. Repaint broadcasts go out as sticky intents
 * whose action is ACTION_REPAINT plus the part of the screen to redraw. Subclasses supply the
 * values of the abstract getters.
 */
package net.zalderen.main;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import net.zalderen.services.RefreshService;
import net.zalderen.util.Coordinates;
import net.zalderen.util.Device;
import net.zalderen.util.ImageDownloader;
import net.zalderen.util.MemoryStringCache;

/**
 * Application base class: makes the one instance of the API, the device data, the image
 * downloader, the string cache and the data classes (sharing one DbHelper) and hands them out.
 * Subclasses supply the app's name, city and map defaults.
 */
public abstract class App extends Application
{
	/** Constants **/
	/**************/

	public static final Locale LOCALE_DEFAULT = Locale.GERMANY;
	// centre of Eschborn, the default city
	public static final Coordinates MAP_DEFAULT_CENTER = new Coordinates(50.1436, 8.5697);
	/**
	 * Only a prefix: ACTION_REPAINT + "MY_CARDS" is the action sent after the cards change.
	 */
	public static final String ACTION_REPAINT = "net.zalderen.escholot.intent.actions.REPAINT_";
	public static final String CATEGORY_DEFAULT = "net.zalderen.escholot.intent.category.DEFAULT";
	private static final String TAG = "App";

	/** Data-Fields **/
	/******************/

	private API api;
	private Device device;
	private ImageDownloader imageDownloader;
	private MemoryStringCache memoryStringCache;
	private MyCardsData myCardsData;
	private CampaignsData campaignsData;
	private LocationsData locationsData;
	private LocationsForCampaignData locationsForCampaignData;
	private CategoriesData categoriesData;

	/** Application **/
	/*******************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		// One DbHelper is shared by every data class, so they all work on the same database.
		DbHelper dbHelper = new DbHelper(this);
		myCardsData = new MyCardsData(dbHelper);
		campaignsData = new CampaignsData(dbHelper);
		locationsData = new LocationsData(dbHelper);
		locationsForCampaignData = new LocationsForCampaignData(dbHelper);
		categoriesData = new CategoriesData(dbHelper);
		memoryStringCache = new MemoryStringCache();
		device = new Device(this);
		imageDownloader = new ImageDownloader(this);
		api = new API(this);
		// Must come after the API is built, since refreshEverything calls api.probablyLoggedIn.
		refreshEverything();
	}

	public abstract String getAppName();

	public abstract String getDefaultCity();

	public abstract Coordinates getMapDefaultCenter();

	public abstract int getMapDefaultZoomlevel();

	public abstract int getApp();

	public abstract String getAppVersion();

	/**
	 * Starts the refresh of campaigns, categories and locations, and of the user's cards when
	 * probably logged in.
	 */
	public void refreshEverything()
	{
		Log.d(TAG, "Refreshing everything ...");
		// RefreshService does the work, chosen by the intent action; this method only starts it
		// and returns.
		startService(new Intent(this, RefreshService.class).setAction(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS));
		// Cards are fetched only while credentials are stored, since getMyCards needs a session
		// from a login.
		if(api.probablyLoggedIn())
		{
			startService(new Intent(this, RefreshService.class).setAction(RefreshService.IA_MY_CARDS));
		}
	}

	/**
	 * Forgets the stored credentials and session, empties my cards and repaints them.
	 */
	public void fireLogout()
	{
		Log.d(TAG, "Logout.");
		// commit writes synchronously, so probablyLoggedIn is false as soon as this returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.remove(API.PREF_EMAIL)
			.remove(API.PREF_PASSWORD)
			.remove(API.PREF_SESSION)
			.commit();
		myCardsData.clear();
		// The emptied card table is repainted at once.
		sendRepaintBroadcast("MY_CARDS");
	}

	/**
	 * Sends the broadcast TabsActivity repaints its tabs on: what is CAMPAIGNS, LOCATIONS or
	 * MY_CARDS. It is sticky, so tabs that another screen covers get it when they start again.
	 */
	public void sendRepaintBroadcast(String what)
	{
		Intent intent = new Intent(ACTION_REPAINT + what);
		// Receivers must match this category as well as the action, or they get no repaint.
		intent.addCategory(CATEGORY_DEFAULT);
		sendStickyBroadcast(intent);
	}

	public API getAPI()
	{
		return api;
	}

	public Device getDevice()
	{
		return device;
	}

	public ImageDownloader getImageDownloader()
	{
		return imageDownloader;
	}

	public MemoryStringCache getMemoryStringCache()
	{
		return memoryStringCache;
	}

	public MyCardsData getMyCardsData()
	{
		return myCardsData;
	}

	public CampaignsData getCampaignsData()
	{
		return campaignsData;
	}

	public LocationsData getLocationsData()
	{
		return locationsData;
	}

	public LocationsForCampaignData getLocationsForCampaignData()
	{
		return locationsForCampaignData;
	}

	public CategoriesData getCategoriesData()
	{
		return categoriesData;
	}
}
