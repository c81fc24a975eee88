/*
 * Keeps a list of active filters on top of FilterableList. Adding a filter narrows the current
 * view with that filter alone, because earlier filters are already applied. Removing a filter or
 * changing the master list rebuilds the view from the master list through every remaining filter.
 */
package com.callazo.green.toolscommon.utility.foundation;

import java.util.ArrayList;
import java.util.List;

public class MultipleFilterList<E> extends FilterableList<E>
{
    protected List<FilterableList.Filter<E>> filters;

    public MultipleFilterList(List<E> masterList)
    {
        super(masterList);
        // The super constructor has already copied the master list into the view, so the list
        // starts with no filters.
        filters = new ArrayList<Filter<E>>();
    }

    public MultipleFilterList()
    {
        filters = new ArrayList<Filter<E>>();
    }

    public void addFilter(FilterableList.Filter<E> filter)
    {
        filters.add(filter);
        applyFilter(filter);
    }

    public void removeFilter(FilterableList.Filter<E> filter)
    {
        filters.remove(filter);
        // A full rebuild is needed because items excluded by the removed filter are no longer in
        // the narrowed view.
        filter();
    }

    public void removeAllFilters()
    {
        filters.clear();
        clearFilters();
    }

    public boolean include(E e)
    {
        boolean added = false;
        if (masterList.contains(e) && !filteredList.contains(e))
        {
            // Appended at the end without consulting the filters, so the next rebuild drops it
            // again if a filter excludes it.
            added = filteredList.add(e);
        }
        return added;
    }

    // Just run through the filters repeatedly...
    protected void filter()
    {
        clearFilters();
        for (FilterableList.Filter<E> filter : filters)
        {
            applyFilter(filter);
        }
    }

    public void addToMasterList(List<E> newList)
    {
        super.addToMasterList(newList);
        filter();
    }

    public void resetAndFilter(List<E> newList)
    {
        super.reset(newList);
        filter();
    }
}
