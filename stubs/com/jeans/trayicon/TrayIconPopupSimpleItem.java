// Stand-in for com.jeans.trayicon.TrayIconPopupSimpleItem, not the real thing: one tray menu
// entry ('&' marks the mnemonic in the label and is dropped).
package com.jeans.trayicon;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopupSimpleItem
{
    private final String label;
    private boolean isDefault = false;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public TrayIconPopupSimpleItem(String label)
    {
        this.label = label.replace("&", "");
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    public void addActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    MenuItem toMenuItem()
    {
        MenuItem item = new MenuItem(label);
        if (isDefault)
            item.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
        for (ActionListener listener : listeners)
            item.addActionListener(listener);
        return item;
    }
}
