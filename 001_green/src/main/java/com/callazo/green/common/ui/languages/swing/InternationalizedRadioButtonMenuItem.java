/*
 * Radio menu item tied to an InternationalizedAbstractSynchronizedAction and a required
 * SynchronizationGroup. Its labels come from the action for each LanguageInfo, as in the other
 * menu items. It registers with the group and, on each click, reports its action's selection ID as
 * chosen. Through select, the group then leaves each item selected only if its own ID equals the
 * reported one.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizedItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JRadioButtonMenuItem;

public class InternationalizedRadioButtonMenuItem extends JRadioButtonMenuItem implements InternationalizationObserver, SynchronizedItem
{
    public static final int SHOW_TEXT = 0x01;
    public static final int SHOW_IMAGE = 0x02;
    public static final int SHOW_TEXT_AND_IMAGE = 0x03;

    private int flags = 0;
    private SynchronizationGroup synchronizationGroup;

    public InternationalizedRadioButtonMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int flags, SynchronizationGroup synchronizationGroup)
    {
        super(action);

        this.flags = flags;
        this.synchronizationGroup = synchronizationGroup;
        // The group is used without a null check, so unlike the check box item this constructor
        // needs a non-null group. Registration happens before the labels are set.
        synchronizationGroup.addSynchronizedItem(this);

        if ((this.flags & SHOW_TEXT) == 0)
        {
            setText(null);
        }
        languageInfoChanged(languageInfo);

        addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // This always reports true, because clicking a radio item selects it; clearing the
                // other items is left to their select callbacks.
                InternationalizedRadioButtonMenuItem.this.synchronizationGroup.notifySelectionChange(((InternationalizedAbstractSynchronizedAction)InternationalizedRadioButtonMenuItem.this.getAction()).getSelectionID(), true);
            }
        });
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        InternationalizedAbstractAction action = (InternationalizedAbstractAction) getAction();
        if ((flags & SHOW_TEXT) != 0)
        {
            setFont(languageInfo.getFont());
            setText(action.getText(languageInfo));
        }
        if ((flags & SHOW_IMAGE) != 0)
        {
            setIcon(action.getImage(languageInfo));
        }

        setToolTipText(action.getTooltip(languageInfo));
        setMnemonic(action.getMnemonic(languageInfo));
        setAccelerator(action.getAccelerator(languageInfo));
    }

    public void select(Object selectionID, boolean isSelected)
    {
        // Matching uses equals on this item's ID. For example, items with IDs A and B both receive
        // select(A, true): A becomes selected and B is cleared. The isSelected argument is not
        // used.
        boolean newState = ((InternationalizedAbstractSynchronizedAction) getAction()).getSelectionID().equals(selectionID);
        super.setSelected(newState);
    }
}
