package net.zalderen;

import static org.junit.Assert.*;

import android.database.Cursor;

import net.zalderen.services.RefreshService;

import org.junit.Test;

public class RefreshTest extends AppTestSupport
{
	@Test
	public void campaignsCategoriesAndLocationsFillTheirTables() throws Exception
	{
		refresh(RefreshService.IA_CAMPAIGNS_CATEGORIES_LOCATIONS);
		Cursor c = app.getCampaignsData().queryList();
		assertEquals(3, c.getCount());
		assertEquals(6, app.getLocationsData().query().getCount());
		assertEquals(3, app.getCategoriesData().getSelection().cids.length);
	}
}
