/*
 * Check box menu item driven by an InternationalizedAbstractSynchronizedAction, whose text, icon,
 * tooltip, mnemonic and accelerator are re-read from the action for each LanguageInfo. When a
 * SynchronizationGroup is given, the item registers with it and reports each click's new selected
 * state to the group. The group passes state back through select, which keeps items that share it
 * in step.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizedItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

public class InternationalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements InternationalizationObserver, SynchronizedItem
{
    /**
     * Bit flags for the flags argument; SHOW_TEXT_AND_IMAGE is both bits at once, 0x01 | 0x02 =
     * 0x03.
     */
    public static final int SHOW_TEXT = 0x01;
    public static final int SHOW_IMAGE = 0x02;
    public static final int SHOW_TEXT_AND_IMAGE = 0x03;

    private int flags = 0;
    private SynchronizationGroup synchronizationGroup;

    public InternationalizedCheckBoxMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int flags)
    {
        this(action,languageInfo,flags,null);
    }

    public InternationalizedCheckBoxMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int flags, SynchronizationGroup synchronizationGroup)
    {
        super(action);

        this.flags = flags;
        this.synchronizationGroup = synchronizationGroup;

        // super(action) has already copied the action's name as text. Clearing it keeps image-only
        // items unlabeled, because languageInfoChanged sets text only when SHOW_TEXT is present.
        if ((this.flags & SHOW_TEXT) == 0)
        {
            setText(null);
        }
        languageInfoChanged(languageInfo);

        // Without a group the item is neither registered nor given a listener, so its selection
        // stays local to this item.
        if (synchronizationGroup != null)
        {
            synchronizationGroup.addSynchronizedItem(this);
            addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // isSelected is read after Swing has toggled the item on the click, so the
                    // group gets the new state, e.g. true right after an unchecked item is
                    // clicked.
                    boolean selected = isSelected();
                    InternationalizedCheckBoxMenuItem.this.synchronizationGroup.notifySelectionChange(((InternationalizedAbstractSynchronizedAction)getAction()).getSelectionID(), selected);
                }
            });
        }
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

    /**
     * The selectionID is ignored, so this item simply takes whatever state the group reports.
     */
    public void select(Object selectionID, boolean isSelected)
    {
        super.setSelected(isSelected);
    }
}
