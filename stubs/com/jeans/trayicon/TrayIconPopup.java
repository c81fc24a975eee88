// Stand-in for com.jeans.trayicon.TrayIconPopup, not the real thing: a tray menu kept as
// java.awt menu items.
package com.jeans.trayicon;

import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup
{
    private final List<TrayIconPopupSimpleItem> items = new ArrayList<TrayIconPopupSimpleItem>();

    public void addMenuItem(TrayIconPopupSimpleItem item)
    {
        items.add(item);
    }

    PopupMenu toPopupMenu()
    {
        PopupMenu menu = new PopupMenu();
        for (TrayIconPopupSimpleItem item : items)
            menu.add(item.toMenuItem());
        return menu;
    }
}
