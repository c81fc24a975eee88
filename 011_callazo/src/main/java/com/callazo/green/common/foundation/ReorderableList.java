package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A list whose elements can be moved one place up (before) or down (after). A group of elements
 * moves as a block: an element whose neighbour in the direction of the move is also being moved,
 * and could not move, stays where it is.
 */
public class ReorderableList<E> extends ArrayList<E>
{
    public ReorderableList()
    {
    }

    public ReorderableList(Collection<? extends E> c)
    {
        super(c);
    }

    /**
     * @return false if the element is first or not in the list
     */
    public boolean moveBefore(E element)
    {
        return moveBefore(Collections.singletonList(element)) > 0;
    }

    /**
     * @return false if the element is last or not in the list
     */
    public boolean moveAfter(E element)
    {
        return moveAfter(Collections.singletonList(element)) > 0;
    }

    /**
     * Moves each of the elements one place towards the start.
     *
     * @return how many of them moved
     */
    public int moveBefore(List<E> elements)
    {
        int moved = 0;
        // Scans from the start so that a block moves whole. Moving b and c in [a, b, c, d] swaps b
        // past a, then c past a, giving [b, c, a, d].
        for (int i = 1; i < size(); i++)
        {
            // Membership goes by contains, so equals decides and every equal copy in this list
            // moves.
            if (elements.contains(get(i)) && !elements.contains(get(i - 1)))
            {
                Collections.swap(this, i, i - 1);
                moved++;
            }
        }
        return moved;
    }

    /**
     * Moves each of the elements one place towards the end.
     *
     * @return how many of them moved
     */
    public int moveAfter(List<E> elements)
    {
        int moved = 0;
        // Scans from the end, the mirror of moveBefore, so a block touching the last element stays
        // put.
        for (int i = size() - 2; i >= 0; i--)
        {
            if (elements.contains(get(i)) && !elements.contains(get(i + 1)))
            {
                Collections.swap(this, i, i + 1);
                moved++;
            }
        }
        return moved;
    }
}
