package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.foundation.ListReorderer;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ReorderableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * FilterableList is a wrapper for a List of objects
 * that allows you to filter the items in the list.
 * <p/>
 *
 * <p/>
 * If you create an empty FilterableList, then the
 * FilterableList will manage the master list.
 * If you create a FilterableList by passing a list
 * to the constructor, then the master list is managed
 * by the user as a separate list, and the FilterableList
 * just filters that list.
 *
 */
public class FilterableList<E> implements List<E>
{
    // Should never be null!
    protected List<E> masterList;
    /**
     * Always a subsequence of masterList in the same relative order. Every mutator has to update
     * both lists so that this stays true.
     */
    protected ReorderableList<E> filteredList;

    public FilterableList(List<E> masterList)
    {
        this.masterList = masterList;
        filteredList = new ReorderableList<E>();
        // Starts with no filter, so the filtered view shows the whole master list.
        clearFilters();
    }

    public FilterableList()
    {
        masterList = new ReorderableList<E>();
        filteredList = new ReorderableList<E>();
        clearFilters();
    }

    public void insert(int index, E value)
    {
        // Index should be in the filtered list. If so, convert to real one.
        int realIndex = convertFilteredIndexToReal(index);
        masterList.add(realIndex, value);
        filteredList.add(index, value);
    }

    public boolean add(E value)
    {
        // The value must go into the filtered list first. Its filtered position then decides where
        // it lands in the master list.
        boolean added = filteredList.add(value);

        // Have to find correct index in master list.
        masterList.add(convertFilteredIndexToReal(filteredList.indexOf(value)), value);

        return added;
    }

    public E remove(int index)
    {
        E removed = filteredList.remove(index);
        // This removes the first equal element from the master list, which may not be the same
        // position when there are duplicates.
        masterList.remove(removed);
        return removed;
    }


    public void moveDown(List<E> toMove)
    {
        // Performs the equivalent of a moveDown, for each of the elements in the list
        for (int i = toMove.size() - 1; i >= 0; i--)
        {
            E e = toMove.get(i);
            int location = filteredList.indexOf(e);

            int moveTo = location < filteredList.size() - 1 ? location + 1 : location;

            E displaced = filteredList.get(moveTo);

            // An item whose downward neighbour is also selected stays where it is. This keeps a
            // selected block together.
            if (!toMove.contains(displaced))
            {
                boolean didMove = filteredList.moveAfter(e);

                if (didMove)
                {
                    int masterLocation = masterList.indexOf(displaced);
                    // indexOf is always less than size, so this increment always happens. It
                    // places the item just after the displaced one in the master list.
                    if (masterLocation < masterList.size())
                    {
                        masterLocation++;
                    }
                    ListReorderer.moveTo(masterList, e, masterLocation);
                }
            }

        }
    }

    public void moveUp(List<E> toMove)
    {
        // Performs the equivalent of a moveUp, for each of the elements in the list
        for (E e : toMove)
        {
            int location = filteredList.indexOf(e);
            int moveTo = location > 0 ? location - 1 : location;

            E displaced = filteredList.get(moveTo);

            if (!toMove.contains(displaced))
            {
                boolean didMove = filteredList.moveBefore(e);

                if (didMove)
                {
                    int masterLocation = masterList.indexOf(displaced);
                    ListReorderer.moveTo(masterList, e, masterLocation);
                }

            }
        }
    }


    public int getSize()
    {
        return filteredList.size();
    }

    public List<E> getItems()
    {
        return filteredList;
    }

    public E getValue(int index)
    {
        return filteredList.get(index);
    }

    public int indexOf(Object item)
    {
        return filteredList.indexOf(item);
    }

    public void clear()
    {
        clearFilters();
        masterList.clear();
        filteredList.clear();
    }

    public void reset(List<E> newList)
    {
        // This list is now managed outside of this list.
        // This class just filteres it.
        masterList = newList;

        clearFilters();
    }

    // Adds the contents of the newList if the object
    // is not already in the master list.
    public void addToMasterList(List<E> newList)
    {
        ListUtil.addIfUnique(newList, masterList);
    }

    public void filter(Filter<E> filter)
    {
        // Rebuilds the filtered view from the whole master list. Earlier filters are not kept.
        filteredList.clear();

        for (E e : masterList)
        {
            if (filter.include(e))
            {
                filteredList.add(e);
            }
        }
    }

    /**
     * Narrows the current filtered view, so successive calls combine as a logical AND.
     */
    public void applyFilter(Filter<E> filter)
    {
        // The copy is needed because filteredList is cleared before it is iterated.
        List<E> listCopy = new ArrayList<E>(filteredList);
        filteredList.clear();

        for (E e : listCopy)
        {
            if (filter.include(e))
            {
                filteredList.add(e);
            }
        }
    }

    // Removes filters from the filtered list and resets them to the real list.
    public void clearFilters()
    {
        filteredList.clear();
        filteredList.addAll(masterList);
    }

    public int size()
    {
        return filteredList.size();
    }

    public boolean isEmpty()
    {
        return filteredList.isEmpty();
    }

    public boolean contains(Object o)
    {
        return filteredList.contains(o);
    }

    public Object[] toArray()
    {
        return filteredList.toArray();
    }

    public <E> E[] toArray(E[] e)
    {
        return filteredList.toArray(e);
    }

    public boolean remove(Object o)
    {
        boolean removed = filteredList.remove(o);
        if (removed)
        {
            masterList.remove(o);
        }

        return removed;
    }

    public boolean containsAll(Collection<?> c)
    {
        return filteredList.containsAll(c);
    }

    public boolean addAll(Collection<? extends E> c)
    {
        // Appends to the end of both lists, whatever filter is in effect.
        boolean addAll = masterList.addAll(c);
        filteredList.addAll(c);
        return addAll;
    }

    public boolean addAll(int index, Collection<? extends E> c)
    {
        int realIndex = convertFilteredIndexToReal(index);
        boolean addAll = filteredList.addAll(index, c);

        // Have to find the correct indexes of all of the items in c
        for (E e : c)
        {
            // Items are placed in order before the master position of the filtered element that
            // was at the insertion point.
            masterList.add(realIndex++, e);
        }
        return addAll;
    }

    public boolean removeAll(Collection<?> c)
    {
        boolean removeAll = filteredList.removeAll(c);
        masterList.removeAll(c);
        return removeAll;
    }

    public boolean retainAll(Collection<?> c)
    {
        boolean retained = filteredList.retainAll(c);
        masterList.retainAll(c);

        return retained;
    }

    public E get(int index)
    {
        return filteredList.get(index);
    }

    public E set(int index, E element)
    {
        // Insert into filtered and master list.
        // (but you'll get whatever is there in the filtered list)
        int realIndex = convertFilteredIndexToReal(index);
        E set = filteredList.set(index, element);
        masterList.set(realIndex, element);
        return set;
    }

    public void add(int index, E element)
    {
        // The index is converted before the element is added, so the lookup finds the element
        // currently at that filtered position.
        int realIndex = convertFilteredIndexToReal(index);
        filteredList.add(index, element);
        masterList.add(realIndex, element);
    }

    public int lastIndexOf(Object o)
    {
        return filteredList.lastIndexOf(o);
    }

    public ListIterator<E> listIterator()
    {
        return filteredList.listIterator();
    }

    public ListIterator<E> listIterator(int index)
    {
        return filteredList.listIterator(index);
    }

    public List<E> subList(int fromIndex, int toIndex)
    {
        // Changes made through the returned sublist or iterators reach only the filtered list and
        // never the master list.
        return filteredList.subList(fromIndex, toIndex);
    }

    public Iterator<E> iterator()
    {
        return filteredList.iterator();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Filtered:");
        builder.append("\n");
        int i = 0;

        for (E e : filteredList)
        {
            builder.append(e);
            builder.append(" - ").append(i++).append("\n");
        }

        i = 0;

        builder.append("\n");
        builder.append("Real:");
        builder.append("\n");

        for (E e : masterList)
        {
            builder.append(e);
            builder.append(" - ").append(i++).append("\n");
        }

        return builder.toString();
    }

    // On an index basis, find what the filteredIndex equals in terms of the actual index.
    private int convertFilteredIndexToReal(int filteredIndex)
    {
        int index;
        // An index past the end of the filtered list throws. That case maps to appending at the
        // end of the master list.
        try
        {
            E e = filteredList.get(filteredIndex);
            index = masterList.indexOf(e);

            if (index < 0)
            {
                // Not found in the masterList. Add to end of the list.
                index = masterList.size();
            }
        }
        catch (Exception e)
        {
            // Filtered is probably already at the end of the filtered list.
            index = masterList.size();
        }

        return index;
    }

    public static interface Filter<E>
    {
        public boolean include(E item);
    }
}
