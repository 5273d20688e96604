/*
 * Base class for the Robolectric tests. Before each test it starts a stub server with the default
 * API key and points both the app's API URL property and the HTTP proxy at that server's port, so
 * every request the app sends goes to the local server. After each test it stops the server.
 * Subclasses use its helpers to run refresh actions, log in, store cards and wait for background
 * work.
 */
package net.zalderen;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import net.zalderen.main.App;
import net.zalderen.services.RefreshService;
import net.zalderen.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs each test against a fresh stub server, with the app pointed at it as the README's
 * settings say.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport
{
	/**
	 * Seven characters, so it passes the registration's minimum length of six.
	 */
	protected static final String PASSWORD = "geheim1";

	protected StubServer server;
	protected App app;

	@Before
	public void startServer() throws Exception
	{
		server = StubServer.start(StubServer.DEFAULT_API_KEY);
		System.setProperty("net.zalderen.api.url", "http://127.0.0.1:" + server.getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		app = (App) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs one RefreshService action, as Android does on the service's worker thread. */
	protected void refresh(String action)
	{
		// handleIntent runs the service's work on the test thread. Idling the main looper
		// afterwards delivers what the service posted, such as broadcasts, before the test checks
		// any views.
		Robolectric.buildIntentService(RefreshService.class, new Intent(app, RefreshService.class).setAction(action))
				.create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	/** Registers a user on the server and logs in with the stored credentials. */
	protected void logIn(String email) throws Exception
	{
		app.getAPI().register(email, PASSWORD);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("email", email).putString("password", PASSWORD).commit();
		// login runs only after commit has written the credentials, because it logs in with the
		// stored ones.
		app.getAPI().login();
	}

	/** Stores a card of 5 stamps as the server's list gives it. */
	protected void insertCard(String qr, int current, int honored) throws Exception
	{
		app.getMyCardsData().insert(new JSONObject(String.format("{qr:'%s',caption:K,action:'Ein Kaffee gratis',"
				+ "description:D,costs:0,vendor:V,operator:O,stamps:5,current:%d,startdate:'2024-01-01 00:00:00',"
				+ "enddate:'2037-12-31 23:59:59',honored:%d,honoredon:'2026-03-04 10:20:00'}", qr, current, honored)));
	}

	/** Lets the main looper run until the condition holds; AsyncTasks work on real threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The ten-second deadline makes a stuck wait fail through assertTrue instead of hanging.
		// Each round idles the main looper, so AsyncTask results posted to it are delivered, then
		// sleeps 10 ms to give the background threads time.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
