/*
 * Adds column sorting to a FilterableList of Sortable items. It sets Sortable's shared static
 * column and direction, then sorts both the master and filtered lists with the items' compareTo.
 */
package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.foundation.ReorderableList;

import java.util.Collections;

public class SortableFilterableList<T extends Sortable> extends FilterableList<T>
{
    private boolean sortingEnabled;

    public SortableFilterableList(ReorderableList<T> masterList, boolean sortingEnabled)
    {
        super(masterList);
        this.sortingEnabled = sortingEnabled;
    }

    public void sort(int column)
    {
        // The flag is cleared during the sort, so any sort call made while one is running returns
        // at once.
        if (!sortingEnabled) return;
        sortingEnabled = false;
        Sortable.compareIndex = column;

        Collections.sort(masterList);
        Collections.sort(filteredList);

        // Direction flips after each sort, so repeated calls alternate order. The static field is
        // shared by every list.
        if (Sortable.direction == Sortable.ASCENDING)
        {
            Sortable.direction = Sortable.DESCENDING;
        }
        else
        {
            Sortable.direction = Sortable.ASCENDING;
        }

        sortingEnabled = true;
    }
}
