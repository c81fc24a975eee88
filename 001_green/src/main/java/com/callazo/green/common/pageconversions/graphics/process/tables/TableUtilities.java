package com.callazo.green.common.pageconversions.graphics.process.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Helpers for the html tables of the source page and the tables of the output: rows, cells and
 * their spans, and the recognition of panel tables (3x3 tables whose border cells frame a middle
 * cell).
 */
public class TableUtilities
{
    /**
     * Background images of the nine panel parts, indexed [row][col] like the panel itself; the
     * paths start at the webroot.
     */
    public static final String[][] BACKGROUND_VALUES = new String[][] {
        {"/_common/lvl5/graphics/panel/top_left.gif", "/_common/lvl5/graphics/panel/top.gif", "/_common/lvl5/graphics/panel/top_right.gif"},
        {"/_common/lvl5/graphics/panel/left.gif", "/_common/lvl5/graphics/panel/center.gif", "/_common/lvl5/graphics/panel/right.gif"},
        {"/_common/lvl5/graphics/panel/bottom_left.gif", "/_common/lvl5/graphics/panel/bottom.gif", "/_common/lvl5/graphics/panel/bottom_right.gif"}};

    /**
     * @return the tr elements of the table, including those inside thead, tbody and tfoot
     */
    public List getInputRows(Element table)
    {
        // Rows nested in thead, tbody or tfoot are collected in document order. Nested tables are
        // not entered, since a table child matches neither case.
        List rows = new ArrayList();
        for (Iterator iterator = table.getChildren().iterator(); iterator.hasNext();)
        {
            Element child = (Element) iterator.next();
            String name = InputElementUtilities.getExtendedElementName(child);
            if (InputElementUtilities.TR.equals(name))
                rows.add(child);
            else if ("thead".equals(name) || "tbody".equals(name) || "tfoot".equals(name))
                rows.addAll(getInputRows(child));
        }
        return rows;
    }

    /**
     * @return the td and th elements of the row
     */
    public List getInputCells(Element row)
    {
        List cells = new ArrayList();
        for (Iterator iterator = row.getChildren().iterator(); iterator.hasNext();)
        {
            Element child = (Element) iterator.next();
            // Any other child, such as a nested table or a form element, is skipped.
            String name = InputElementUtilities.getExtendedElementName(child);
            if (InputElementUtilities.TD.equals(name) || InputElementUtilities.TH.equals(name))
                cells.add(child);
        }
        return cells;
    }

    public int getColumnSpan(Element cell)
    {
        // A missing or invalid colspan counts as 1.
        return getIntAttributeValue(cell, "colspan", 1);
    }

    public int getRowSpan(Element cell)
    {
        return getIntAttributeValue(cell, "rowspan", 1);
    }

    /**
     * @return the attribute as a positive number, or defaultValue when it is missing or not one
     */
    public int getIntAttributeValue(Element element, String attribute, int defaultValue)
    {
        String value = element.getAttributeValue(attribute);
        // isSpanValid has already parsed the value, so this parse cannot throw. " 2 " gives 2,
        // while "0", "-1" or "abc" give defaultValue.
        return isSpanValid(value) ? Integer.parseInt(value.trim()) : defaultValue;
    }

    /**
     * @return true if the span is a whole number of at least 1
     */
    public boolean isSpanValid(String span)
    {
        if (span == null)
            return false;
        try
        {
            // A number beyond the int range throws here and so counts as invalid.
            return Integer.parseInt(span.trim()) >= 1;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * @param outputRows the content of an output table (row elements; other content is skipped)
     * @return the largest sum of the column-span of the cells of one row
     */
    public int computeMaxOutputTableColCount(List outputRows)
    {
        // An empty list gives 0.
        int max = 0;
        for (Iterator rows = outputRows.iterator(); rows.hasNext();)
        {
            Object row = rows.next();
            // Text and other non-element content is skipped.
            if (!(row instanceof Element))
                continue;
            int count = 0;
            // Only "cell" children count. Cells with column-spans 2 and 1 make the row 3 wide.
            for (Iterator cells = ((Element) row).getChildren("cell").iterator(); cells.hasNext();)
                count += getIntAttributeValue((Element) cells.next(), "column-span", 1);
            max = Math.max(max, count);
        }
        return max;
    }

    /**
     * A panel table has three rows of three cells, none spanning, and every border cell holds
     * nothing but an image or is empty.
     */
    public boolean isTablePanel(Element table)
    {
        List rows = getInputRows(table);
        // Rows inside thead, tbody and tfoot are counted too, after flattening.
        if (rows.size() != 3)
            return false;
        for (int row = 0; row < 3; row++)
        {
            List cells = getInputCells((Element) rows.get(row));
            if (cells.size() != 3)
                return false;
            for (int col = 0; col < 3; col++)
            {
                Element cell = (Element) cells.get(col);
                if (getColumnSpan(cell) != 1 || getRowSpan(cell) != 1)
                    return false;
                // Only the middle cell (row 1, col 1) may hold any content.
                if ((row != 1 || col != 1) && !isImageOnly(cell))
                    return false;
            }
        }
        return true;
    }

    /**
     * @return the middle cell of a panel table (second cell of the second row)
     */
    public Element getMiddlePanelCell(Element table)
    {
        // The table must already have passed isTablePanel. Otherwise the lookups throw
        // IndexOutOfBoundsException.
        return (Element) getInputCells((Element) getInputRows(table).get(1)).get(1);
    }

    /**
     * @return true if the cell's only element child is an image
     */
    public boolean hasImageChildPanelPart(Element cell)
    {
        List children = cell.getChildren();
        // JDOM's getChildren lists element children only, so text beside the single image does not
        // disqualify the cell.
        return children.size() == 1 && InputElementUtilities.IMG.equals(InputElementUtilities.getExtendedElementName((Element) children.get(0)));
    }

    private boolean isImageOnly(Element cell)
    {
        // Empty here means no element children. The cell may still hold text.
        return cell.getChildren().isEmpty() || hasImageChildPanelPart(cell);
    }
}
