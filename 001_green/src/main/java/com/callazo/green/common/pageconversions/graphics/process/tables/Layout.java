/*
 * Builds a rectangular grid of placeholders from a table's rows and cells, where a spanned cell
 * fills every slot it covers. It then merges nested tables into that grid and rewrites the table
 * from it. getInstance builds and checks the grid and asks the TableLayoutManager for the layout
 * of each unhandled nested table. It splices each nested layout's grid into the outer one, and
 * only then constructs the Layout. The constructor copies border settings onto the table and its
 * original cells in the TRANSFORMATION namespace, then replaces all table content with newly built
 * rows, so cloned cells carry those border attributes.
 */
package com.callazo.green.common.pageconversions.graphics.process.tables;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

class Layout
{
    /**
     * Shared helper for reading rows, cells and span attributes, used by the static grid-building
     * and nested-expansion steps.
     */
    private static final TableUtilities util = new TableUtilities();
    private Element table;
    /**
     * Rows of LayoutPlaceholder lists, padded to a common length with one slot per column; a cell
     * spanning r rows and c columns fills r times c slots that hold the same element.
     * expandNestedTables reads and temporarily reverses this field on nested layouts.
     */
    private List virtualTable;

    /**
     * Order matters: borders are written onto the original cells first, so the clones made by
     * completeAlteredTable inherit them.
     */
    private Layout(Element table, List virtualTable)
    {
        this.table = table;
        this.virtualTable = virtualTable;
        handleBorders();
        completeAlteredTable();
    }

    /**
     * Rejects null and non-table elements, then builds the grid and checks row lengths before and
     * after nested expansion. The expansion may call back into manager and build nested layouts
     * first. A failed check throws CJRuntimeException before this table's rows are rewritten.
     */
    static Layout getInstance(Element table, TableLayoutManager manager)
    {
        if(table == null)
        {
            throw new NullPointerException("null is not a valid table");
        }

        if(!"table".equals(InputElementUtilities.getExtendedElementName(table)))
        {
            throw new IllegalArgumentException("argument needs to be a table");
        }

        List virtualTable = buildVirtualTable(table);

        verifyStructure(virtualTable);

        // A fresh set for each top-level call; the recursion adds each merged nested table to it
        // so the table is not expanded twice.
        virtualTable = expandNestedTables(virtualTable, manager, new HashSet());

        verifyStructure(virtualTable);

        Layout layout = new Layout(table, virtualTable);
        return layout;
    }

    /**
     * StyleUtilities.findBorderValues yields the width at index 0 and the colour at index 1, and
     * nothing happens unless both are present. A width of "remove" deletes both transformation
     * border attributes, and any other width overwrites them, so style wins over the border
     * attribute handled earlier.
     */
    private void applyStyleBorderInformation(Element tableEntity)
    {
        String style = tableEntity.getAttributeValue("style");

        String[] borderInformation = StyleUtilities.findBorderValues(style);

        String borderWidth = borderInformation[0];

        String borderColor = borderInformation[1];

        if(borderWidth != null && borderColor != null)
        {
            if("remove".equals(borderWidth))
            {
                tableEntity.removeAttribute("border-color", InputElementUtilities.TRANSFORMATION);
                tableEntity.removeAttribute("border-width", InputElementUtilities.TRANSFORMATION);
            }
            else
            {
                tableEntity.setAttribute("border-color", borderColor, InputElementUtilities.TRANSFORMATION);
                tableEntity.setAttribute("border-width", borderWidth, InputElementUtilities.TRANSFORMATION);
            }
        }
    }

    /**
     * Takes the first present value of bordercolor, bordercolorlight and bordercolordark in that
     * order, or returns null if none is set; for example, bordercolorlight="red" with
     * bordercolordark="blue" yields red.
     */
    private String determineBorderColor(Element tableEntity)
    {
        String borderColor = tableEntity.getAttributeValue("bordercolor");

        if(borderColor == null)
        {
            String borderColorLight = tableEntity.getAttributeValue("bordercolorlight");

            String borderColorDark = tableEntity.getAttributeValue("bordercolordark");

            if(borderColorLight != null)
            {
                borderColor = borderColorLight;
            }
            else if(borderColorDark != null)
            {
                borderColor = borderColorDark;
            }
        }

        return borderColor;
    }

    /**
     * Applies three layers in order, each able to overwrite the last: the table's numeric border
     * attribute for the table and every selected cell, then the table's style, then each cell's
     * own colour attributes and style. It runs before the rows are rebuilt, so the XPath matches
     * the original cells.
     */
    private void handleBorders()
    {
        // Cells get this fixed width whatever the table's border value.
        final String SINGLE_CELL_BORDER_WIDTH = "1";

        XPath cellSelection = null;

        try
        {
            // Evaluated relative to the table, so only td and th children of its direct tr
            // children match; cells of nested tables are not matched.
            cellSelection = XPath.newInstance("tr/td | tr/th");
        }
        catch (JDOMException e)
        {
            // "should" never happen
            throw new CJRuntimeException(e.getMessage());
        }

        // check border property, one value applies to the table and all cells
        Attribute border = table.getAttribute("border");

        if(border != null)
        {
            try
            {
                // A non-integer value throws DataConversionException, which is caught below, so
                // this step adds nothing; a zero or negative value also adds nothing.
                int borderValue = border.getIntValue();

                if(borderValue > 0)
                {
                    String borderColor = determineBorderColor(table);

                    if(borderColor == null)
                    {
                        borderColor = StyleUtilities.BORDER_DEFAULT_COLOR;
                    }

                    // For example, border="2" with no colour attributes gives the table width 2
                    // and each cell width 1, all with the normalised default colour.
                    borderColor = StyleUtilities.findColorValue(borderColor);

                    table.setAttribute("border-width", String.valueOf(borderValue), InputElementUtilities.TRANSFORMATION);

                    table.setAttribute("border-color", borderColor, InputElementUtilities.TRANSFORMATION);

                    try
                    {
                        List cells = cellSelection.selectNodes(table);

                        for(Iterator iterator = cells.iterator(); iterator.hasNext();)
                        {
                            Element cell = (Element) iterator.next();

                            cell.setAttribute("border-width", SINGLE_CELL_BORDER_WIDTH, InputElementUtilities.TRANSFORMATION);
                            cell.setAttribute("border-color", borderColor, InputElementUtilities.TRANSFORMATION);
                        }
                    }
                    catch (JDOMException e)
                    {
                        // should never fail
                    }
                }
            }
            catch (DataConversionException e)
            {
                // don't really care if can't understand value
            }
        }

        // check style for border information
        applyStyleBorderInformation(table);

        try
        {
            // A cell's own colour replaces the transformation colour only when the cell already
            // has a transformation border-color, such as one set by the table border step;
            // otherwise only the cell's style can add a border here.
            List cells = cellSelection.selectNodes(table);

            for(Iterator cellIterator = cells.iterator(); cellIterator.hasNext();)
            {
                Element cell = (Element) cellIterator.next();

                String cellBorderColor = determineBorderColor(cell);
                Attribute transformationBorderColor = cell.getAttribute("border-color", InputElementUtilities.TRANSFORMATION);

                if(cellBorderColor != null && transformationBorderColor != null)
                {
                    transformationBorderColor.setValue(StyleUtilities.findColorValue(cellBorderColor));
                }

                applyStyleBorderInformation(cell);
            }
        }
        catch (JDOMException e)
        {
            // isn't fatal if this fails
        }
    }

    /**
     * Turns each grid row into a new tr. A written-out slot becomes a cell: a non-breaking-space
     * td when blank, otherwise a clone of the original cell with rowspan and colspan recounted
     * from the grid. A rowspan slot becomes a filler td. The remaining slots, which are a
     * colspan's extra columns in its first row, emit nothing. The table's whole content is then
     * replaced by these rows.
     */
    private void completeAlteredTable()
    {
        List newRows = new ArrayList();

        for(Iterator rowIter = virtualTable.iterator(); rowIter.hasNext();)
        {
            List placeholders = (List) rowIter.next();

            Element newRow = new Element("tr");

            newRows.add(newRow);

            for(Iterator placeholderIter = placeholders.iterator(); placeholderIter.hasNext();)
            {
                LayoutPlaceholder placeholder = (LayoutPlaceholder) placeholderIter.next();

                if(placeholder.isWrittenOut())
                {
                    Element cell;

                    if(placeholder.isBlank())
                    {
                        cell = new Element("td");
                        // Character 160 is a non-breaking space, so the generated cell is not
                        // empty.
                        cell.addContent(String.valueOf((char) 160));
                        // Storing the new td makes the slot non-blank, so when this grid is merged
                        // into an outer table the slot holds this td instead of counting as blank.
                        placeholder.addToPlace(cell);
                    }
                    else
                    {
                        Element originalCell = extractOriginalTableInformationFromCell(placeholder, newRow);

                        cell = (Element) originalCell.clone();

                        // Rowspan is the number of grid rows whose slot in this column holds the
                        // original cell; for example, a cell filling slots (0,0) and (1,0) gets 2.
                        cell.setAttribute("rowspan",
                                String.valueOf(computeRowspan(originalCell, virtualTable, placeholders.indexOf(placeholder))));

                        // Colspan counts the slots in this row that hold the cell; in grid row
                        // [A,A,B], cell A gets 2.
                        cell.setAttribute("colspan",
                                String.valueOf(computeColspan(originalCell, virtualTable, virtualTable.indexOf(placeholders))));
                    }
                    newRow.addContent(cell);
                }
                else if(placeholder.isForRowspan())
                {
                    if(!placeholder.isBlank())
                    {
                        // Called only to carry the original row's id onto the new row.
                        extractOriginalTableInformationFromCell(placeholder, newRow);
                    }

                    Element cell = new Element("td");
                    cell.addContent(String.valueOf((char) 160));
                    newRow.addContent(cell);
                }
            }
        }

        // Removes everything the table held, including any non-row content, before the rebuilt
        // rows are added.
        table.removeContent();

        table.addContent(newRows);
    }

    /**
     * Returns the slot's element and copies its parent row's id onto the new row if the new row
     * has none. When the new row already has an id, the second id is not copied but reported to
     * the audit log, because a new row built from several original rows keeps only one id.
     */
    private Element extractOriginalTableInformationFromCell(LayoutPlaceholder placeholder, Element newRow)
    {
        Element originalCell = placeholder.retrieveFromPlace();

        Element originalRow = (Element) originalCell.getParent();

        if(originalRow.getAttributeValue("id") != null)
        {
            if(newRow.getAttribute("id") == null)
            {
                newRow.setAttribute("id", originalRow.getAttributeValue("id"));
            }
            else
            {
                AuditManager.getInstance().addMessage(2,
                        "May_be_losing_conditional_expression_information");
            }
        }

        return originalCell;
    }

    /**
     * Returns 0 if the cell is absent from that row; rowIndex must lie within the grid.
     */
    private int computeColspan(Element cell, List virtualTable, int rowIndex)
    {
        int result = 0;

        List virtualRow = (List) virtualTable.get(rowIndex);

        for(Iterator iterator = virtualRow.iterator(); iterator.hasNext();)
        {
            LayoutPlaceholder placeholder = (LayoutPlaceholder) iterator.next();

            if(placeholder.contains(cell))
            {
                result++;
            }
        }

        return result;
    }

    /**
     * Expects every grid row to be long enough for columnIndex, which the equal-length rows of a
     * verified grid provide.
     */
    private int computeRowspan(Element cell, List virtualTable, int columnIndex)
    {
        int result = 0;

        for(Iterator iterator = virtualTable.iterator(); iterator.hasNext();)
        {
            List virtualRow = (List) iterator.next();

            LayoutPlaceholder placeholder = (LayoutPlaceholder) virtualRow.get(columnIndex);

            if(placeholder.contains(cell))
            {
                result++;
            }
        }

        return result;
    }

    /**
     * Combines every row length with bitwise AND and throws CJRuntimeException when the result
     * differs from the first row's length; for example, lengths 3 and 3 pass, while 3 and 2 give 2
     * and fail. A grid with no rows throws IndexOutOfBoundsException from get(0).
     */
    private static void verifyStructure(List virtualTable)
    {
        int startLength = ((List) virtualTable.get(0)).size();

        int tempLength = startLength;

        for(int i = 0; i < virtualTable.size(); i++)
        {
            tempLength &= ((List) virtualTable.get(i)).size();
        }

        if(tempLength != startLength)
        {
            throw new CJRuntimeException("virtual rows out of sync");
        }
    }

    /**
     * Places each cell into the first blank slot of its row and fills colspan times rowspan slots
     * to the right and below. Slots other than the cell's top-left are marked not written out, and
     * those in later rows are also marked as rowspan slots. Example: rows {A colspan=2 rowspan=2,
     * B} and {C} give [A,A,B] and [A,A,C], where only the first A, B and C are written out.
     */
    private static List buildVirtualTable(Element table)
    {
        List virtualTable = new ArrayList();

        List rows = util.getInputRows(table);

        int rowCount = rows.size();

        boolean ignoreColspan = false;

        // With a single row colspan is forced to 1, so each cell takes exactly one slot.
        if(rowCount == 1)
        {
            ignoreColspan = true;
        }

        for(int i = 0; i < rowCount; i++)
        {
            virtualTable.add(new ArrayList());
        }

        // table may have variable lengths of cells between rows, this will cause "shifting" problems
        // so to avoid this currentMaxCellCount is maintained to assure
        // every row has the same number of cells
        int currentMaxCellCount = 0;

        for(int currentRowIndex = 0; currentRowIndex < rowCount; currentRowIndex++)
        {
            List currentVirtualRow = (List) virtualTable.get(currentRowIndex);

            Element currentRow = (Element) rows.get(currentRowIndex);

            List cells = util.getInputCells(currentRow);

            for(int currentCellIndex = 0; currentCellIndex < cells.size(); currentCellIndex++)
            {
                Element currentCell = (Element) cells.get(currentCellIndex);

                // colspan
                int colspan = ignoreColspan ? 1 : util.getColumnSpan(currentCell);

                // Rowspan is clipped to the rows that remain; for example, rowspan 5 on the second
                // of three rows becomes 2, so the loop never indexes past the grid.
                int rowspan = Math.min(util.getRowSpan(currentCell), rowCount - currentRowIndex);

                // have to find the first spot/blank placeholder and place element at that point
                int virtualCellIndex = findFirstBlankPlace(currentVirtualRow);

                for(int colCounter = 0; colCounter < colspan; colCounter++)
                {
                    for(int rowCounter = 0; rowCounter < rowspan; rowCounter++)
                    {
                        List tempVirtualRow = (List) virtualTable.get(rowCounter + currentRowIndex);

                        // When the target row is shorter than the column reached, it is padded
                        // with blank slots up to this cell's last column, so the slot is then
                        // fetched below.
                        if(tempVirtualRow.size() < (virtualCellIndex + colCounter))
                        {
                            fillWithPlaceholders(tempVirtualRow,
                                    (virtualCellIndex + colspan) - tempVirtualRow.size());
                        }

                        LayoutPlaceholder placeHolder = null;

                        if((virtualCellIndex + colCounter) < tempVirtualRow.size())
                        {
                            placeHolder = (LayoutPlaceholder) tempVirtualRow.get(virtualCellIndex + colCounter);
                        }
                        else
                        {
                            // Reached only when the row ends exactly at the target column, so
                            // appending puts the slot at the right index.
                            placeHolder = new LayoutPlaceholder();

                            tempVirtualRow.add(placeHolder);
                        }

                        // A slot that already holds a cell is overwritten, because
                        // LayoutPlaceholder keeps one element.
                        placeHolder.addToPlace(currentCell);

                        if(colCounter > 0 || rowCounter > 0)
                        {
                            placeHolder.setWrittenOut(false);

                            if(rowCounter > 0)
                            {
                                placeHolder.setForRowspan(true);
                            }
                        }
                    }
                }
            }

            // Keeps the rows equal in length: a short row is padded to the widest length so far,
            // and a row that sets a new maximum pads every earlier row to it; for example, row
            // lengths 2 then 4 give row 0 two blank slots.
            currentMaxCellCount =  Math.max(currentMaxCellCount, currentVirtualRow.size());

            if(currentVirtualRow.size() < currentMaxCellCount)
            {
                fillWithPlaceholders(currentVirtualRow, currentMaxCellCount - currentVirtualRow.size());
            }
            else
            {
                for(int followIndex = 0; followIndex < currentRowIndex; followIndex++)
                {
                    List previousVirtualRow = (List) virtualTable.get(followIndex);

                    fillWithPlaceholders(previousVirtualRow, currentMaxCellCount - previousVirtualRow.size());
                }
            }
        }

        return virtualTable;
    }

    /**
     * Returns the index of the first blank slot, or the row length when there is none, which is
     * the append position; an empty row gives 0.
     */
    private static int findFirstBlankPlace(List virtualRow)
    {
        final int START_VALUE = -1;

        int position = START_VALUE;

        for(int index = 0; position == START_VALUE && index < virtualRow.size(); index++)
        {
            LayoutPlaceholder placeholder = (LayoutPlaceholder) virtualRow.get(index);

            if(placeholder.isBlank())
            {
                position = index;
            }
        }

        return position == START_VALUE ? virtualRow.size() : position;
    }

    /**
     * A quantity of zero or less adds nothing.
     */
    private static void fillWithPlaceholders(List virtualRow, int quantity)
    {
        for(int i = 0; i < quantity; i++)
        {
            virtualRow.add(new LayoutPlaceholder());
        }
    }

    /**
     * Reverses each row and then the row order, turning the grid 180 degrees in place; applying it
     * twice restores the original, which expandNestedTables relies on.
     */
    private static void reverseVirtualTable(List virtualTable)
    {
        for(Iterator iterator = virtualTable.iterator(); iterator.hasNext();)
        {
            Collections.reverse((List) iterator.next());
        }

        Collections.reverse(virtualTable);
    }

    /**
     * Returns a new grid in which row normalizationRow is repeated rowsToAppend + 1 times and
     * column normalizationColumn colsToAppend + 1 times; negative amounts leave the size
     * unchanged. For example, 3 rows with rowsToAppend 2 at row 1 give rows 0, 1, 1, 1, 2. Only
     * the last copy in both directions keeps the written-out flag, and every row copy but the last
     * becomes a rowspan slot. Callers pass a reversed grid, so that last copy becomes the top-left
     * one once the grid is reversed back.
     */
    private static List normalizeVirtualTable(int rowsToAppend,
                                             int colsToAppend,
                                             int normalizationRow,
                                             int normalizationColumn,
                                             List virtualTable)
    {
        int oldRowCount = virtualTable.size();

        List newVirtualTable = new ArrayList();

        for(int newRowCount = 0; newRowCount < Math.max(oldRowCount + rowsToAppend, oldRowCount); newRowCount++)
        {
            newVirtualTable.add(new ArrayList());
        }

        Set cellsWithAdjustedRows = new HashSet();

        Set cellsWithAdjustedColumns = new HashSet();

        int newVirtualRowsCurrentRow = 0;

        for(int i = 0; i < oldRowCount; i++)
        {
            List virtualRow = (List) virtualTable.get(i);

            int rowsToPlace = i == normalizationRow ? Math.max(1, rowsToAppend + 1) : 1;

            for(int j = 0; j < virtualRow.size(); j++)
            {
                LayoutPlaceholder placeHolder = (LayoutPlaceholder) virtualRow.get(j);

                int colsToPlace = j == normalizationColumn ? Math.max(1, colsToAppend + 1) : 1;

                for(int m = 0; m < rowsToPlace; m++)
                {
                    List currentNewVirtualRow = (List) newVirtualTable.get(newVirtualRowsCurrentRow + m);

                    for(int n = 0; n < colsToPlace; n++)
                    {
                        LayoutPlaceholder copy = new LayoutPlaceholder(placeHolder);
                        copy.setWrittenOut(m == rowsToPlace - 1 && n == colsToPlace - 1 ? placeHolder.isWrittenOut() : false);
                        copy.setForRowspan(placeHolder.isForRowspan() || m != rowsToPlace - 1);
                        currentNewVirtualRow.add(copy);
                    }
                }

                // Widens the original cells' span attributes by the number of rows and columns
                // added.
                placeHolder.adjustRowspan(rowsToPlace - 1, cellsWithAdjustedRows);

                placeHolder.adjustColspan(colsToPlace - 1, cellsWithAdjustedRows);
            }

            newVirtualRowsCurrentRow += rowsToPlace;
        }

        return newVirtualTable;
    }

    /**
     * Works on the grid turned 180 degrees, so the first slot found holding an unhandled nested
     * table is the bottom-right corner of that cell's span. The outer grid grows at that corner,
     * and the reversed nested grid is written from there, covering the whole enlarged span. The
     * method recurses on the merged grid until no unhandled nested table remains, then returns the
     * grid in normal orientation.
     */
    private static List expandNestedTables(List virtualTables, TableLayoutManager manager, Set handledNestedTableSet)
    {
        reverseVirtualTable(virtualTables);

        int nestedTableRowIndex = -1;

        int nestedTableCellIndex = -1;

        Layout nestedTableLayout = null;

        // Both loop conditions stop the scan once a table is found; only direct table children of
        // a cell count, and when there are several only the first is used.
        for(int i = 0; nestedTableRowIndex == -1 && i < virtualTables.size(); i++)
        {
            List virtualRow = (List) virtualTables.get(i);

            for(int j = 0; nestedTableCellIndex == -1 && j < virtualRow.size(); j++)
            {
                LayoutPlaceholder placeholder = (LayoutPlaceholder) virtualRow.get(j);

                if(!placeholder.isBlank())
                {
                    Element cell = placeholder.retrieveFromPlace();

                    List nestedTables = cell.getChildren("table");

                    if(nestedTables.size() > 0)
                    {
                        if(nestedTables.size() > 1)
                        {
                            AuditManager.getInstance().addMessage(3,
                                    "multiple_nested_tables_in_cell");
                        }

                        Element nestedTable = (Element) nestedTables.get(0);

                        if(!handledNestedTableSet.contains(nestedTable))
                        {
                            // May build and cache the nested table's own Layout, which expands its
                            // own nested tables and rewrites its rows first.
                            nestedTableLayout = manager.initProcessing(nestedTable);

                            nestedTableRowIndex = i;

                            nestedTableCellIndex = j;
                        }
                    }
                }
            }
        }

        if(nestedTableLayout == null)
        {    
            reverseVirtualTable(virtualTables);

            return virtualTables;
        }

        List newVirtualTable = new ArrayList();

        int oldRowCount = virtualTables.size();

        Element cellContainingNestedTable = ((LayoutPlaceholder) ((List) virtualTables.get(nestedTableRowIndex)).get(nestedTableCellIndex)).retrieveFromPlace();

        // Spans are clipped to the grid as in buildVirtualTable.
        int oldRowspan = Math.min(util.getRowSpan(cellContainingNestedTable), oldRowCount - nestedTableRowIndex);

        int oldColspan = Math.min(util.getColumnSpan(cellContainingNestedTable), ((List) virtualTables.get(0)).size() - nestedTableCellIndex);

        // Positive values mean the nested table is larger than the cell and the outer grid must
        // grow; for example, a 1x1 cell holding a 2x3 nested table gives rowsToAppend 1 and
        // colsToAppend 2.
        int rowsToAppend = nestedTableLayout.virtualTable.size() - oldRowspan;

        int colsToAppend = ((List) nestedTableLayout.virtualTable.get(0)).size() - oldColspan;

        newVirtualTable.addAll(normalizeVirtualTable(rowsToAppend,
                colsToAppend,
                nestedTableRowIndex,
                nestedTableCellIndex,
                virtualTables));

        // Reversed so that its origin lines up with the corner found in the reversed outer grid.
        reverseVirtualTable(nestedTableLayout.virtualTable);

        List newNestedVirtualTable = new ArrayList();

        // Any negative amount takes the normalize branch, where only the negative amounts stretch
        // the nested grid at reversed row and column 0, its original last row and column. For
        // example, a 2x2 cell holding a 1x1 table gives -1 and -1 and stretches the nested grid to
        // 2x2.
        if(rowsToAppend >= 0 && colsToAppend >= 0)
        {
            // if at least as big as the old table's cell being replaced then don't normalize just copy directly
            newNestedVirtualTable.addAll(nestedTableLayout.virtualTable);
        }
        else
        {
            // stretch the nested table to at least the size of the replaced cell
            newNestedVirtualTable.addAll(normalizeVirtualTable(rowsToAppend < 0 ? Math.abs(rowsToAppend) : 0,
                    colsToAppend < 0 ? Math.abs(colsToAppend) : 0,
                    0,
                    0,
                    nestedTableLayout.virtualTable));
        }

        // merge contents of both tables together
        for(int i = 0; i < newNestedVirtualTable.size(); i++)
        {
            // Overwrites outer slots from the corner onward; the sizing above makes the outer grid
            // at least as large as the nested one from that point.
            List currentNewVirtualRow = (List) newVirtualTable.get(nestedTableRowIndex + i);

            List currentNestedVirtualRow = (List) newNestedVirtualTable.get(i);

            for(int j = 0; j < currentNestedVirtualRow.size(); j++)
            {
                currentNewVirtualRow.set(nestedTableCellIndex + j, currentNestedVirtualRow.get(j));
            }
        }

        // Restores the grid of the nested layout, which the manager keeps cached, to its normal
        // orientation.
        reverseVirtualTable(nestedTableLayout.virtualTable);

        reverseVirtualTable(newVirtualTable);

        // Marks the nested table so the recursive call skips it.
        handledNestedTableSet.add(nestedTableLayout.table);

        return expandNestedTables(newVirtualTable, manager, handledNestedTableSet);
    }
}
