/*
 * Runs the app end to end under Robolectric with native graphics. It starts the stub server and
 * points the app at it, then runs every service the application queued at start. It then opens
 * TabsActivity and goes through the action-bar tabs. For each tab it selects the tab and lets
 * about a second pass on both the looper clock and the wall clock. It then draws the window into a
 * bitmap, prints the visible texts and map markers, and writes the bitmap as a PNG under target.
 */
package net.zalderen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.zalderen.activities.TabsActivity;
import net.zalderen.main.App;
import net.zalderen.services.RefreshService;
import net.zalderen.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone would, under Robolectric as the host, against the stub server: the
 * README's start command runs it (it is no test). It prints the texts each tab shows and saves
 * a screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		StubServer server = StubServer.start(StubServer.DEFAULT_API_KEY);
		System.setProperty("net.zalderen.api.url", "http://127.0.0.1:" + server.getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

		// EscholotApp is created; the host runs the refresh its start asked for
		App app = (App) RuntimeEnvironment.getApplication();
		// getNextStartedService removes each intent it returns, so the loop ends once every queued
		// start has run. A service that starts another one during handleIntent is picked up by a
		// later round.
		for(Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
		{
			Robolectric.buildIntentService(RefreshService.class, service).create().handleIntent();
		}

		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		ActionBar actionBar = activity.getSupportActionBar();
		for(int tab = 0; tab < actionBar.getTabCount(); tab++)
		{
			actionBar.setSelectedNavigationItem(tab);
			// let the clock run for the image downloads and the pager's scroll
			for(int i = 0; i < 50; i++)
			{
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
			View decor = activity.getWindow().getDecorView();
			// The bitmap takes the decor's laid-out size, and ARGB_8888 keeps full colour with
			// alpha for the PNG.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			// the first drawing lets the pager end its scroll, the second shows it
			decor.draw(new Canvas(bitmap));
			decor.draw(new Canvas(bitmap));
			System.out.println("=== Tab " + actionBar.getTabAt(tab).getText() + " ===");
			printTexts(decor);
			File file = new File("target", "screenshot-tab" + tab + ".png");
			try(FileOutputStream out = new FileOutputStream(file))
			{
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
		server.stop();
	}

	// the texts of the text views on the screen, in layout order
	private static void printTexts(View view)
	{
		// A view that is hidden, or that lies wholly off screen and so has no visible rectangle,
		// is skipped along with all its children. Only what the screenshot can show is printed.
		if(!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
		{
			return;
		}
		// Empty texts are left out.
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		// the Maps stand-in draws nothing: its markers stand for what the map shows
		if(view instanceof MapView)
		{
			// Each marker prints as its title followed by its snippet.
			for(Marker marker : ((MapView) view).getMap().getMarkers())
			{
				System.out.println("  Marker " + marker.getTitle() + ": " + marker.getSnippet());
			}
		}
		if(view instanceof ViewGroup)
		{
			// Depth first: a child's whole subtree prints before its next sibling.
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
