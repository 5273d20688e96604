/*
 * Calls the app's util helpers directly: QR parsing, German formatting of distances, addresses,
 * times and campaign values, date conversion, geo distance and zoom, the category selection table,
 * the device meta text, the memory cache of CachedRESTCall against the test server, and the saved
 * states of the wheel widgets. The private helpers at the end build, write and rewind Parcels for
 * that saved-state round trip.
 */
package net.zalderen.util;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;
import android.view.View;

import com.bralavo.widget.wheel.DateTimePickerSavedState;
import com.bralavo.widget.wheel.WheelSpinnerSavedState;

import java.util.Map;

import net.zalderen.AppTestSupport;

import org.junit.Test;

public class LibraryCallsTest extends AppTestSupport
{
	/**
	 * The remaining time is always passed separately from this end date, so the results do not
	 * depend on today's date.
	 */
	private static final String END = "2030-06-15 12:00:00";

	/** A scanned text gives its code only after "C:" with 10-20 characters; a card QR leads to its master QR. */
	@Test
	public void qrCodesAreParsedAndReducedToTheirMaster()
	{
		assertEquals("KAFFEE0000000001", QRCodeParser.parse("MECARD:N:Kaffee;C:KAFFEE0000000001;"));
		// Only 6 characters follow C:, below the 10 needed.
		assertNull(QRCodeParser.parse("C:KAFFEE"));
		// A code of valid length without the C: marker still gives null.
		assertNull(QRCodeParser.parse("KAFFEE0000000001"));
		// The __12 card suffix is cut off; a QR without a suffix comes back unchanged.
		assertEquals("ESB-KAFFEE-CAFE1", QRCodeParser.getMasterQR("ESB-KAFFEE-CAFE1__12"));
		assertEquals("ESB-KAFFEE-CAFE1", QRCodeParser.getMasterQR("ESB-KAFFEE-CAFE1"));
	}

	/** Distances in their bands, addresses on one or two lines, snippets with and without parts. */
	@Test
	public void distancesAddressesAndSnippetsAreFormatted()
	{
		// The argument is in km: 10000 gives null, 1234.4 whole km with a German thousands dot,
		// 2.34 one decimal with a comma, 0.76 is 760 m rounded to the hundred, 800 m, and 0.123
		// keeps exact metres.
		assertNull(Formatter.formatDistance(10000));
		assertEquals("1.234 km", Formatter.formatDistance(1234.4));
		assertEquals("2,3 km", Formatter.formatDistance(2.34));
		assertEquals("800 m", Formatter.formatDistance(0.76));
		assertEquals("123 m", Formatter.formatDistance(0.123));

		assertEquals("Rathausplatz 2\n65760 Eschborn", Formatter.formatAddress("Rathausplatz", "2", "65760", "Eschborn"));
		// With street and number empty, the first line and its newline are dropped.
		assertEquals("65760 Eschborn", Formatter.formatAddress("", "", "65760", "Eschborn"));
		assertEquals("Rathausplatz 2, 65760 Eschborn", Formatter.formatAddressSingleLine("Rathausplatz", "2", "65760", "Eschborn"));
		// Empty zip code and city drop the comma as well.
		assertEquals("Rathausplatz 2", Formatter.formatAddressSingleLine("Rathausplatz", "2", "", ""));
		assertEquals("Eschborn", Formatter.formatAddressSingleLine("", "", "", "Eschborn"));

		assertEquals("Eschborn (2,3 km)", Formatter.formatSnippet("Eschborn", "2,3 km"));
		assertEquals("2,3 km", Formatter.formatSnippet("", "2,3 km"));
		// The cast picks the String overload, since a bare null would fit the Coordinates one too;
		// a null distance leaves the name alone.
		assertEquals("Eschborn", Formatter.formatSnippet("Eschborn", (String) null));
		// This overload works out the distance itself, 66 m between the two points.
		assertEquals("Eschborn (66 m)", Formatter.formatSnippet("Eschborn", new Coordinates(50.1436, 8.5697), new Coordinates(50.1433, 8.5705)));
	}

	/** Time remaining and end date, with the infinity date; campaign values and extra costs. */
	@Test
	public void campaignTextsAreFormatted()
	{
		String infinity = Formatter.DATETIME_INFINITY;
		// With the infinity date the given text is the whole result and the remaining time 0 is
		// not shown.
		assertEquals("unbegrenzt", Formatter.formatTimeRemainingAndEndDate(infinity, 0, "unbegrenzt"));
		// 3 * DAY renders as 3 Tage, and END's date follows in German day.month.year order.
		assertEquals("3 Tage (15.06.2030)", Formatter.formatTimeRemainingAndEndDate(END, 3 * DateTimeHelper.DAY, "unbegrenzt"));
		// The last argument is a prefix put before a finite time only.
		assertEquals("unbegrenzt", Formatter.formatTimeRemaining(infinity, 0, "unbegrenzt", "noch "));
		assertEquals("noch 3 Tage", Formatter.formatTimeRemaining(END, 3 * DateTimeHelper.DAY, "unbegrenzt", "noch "));
		assertEquals("3 Tage", Formatter.formatTimeRemaining(END, 3 * DateTimeHelper.DAY, "unbegrenzt"));
		assertEquals("unbegrenzt", Formatter.formatEndDate(infinity, "unbegrenzt"));
		assertEquals("15.06.2030", Formatter.formatEndDate(END, "unbegrenzt"));

		// The value picks the text: exactly 1 the singular, another whole number the %d format, a
		// fraction the %.2f format with a German decimal comma, 2,50.
		assertEquals("ein Kaffee", Formatter.formatCampaignValue(1, "%d Kaffees", "%.2f €", "ein Kaffee"));
		assertEquals("3 Kaffees", Formatter.formatCampaignValue(3, "%d Kaffees", "%.2f €", "ein Kaffee"));
		assertEquals("2,50 €", Formatter.formatCampaignValue(2.5, "%d Kaffees", "%.2f €", "ein Kaffee"));
		// 0 gives keine; any other amount has the euro sign in front and a comma, 1,50.
		assertEquals("Zusatzkosten: keine", Formatter.formatExtraCosts(0, "Zusatzkosten: %s"));
		assertEquals("Zusatzkosten: € 1,50", Formatter.formatExtraCosts(1.5, "Zusatzkosten: %s"));
	}

	/** API dates round trip and read in German; time remaining bands; a bad timestamp is the epoch. */
	@Test
	public void datesConvertAndTimeRemainingFallsInBands()
	{
		// A leap day survives the round trip with its seconds.
		assertEquals("2024-02-29 13:45:00", DateTimeHelper.date2Api(DateTimeHelper.api2Date("2024-02-29 13:45:00")));
		assertEquals("29.02.2024 13:45 Uhr", DateTimeHelper.api2GermanDateTime("2024-02-29 13:45:00"));
		assertEquals(0, DateTimeHelper.api2Date("kaputt").getTime());

		// Just below 30 days still counts whole days, 29; at 30 days it counts weeks, 30 / 7
		// rounded down to 4; 10 weeks gives 2 months and 24 months 2 years.
		assertEquals("29 Tage", DateTimeHelper.timeRemainingHumanGerman(30 * DateTimeHelper.DAY - 1));
		assertEquals("4 Wochen", DateTimeHelper.timeRemainingHumanGerman(30 * DateTimeHelper.DAY));
		assertEquals("2 Monate", DateTimeHelper.timeRemainingHumanGerman(10 * DateTimeHelper.WEEK));
		assertEquals("2 Jahre", DateTimeHelper.timeRemainingHumanGerman(24 * DateTimeHelper.MONTH));
	}

	/** Great-circle distance, zoom levels within 1..21, the categories table and the device meta. */
	@Test
	public void geoCategoriesAndDeviceMeta()
	{
		// The two points lie about 505 km apart; 1 km of error is allowed.
		assertEquals(505, Geo.distance(new Coordinates(52.52, 13.405), new Coordinates(48.1351, 11.582)), 1);
		// An argument of 10 gives 11; very small and very large arguments are clamped at 21 and 1.
		assertEquals(11, Geo.calculateZoomLevel(10));
		assertEquals(21, Geo.calculateZoomLevel(0.0001));
		assertEquals(1, Geo.calculateZoomLevel(1000000));

		// Parallel arrays, matched by index; the table maps each id to its flag and leaves out the
		// titles.
		CategoriesSelections selections = new CategoriesSelections(new int[] {1, 3}, new String[] {"Café", "Einzelhandel"},
				new boolean[] {true, false});
		assertEquals(Map.of(1, true, 3, false), selections.getTable());

		app.getDevice().setLocation(new Coordinates(50.1436, 8.5697));
		String meta = app.getDevice().getMeta();
		// The meta text is 7 fields joined by __, each written as Name:value.
		assertEquals(7, meta.split("__").length);
		assertTrue(meta.contains("Application:Escholot"));
		assertTrue(meta.contains("Latitude:50.1436"));
		assertTrue(meta.contains("Longitude:8.5697"));
	}

	/** A repeated identical POST is answered from the memory cache, another body is not. */
	@Test
	public void cachedCallAnswersARepeatedPostWithoutTheServer()
	{
		// The first call reaches the server, whose answer for location 1 lists ESB-KAFFEE-CAFE1.
		String first = post("{\"lid\":1}");
		assertTrue(first.contains("ESB-KAFFEE-CAFE1"));
		// With the server stopped, only the cache can answer: the same body returns the first
		// text, while a new body gets the empty string.
		server.stop();
		assertEquals(first, post("{\"lid\":1}"));
		assertEquals("", post("{\"lid\":2}"));
	}

	/** The wheel widgets' saved states read back what they wrote. */
	@Test
	public void wheelSavedStatesSurviveAParcel()
	{
		// A state object is first made through CREATOR from a base state followed by one zero
		// long, then changed, written and read back.
		Parcel parcel = baseState();
		parcel.writeLong(0);
		DateTimePickerSavedState picker = read(DateTimePickerSavedState.CREATOR, parcel);
		picker.time = 1718452800000L;
		assertEquals(1718452800000L, read(DateTimePickerSavedState.CREATOR, write(picker)).time);

		parcel = baseState();
		// One int each for position, count and offset follows the base state.
		parcel.writeInt(0);
		parcel.writeInt(0);
		parcel.writeInt(0);
		WheelSpinnerSavedState spinner = read(WheelSpinnerSavedState.CREATOR, parcel);
		spinner.position = 4;
		spinner.count = 9;
		// A negative offset checks that the sign survives the round trip.
		spinner.offset = -2;
		WheelSpinnerSavedState again = read(WheelSpinnerSavedState.CREATOR, write(spinner));
		assertEquals(4, again.position);
		assertEquals(9, again.count);
		assertEquals(-2, again.offset);
	}

	private String post(String body)
	{
		// A new call object for each post, so an answer repeated without the server can only come
		// from a cache shared beyond one instance.
		CachedRESTCall call = new CachedRESTCall(app);
		call.setMethod("getCampaignsInLocation");
		call.setPostBody(body);
		call.performPost();
		return call.getResultAsString();
	}

	private static Parcel baseState()
	{
		Parcel parcel = Parcel.obtain();
		// The base part of a view state comes first in the Parcel, ahead of the widget's own
		// fields.
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
		return parcel;
	}

	private static Parcel write(Parcelable state)
	{
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		return parcel;
	}

	private static <T> T read(Parcelable.Creator<T> creator, Parcel parcel)
	{
		// Writing leaves the position at the end of the data, so the Parcel is rewound before
		// createFromParcel reads it.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}
}
