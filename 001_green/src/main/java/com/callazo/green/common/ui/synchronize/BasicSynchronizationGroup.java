/*
 * Keeps an ordered list of synchronized items and passes each selection change to all of them,
 * including whichever item reported it. An item added twice is told twice, and removing it drops
 * only its first entry.
 */
package com.callazo.green.common.ui.synchronize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BasicSynchronizationGroup implements SynchronizationGroup
{
    private List synchronizedItems = new ArrayList();

    public void addSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        synchronizedItems.add(synchronizedItem);
    }

    public void removeSynchronizedItem(SynchronizedItem synchronizedItem)
    {
        synchronizedItems.remove(synchronizedItem);
    }

    public void notifySelectionChange(java.lang.Object selectionID, boolean isSelected)
    {
        // An item that adds or removes group members from inside select can make this ArrayList
        // iterator throw ConcurrentModificationException.
        Iterator iterator = synchronizedItems.iterator();
        while (iterator.hasNext())
        {
            SynchronizedItem synchronizedItem = (SynchronizedItem)iterator.next();
            synchronizedItem.select(selectionID, isSelected);
        }
    }

}
