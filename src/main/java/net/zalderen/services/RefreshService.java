/*
 * Runs refresh requests on the IntentService worker thread, choosing which call to make on the
 * application's shared API object from the intent's action string. Each action constant maps to
 * exactly one API call. The MyCards action is the only one with error handling: if the call
 * reports that the user is not logged in, the service logs in once and retries. Any login failure
 * is logged and swallowed rather than passed on.
 */
package net.zalderen.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import net.zalderen.exceptions.LoginApikeyInvalidException;
import net.zalderen.exceptions.LoginEmailDoesntExistException;
import net.zalderen.exceptions.LoginEmailEmptyException;
import net.zalderen.exceptions.LoginPasswordIncorrectException;
import net.zalderen.exceptions.LoginUnexpectedException;
import net.zalderen.exceptions.NotLoggedInException;
import net.zalderen.main.App;

public class RefreshService extends IntentService {

	// Tag for logging purposes
	public final static String TAG = "RefreshService";

	// *** Intent Actions *****************************************************
	/**
	 * refreshMyCardsData: Refresh MyCards data.
	 */
	public final static String IA_MY_CARDS = "refreshMyCardsData";
	/**
	 * refreshCategoriesData: Refresh categories data.
	 */
	public final static String IA_CATEGORIES = "refreshCategoriesData";
	/**
	 * refreshLocationsData: Refresh nearby Locations data (Locations).
	 */
	public final static String IA_LOCATIONS = "refreshLocationsData";
	/**
	 * refreshCampaignsData: Refresh Campaigns data
	 */
	public final static String IA_CAMPAIGNS = "refreshCampaignsData";

	/**
	 * refreshCampaignsAndCategoriesAndLocationsData: Refresh campaigns,
	 * categories and locations at one time
	 */
	public final static String IA_CAMPAIGNS_CATEGORIES_LOCATIONS = "refreshCampaignsAndCategoriesAndLocationsData";
	/**
	 * refreshLocationsForCampaignData
	 */
	public final static String IA_LOCATIONS_FOR_CAMPAIGN = "refreshLocationsForCampaignData";

	// *** Public Methods *****************************************************

	public RefreshService() {
		// The TAG passed to IntentService also becomes the name of its worker thread.
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so the blocking
	 * API calls below do not stall the UI thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent for action " + intent.getAction());
		Log.d(TAG, "intent data: "
				+ (intent.getData() == null ? "NULL" : intent.getData()
						.toString()));

		// Actions are matched against the IA_ constants in turn; an action that matches none of
		// them falls through every branch and the intent is ignored.
		if (intent.getAction().equals(IA_MY_CARDS)) {

			try {
				((App) getApplication()).getAPI().getMyCards();
			} catch (NotLoggedInException e) {
				Log.d(TAG, "Not logged in: Retry API.getMyCards() ...");

				// Only one retry is made: login, then getMyCards again. If that second call still
				// reports not logged in, the error is only logged, so there is no retry loop.
				try {
					((App) getApplication()).getAPI().login();
					try {
						((App) getApplication()).getAPI().getMyCards();
					} catch (NotLoggedInException e3) {
						Log.e(TAG,
								"Unexpected login chain error: API.getMyCards (not logged in) -> "
										+ "API.login (login ok) -> API.getMyCards (not logged in).");
					}
				} catch (LoginEmailDoesntExistException e2) {
					// Each login failure type is logged and swallowed here. The service then
					// returns normally with the cards left unrefreshed, and the caller gets no
					// signal.
					Log.d(TAG, "Not logged in: email doesn't exist.");
				} catch (LoginPasswordIncorrectException e2) {
					Log.d(TAG, "Not logged in: Password incorrect.");
				} catch (LoginEmailEmptyException e2) {
					Log.d(TAG, "Not logged in: Email address not set");
				} catch (LoginUnexpectedException e2) {
					Log.d(TAG,
							"Not logged in: Unknown error: " + e2.getMessage());
				} catch (LoginApikeyInvalidException e2) {
					Log.d(TAG, "API key invalid.");
				}
			}
		} else if (intent.getAction().equals(
				IA_CAMPAIGNS_CATEGORIES_LOCATIONS)) {
			((App) getApplication()).getAPI()
					.getCampaignsAndCategoriesAndLocations();
		} else if (intent.getAction().equals(IA_CAMPAIGNS)) {
			((App) getApplication()).getAPI().getCampaignsInCity();
		} else if (intent.getAction().equals(IA_CATEGORIES)) {
			((App) getApplication()).getAPI().getCategories();
		} else if (intent.getAction().equals(IA_LOCATIONS)) {
			((App) getApplication()).getAPI().getLocationsAround();
		} else if (intent.getAction().equals(IA_LOCATIONS_FOR_CAMPAIGN)) {
			((App) getApplication()).getAPI().getLocationsForCampaigns();
		}
	}
}
