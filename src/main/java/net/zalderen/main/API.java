/*
 * Wraps the server's REST methods. Each public call builds a JSON body with body() and posts it
 * through post() or postForArray(). Object answers turn a faultcode into the matching exception,
 * and no answer at all counts as unexpected. List answers replace the rows of a data class taken
 * from App, followed by the repaint broadcast of the tab that shows them. login needs the e-mail
 * and password already in the default preferences, and the session it stores there is what the
 * card, scan and honor calls send.
 */
package net.zalderen.main;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import net.zalderen.exceptions.HonorApikeyInvalidException;
import net.zalderen.exceptions.HonorCodeInvalidException;
import net.zalderen.exceptions.HonorNotEnoughStampsException;
import net.zalderen.exceptions.HonorNotLoggedInException;
import net.zalderen.exceptions.HonorUnexpectedException;
import net.zalderen.exceptions.LoginApikeyInvalidException;
import net.zalderen.exceptions.LoginEmailDoesntExistException;
import net.zalderen.exceptions.LoginEmailEmptyException;
import net.zalderen.exceptions.LoginPasswordIncorrectException;
import net.zalderen.exceptions.LoginUnexpectedException;
import net.zalderen.exceptions.NotLoggedInException;
import net.zalderen.exceptions.RegApikeyInvalidException;
import net.zalderen.exceptions.RegEmailAlreadyInUseException;
import net.zalderen.exceptions.RegEmailInvalidException;
import net.zalderen.exceptions.RegEmptyEmailException;
import net.zalderen.exceptions.RegEmptyPasswordException;
import net.zalderen.exceptions.RegPasswordTooShortException;
import net.zalderen.exceptions.RegUnexpectedException;
import net.zalderen.exceptions.ScanApikeyInvalidException;
import net.zalderen.exceptions.ScanCodeInvalidException;
import net.zalderen.exceptions.ScanCodeUsedException;
import net.zalderen.exceptions.ScanUnexpectedException;
import net.zalderen.util.CachedRESTCall;
import net.zalderen.util.Coordinates;
import net.zalderen.util.RESTCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to the REST server. Each call stores what it gets in the data classes and
 * sends the repaint broadcast of the tab that shows it; faults become the exceptions of the call.
 */
public class API
{
	public static final String TAG = "API";

	// default SharedPreferences keys
	public static final String PREF_EMAIL = "email";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_SESSION = "session";

	private final App app;

	public API(App app)
	{
		this.app = app;
	}

	/**
	 * True when an e-mail and a password are stored; the session may still have expired.
	 */
	public boolean probablyLoggedIn()
	{
		SharedPreferences prefs = getPreferences();
		// A stored value that is empty counts the same as a missing one.
		return !prefs.getString(PREF_EMAIL, "").equals("") && !prefs.getString(PREF_PASSWORD, "").equals("");
	}

	public void register(String email, String password) throws RegEmptyEmailException, RegEmailInvalidException,
			RegEmailAlreadyInUseException, RegEmptyPasswordException, RegPasswordTooShortException,
			RegUnexpectedException, RegApikeyInvalidException
	{
		// The device's meta goes along with the credentials; nothing is stored on success, so
		// registering keeps no session.
		JSONObject answer = post("register", body("email", email, "password", password, "meta", app.getDevice().getMeta()));
		String fault = faultcode(answer);
		if(fault == null)
		{
			return;
		}
		// Example: with no answer at all, faultcode gives "", which matches no case, so the
		// default throws RegUnexpectedException with "No answer.".
		switch(fault)
		{
		case "EMAIL_EMPTY": throw new RegEmptyEmailException();
		case "EMAIL_INVALID": throw new RegEmailInvalidException();
		case "EMAIL_IN_USE": throw new RegEmailAlreadyInUseException();
		case "PASSWORD_EMPTY": throw new RegEmptyPasswordException();
		case "PASSWORD_TOO_SHORT": throw new RegPasswordTooShortException();
		case "APIKEY_INVALID": throw new RegApikeyInvalidException();
		default: throw new RegUnexpectedException(faultstring(answer));
		}
	}

	/**
	 * Logs in with the stored e-mail and password and keeps the session.
	 */
	public void login() throws LoginEmailDoesntExistException, LoginPasswordIncorrectException,
			LoginEmailEmptyException, LoginUnexpectedException, LoginApikeyInvalidException
	{
		SharedPreferences prefs = getPreferences();
		JSONObject answer = post("login", body("email", prefs.getString(PREF_EMAIL, ""),
				"password", prefs.getString(PREF_PASSWORD, ""), "meta", app.getDevice().getMeta()));
		String fault = faultcode(answer);
		if(fault == null)
		{
			// Every later call sends this session; if the answer lacks one, optString stores an
			// empty value instead.
			prefs.edit().putString(PREF_SESSION, answer.optString(PREF_SESSION)).commit();
			return;
		}
		switch(fault)
		{
		case "EMAIL_EMPTY": throw new LoginEmailEmptyException();
		case "EMAIL_UNKNOWN": throw new LoginEmailDoesntExistException();
		case "PASSWORD_INCORRECT": throw new LoginPasswordIncorrectException();
		case "APIKEY_INVALID": throw new LoginApikeyInvalidException();
		default: throw new LoginUnexpectedException(faultstring(answer));
		}
	}

	public void getMyCards() throws NotLoggedInException
	{
		// The call is kept in a variable so that, when no list came back, its object answer can
		// still be checked for NOT_LOGGED_IN.
		RESTCall call = new RESTCall(app);
		JSONArray cards = postForArray(call, "getMyCards", body(PREF_SESSION, getSession()));
		if(cards == null)
		{
			if("NOT_LOGGED_IN".equals(faultcode(call.getResultAsObject())))
			{
				throw new NotLoggedInException();
			}
			// Any other failure returns quietly and leaves the stored cards as they were.
			return;
		}
		MyCardsData data = app.getMyCardsData();
		// Clearing first makes the table hold exactly the server's list, so cards the server no
		// longer sends disappear.
		data.clear();
		for(int i=0; i<cards.length(); i++)
		{
			data.insert(cards.optJSONObject(i));
		}
		app.sendRepaintBroadcast("MY_CARDS");
		// Campaigns are repainted too, because the campaign lists take my stamps from the cards.
		app.sendRepaintBroadcast("CAMPAIGNS");
	}

	/**
	 * Stamps the code on the server and returns the master QR of its campaign.
	 */
	public String scan(String code) throws NotLoggedInException, ScanApikeyInvalidException, ScanUnexpectedException,
			ScanCodeInvalidException, ScanCodeUsedException
	{
		JSONObject answer = post("scan", body(PREF_SESSION, getSession(), "code", code));
		String fault = faultcode(answer);
		if(fault == null)
		{
			// optString yields an empty value when the answer has no qr.
			return answer.optString("qr");
		}
		switch(fault)
		{
		case "NOT_LOGGED_IN": throw new NotLoggedInException();
		case "CODE_INVALID": throw new ScanCodeInvalidException();
		case "CODE_USED": throw new ScanCodeUsedException();
		case "APIKEY_INVALID": throw new ScanApikeyInvalidException();
		default: throw new ScanUnexpectedException();
		}
	}

	public void honor(String qr) throws HonorNotLoggedInException, HonorUnexpectedException,
			HonorNotEnoughStampsException, HonorApikeyInvalidException, HonorCodeInvalidException
	{
		JSONObject answer = post("honor", body(PREF_SESSION, getSession(), "qr", qr));
		String fault = faultcode(answer);
		if(fault == null)
		{
			return;
		}
		switch(fault)
		{
		case "NOT_LOGGED_IN": throw new HonorNotLoggedInException();
		case "CODE_INVALID": throw new HonorCodeInvalidException();
		case "NOT_ENOUGH_STAMPS": throw new HonorNotEnoughStampsException();
		case "APIKEY_INVALID": throw new HonorApikeyInvalidException();
		default: throw new HonorUnexpectedException(faultstring(answer));
		}
	}

	public void getCampaignsInCity()
	{
		Coordinates location = app.getDevice().getLocation();
		// Posts the subclass's default city and the device's position; the distance stored per
		// campaign comes from the answer.
		JSONArray campaigns = postForArray(new RESTCall(app), "getCampaigns", body("city", app.getDefaultCity(),
				"latitude", location.getLatitude(), "longitude", location.getLongitude()));
		if(campaigns != null)
		{
			CampaignsData data = app.getCampaignsData();
			data.clear();
			for(int i=0; i<campaigns.length(); i++)
			{
				data.insert(campaigns.optJSONObject(i));
			}
			app.sendRepaintBroadcast("CAMPAIGNS");
		}
	}

	public void getCategories()
	{
		// The call takes no parameters, so an empty JSON object is posted; the categories repaint
		// the LOCATIONS tab, not a tab of their own.
		JSONArray categories = postForArray(new RESTCall(app), "getCategories", new JSONObject());
		if(categories != null)
		{
			app.getCategoriesData().insert(categories);
			app.sendRepaintBroadcast("LOCATIONS");
		}
	}

	public void getLocationsAround()
	{
		Coordinates location = app.getDevice().getLocation();
		JSONArray locations = postForArray(new RESTCall(app), "getLocations", body("latitude", location.getLatitude(),
				"longitude", location.getLongitude()));
		if(locations != null)
		{
			LocationsData data = app.getLocationsData();
			data.clear();
			for(int i=0; i<locations.length(); i++)
			{
				data.insert(locations.optJSONObject(i));
			}
			app.sendRepaintBroadcast("LOCATIONS");
		}
	}

	public void getCampaignsAndCategoriesAndLocations()
	{
		// The three fetches run one after another, and each one only logs its failure, so one list
		// failing does not stop the others from refreshing.
		getCampaignsInCity();
		getCategories();
		getLocationsAround();
	}

	/**
	 * Fetches the locations of one campaign (cached per request) into LocationsForCampaignData.
	 */
	public void getLocationsForCampaign(String qr)
	{
		Coordinates location = app.getDevice().getLocation();
		JSONArray locations = postForArray(new CachedRESTCall(app), "getLocationsForCampaign", body("qr", qr,
				"latitude", location.getLatitude(), "longitude", location.getLongitude()));
		if(locations != null)
		{
			LocationsForCampaignData data = app.getLocationsForCampaignData();
			// Only this campaign's rows are cleared, and only once an answer has come, so other
			// campaigns and a failed campaign's old rows stay; no repaint is sent here.
			data.clearByCampaign(qr);
			for(int i=0; i<locations.length(); i++)
			{
				data.insert(locations.optJSONObject(i));
			}
		}
	}

	public void getLocationsForCampaigns()
	{
		Cursor cursor = app.getCampaignsData().queryList();
		while(cursor.moveToNext())
		{
			// One request per campaign row, in nearest-first order, each going through a
			// CachedRESTCall.
			getLocationsForCampaign(cursor.getString(cursor.getColumnIndex(CampaignsData.C_QR)));
		}
		cursor.close();
	}

	/**
	 * Fetches the campaigns offered at one location (cached per request) into
	 * LocationsForCampaignData.
	 */
	public void getCampaignsInLocation(int lid)
	{
		JSONArray campaigns = postForArray(new CachedRESTCall(app), "getCampaignsInLocation", body("lid", lid));
		if(campaigns != null)
		{
			LocationsForCampaignData data = app.getLocationsForCampaignData();
			// Rows are cleared per location id, and lid is handed to insert separately from each
			// campaign object.
			data.clearByLocation(lid);
			for(int i=0; i<campaigns.length(); i++)
			{
				data.insert(lid, campaigns.optJSONObject(i));
			}
		}
	}

	// *** Private Methods ****************************************************

	private SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private String getSession()
	{
		return getPreferences().getString(PREF_SESSION, "");
	}

	// JSON object of name/value pairs
	private static JSONObject body(Object... namesAndValues)
	{
		JSONObject body = new JSONObject();
		try
		{
			// Names and values alternate: body("lid", 5, "qr", q) gives {"lid":5,"qr":q}. A
			// JSONException ends the loop, and the pairs put so far are returned.
			for(int i=0; i<namesAndValues.length; i+=2)
			{
				body.put((String) namesAndValues[i], namesAndValues[i+1]);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return body;
	}

	// an object answer, null when there was none
	private JSONObject post(String method, JSONObject body)
	{
		// A fresh RESTCall for each request, so calls share no state.
		RESTCall call = new RESTCall(app);
		call.setMethod(method);
		call.setPostBody(body);
		call.performPost();
		return call.getResultAsObject();
	}

	// a list answer, null on a fault or no answer
	private static JSONArray postForArray(RESTCall call, String method, JSONObject body)
	{
		// The call comes from the caller, so a CachedRESTCall can be passed in, or the call kept
		// to inspect afterwards.
		call.setMethod(method);
		call.setPostBody(body);
		call.performPost();
		JSONArray result = call.getResultAsArray();
		if(result == null)
		{
			Log.e(TAG, String.format("Method %s: no list in answer.", method));
		}
		return result;
	}

	// null for an answer without fault; no answer at all counts as the unknown fault ""
	private static String faultcode(JSONObject answer)
	{
		// optString with a null fallback returns null when the key is absent, which is how callers
		// recognise success.
		return answer == null ? "" : answer.optString("faultcode", null);
	}

	private static String faultstring(JSONObject answer)
	{
		// A present answer without a faultstring yields an empty value.
		return answer == null ? "No answer." : answer.optString("faultstring");
	}
}
