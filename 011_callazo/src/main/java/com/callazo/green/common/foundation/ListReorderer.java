package com.callazo.green.common.foundation;

import java.util.List;

/**
 * Moves elements within a list.
 */
public class ListReorderer
{
    /**
     * Moves element to index, an index into the list as it is before the move; for example with
     * [a, b, c], moveTo(list, a, 2) gives [b, a, c]. Does nothing if element is not in the list.
     */
    public static <E> void moveTo(List<E> list, E element, int index)
    {
        int from = list.indexOf(element);
        if (from < 0)
            return;
        list.remove(from);
        // Removing the element shifted every later index down by one, so a target past it moves
        // down too.
        if (index > from)
            index--;
        // A target past the end appends the element rather than throwing.
        list.add(Math.min(index, list.size()), element);
    }
}
