/*
 * Checks the overview map tab and the single-location map screen under Robolectric against seed
 * data refreshed from a fixed device position. Flag images load in AsyncTasks whose executor is
 * replaced by a paused one, so each test decides when downloads run: runAll runs them and idling
 * the main looper then delivers their results. Tests cover marker titles, snippets with distances,
 * shared flag bitmaps, info-window navigation, location updates, the category filter dialog and
 * its stored selection, failed flag downloads and re-created screens.
 */
package net.zalderen.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.zalderen.AppTestSupport;
import net.zalderen.activities.LocationDetailsActivity;
import net.zalderen.activities.MapLocationDetailsActivity;
import net.zalderen.activities.TabsActivity;
import net.zalderen.escholot.R;
import net.zalderen.services.RefreshService;
import net.zalderen.util.Coordinates;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MapScreensTest extends AppTestSupport
{
	/** Holds the flag downloads (AsyncTasks) until a test lets them run. */
	private final PausedExecutorService downloads = new PausedExecutorService();

	/** Stores the seed data as fetched from near Eschborn's town hall. */
	@Before
	public void fillData()
	{
		// Set before the refresh so the stored data starts from this position, e.g. the café's
		// snippet then reads 66 m.
		app.getDevice().setLocation(new Coordinates(50.1436, 8.5697));
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Must be in place before any activity is built, so that flag tasks queue in downloads
		// until runAll and the tests can see the default flags first.
		ShadowPausedAsyncTask.overrideExecutor(downloads);
	}

	/** Markers with address and distance, category flags, info-window tap, my-location. */
	@Test
	public void overviewMapShowsLocationsOpensDetailsAndFollowsMyLocation() throws Exception
	{
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		GoogleMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
		// Six markers from the seed data, each with the default flag until the downloads run.
		assertEquals(6, map.getMarkers().size());
		Marker cafe = marker(map, "Café Rathausplatz");
		assertEquals("Rathausplatz 2, 65760 Eschborn (66 m)", cafe.getSnippet());
		assertEquals(R.drawable.flag_default, cafe.getIcon().resourceId);
		// Runs the queued flag downloads; the main looper idle then applies their bitmaps to the
		// markers.
		downloads.runAll();
		ShadowLooper.idleMainLooper();
		for(Marker marker : map.getMarkers())
		{
			assertNotNull(marker.getTitle(), marker.getIcon().bitmap);
		}
		Bitmap cafeFlag = cafe.getIcon().bitmap;
		// The same Bitmap instance on two markers shows one downloaded flag shared by markers with
		// the same flag, while the bakery's differs.
		assertSame(cafeFlag, marker(map, "Eiscafé Dolce").getIcon().bitmap);
		assertNotSame(cafeFlag, marker(map, "Bäckerei-Café Niederhöchstadt").getIcon().bitmap);

		map.performInfoWindowClick(marker(map, "Trattoria am Bahnhof"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("locationFromOverviewMap://3", next.getDataString());

		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(50.133);
		gps.setLongitude(8.529);
		// The simulated GPS fix, delivered on the idled looper, replaces the device location; the
		// snippets show the new distance, 3,2 km in German number format, only after the locations
		// refresh.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		ShadowLooper.idleMainLooper();
		assertEquals(8.529, app.getDevice().getLocation().getLongitude(), 1e-9);
		refresh(RefreshService.IA_LOCATIONS);
		cafe = marker(map, "Café Rathausplatz");
		assertEquals("Rathausplatz 2, 65760 Eschborn (3,2 km)", cafe.getSnippet());
		// Refreshing the markers reuses the flag bitmap and queues no new download.
		assertSame(cafeFlag, cafe.getIcon().bitmap);
		assertFalse(downloads.hasQueuedTasks());
	}

	/** A flag the image host does not deliver leaves the default flag on its markers, also on a location without categories. */
	@Test
	public void overviewMapKeepsTheDefaultFlagWhenTheDownloadFails() throws Exception
	{
		insertLocationWithoutCategories();
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		// Binding port 0 picks a free port and the try block releases it, so the proxy port points
		// where nothing listens and the flag downloads fail.
		try(ServerSocket closed = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		// The property is set after the activity is built but before the queued downloads run, so
		// only the downloads meet the dead port.
		downloads.runAll();
		ShadowLooper.idleMainLooper();
		for(Marker marker : ((MapView) activity.findViewById(R.id.map)).getMap().getMarkers())
		{
			// Every marker, including the one without categories, keeps the default flag resource.
			assertEquals(R.drawable.flag_default, marker.getIcon().resourceId);
		}
	}

	/** After a turn of the phone the filter shows the stored choice; OK stores it and hides markers, cancel keeps all. */
	@Test
	public void filterStoresTheChoiceAndHidesMarkersWithoutAChosenCategory() throws Exception
	{
		// Category id 2 is switched off before the tab is built, so the map starts from that
		// stored selection.
		HashMap<Integer, Boolean> restaurantOff = new HashMap<Integer, Boolean>();
		restaurantOff.put(2, false);
		app.getCategoriesData().setSelections(restaurantOff);
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity activity = controller.get();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Width and height are swapped to match a real turn of the phone.
		landscape.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
		landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		// assertSame shows the activity took the configuration change without being re-created, so
		// its map view is still the one looked up next.
		assertSame(activity, controller.configurationChange(landscape).get());
		MapView mapView = (MapView) activity.findViewById(R.id.map);

		AlertDialog dialog = openFilter(mapView);
		assertArrayEquals(new CharSequence[] {"Café", "Restaurant", "Einzelhandel"}, shadowOf(dialog).getItems());
		// The checks match the stored selection: only the second item, Restaurant, is off.
		assertEquals(Arrays.asList(true, false, true), checks(dialog.getListView()));
		// Toggles Café off and Restaurant on, giving false, true, true.
		choose(dialog.getListView(), 0);
		choose(dialog.getListView(), 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		List<String> shown = Arrays.asList("Bäckerei-Café Niederhöchstadt", "Trattoria am Bahnhof",
				"Buchhandlung am Westerbach", "Gasthaus Zur Linde");
		// OK writes the toggled selection back to the categories data and filters the markers.
		assertArrayEquals(new boolean[] {false, true, true}, app.getCategoriesData().getSelection().selections);
		assertEquals(shown, visibleTitles(mapView.getMap()));

		dialog = openFilter(mapView);
		// Toggling Restaurant again and then cancelling must leave both the stored selection and
		// the visible markers unchanged.
		choose(dialog.getListView(), 1);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new boolean[] {false, true, true}, app.getCategoriesData().getSelection().selections);
		assertEquals(shown, visibleTitles(mapView.getMap()));

		// A full recreate builds a new activity and map, so the checks can only come from the
		// stored selection.
		controller.recreate();
		dialog = openFilter((MapView) controller.get().findViewById(R.id.map));
		assertEquals(Arrays.asList(false, true, true), checks(dialog.getListView()));
	}

	/** One location's marker with title and snippet, camera on it, shown once its flag arrives. */
	@Test
	public void locationMapShowsItsMarkerOnceTheFlagArrives() throws Exception
	{
		Intent intent = new Intent(app, MapLocationDetailsActivity.class).setData(Uri.parse("location://2"));
		MapLocationDetailsActivity activity = Robolectric.buildActivity(MapLocationDetailsActivity.class, intent).setup().get();
		// The map belongs to the fragment in the main layout, not to a view of the activity.
		GoogleMap map = ((MapLocationDetailsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.mainLayout)).getMap();
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Bäckerei-Café Niederhöchstadt", marker.getTitle());
		assertEquals("Hauptstraße 112 (1,7 km)", marker.getSnippet());
		assertEquals(50.1545, map.getCamera().target.latitude, 1e-5);
		assertEquals(8.553, map.getCamera().target.longitude, 1e-5);
		// The marker stays hidden while its flag download is still queued.
		assertFalse(marker.isVisible());
		downloads.runAll();
		ShadowLooper.idleMainLooper();
		assertTrue(marker.isVisible());
		assertNotNull(marker.getIcon().bitmap);
	}

	/** A location without categories whose flag does not arrive still shows its marker; a re-created screen holds one map. */
	@Test
	public void locationMapShowsItsMarkerWithoutFlagAndOnceAfterRecreation() throws Exception
	{
		insertLocationWithoutCategories();
		Intent intent = new Intent(app, MapLocationDetailsActivity.class).setData(Uri.parse("location://8"));
		ActivityController<MapLocationDetailsActivity> controller = Robolectric.buildActivity(MapLocationDetailsActivity.class, intent).setup();
		FragmentManager fragments = controller.get().getSupportFragmentManager();
		// Taken before the downloads run, so the later check sees this same marker turned visible
		// after the failed download.
		Marker marker = ((MapLocationDetailsFragment) fragments.findFragmentById(R.id.mainLayout)).getMap().getMarkers().get(0);
		try(ServerSocket closed = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		downloads.runAll();
		ShadowLooper.idleMainLooper();
		assertTrue(marker.isVisible());

		controller.recreate();
		fragments = controller.get().getSupportFragmentManager();
		// Removing the fragment in the main layout must leave none there; a duplicate added by the
		// recreation would still be found.
		fragments.beginTransaction().remove(fragments.findFragmentById(R.id.mainLayout)).commit();
		fragments.executePendingTransactions();
		assertNull(fragments.findFragmentById(R.id.mainLayout));
	}

	private void insertLocationWithoutCategories() throws Exception
	{
		// Location 8 with catid 0 and an empty catids list; org.json accepts the unquoted keys and
		// values of this lenient syntax.
		app.getLocationsData().insert(new JSONObject("{lid:8,location:L,latitude:50.1,longitude:8.5,street:S,number:1,"
				+ "zipcode:1,city:C,country:D,phone:'',distance:1,description:'',catid:0,catids:[]}"));
	}

	/** Taps the map page's filter button and returns the dialog, laid out. */
	private static AlertDialog openFilter(MapView mapView)
	{
		((ViewGroup) mapView.getParent()).getChildAt(1).performClick();
		// The filter button is taken as the second child of the map view's parent; the idle lets
		// the click's dialog appear before it is read.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(ListView list, int position)
	{
		// Passes the position as both position and id; on a multiple-choice list this toggles the
		// item's check.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static List<Boolean> checks(ListView list)
	{
		// Reads only the first three items, matching the three categories of the seed data.
		return Arrays.asList(list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2));
	}

	private static List<String> visibleTitles(GoogleMap map)
	{
		// Titles of visible markers in the map's marker order, so the expected list depends on
		// that order.
		return map.getMarkers().stream().filter(Marker::isVisible).map(Marker::getTitle).collect(Collectors.toList());
	}

	private static Marker marker(GoogleMap map, String title)
	{
		// Throws NoSuchElementException, failing the test, when no marker has the title.
		return map.getMarkers().stream().filter(marker -> marker.getTitle().equals(title)).findFirst().get();
	}
}
