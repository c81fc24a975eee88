/*
 * One slot of a layout grid, holding at most one table cell element and two flags. The flags tell
 * the table rebuild whether the slot emits the cell itself, a rowspan filler, or nothing.
 * addToPlace drops any held element before pushing, so the stack never holds more than one, and a
 * copy refers to the same element as its original.
 */
package com.callazo.green.common.pageconversions.graphics.process.tables;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

class LayoutPlaceholder
{
    private Stack placeHoldings = new Stack();

    /**
     * Starts true, so a new or padding slot is emitted unless the grid builder clears the flag.
     */
    private boolean isWrittenOut = true;

    private boolean forRowspan = false;

    public LayoutPlaceholder()
    {
    }

    public LayoutPlaceholder(LayoutPlaceholder original)
    {
        this.placeHoldings.addAll(original.placeHoldings);
        this.isWrittenOut = original.isWrittenOut();
        this.forRowspan = original.isForRowspan();
    }

    public void addToPlace(Element cell)
    {
        if(!placeHoldings.isEmpty())
        {
            placeHoldings.pop();
            // Replacing a held cell happens when spans from different cells overlap in one slot.
            System.out.println("Found overridding colspan");
        }
        placeHoldings.push(cell);
    }

    public boolean isBlank()
    {
        return placeHoldings.isEmpty();
    }

    public Element retrieveFromPlace()
    {
        // Throws EmptyStackException on a blank slot, so call isBlank first.
        return (Element) placeHoldings.peek();
    }

    public boolean isWrittenOut()
    {
        return isWrittenOut;
    }

    public void setWrittenOut(boolean writtenOut)
    {
        isWrittenOut = writtenOut;
    }

    public boolean isForRowspan()
    {
        return forRowspan;
    }

    public void setForRowspan(boolean forRowspan)
    {
        this.forRowspan = forRowspan;
    }

    public boolean doesContainNestedTable()
    {
        if(!isBlank())
        {
            boolean result = false;

            for(Iterator iterator = placeHoldings.iterator(); !result && iterator.hasNext();)
            {
                Element cell = (Element) iterator.next();

                try
                {
                    // Matches only table elements that are direct children of the cell.
                    result = !XPath.selectNodes(cell, "table").isEmpty();
                }
                catch (JDOMException e)
                {
                    // should not happen
                }
            }

            return result;
        }
        else
        {
            return false;
        }
    }

    public void adjustRowspan(int rowsToPlace, Set cellsWithAdjustedRows)
    {
        adjustSpanAttribute("rowspan", rowsToPlace, cellsWithAdjustedRows);
    }

    public void adjustColspan(int colsToPlace, Set cellsWithAdjustedColumns)
    {
        adjustSpanAttribute("colspan", colsToPlace, cellsWithAdjustedColumns);
    }

    /**
     * Adds newValue to the current attribute value, read as 1 when absent, for each held cell that
     * is not in adjustedCellSet; this method only reads the set and never adds to it. For example,
     * rowspan 2 with newValue 3 becomes 5.
     */
    private void adjustSpanAttribute(String attribute, int newValue, Set adjustedCellSet)
    {
        for(Iterator iterator = placeHoldings.iterator(); iterator.hasNext();)
        {
            Element cell = (Element) iterator.next();

            int oldValue = new TableUtilities().getIntAttributeValue(cell, attribute, 1);

            if(!adjustedCellSet.contains(cell))
            {
                cell.setAttribute(attribute, String.valueOf(newValue + oldValue));
            }
        }
    }

    public boolean contains(Element cell)
    {
        return placeHoldings.contains(cell);
    }
}
