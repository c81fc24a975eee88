/*
 * Renders a block of worksheet cells as HTML table markup, with an int bit mask of flags choosing
 * which attributes and inline styles are emitted. The public write methods call writeTable, which
 * checks the bounds, opens the table tag and walks each sheet. writeSheet visits each row of
 * nonzero height, and writeRow opens a tr and turns each column, or each run of merged columns,
 * into one td through writeCol. writeStyle assembles alignment and CSS from the cell's format.
 * writeTable stores the book in a field that the sheet and row helpers read, so it must run before
 * them, and each public write closes the table itself.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJIO;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.GRObject;
import com.f1j.ss.GRObjectPos;
import com.f1j.ss.SheetImpl;
import com.f1j.util.F1Exception;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes ranges of a workbook as HTML tables, with the formatting that is emitted controlled by flags.
 */
public class ImprovedHTMLWriter
{
    /**
     * Single-bit flags that can be OR-ed together; with NONE the output is bare table, tr and td
     * tags around the raw cell text, apart from any class names.
     */
    public static final int NONE = 0x0000;
    public static final int VALUE_FORMATS = 0x0001;
    public static final int BORDER_TAG = 0x0002;
    public static final int HEIGHT_TAG = 0x0004;
    public static final int WIDTH_TAG = 0x0008;
    public static final int BGCOLOR_TAG = 0x0010;
    public static final int FONT_TAG = 0x0020;
    public static final int COLSPAN_TAG = 0x0040;
    public static final int ALIGN_TAG = 0x0080;
    public static final int VALIGN_TAG = 0x0100;
    public static final int SHOW_GRIDS = 0x0200;
    /**
     * ALL is 0x01ff, which sets every bit from VALUE_FORMATS through VALIGN_TAG but not SHOW_GRIDS
     * at 0x0200; DEFAULT clears BORDER_TAG from it, giving 0x01fd.
     */
    public static final int ALL = 0x01ff;
    public static final int DEFAULT = ALL & ~BORDER_TAG;

    /**
     * Any one of these flags makes writeStyle open a style attribute; with only WIDTH_TAG set on a
     * colspan cell the attribute comes out empty, as style="".
     */
    private static final int STYLE_TAGS = WIDTH_TAG | BGCOLOR_TAG | BORDER_TAG | FONT_TAG;

    private int flags = DEFAULT;
    /**
     * Replaced by writeStyle for each cell it styles.
     */
    private CellFormat cellFormat;
    /**
     * Set by writeTable; writeSheet and writeRow read it, so they depend on writeTable having run
     * first.
     */
    private BookImpl bookImpl = null;

    /**
     * Class names written on the table, tr and td tags; an empty string leaves the class attribute
     * out.
     */
    private String tableClass = "";
    private String rowClass = "";
    private String colClass = "";

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int val)
    {
        flags = val;
    }

    /**
     * Every sheet from startSheet to endSheet goes into the same table with the same row and
     * column bounds; the closing tag and the flush follow here because writeTable only opens the
     * table.
     */
    public void write(Book book, int startSheet, int startRow, int startCol, int endSheet, int endRow, int endCol, Writer writer) throws F1Exception, IOException
    {
        writeTable(book, startSheet, startRow, startCol, endSheet, endRow, endCol, writer);
        writer.write("</table>\r\n");
        writer.flush();
    }

    /**
     * Each non-empty sheet gets its own table, opened and closed. A workbook with no non-empty
     * sheets writes no table.
     */
    public void write(Book book, Writer writer) throws F1Exception, IOException
    {
        int sheetCount = book.getSheetCount();
        for (int i = 0; i < sheetCount; i++)
        {
            SheetImpl sheetImpl = (SheetImpl) book.getSheet(i);
            if (sheetImpl.isEmpty())
            {
                continue;
            }
            // The range asked for starts at row 0 and column 0 and ends at the sheet's last row
            // and column.
            int maxRows = sheetImpl.getLastRow();
            int maxCols = sheetImpl.getLastCol();

            writeTable(book, i, 0, 0, i, maxRows, maxCols, writer);
            writer.write("</table>\r\n");
        }

        writer.flush();
    }

    private void writeTable(Book book, int startSheet, int startRow, int startCol, int endSheet, int endRow, int endCol, Writer writer) throws IOException, F1Exception
    {
        // Rejects negative starts, reversed ranges and ends beyond the fixed row and column limits
        // before anything is written, so a bad range produces no partial output.
        if (startRow < 0 || endRow > 0x40000000 ||
            startCol < 0 || endCol > 0x00008000 ||
            startRow > endRow || startCol > endCol)
        {
            throw new F1Exception((short) 7);    // Display #REF
        }

        // The cast requires a BookImpl; any other Book implementation fails here with a
        // ClassCastException.
        bookImpl = (BookImpl) book;
        StringBuffer buff = new StringBuffer("<table");
        if ((flags & BORDER_TAG) != 0)
        {
            buff.append(" border=1");
        }
        if (!tableClass.equals(""))
        {
            buff.append(" class=\"");
            buff.append(tableClass);
            buff.append("\"");
        }
        buff.append(">\r\n");
        writer.write(buff.toString());

        // Advances the startSheet parameter itself; each sheet's rows follow the previous sheet's
        // inside the same table.
        for (; startSheet <= endSheet; startSheet++)
        {
            writeSheet(startSheet, startRow, startCol, endRow, endCol, writer);
        }
    }

    private void writeSheet(int sheetNumber, int row1, int col1, int row2, int col2, Writer writer) throws IOException, F1Exception
    {
        SheetImpl sheetImpl = (SheetImpl) bookImpl.getSheet(sheetNumber);
        RangeObject ro = new RangeObject(sheetImpl, row1, col1, row2, col2);
        for (int rowNum = ro.getRow1(); rowNum <= ro.getRow2(); rowNum++)
        {
            // Rows whose height is zero produce no tr at all.
            if (sheetImpl.getRowHeight(rowNum) != 0)
            {
                writeRow(sheetImpl, rowNum, ro.getCol1(), ro.getCol2(), writer);
            }
        }
    }

    private void writeRow(SheetImpl sheetImpl, int row, int col1, int col2, Writer writer) throws IOException, F1Exception
    {
        StringBuffer buff = new StringBuffer("   <tr");
        if (!rowClass.equals(""))
        {
            buff.append(" class=\"");
            buff.append(rowClass);
            buff.append("\"");
        }
        // The row height divided by 20 with integer division gives whole points, so 300 becomes
        // 15pt and 290 becomes 14pt.
        if ((flags & HEIGHT_TAG) > 0)
        {
            buff.append(" style=\"height: ");
            buff.append(sheetImpl.getRowHeight(row) / 20);
            buff.append("pt; \"");
        }
        buff.append(" >\r\n");
        writer.write(buff.toString());
        // With colspans enabled the loop index can jump past a merged run, so each column is
        // written at most once.
        for (int colNum = col1; colNum <= col2; colNum++)
        {
            if ((flags & ImprovedHTMLWriter.COLSPAN_TAG) == 0)
            {	// if no colspans allowed, just write the column
                writeCol(sheetImpl, row, colNum, writer);
            } else
            {					// if colspan allowed, see if we need to make one
                int thisCol = colNum;
                int sheetNumber = sheetImpl.getSheetNumber();
                CellFormat cf = bookImpl.getCellFormat(sheetNumber, row, colNum, sheetNumber, row, colNum);
                if (!cf.isMergeCells())
                {	// cell is just a cell
                    writeCol(sheetImpl, row, colNum, writer);
                } else
                {							// cell is part of a merge cell
                    // Reads the format column by column and post-increments thisCol, so when the
                    // loop stops thisCol is two past the last merged column found; for merged
                    // columns 4 and 5 followed by an unmerged 6, the reads are 4, 5 and 6 and
                    // thisCol ends at 7.
                    while (cf.isMergeCells() && thisCol <= col2)
                    {
                        cf = bookImpl.getCellFormat(sheetNumber, row, thisCol, sheetNumber, row, thisCol++);
                    }

                    // Stepping back two gives the last merged column, 5 in that example; if the
                    // cell is still merged when the loop stops, it stopped on the col2 bound and
                    // the span is cut off at col2. Setting colNum to that column lets the for loop
                    // resume just after the span.
                    thisCol = cf.isMergeCells() ? col2 : thisCol - 2;
                    writeCol(sheetImpl, row, colNum, thisCol, writer);
                    colNum = thisCol;
                }
            }
        }
        writer.write("   </tr>\r\n");
    }

    private void writeCol(SheetImpl sheetImpl, int row, int col, Writer writer) throws IOException, F1Exception
    {
        writeCol(sheetImpl, row, col, col, writer);
    }

    /**
     * Style and text always come from the first column of the span; the other merged columns only
     * add to the colspan count.
     */
    private void writeCol(SheetImpl sheetImpl, int row, int col1, int col2, Writer writer) throws IOException, F1Exception
    {
        StringBuffer buff = new StringBuffer("      <td");
        boolean inColspan = false;

        if (!colClass.equals(""))
        {
            buff.append(" class=\"");
            buff.append(colClass);
            buff.append("\"");
        }

        // The span counts both ends, so columns 3 to 5 give colspan="3"; inColspan then keeps
        // writeStyle from writing one column's width for the wider cell.
        if (col2 > col1 && (flags & COLSPAN_TAG) > 0)
        {
            buff.append(" colspan=\"");
            buff.append((col2 - col1) + 1);
            buff.append("\"");
            inColspan = true;
        }

        buff.append(writeStyle(sheetImpl, row, col1, inColspan));
        buff.append(" >\r\n");
        writer.write(buff.toString());

        String output;
        // VALUE_FORMATS picks the displayed, number-formatted text; without it the cell's raw text
        // is used.
        if ((flags & VALUE_FORMATS) == VALUE_FORMATS)
        {
            output = sheetImpl.getFormattedText(row, col1);
        } else
        {
            output = sheetImpl.getText(row, col1);
        }
		
		/* Escape ampersand and < symbols to proper HTML markup
		/* to prevent system error strings from appearing as 
		/* unrecognized HTML tags
		 */
        if (output == null || output.length() == 0 || output.equals(" "))
        {
            // Null, empty and a lone space all become a single &nbsp;, so the td is never left
            // empty.
            output = "&nbsp;";
        } else
        {
            // Escaping has to happen before makeNonBreaking, or the & in each &nbsp; would be
            // escaped as well.
            output = CJIO.xml(output);

            // Replace spaces with non-breaking spaces so the text is not wrapped.
            output = makeNonBreaking(output);
        }
        writer.write(output);
        writer.write("\r\n      </td>\r\n");
    }

    /**
     * Builds the attribute text for one cell from the format of the cell at row and col: align,
     * valign and a style attribute, each only when its flag is set.
     */
    private String writeStyle(SheetImpl sheetImpl, int row, int col, boolean isColspan) throws F1Exception
    {
        StringBuffer buff = new StringBuffer();

        int sheetNumber = sheetImpl.getSheetNumber();
        Book book = sheetImpl.getBook();
        cellFormat = book.getCellFormat(sheetNumber, row, col, sheetNumber, row, col);

        if ((flags & ALIGN_TAG) != 0)
        {
            buff.append(" align=\"");
            // Code 3 maps to right, and 2 and 6 to center; any other value is written as left.
            switch (cellFormat.getHorizontalAlignment())
            {
                case 3:
                    buff.append("right");
                    break;
                case 2:
                case 6:
                    buff.append("center");
                    break;
                default:
                    buff.append("left");
                    break;
            }
            buff.append("\" ");
        }

        if ((flags & VALIGN_TAG) != 0)
        {
            buff.append(" valign=\"");
            // Codes 1 and 2 map to center and bottom; any other value is written as top.
            switch (cellFormat.getVerticalAlignment())
            {
                case 1:
                    buff.append("center");
                    break;
                case 2:
                    buff.append("bottom");
                    break;
                default:
                    buff.append("top");
                    break;
            }
            buff.append("\" ");
        }

        if ((flags & STYLE_TAGS) != 0)
        {
            buff.append(" style=\"");

            if (((flags & WIDTH_TAG) > 0) && !isColspan)
            {
                buff.append("width: ");
                // Column width goes through the same divide-by-20 as row height, so 2000 gives
                // 100pt.
                buff.append(sheetImpl.getColWidth(col) / 20);
                buff.append("pt; ");
            }
            if ((flags & BGCOLOR_TAG) != 0)
            {
                buff.append("background-color: #");
                addColorInfo(buff, cellFormat.getPatternFG());
                buff.append("; ");
            }
            if ((flags & BORDER_TAG) != 0)
            {
                addBorderInfo(buff, cellFormat);
            }
            if ((flags & FONT_TAG) != 0)
            {
                addFontInfo(buff, cellFormat);
            }
            buff.append("\"");
        }
        return buff.toString();
    }

    /**
     * Emits the low 24 bits as three bytes from high to low, each as two hex digits; for
     * 0x00FF8000 the shifts 16, 8 and 0 give ff, 80 and 00, so "ff8000". The mask drops any bits
     * above the lowest 24.
     */
    private void addColorInfo(StringBuffer buff, int color)
    {
        for (int i = 2; i >= 0; i--)
        {
            int colorVal = (color >> (8 * i)) & 0xff;
            appendRGBValue(colorVal, buff);
        }
    }

    /**
     * Moves each channel halfway toward 255 with integer division, so 0x40 (64) becomes 64 + 191/2
     * = 159, written as 9f, while ff stays ff.
     */
    private void addLightColorInfo(StringBuffer buff, int color)
    {
        for (int i = 2; i >= 0; i--)
        {
            int colorVal = (color >> (8 * i)) & 0xff;
            colorVal += (255 - colorVal) / 2;
            appendRGBValue(colorVal, buff);
        }
    }

    /**
     * Integer.toHexString drops leading zeros, so values below 16 are padded; 10 becomes "a" and
     * then "0a".
     */
    private void appendRGBValue(int rgbVal, StringBuffer buff)
    {
        String colorString = Integer.toHexString(rgbVal);
        if (colorString.length() < 2)
        {
            colorString = "0" + colorString;
        }
        buff.append(colorString);
    }

    private String makeNonBreaking(String input)
    {
        StringBuffer buff = new StringBuffer();

        // Every space becomes &nbsp;, including leading, trailing and repeated ones. For example
        // "a  b" becomes "a&nbsp;&nbsp;b".
        while (input.length() > 0)
        {
            // Each pass copies the text before the first space, writes &nbsp; for that space and
            // carries on with the rest, stopping once no space is left.
            int lastIndex = input.indexOf(" ");
            if (lastIndex == -1)
            {    // No space left, tack on earlier stuff
                buff.append(input);
                input = "";
            } else
            {                   // Append previous stuff
                if (lastIndex > 0)
                {
                    buff.append(input.substring(0, lastIndex));
                }
                buff.append("&nbsp;");      // Append non-breaking space
                input = input.substring(lastIndex + 1);       // Slice the string
            }
        }
        return buff.toString();
    }

    /**
     * When all four sides share a style and a color, one border shorthand is written from the top
     * side's values; otherwise four per-side declarations follow in the order top, bottom, left,
     * right.
     */
    private void addBorderInfo(StringBuffer buff, CellFormat cf)
    {
        if (isBorderEqual(cf))
        {
            addBorderWidthAndStyle(buff, cf, cf.getTopBorderColor());   // just do the border
        } else
        {
            String styleName;
            int color = 0;
            // The loop index doubles as the dim argument, so declaration i uses side i's style
            // code together with the color picked here.
            for (int i = 0; i < 4; i++)
            {
                switch (i)
                {
                    case 0:
                        styleName = "border-top: ";
                        color = cf.getTopBorderColor();
                        break;
                    case 1:
                        styleName = "border-bottom: ";
                        color = cf.getBottomBorderColor();
                        break;
                    case 2:
                        styleName = "border-left: ";
                        color = cf.getLeftBorderColor();
                        break;
                    case 3:
                    default:
                        styleName = "border-right: ";
                        color = cf.getRightBorderColor();
                        break;
                }
                addBorderWidthAndStyle(buff, cf, styleName, color, i);
            }
        }
    }

    /**
     * True only when the top side's style and color both match each of the other three sides.
     */
    private boolean isBorderEqual(CellFormat cf)
    {
        boolean retVal = true;
        short border = cf.getTopBorder();
        retVal = (border == cf.getBottomBorder());
        retVal = retVal && (border == cf.getLeftBorder());
        retVal = retVal && (border == cf.getRightBorder());
        int color = cf.getTopBorderColor();
        retVal = retVal && (color == cf.getBottomBorderColor());
        retVal = retVal && (color == cf.getLeftBorderColor());
        retVal = retVal && (color == cf.getRightBorderColor());
        return retVal;
    }

    private void addBorderWidthAndStyle(StringBuffer buff, CellFormat cf, int color)
    {
        addBorderWidthAndStyle(buff, cf, "border: ", color, 0);
    }

    /**
     * dim selects which side's style code to read: 0 top, 1 bottom, 2 left, 3 right; any other
     * value leaves the code at 0.
     */
    private void addBorderWidthAndStyle(StringBuffer buff, CellFormat cf, String styleName, int color, int dim)
    {
        short border = 0;
        boolean lighten = false;
        switch (dim)
        {
            case 0:
                border = cf.getTopBorder();
                break;
            case 1:
                border = cf.getBottomBorder();
                break;
            case 2:
                border = cf.getLeftBorder();
                break;
            case 3:
                border = cf.getRightBorder();
                break;
            default:
                break;
        }

        // With SHOW_GRIDS set, a side with no border is skipped entirely instead of being written
        // as none 0px.
        if (((flags & ImprovedHTMLWriter.SHOW_GRIDS) > 0) && (border == 0))
        {
            return;
        }
        buff.append(styleName);
        // Codes with no case here, such as 4 or 9, fall to dotted 1px; code 7 is solid 1px drawn
        // in a lightened color.
        switch (border)
        {
            case 0:
                buff.append("none 0px");
                break;
            case 1:
                buff.append("solid 1px");
                break;
            case 2:
                buff.append("solid 2px");
                break;
            case 3:
                buff.append("dashed 1px");
                break;
            case 5:
                buff.append("solid 3px");
                break;
            case 6:
                buff.append("double 1px");
                break;
            case 7:
                buff.append("solid 1px");
                lighten = true;
                break;
            case 8:
                buff.append("dashed 2px");
                break;
            case 10:
            case 12:
                buff.append("dotted 2px");
                break;
            default:
                buff.append("dotted 1px");
                break;
        }
        buff.append(" #");

        if (lighten)
        {
            addLightColorInfo(buff, color);
        } else
        {
            addColorInfo(buff, color);
        }
        buff.append("; ");
    }

    /**
     * The text color is always written; family, size, weight, style and decoration are added only
     * when the format supplies them, and the family is lowercased.
     */
    private void addFontInfo(StringBuffer buff, CellFormat cellFormat)
    {
        int textColor = cellFormat.getFontColor();
        buff.append("color: #");
        addColorInfo(buff, textColor);
        buff.append("; ");

        String fontName = cellFormat.getFontName();
        if (fontName != null && fontName.length() > 0)
        {
            buff.append("font-family: ");
            buff.append(fontName.toLowerCase());
            buff.append("; ");
        }

        double fontSize = cellFormat.getFontSizeInPoints();
        if (fontSize > 0.0)
        {
            buff.append("font-size: ");
            // The size is appended as a double, so 10 points is written as 10.0pt.
            buff.append(fontSize);
            buff.append("pt; ");
        }

        if (cellFormat.isFontBold())
        {
            buff.append("font-weight: bold; ");
        }

        if (cellFormat.isFontItalic())
        {
            buff.append("font-style: italic; ");
        }

        // Underline and strikeout share one text-decoration value; with both set it reads
        // "underline line-through".
        if (cellFormat.isFontUnderline() || cellFormat.isFontStrikeout())
        {
            buff.append("text-decoration: ");
            if (cellFormat.isFontUnderline())
            {
                buff.append("underline");
                if (cellFormat.isFontStrikeout())
                {
                    buff.append(" ");
                }
            }
            if (cellFormat.isFontStrikeout())
            {
                buff.append("line-through");
            }
        }
    }

    /**
     * Walks the sheet's graphic objects through getNextObject and, for each object of type 8,
     * writes an absolutely positioned img tag that points at the object's image file name.
     */
    private void writeImgTags(Book book, int sheetNum, Writer writer) throws F1Exception, IOException
    {
        SheetImpl sheet = (SheetImpl) book.getSheet(sheetNum);
        GRObject picture = sheet.getFirstGRObject();
        while (picture != null)
        {
            if (picture.getType() == 8)
            {
                String url = picture.getImageFileName();
                GRObjectPos pos = picture.getPos();
                // Coordinates are truncated to int; width is x2 minus x1 and height is y2 minus
                // y1, so x1 10 and x2 110 give width=100, and left and top are written in px.
                int left = (int) pos.getX1();
                int right = (int) pos.getX2();
                int width = right - left;
                int top = (int) pos.getY1();
                int bottom = (int) pos.getY2();
                int height = bottom - top;
                StringBuffer buff = new StringBuffer("<img src=\"");
                buff.append(url);
                buff.append("\" height=");
                buff.append(height);
                buff.append(" width=");
                buff.append(width);
                buff.append(" style=\" position:absolute; left:");
                buff.append(left);
                buff.append("px; top:");
                buff.append(top);
                buff.append("px; z-index:1; \">\r\n");
                writer.write(buff.toString());
            }
            picture = picture.getNextObject();
        }
    }
}
