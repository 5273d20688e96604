/*
 * Drives the account screens and the shared main menu under Robolectric against the stub server.
 * The tests cover login success and failure, the login data screen with logout, the
 * register-or-login chooser, the registration form's local checks, and the menu items of the
 * details and imprint screens. Started activities and services are read from Robolectric's
 * shadows, which queue each start. Helpers fill in forms and press their buttons, read the latest
 * alert dialog's message, count the stored cards and assert which of two panels is shown.
 */
package net.zalderen.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.zalderen.AppTestSupport;
import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;
import net.zalderen.services.RefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class AccountScreensTest extends AppTestSupport
{
	private static final String EMAIL = "anna@example.com";

	/** A registered user logs in, the credentials and session are stored, the tabs open and the cards refresh. */
	@Test
	public void loginStoresCredentialsOpensTabsAndRefreshesCards() throws Exception
	{
		// The user exists on the server before the form is sent, so only the login itself is being
		// tested.
		app.getAPI().register(EMAIL, PASSWORD);
		LoginActivity activity = submitLogin(EMAIL, PASSWORD);
		// The login finishes in the background, so the test waits for the tabs to start. peek
		// leaves the intent queued for the next line to take.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent tabs = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
		// CLEAR_TOP is checked as one bit, since other flags may be set as well.
		assertTrue((tabs.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(EMAIL, preferences.getString("email", null));
		assertEquals(PASSWORD, preferences.getString("password", null));
		assertFalse(preferences.getString("session", "").isEmpty());
		// submitLogin drained the services started before the login, so the next one is the
		// refresh that the login started.
		assertEquals(RefreshService.IA_MY_CARDS, shadowOf(app).getNextStartedService().getAction());
	}

	/** A wrong password shows its dialog and leaves the user logged out. */
	@Test
	public void wrongPasswordShowsErrorAndStaysLoggedOut() throws Exception
	{
		app.getAPI().register(EMAIL, PASSWORD);
		// The wrong password is long enough to pass the local length check, so it is the server
		// that rejects it.
		LoginActivity activity = submitLogin(EMAIL, "falsch1");
		// The form becoming visible again marks the end of the background login.
		waitFor(() -> activity.findViewById(R.id.viewForm).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.login_password_incorrect), message());
		assertFalse(app.getAPI().probablyLoggedIn());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Logged in shows the e-mail; logout shows the logged-out panel, empties my cards, forgets the credentials and the tabs below show the login. */
	@Test
	public void loginDataShowsEmailAndLogsOut() throws Exception
	{
		logIn(EMAIL);
		// One scan followed by a my-cards refresh leaves exactly one card, so the later count of
		// zero shows that the logout emptied the table.
		app.getAPI().scan("KAFFEE0000000001");
		refresh(RefreshService.IA_MY_CARDS);
		assertEquals(1, cardCount());
		ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
		// The third tab holds the galleryView and loginView panels. While the user is logged in,
		// the gallery is shown.
		tabs.get().getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		assertPanel(tabs.get(), R.id.galleryView, R.id.loginView);
		// Pausing and stopping the tabs acts as if the login data screen opened on top, so the
		// later restart runs the path of returning to them.
		tabs.pause().stop();
		LoginDataActivity activity = Robolectric.buildActivity(LoginDataActivity.class).setup().get();
		assertEquals(app.getString(R.string.logged_in_as, EMAIL), ((TextView) activity.findViewById(R.id.textLoggedInAs)).getText().toString());
		assertPanel(activity, R.id.viewLoggedIn, R.id.viewLoggedOut);
		activity.onButtonLogoutClick(null);
		assertPanel(activity, R.id.viewLoggedOut, R.id.viewLoggedIn);
		assertEquals(0, cardCount());
		assertFalse(app.getAPI().probablyLoggedIn());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("session", null));
		// Coming back to the tabs after the logout must switch the third tab over to the login
		// panel.
		tabs.restart().resume();
		ShadowLooper.idleMainLooper();
		assertPanel(tabs.get(), R.id.loginView, R.id.galleryView);
	}

	/** The two buttons open the registration and the login. */
	@Test
	public void registerOrLoginButtonsOpenTheirScreens()
	{
		RegisterOrLoginActivity activity = Robolectric.buildActivity(RegisterOrLoginActivity.class).setup().get();
		// The screen's root is the content view's first child, and the two buttons are found by
		// position as its children 1 and 2.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		screen.getChildAt(1).performClick();
		assertStarted(activity, RegistrationActivity.class);
		screen.getChildAt(2).performClick();
		assertStarted(activity, LoginActivity.class);
	}

	/** Each local check of the registration shows its message and sends nothing to the server. */
	@Test
	public void registrationChecksFormBeforeSending() throws Exception
	{
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Each call fails exactly one check. In order: an empty e-mail, an address with no dot
		// after the @, an empty password, five characters against the minimum of six, and two
		// passwords that differ in their last letter.
		assertEquals(app.getString(R.string.reg_email_empty), register(activity, "", PASSWORD, PASSWORD));
		assertEquals(app.getString(R.string.reg_email_invalid), register(activity, "anna@example", PASSWORD, PASSWORD));
		assertEquals(app.getString(R.string.reg_password_empty), register(activity, EMAIL, "", ""));
		assertEquals(app.getString(R.string.reg_password_too_short), register(activity, EMAIL, "abcde", "abcde"));
		assertEquals(app.getString(R.string.reg_passwords_unequal), register(activity, EMAIL, "abcdef", "abcdeg"));
		app.getAPI().register(EMAIL, PASSWORD); // throws EMAIL_IN_USE had the form been sent
	}

	/** The menu items open scan, imprint and login data, start the refresh and go up; a platform item is taken too. */
	@Test
	public void menuItemsOpenScreensAndRefresh()
	{
		// The refresh stores the campaigns, so the details screen finds the campaign named in its
		// URI instead of finishing.
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
		Intent intent = new Intent(app, DetailsActivity.class).setData(Uri.parse("campaign://ESB-KAFFEE-CAFE1"));
		DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_scan);
		assertStarted(activity, ScanActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_imprint);
		assertStarted(activity, ImprintActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_logindata);
		assertStarted(activity, LoginDataActivity.class);
		// Calling the static handler directly checks that it reports the item as handled and
		// starts the imprint, just as the click did.
		assertTrue(MainMenuMaker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_imprint), activity));
		assertStarted(activity, ImprintActivity.class);
		// Clearing the queued services makes the next started service the one from the refresh
		// item.
		drainStartedServices();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS, shadowOf(app).getNextStartedService().getAction());
		// android.R.id.home is the up button. It starts the tabs and finishes the details screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertStarted(activity, TabsActivity.class);
		assertTrue(activity.isFinishing());
	}

	/** The imprint shows its text, has the four menu items and does not open on top of itself. */
	@Test
	public void imprintShowsTextAndMenu()
	{
		ImprintActivity activity = Robolectric.buildActivity(ImprintActivity.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.imprint), ((TextView) scroll.getChildAt(0)).getText().toString());
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// Exactly four items, one for each of the ids below.
		assertEquals(4, menu.size());
		for(int id : new int[] {R.id.menu_scan, R.id.menu_imprint, R.id.menu_logindata, R.id.menu_refresh})
		{
			assertNotNull(menu.findItem(id));
		}
		// Inside the imprint, its own item starts nothing.
		shadowOf(activity).clickMenuItem(R.id.menu_imprint);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Opens the login, fills it in and presses login, with earlier started services drained. */
	private LoginActivity submitLogin(String email, String password)
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.loginEmail)).setText(email);
		((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
		// Draining after setup keeps services started earlier from hiding the one the login
		// starts.
		drainStartedServices();
		activity.doLogin(null);
		return activity;
	}

	/** Fills the registration form, presses register and returns the dialog's message. */
	private static String register(RegistrationActivity activity, String email, String password1, String password2)
	{
		((EditText) activity.findViewById(R.id.newEmail)).setText(email);
		((EditText) activity.findViewById(R.id.newPassword1)).setText(password1);
		((EditText) activity.findViewById(R.id.newPassword2)).setText(password2);
		activity.doRegister(null);
		// Reads the latest dialog, so each call must show a new one; otherwise the previous
		// message is read again.
		return message();
	}

	private void drainStartedServices()
	{
		// getNextStartedService removes the intent it returns, so the empty loop runs until the
		// queue is empty.
		while(shadowOf(app).getNextStartedService() != null)
		{
		}
	}

	private static String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	private int cardCount()
	{
		Cursor cursor = app.getMyCardsData().query();
		int count = cursor.getCount();
		// The cursor is closed once its count has been read.
		cursor.close();
		return count;
	}

	private static void assertPanel(Activity activity, int shown, int hidden)
	{
		// The hidden panel must be GONE, not INVISIBLE.
		assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
		assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
	}

	private static void assertStarted(Activity activity, Class<?> screen)
	{
		// Takes the started intent off the queue, so consecutive checks each see the next start.
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
