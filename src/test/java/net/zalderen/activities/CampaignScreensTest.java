/*
 * Tests the campaign screens with a fixed device location, after campaigns, categories and
 * locations are refreshed from the stub server before each test. The tests cover the campaigns tab
 * list, the campaign details, and the card details for full, honored and partly stamped cards.
 * Screens are opened with a URI that names the campaign or card. Cards are inserted straight into
 * the local table with chosen stamp counts and honored flag. Helpers read texts by id and find the
 * list in the view tree.
 */
package net.zalderen.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.zalderen.AppTestSupport;
import net.zalderen.escholot.R;
import net.zalderen.services.RefreshService;
import net.zalderen.util.Coordinates;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CampaignScreensTest extends AppTestSupport
{
	@Before
	public void fill()
	{
		// The location is set before the refresh, and the expected distances in the list rest on
		// it.
		app.getDevice().setLocation(new Coordinates(50.1436, 8.5697));
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
	}

	private static <T extends Activity> T start(Class<T> type, String uri)
	{
		// The intent carries only the URI, and buildActivity sets the activity class.
		return Robolectric.buildActivity(type, new Intent().setData(Uri.parse(uri))).setup().get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ListView list(View view)
	{
		// Returns the first list found, searching depth first.
		if(view instanceof ListView)
		{
			return (ListView) view;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static String rowText(ListView listView, int position, int id)
	{
		// position is a child index, so it counts only the rows on screen, starting from the first
		// visible one.
		return ((TextView) listView.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** The campaigns tab lists title, my stamps/total, distance and time left, nearest first; a tap opens details. */
	@Test
	public void campaignsTabListsCampaignsAndOpensDetails() throws Exception
	{
		// The card's QR is the campaign's QR plus a suffix. Its two of five stamps show as 2/5 in
		// that campaign's row.
		insertCard("ESB-KAFFEE-CAFE1__1", 2, 0);
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		ListView listView = list(activity.getWindow().getDecorView());
		assertEquals(3, listView.getCount());
		assertEquals("Ein Kaffee gratis", rowText(listView, 0, R.id.campaign));
		assertEquals("2/5", rowText(listView, 0, R.id.stampsCount));
		// The nearest campaign comes first, 66 m from the fixed location.
		assertEquals("66 m", rowText(listView, 0, R.id.rowDistance));
		assertEquals("unbegrenzt", rowText(listView, 0, R.id.rowTimeRemaining));
		// With no card stored, the second row shows 0 of its 3 stamps.
		assertEquals("0/3", rowText(listView, 1, R.id.stampsCount));
		// The time left depends on today's date, so only its form is checked: a possibly negative
		// number followed by a unit.
		assertTrue(rowText(listView, 1, R.id.rowTimeRemaining).matches("noch -?\\d+ \\w+"));
		// The click passes the row's id as the adapter gives it, and the next screen gets the
		// campaign's QR in a campaign URI.
		listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("campaign://ESB-KAFFEE-CAFE1", next.getDataString());
	}

	/** Campaign details show texts, stamps, value, extra costs and time left; the button opens its locations; an unknown campaign closes. */
	@Test
	public void campaignDetailsShowCampaignAndOpenLocations()
	{
		DetailsActivity activity = start(DetailsActivity.class, "campaign://ESB-ESSEN-MITTAG");
		assertEquals("Ein Mittagessen gratis", text(activity, R.id.textCampaign));
		assertTrue(text(activity, R.id.textCampaignDescription).startsWith("Jedes Mittagessen"));
		assertEquals("0/8", text(activity, R.id.textCampaignStampsCollected));
		// The value has the euro sign after the number, while the extra costs have it before the
		// number and use a decimal comma.
		assertEquals("Gegenwert: 9 €", text(activity, R.id.textCampaignValue));
		assertEquals("Zusatzkosten: € 1,50", text(activity, R.id.textCampaignExtraCosts));
		assertEquals("Eschborner Genuss GmbH", text(activity, R.id.textCampaignOperator));
		// The end date in brackets comes from the stub's data, but the remaining time in front of
		// it does not.
		assertTrue(text(activity, R.id.textCampaignTimeRemaining).matches("-?\\d+ \\w+ \\(30\\.06\\.2028\\)"));
		activity.onButtonLocationsClick(null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationsForCampaignActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("locationsForCampaign://ESB-ESSEN-MITTAG", next.getDataString());
		// A QR that the refresh did not store makes the details screen finish itself.
		assertTrue(start(DetailsActivity.class, "campaign://ESB-ESSEN-ABEND").isFinishing());
	}

	/** A full card offers honoring, hides spots past its size and flips its pages. */
	@Test
	public void fullCardDetailsOfferHonorAndFlip() throws Exception
	{
		// Five of five stamps and not honored is the one case that shows the honor button.
		insertCard("ESB-KAFFEE-CAFE1__1", 5, 0);
		MyCardsDetailsActivity activity = start(MyCardsDetailsActivity.class, "myCard://ESB-KAFFEE-CAFE1__1");
		assertEquals("5/5", text(activity, R.id.myCardsStampsCollected));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myCardsButtonHonor).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.myCardsTextHonored).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stampSpot05).getVisibility());
		// Spot 6 lies past a five-stamp card, and INVISIBLE keeps its space in the layout.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.stampSpot06).getVisibility());
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.myCardsViewFlipper);
		assertEquals(0, flipper.getDisplayedChild());
		// turnRight shows page 1, and turnLeft returns to page 0.
		activity.turnRight(null);
		assertEquals(1, flipper.getDisplayedChild());
		activity.turnLeft(null);
		assertEquals(0, flipper.getDisplayedChild());
	}

	/** An honored card shows when it was honored, and neither it nor a partly stamped card offers honoring. */
	@Test
	public void honoredOrPartlyStampedCardHidesHonorButton() throws Exception
	{
		insertCard("ESB-KAFFEE-CAFE1__1", 5, 1);
		// Three of five stamps makes a partly stamped card.
		insertCard("ESB-KAFFEE-CAFE1__2", 3, 0);
		MyCardsDetailsActivity honored = start(MyCardsDetailsActivity.class, "myCard://ESB-KAFFEE-CAFE1__1");
		// The honored time comes from the inserted card, shown as day.month.year and
		// hours:minutes.
		assertEquals("Eingelöst am 04.03.2026 10:20 Uhr", text(honored, R.id.myCardsTextHonored));
		assertEquals(View.GONE, honored.findViewById(R.id.myCardsButtonHonor).getVisibility());
		MyCardsDetailsActivity partly = start(MyCardsDetailsActivity.class, "myCard://ESB-KAFFEE-CAFE1__2");
		assertEquals(View.GONE, partly.findViewById(R.id.myCardsButtonHonor).getVisibility());
		// The partly stamped card opens on page 1, whereas the full card opened on page 0.
		assertEquals(1, ((ViewFlipper) partly.findViewById(R.id.myCardsViewFlipper)).getDisplayedChild());
	}
}
