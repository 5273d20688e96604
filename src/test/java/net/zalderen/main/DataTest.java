/*
 * Checks the app's local data stores after a refresh: card stamp sums and honoring, map pins by
 * category, distance to the nearest location, campaign lookup by QR code, and category filter
 * choices across refreshes. Every test starts from fill(), so its expected counts rest on the data
 * that refresh stores for the location set there.
 */
package net.zalderen.main;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.util.HashMap;

import net.zalderen.AppTestSupport;
import net.zalderen.services.RefreshService;
import net.zalderen.util.Coordinates;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DataTest extends AppTestSupport
{
	@Before
	public void fill()
	{
		// minDistanceIsKilometresToNearestLocation measures from this same point, so its expected
		// 0.066 km is the distance from here to the nearest stored location.
		app.getDevice().setLocation(new Coordinates(50.1436, 8.5697));
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
	}

	/** My stamps of a campaign sum its unhonored cards; the latest unhonored card is the one stamped; setHonored drops it. */
	@Test
	public void stampsCountOnlyUnhonoredCardsOfTheCampaign() throws Exception
	{
		MyCardsData cards = app.getMyCardsData();
		// The expected sum 4 is 3 + 1: the card whose last argument is 1 and the card of another
		// campaign are left out.
		insertCard("ESB-KAFFEE-CAFE1__1", 5, 1);
		insertCard("ESB-KAFFEE-CAFE1__2", 3, 0);
		insertCard("ESB-KAFFEE-CAFE1__3", 1, 0);
		insertCard("ESB-ESSEN-MITTAG__1", 4, 0);
		assertEquals(4, cards.getTotalStampsByCampaign("ESB-KAFFEE-CAFE1"));
		// A campaign without cards sums to 0 rather than failing.
		assertEquals(0, cards.getTotalStampsByCampaign("ESB-BUCH-LESE3"));
		// __3 is the latest unhonored card; once it is honored, __2 is the latest and the sum
		// loses its 1 stamp, 4 - 1 = 3.
		assertEquals("ESB-KAFFEE-CAFE1__3", cards.getMyCardsQrByMasterQr("ESB-KAFFEE-CAFE1"));
		cards.setHonored("ESB-KAFFEE-CAFE1__3");
		assertEquals(3, cards.getTotalStampsByCampaign("ESB-KAFFEE-CAFE1"));
		assertEquals("ESB-KAFFEE-CAFE1__2", cards.getMyCardsQrByMasterQr("ESB-KAFFEE-CAFE1"));
	}

	/** Map pins: all locations without a category, else only those holding the whole category id. */
	@Test
	public void pinsMatchWholeCategoryIds() throws Exception
	{
		// Location 7 is in category 12 only, an id that contains 1 as a substring, which is the
		// case that a match on the whole id must tell apart.
		app.getLocationsData().insert(new JSONObject("{lid:7,location:L,latitude:50.1,longitude:8.5,street:S,number:1,"
				+ "zipcode:1,city:C,country:D,phone:'',distance:1,description:'',catid:12,catids:[12]}"));
		// Without an argument every stored location is a pin, the inserted one included.
		assertEquals(7, app.getLocationsData().queryPins().getCount());
		assertEquals(3, app.getLocationsData().queryPins(1).getCount());
		assertEquals(2, app.getLocationsData().queryPins(3).getCount());
		assertEquals(1, app.getLocationsData().queryPins(12).getCount());
	}

	/** minDistance gives the km from the user to the nearest stored location. */
	@Test
	public void minDistanceIsKilometresToNearestLocation()
	{
		// The tolerance 0.005 km allows 5 m either side of 66 m.
		assertEquals(0.066, app.getLocationsData().minDistance(new Coordinates(50.1436, 8.5697)), 0.005);
	}

	/** Campaigns offered at a location are looked up by their QR codes, nearest first. */
	@Test
	public void campaignsByQrCodesNearestFirst()
	{
		// The farther campaign is passed first, so finding ESB-KAFFEE-CAFE1 first shows the order
		// comes from distance, not from the array.
		Cursor cursor = app.getCampaignsData().queryListByQrCodes(new String[] {"ESB-BUCH-LESE3", "ESB-KAFFEE-CAFE1"});
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("ESB-KAFFEE-CAFE1", cursor.getString(cursor.getColumnIndex(CampaignsData.C_QR)));
	}

	/** The map filter choice outlives a category refresh, and a new category starts chosen. */
	@Test
	public void categoryChoicesSurviveRefresh() throws Exception
	{
		HashMap<Integer, Boolean> choice = new HashMap<>();
		choice.put(1, false);
		app.getCategoriesData().setSelections(choice);
		refresh(RefreshService.IA_CATEGORIES);
		// Category 1 was turned off before the refresh and must still be off after it.
		assertFalse(app.getCategoriesData().getSelection().getTable().get(1));
		// The table holds just the three inserted ids: 1 keeps its off choice, and 2 and 4 come in
		// on.
		app.getCategoriesData().insert(new JSONArray("[{cid:1,title:A},{cid:2,title:B},{cid:4,title:N}]"));
		HashMap<Integer, Boolean> table = app.getCategoriesData().getSelection().getTable();
		assertEquals(3, table.size());
		assertFalse(table.get(1));
		assertTrue(table.get(2) && table.get(4));
	}
}
