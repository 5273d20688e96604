/*
 * Exercises the tabbed main screen under Robolectric: the start-up refresh request, the three
 * action bar tabs over a swipe pager, the my-cards tab switching among login, no-cards and gallery
 * views as login state and card data change, and the image downloader's file cache and greyscale
 * filter. State changes are pushed through the API and repaint broadcasts, and the main looper is
 * idled after each so that posted UI work runs before the assertions.
 */
package net.zalderen.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.bralavo.widget.gallery.GalleryFlowCover;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.zalderen.AppTestSupport;
import net.zalderen.escholot.R;
import net.zalderen.services.RefreshService;
import net.zalderen.util.ImageDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class TabsAndMyCardsTest extends AppTestSupport
{
	/**
	 * Used by both download calls, so the second finds the file the first one cached.
	 */
	private static final String IMAGE = "http://static.vendor.example/img/card/ESB-KAFFEE-CAFE1.jpg";

	/** The app start asks for the refresh; three tabs over a pager that swipes, except on the map tab; they can be stopped. */
	@Test
	public void startShowsThreeTabsOverASwipeablePager()
	{
		// Read before any activity is built, so this service intent comes from application
		// start-up.
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS, refresh.getAction());
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity activity = controller.get();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(3, actionBar.getTabCount());
		assertEquals("ANGEBOTE", actionBar.getTabAt(0).getText());
		assertEquals("KARTE", actionBar.getTabAt(1).getText());
		assertEquals("MEINE KARTEN", actionBar.getTabAt(2).getText());

		View pager = activity.findViewById(R.id.pager);
		// The first swipe moves from the offers tab to the map tab.
		swipeLeft(pager);
		assertEquals(1, actionBar.getSelectedNavigationIndex());
		assertEquals(1, activity.getFocusPosition());
		// A second swipe while on the map tab must leave the selection at 1.
		swipeLeft(pager);
		assertEquals(1, actionBar.getSelectedNavigationIndex());
		// on the last tab the first page is off screen; another screen on top stops the tabs, which
		// save their pages
		actionBar.setSelectedNavigationItem(2);
		// Advances the shadow clock by one second so delayed tab and pager work runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Draws the decor view into a 1×1 bitmap to force a layout and draw pass with the last tab
		// selected before the activity is stopped.
		activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		controller.pause().saveInstanceState(new Bundle()).stop();
	}

	/** Logged out the login view, logged in without cards the no-cards view, then the gallery opens a card. */
	@Test
	public void myCardsTabFollowsLoginAndCards() throws Exception
	{
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		assertVisible(activity, R.id.loginView);

		logIn("anna@example.com");
		// Login alone changes nothing on screen; the MY_CARDS repaint broadcast makes the tab
		// decide again which view it shows.
		app.sendRepaintBroadcast("MY_CARDS");
		ShadowLooper.idleMainLooper();
		assertVisible(activity, R.id.noCardsView);

		// Stamps one card on the server, then fetches my cards so the gallery has data.
		app.getAPI().scan("KAFFEE0000000001");
		app.getAPI().getMyCards();
		ShadowLooper.idleMainLooper();
		assertVisible(activity, R.id.galleryView);
		GalleryFlowCover coverflow = (GalleryFlowCover) activity.findViewById(R.id.coverflow);
		assertEquals(1, coverflow.getAdapter().getCount());
		activity.onButtonShowCardDetailsClicked(null);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyCardsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("myCard://ESB-KAFFEE-CAFE1__1", details.getDataString());
	}

	/** Images: fetched through the image proxy, cached for the next view without a request; black and white greys. */
	@Test
	public void imagesAreCachedAndShownGreyOnRequest() throws Exception
	{
		ImageDownloader downloader = app.getImageDownloader();
		ImageView first = new ImageView(app);
		downloader.download(IMAGE, first);
		// The download completes asynchronously, so the test polls until the view holds a bitmap.
		waitFor(() -> bitmap(first) != null);
		assertNull(first.getColorFilter());
		// The cache file name uses the URL's String.hashCode(), so any change to the URL gives a
		// different file.
		assertTrue(new File(app.getFilesDir(), "imgcache_" + IMAGE.hashCode() + ".png").exists());

		// With the server stopped, the second download can only succeed from the file cache.
		server.stop();
		ImageView second = new ImageView(app);
		downloader.downloadBW(IMAGE, second);
		// No waiting here: the cached bitmap must already be set when downloadBW returns.
		assertEquals(bitmap(first).getPixel(0, 0), bitmap(second).getPixel(0, 0));
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) second.getColorFilter()).getColorMatrix(matrix);
		float[] rows = matrix.getArray();
		// A ColorMatrix is 4×5 row-major, so floats 0-4, 5-9 and 10-14 are the red, green and blue
		// rows; identical rows give every pixel equal R, G and B, which is grey.
		assertArrayEquals(Arrays.copyOfRange(rows, 0, 5), Arrays.copyOfRange(rows, 5, 10), 0);
		assertArrayEquals(Arrays.copyOfRange(rows, 0, 5), Arrays.copyOfRange(rows, 10, 15), 0);
	}

	private static Bitmap bitmap(ImageView view)
	{
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void assertVisible(TabsActivity activity, int shown)
	{
		for(int id : new int[] {R.id.loginView, R.id.noCardsView, R.id.galleryView})
		{
			// Exactly the given view is visible and the other two are not, whatever their exact
			// non-visible state.
			assertEquals(id == shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	/** Drags a finger from the right to the left edge of the view. */
	private static void swipeLeft(View view)
	{
		long start = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for(int i = 0; i < actions.length; i++)
		{
			// With i from 0 to 3 the x factor goes 0.9, 0.65, 0.4, 0.15, e.g. 900, 650, 400, 150
			// on a 1000 px wide view, with events 20 ms apart.
			float x = view.getWidth() * (0.9f - 0.25f * i);
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, actions[i], x, y, 0));
		}
		// Runs the pager's posted scroll and page-change work before the caller checks the tab.
		ShadowLooper.idleMainLooper();
	}
}
