package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.web.menus.Accelerators;
import com.callazo.green.addonsupport.web.menus.Menu;
import com.callazo.green.addonsupport.web.menus.MenuEntryFactory;
import com.callazo.green.addonsupport.web.menus.SystemMenuProvider;

/**
 * The example add-on's system menu: an entry of its own in the tools group, first, and one in the
 * add-on group.
 */
public class ExampleMenuProvider implements SystemMenuProvider
{
	public void updateMenu(Operator operator, Menu menu)
	{
		// The energy entry goes into the tools group and is moved first within it, with Ctrl+E as
		// its accelerator.
		menu.addMenuEntry(MenuEntryFactory.newEntry("com.callazo.example.energy").display("Energy use")
				.accelerator(Accelerators.ctrl('E')).create()).inGroup("tools").first();
		// No group is set for this entry. The operator appears in the display text as its
		// toString.
		menu.addMenuEntry(MenuEntryFactory.newEntry("com.callazo.example.about").display("Example for " + operator).create());
	}
}
