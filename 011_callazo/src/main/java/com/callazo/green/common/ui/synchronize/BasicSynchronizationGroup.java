/*
 * Relays one selection change to every registered item. Items join or leave a shared list, and
 * notifySelectionChange walks that list in insertion order, calling select on each with the same
 * ID and flag.
 */
package com.callazo.green.common.ui.synchronize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BasicSynchronizationGroup implements SynchronizationGroup
{
    /**
     * Duplicates are kept, so an item added twice is notified twice, and a single remove takes out
     * only one entry.
     */
    private List synchronizedItems = new ArrayList();


    public void addSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        synchronizedItems.add(synchronizedItem);
    }


    public void removeSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        synchronizedItems.remove(synchronizedItem);
    }


    public void notifySelectionChange(Object selectionID, boolean isSelected)
    {

        Iterator iterator = synchronizedItems.iterator();

        while (iterator.hasNext())
        {
            SynchronizedItem synchronizedItem = (SynchronizedItem) iterator.next();

            synchronizedItem.select(selectionID, isSelected);
        }
    }
}
