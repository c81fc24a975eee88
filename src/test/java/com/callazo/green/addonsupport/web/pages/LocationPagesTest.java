package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.web.ItemTree;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A location's pages: an add-on page at a default placement takes the server page's place, a new
 * action and a new tab are placed by their locators, and the default placements stay the server's.
 */
public class LocationPagesTest
{
	private static List<String> ids(ItemTree.Item<LocationPages.Page> item)
	{
		List<String> ids = new ArrayList<String>();
		for (ItemTree.Item<LocationPages.Page> child : item.getChildren())
			ids.add(child.getId());
		return ids;
	}

	@Test
	public void addOnPagesReplaceAndJoinTheServersPages()
	{
		// LinkedHashMap keeps the server pages in the order properties, trends. The root keeps
		// that order after the add-on action placed first.
		Map<PagePlacement, String> server = new LinkedHashMap<PagePlacement, String>();
		server.put(new PagePlacement(PageAction.PROPERTIES), "/main/properties");
		server.put(new PagePlacement(PageAction.TRENDS), "/main/trends");
		Location location = new Location()
		{
			public String getDisplayName() { return "Site"; }
			public String getReferenceName() { return "site"; }
			public int getSortOrder() { return 0; }
			public Location getParent() { return null; }
			public Node toNode() { throw new UnsupportedOperationException(); }
		};
		// toNode throws, so nothing in this test may call it.
		LocationPages pages = new LocationPages(location, new Operator() {}, server);

		// This page has the same action key as the server's properties page, at the default tab,
		// so it replaces that page as embedded content.
		pages.addEmbeddedContent("/addon/props", new PagePlacement(new SimplePageAction("properties", "P", "P")));
		pages.addViewPage("/addon/energy", new PagePlacement(new SimplePageAction("energy", "Energy", ""))).getActionLocator().first();
		// A new tab in the server's trends action, placed before its default view tab.
		pages.addPage("/addon/week", new PagePlacement(new SimplePageTab("week", "Week", ""), PageAction.TRENDS)).getTabLocator().before("default/default/view");

		assertEquals("[energy, properties, trends]", ids(pages.getRoot()).toString());
		LocationPages.Page props = pages.getRoot().getChild("properties").getChild("default/default/view").getValue();
		assertEquals("/addon/props", props.getUrl());
		assertEquals(LocationPages.Kind.EMBEDDED, props.getKind());
		assertEquals("[default/default/week, default/default/view]", ids(pages.getRoot().getChild("trends")).toString());
		// Add-on pages leave the default placements alone; they stay the server's keys.
		assertEquals(server.keySet(), pages.getDefaultPlacements());
	}
}
