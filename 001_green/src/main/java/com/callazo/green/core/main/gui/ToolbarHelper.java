/*
 * Keeps a vertical, non-floating toolbar and a popup menu in step: each add places the same Action
 * as a BuilderButton on the toolbar and as an item in the popup, and addSeparator adds a separator
 * to both. Callers take the two components from the getters.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.FlatToolBar;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ToolbarHelper
{
    private final FlatToolBar toolbar = new FlatToolBar();
    private final JPopupMenu  popup;

    public ToolbarHelper()
    {
        toolbar.setOrientation(SwingConstants.VERTICAL);
        toolbar.setFloatable(false);

        popup = new JPopupMenu();
    }

    public FlatToolBar getToolbar() { return toolbar; }

    public JPopupMenu getPopupMenu() { return popup; }

    public Action add(Action action)
    {
        toolbar.add(new BuilderButton(action));
        popup.add(action);
        return action;
    }

    /**
     * Sets the name, tooltip text and small icon on the Action before adding it, so both
     * components built from it receive them.
     */
    public Action add(Action action, String name, String shortDesc, Icon smallIcon)
    {
        action.putValue(Action.NAME, name);
        action.putValue(Action.SHORT_DESCRIPTION, shortDesc);
        action.putValue(Action.SMALL_ICON, smallIcon);
        return add(action);
    }

    public void addSeparator()
    {
        toolbar.addFlatSeparator();
        popup.addSeparator();
    }
}
