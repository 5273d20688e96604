/*
 * Runs the app's server-backed jobs end to end against the stub server: registration, scanning and
 * honoring of stamp cards, campaign location lists, location details and fault handling in
 * RESTCall. Most jobs finish asynchronously and report through an alert dialog or a toast, so the
 * tests wait for a fresh dialog with nextDialog, read started activities off the shadow's queue
 * with started, and check local card rows through card. Server state is prepared through
 * app.getAPI() calls, and restartServer swaps in a stub with another API key to provoke key
 * faults.
 */
package net.zalderen.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import net.zalderen.AppTestSupport;
import net.zalderen.activities.DetailsActivity;
import net.zalderen.activities.HonorActivity;
import net.zalderen.activities.LocationDetailsActivity;
import net.zalderen.activities.LocationsForCampaignActivity;
import net.zalderen.activities.MyCardsDetailsActivity;
import net.zalderen.activities.RegistrationActivity;
import net.zalderen.activities.ScanResultActivity;
import net.zalderen.activities.TabsActivity;
import net.zalderen.escholot.R;
import net.zalderen.services.RefreshService;
import net.zalderen.stubs.StubServer;
import net.zalderen.util.Coordinates;
import net.zalderen.util.RESTCall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ApiJobsTest extends AppTestSupport
{
	private static final String EMAIL = "anna@example.de";
	/**
	 * Local id of the first coffee card, the campaign code plus __1; the honor test expects a
	 * second card under __2.
	 */
	private static final String CARD = "ESB-KAFFEE-CAFE1__1";

	/** Registration stores the credentials and OK opens the tabs; a used e-mail is shown. */
	@Test
	public void registrationStoresCredentialsOrShowsEmailInUse() throws Exception
	{
		RegistrationActivity activity = register(EMAIL);
		AlertDialog dialog = nextDialog();
		assertEquals(app.getString(R.string.reg_success), message(dialog));
		// Credentials are stored as soon as registration succeeds, before OK is pressed.
		assertEquals(EMAIL, preferences().getString("email", null));
		assertEquals(PASSWORD, preferences().getString("password", null));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		started(activity, TabsActivity.class);
		// Registers the second address directly on the server first, so registering it through the
		// screen meets an e-mail already in use.
		app.getAPI().register("bernd@example.de", PASSWORD);
		register("bernd@example.de");
		assertEquals(app.getString(R.string.reg_email_already_in_use), message(nextDialog()));
		// A refused registration leaves the first registration's stored credentials unchanged.
		assertEquals(EMAIL, preferences().getString("email", null));
	}

	/** A fresh code stamps a stored card and OK opens it; the same code again is used. */
	@Test
	public void scanStampsCardAndOpensItOnce() throws Exception
	{
		logIn(EMAIL);
		ScanResultActivity activity = scan("KAFFEE0000000001");
		AlertDialog dialog = nextDialog();
		assertEquals(app.getString(R.string.scan_result_scan_successful), message(dialog));
		// The local card row already shows one stamp when the success dialog appears.
		assertEquals(1, card(CARD, "current"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// OK opens the card details under the card's local id.
		assertEquals("myCard://" + CARD, started(activity, MyCardsDetailsActivity.class));
		scan("KAFFEE0000000001");
		assertEquals(app.getString(R.string.scan_result_code_used), message(nextDialog()));
	}

	/** After NOT_LOGGED_IN the scan logs in once with the stored credentials and retries. */
	@Test
	public void scanLogsInAgainAfterStaleSession() throws Exception
	{
		logIn(EMAIL);
		// A session the server does not know makes the scan meet NOT_LOGGED_IN, so success here
		// proves one login with the stored credentials and a retry.
		preferences().edit().putString("session", "stale").commit();
		scan("KAFFEE0000000001");
		assertEquals(app.getString(R.string.scan_result_scan_successful), message(nextDialog()));
		// The session from that login replaces the stale one.
		assertNotEquals("stale", preferences().getString("session", null));
		assertEquals(1, card(CARD, "current"));
	}

	/** The scan's faults are shown: unknown code, failed re-login, wrong API key. */
	@Test
	public void scanShowsEachServerFault() throws Exception
	{
		logIn(EMAIL);
		scan("UNKNOWN0000000001");
		assertEquals(app.getString(R.string.escholot_scan_result_code_invalid), message(nextDialog()));
		// With a stale session and a wrong stored password the login attempt fails, and the scan
		// reports a login error.
		preferences().edit().putString("session", "stale").putString("password", "falsch1").commit();
		scan("KAFFEE0000000001");
		assertEquals(app.getString(R.string.scan_result_login_error), message(nextDialog()));
		// A stub expecting another key answers the scan with an API key fault.
		restartServer("OTHER_KEY");
		scan("KAFFEE0000000002");
		assertEquals(app.getString(R.string.scan_result_apikey_invalid), message(nextDialog()));
	}

	/** A full card is honored on the server and locally; honoring it again is refused; a screen left meanwhile shows nothing. */
	@Test
	public void honorRedeemsFullCard() throws Exception
	{
		// Five stamps fill the card so that it can be honored.
		HonorActivity activity = honor(5);
		assertEquals(String.format(app.getString(R.string.honor_success), "Ein Kaffee gratis"),
				text(activity.findViewById(R.id.honorResultText)));
		assertEquals(1, card(CARD, "honored"));
		// Honoring the same card again is refused as an invalid code.
		activity.onHonorButtonClick(null);
		nextDialog();
		assertEquals(app.getString(R.string.honor_code_invalid), text(activity.findViewById(R.id.honorResultText)));

		// Stamps 6 to 10 land on a second card; e.g. i = 6 formats to KAFFEE0000000006 through the
		// %010d zero padding.
		for(int i=6; i<=10; i++)
		{
			app.getAPI().scan(String.format("KAFFEE%010d", i));
		}
		app.getAPI().getMyCards();
		activity = open(HonorActivity.class, "honor://ESB-KAFFEE-CAFE1__2");
		activity.onHonorButtonClick(null);
		// Finishing right after the click leaves the honor job running without a screen; it still
		// completes on the server and locally, and no dialog appears.
		activity.finish();
		waitFor(() -> card("ESB-KAFFEE-CAFE1__2", "honored") == 1);
		// Null because nextDialog reset the shadow, so any dialog raised for the finished screen
		// would show here.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A card short of stamps and a stale session are shown and nothing is honored. */
	@Test
	public void honorShowsMissingStampsAndNotLoggedIn() throws Exception
	{
		HonorActivity activity = honor(1);
		assertEquals(app.getString(R.string.honor_not_enough_stamps), text(activity.findViewById(R.id.honorResultText)));
		// Set after honor(1) has made its own attempt, so only the second click meets the stale
		// session.
		preferences().edit().putString("session", "stale").commit();
		activity.onHonorButtonClick(null);
		nextDialog();
		assertEquals(app.getString(R.string.honor_not_logged_in), text(activity.findViewById(R.id.honorResultText)));
		// Neither attempt honored the card locally.
		assertEquals(0, card(CARD, "honored"));
	}

	/** The locations of a campaign are listed with address and distance; a tap opens one. */
	@Test
	public void locationsForCampaignAreListed() throws Exception
	{
		// Fixes the device position so the first row's distance reads 1,7 km.
		app.getDevice().setLocation(new Coordinates(50.1436, 8.5697));
		Activity activity = open(LocationsForCampaignActivity.class, "locationsForCampaign://ESB-KAFFEE-CAFE1");
		// The list view appears only once the job has loaded, so the test polls for it.
		waitFor(() -> activity.findViewById(R.id.listLocationsForCampaign) != null);
		ListView list = activity.findViewById(R.id.listLocationsForCampaign);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bäckerei-Café Niederhöchstadt", text(row.findViewById(R.id.location)));
		assertEquals("Hauptstraße 112, 65760 Eschborn", text(row.findViewById(R.id.address)));
		assertEquals("1,7 km", text(row.findViewById(R.id.rowDistance)));
		list.performItemClick(row, 0, 0);
		assertEquals("location://2", started(activity, LocationDetailsActivity.class));
	}

	/** A campaign with a single location opens its details directly and finishes. */
	@Test
	public void singleLocationOpensDetailsDirectly() throws Exception
	{
		Activity activity = open(LocationsForCampaignActivity.class, "locationsForCampaign://ESB-BUCH-LESE3");
		// With a single location the screen forwards to its details and finishes itself.
		waitFor(activity::isFinishing);
		assertEquals("location://4", started(activity, LocationDetailsActivity.class));
	}

	/** From the overview map the campaigns there are listed; otherwise the map link shows. */
	@Test
	public void locationDetailsShowCampaignsOrMapLink() throws Exception
	{
		// Campaign data must be present for the overview-map scheme to list the campaigns at a
		// location.
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
		Activity fromMap = open(LocationDetailsActivity.class, "locationFromOverviewMap://3");
		waitFor(() -> fromMap.findViewById(R.id.listCampaigns) != null);
		ListView campaigns = fromMap.findViewById(R.id.listCampaigns);
		assertEquals(1, campaigns.getAdapter().getCount());
		View row = campaigns.getAdapter().getView(0, null, campaigns);
		assertEquals("Ein Mittagessen gratis", text(row.findViewById(R.id.campaign)));
		// Opened from the overview map, the phone and the show-on-map link are hidden.
		assertEquals(View.GONE, fromMap.findViewById(R.id.locationPhone).getVisibility());
		assertEquals(View.GONE, fromMap.findViewById(R.id.viewShowOnMap).getVisibility());
		campaigns.performItemClick(row, 0, 0);
		assertEquals("campaign://ESB-ESSEN-MITTAG", started(fromMap, DetailsActivity.class));
		Activity direct = open(LocationDetailsActivity.class, "location://4");
		assertEquals(View.GONE, direct.findViewById(R.id.viewCampaignsList).getVisibility());
		assertEquals(View.VISIBLE, direct.findViewById(R.id.viewShowOnMap).getVisibility());
		assertEquals(View.GONE, direct.findViewById(R.id.locationDescription).getVisibility());
		assertEquals("06196 424242", text(direct.findViewById(R.id.locationPhone)));
	}

	/** RESTCall: a fault answer to a list call returns null and shows a toast (unknown method, wrong key). */
	@Test
	public void faultAnswerGivesNullAndToast() throws Exception
	{
		RESTCall call = new RESTCall(app);
		call.setMethod("getEverything");
		call.setPostBody("{}");
		call.performPost();
		// A fault answer yields null instead of an array; the toast carrying the fault code is
		// posted on the main looper, hence the idle before it is read.
		assertNull(call.getResultAsArray());
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("METHOD_UNKNOWN"));
		restartServer("OTHER_KEY");
		// With the wrong key the campaign refresh gets a fault, toasts it and leaves the campaigns
		// table empty.
		refresh(RefreshService.IA_CAMPAIGNS);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("APIKEY_INVALID"));
		assertEquals(0, app.getCampaignsData().queryList().getCount());
	}

	private SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void restartServer(String apiKey) throws IOException
	{
		server.stop();
		// Replaces the inherited server field so later stops reach the new stub; the property then
		// points the API URL at its port.
		server = StubServer.start(apiKey);
		System.setProperty("net.zalderen.api.url", "http://127.0.0.1:" + server.getPort());
	}

	private <T extends Activity> T open(Class<T> type, String uri)
	{
		// setup runs the activity through create, start and resume, so the screen's start-up work
		// has begun when it returns.
		return Robolectric.buildActivity(type, new Intent(app, type).setData(Uri.parse(uri))).setup().get();
	}

	private RegistrationActivity register(String email)
	{
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.newEmail)).setText(email);
		((EditText) activity.findViewById(R.id.newPassword1)).setText(PASSWORD);
		((EditText) activity.findViewById(R.id.newPassword2)).setText(PASSWORD);
		// Both password fields hold PASSWORD, so only the e-mail decides the outcome; the handler
		// is called directly with a null view.
		activity.doRegister(null);
		return activity;
	}

	/** Opens the scan result screen as the QR capture hands a code over. */
	private ScanResultActivity scan(String code)
	{
		// The C: prefix and the QR_CODE format are what the result screen accepts, as a decoded
		// capture delivers them.
		Intent intent = new Intent(app, ScanResultActivity.class).putExtra("SCAN_RESULT", "C:" + code)
				.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		return Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
	}

	/** Stamps the first coffee card on the server, fetches my cards and tries to honor it. */
	private HonorActivity honor(int stamps) throws Exception
	{
		logIn(EMAIL);
		for(int i=1; i<=stamps; i++)
		{
			app.getAPI().scan(String.format("KAFFEE%010d", i));
		}
		app.getAPI().getMyCards();
		HonorActivity activity = open(HonorActivity.class, "honor://" + CARD);
		// Every honor attempt ends in a dialog, taken here so the caller's next nextDialog waits
		// for a new one.
		activity.onHonorButtonClick(null);
		nextDialog();
		return activity;
	}

	/** Waits for a dialog and takes it, so that the next call waits for a new one. */
	private static AlertDialog nextDialog() throws InterruptedException
	{
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the latest dialog is what lets a later getLatestAlertDialog return null when
		// nothing new appeared.
		ShadowAlertDialog.reset();
		return dialog;
	}

	private static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	/** The data URI of the activity started next, checked to be of the given class. */
	private static String started(Activity activity, Class<?> type)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// start.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent.getDataString();
	}

	private int card(String qr, String column)
	{
		Cursor cursor = app.getMyCardsData().getDetails(qr);
		// Fails the test when no local row exists for the card id.
		assertTrue(cursor.moveToFirst());
		// Reads the column by name, e.g. current for the stamp count or honored, which the tests
		// expect as 0 or 1.
		return cursor.getInt(cursor.getColumnIndex(column));
	}
}
