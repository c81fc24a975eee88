package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.web.WebAccess;
import com.callazo.green.addonsupport.web.pages.LocationPageContext;
import com.callazo.green.addonsupport.web.pages.LocationPageProvider;
import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;

/**
 * The example add-on's location page: an energy tab, first among the trends tabs of every
 * location, served by the add-on itself as a compatible page (linked with its location).
 */
public class ExamplePageProvider implements LocationPageProvider
{
	public void updateLocationPages(LocationPageContext context)
	{
		// The add-on's own /energy path under its web context path.
		String url = WebAccess.getWebAccess().getContextPath() + "/energy";
		// Added as a compatible page so it is linked with its location. first() puts the tab ahead
		// of the other trends tabs.
		context.getLocationPageManager().addCompatiblePage(url, new PagePlacement(new SimplePageTab("energy", "Energy", "Energy use here"), PageAction.TRENDS))
				.getTabLocator().first();
	}
}
