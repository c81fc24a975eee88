package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.web.ItemTree;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Placing menu items: entries land in the add-on group, move among their siblings and into other
 * groups; a group or sibling that is not there, and a group put inside itself, are refused.
 */
public class SystemMenuLocatorTest
{
	private static List<String> ids(ItemTree.Item<MenuEntry> group)
	{
		List<String> ids = new ArrayList<String>();
		for (ItemTree.Item<MenuEntry> item : group.getChildren())
			ids.add(item.getId());
		return ids;
	}

	private static MenuEntry entry(String key)
	{
		return MenuEntryFactory.newEntry(key).create();
	}

	@Test
	public void entriesAndGroupsGoWhereTheyArePlaced()
	{
		// The constructor's groups come first at the root and the add-on group follows them.
		// Entries placed nowhere else land in the add-on group.
		SystemMenu menu = new SystemMenu("view", "tools");
		menu.addMenuEntry(entry("a"));
		menu.addMenuEntry(entry("b"));
		menu.addMenuEntry(entry("c")).before("a");
		assertEquals("[c, a, b]", ids(menu.find(SystemMenuProvider.ADDON_GROUP)).toString());

		// after("view") puts the new group between view and tools, still ahead of the add-on
		// group.
		menu.addMenuGroup("mine").after("view");
		assertEquals("[view, mine, tools, addonGroup]", ids(menu.getRoot()).toString());
		menu.addMenuEntry(entry("d")).inGroup("mine").first();
		menu.addMenuEntry(entry("e")).inGroup("tools").last();
		assertEquals("[d]", ids(menu.find("mine")).toString());
		assertEquals("[e]", ids(menu.find("tools")).toString());
		assertEquals("[c, a, b]", ids(menu.find(SystemMenuProvider.ADDON_GROUP)).toString());
	}

	@Test
	public void refusesPlacesThatAreNotThere()
	{
		SystemMenu menu = new SystemMenu("view");
		MenuLocator entry = menu.addMenuEntry(entry("a"));
		// Each of these must throw IllegalArgumentException: a missing group, an entry used as a
		// group, a sibling from another group, a duplicate group or entry key, and a group inside
		// itself.
		for (Runnable wrong : new Runnable[]{
				() -> entry.inGroup("nogroup"),
				() -> entry.inGroup("a"),
				() -> entry.before("view"),
				() -> menu.addMenuGroup("view"),
				() -> menu.addMenuEntry(entry("a")),
				() -> menu.addMenuGroup("outer").inGroup("outer")})
		{
			try
			{
				wrong.run();
				fail("placed where nothing is");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
		// Refused placements leave nothing behind, so a stays alone.
		assertEquals("[a]", ids(menu.find(SystemMenuProvider.ADDON_GROUP)).toString());
	}
}
