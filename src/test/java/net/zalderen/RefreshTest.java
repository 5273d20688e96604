/*
 * Tests the path from RefreshService into the tables and on into a running TabsActivity, using the
 * stub server's fixed data. Each action fills its own table with the server's counts. A combined
 * refresh updates the open campaigns list in place. The my-cards refresh recovers from a stale
 * session by logging in again. The helpers find the campaigns list by walking the view tree and
 * read the coffee campaign's stamps text from its laid-out row.
 */
package net.zalderen;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.zalderen.activities.TabsActivity;
import net.zalderen.escholot.R;
import net.zalderen.services.RefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class RefreshTest extends AppTestSupport
{
	/** Each RefreshService action fills its table. */
	@Test
	public void eachActionFillsItsTable() throws Exception
	{
		refresh(RefreshService.IA_CAMPAIGNS);
		// The expected counts are what the stub server serves: three campaigns, three categories,
		// six locations and five campaign locations.
		assertEquals(3, app.getCampaignsData().queryList().getCount());
		refresh(RefreshService.IA_CATEGORIES);
		assertEquals(3, app.getCategoriesData().getSelection().cids.length);
		refresh(RefreshService.IA_LOCATIONS);
		assertEquals(6, app.getLocationsData().query().getCount());
		refresh(RefreshService.IA_LOCATIONS_FOR_CAMPAIGN);
		assertEquals(5, app.getLocationsForCampaignData().query().getCount());
	}

	/** A started TabsActivity repaints its campaigns list on the broadcasts of a refresh, my stamps too. */
	@Test
	public void startedTabsRepaintAfterRefresh() throws Exception
	{
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		ListView campaigns = findList(activity.findViewById(R.id.pager));
		// The list starts empty, so the later count of 3 shows that the refresh's broadcasts
		// repainted the list that is already shown.
		assertEquals(0, campaigns.getAdapter().getCount());
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
		assertEquals(3, campaigns.getAdapter().getCount());
		assertEquals(6, app.getLocationsData().query().getCount());
		// With no card stored, the row shows zero of the campaign's five stamps.
		assertEquals("0/5", coffeeStamps(campaigns));

		logIn("anna@example.de");
		// The scan adds one stamp on the server. The campaigns refresh and the my-cards refresh
		// then bring it into the local tables, and the row turns from 0/5 to 1/5.
		app.getAPI().scan("KAFFEE0000000001");
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
		refresh(RefreshService.IA_MY_CARDS);
		assertEquals("1/5", coffeeStamps(campaigns));
	}

	/** The my-cards refresh logs in again after NOT_LOGGED_IN and stores the cards. */
	@Test
	public void myCardsRefreshLogsInAgainAfterStaleSession() throws Exception
	{
		logIn("anna@example.de");
		app.getAPI().scan("KAFFEE0000000001");
		// Overwriting the stored session makes the server answer the next call with NOT_LOGGED_IN.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("session", "stale").commit();
		refresh(RefreshService.IA_MY_CARDS);
		assertEquals(1, app.getMyCardsData().query().getCount());
		// A session other than the planted one shows that the refresh logged in again and stored
		// the new session.
		assertNotEquals("stale", PreferenceManager.getDefaultSharedPreferences(app).getString("session", null));
	}

	/** The stamps text of the coffee campaign's row, as laid out. */
	private static String coffeeStamps(ListView campaigns)
	{
		// Idling first lets the list lay out its rows after any pending change.
		ShadowLooper.idleMainLooper();
		// Only the rows on screen are children, so a campaign scrolled out of view yields null.
		for(int i=0; i<campaigns.getChildCount(); i++)
		{
			View row = campaigns.getChildAt(i);
			if(((TextView) row.findViewById(R.id.campaign)).getText().toString().equals("Ein Kaffee gratis"))
			{
				return ((TextView) row.findViewById(R.id.stampsCount)).getText().toString();
			}
		}
		return null;
	}

	/** The one list in the tabs' views, the campaigns tab's. */
	private static ListView findList(View view)
	{
		if(view instanceof ListView)
		{
			return (ListView) view;
		}
		ListView list = null;
		// The loop stops at the first list found, searching depth first.
		for(int i=0; list == null && view instanceof ViewGroup && i<((ViewGroup) view).getChildCount(); i++)
		{
			list = findList(((ViewGroup) view).getChildAt(i));
		}
		return list;
	}
}
