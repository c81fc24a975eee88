/*
 * Turns the labelled cells of tables inside a div into separately positioned divs, then hands both
 * the new divs and the tables to the rule manager. Positions start from the outer div's inline top
 * and left: each direct tr row sits HEIGHT pixels below the previous one. Within a row, each
 * labelled cell is placed after the widths of the columns before it. Column widths come from
 * getColumnMaxLengths, which takes the longest imagearealabel labeltext for each td position and
 * multiplies it by WIDTH_MULTIPLIER. Each labelled td's content is moved into its div.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.ElementAndTextFilter;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.xpath.XPath;

// Handles a table that has one or more image area labels in it.
public class DivTableImageAreaLabelResponse extends DivResponse{
    static final int HEIGHT = 15; // approx number of pixels for each row in a table
    static final int WIDTH_MULTIPLIER = 6; // multiplied by max number of characters of a td to get width

    @Override
    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
        Element sourceElement = (Element)sourceContent;
        int parentDivTop = 0;
        int parentDivLeft = 0;

        // The div's inline top and left, converted to pixels, become the origin for every
        // generated label div. A missing value counts as 0.
        Map styleAttribute = StyleUtilities.parsePropertyString(sourceElement.getAttributeValue("style"));
        if(styleAttribute != null){
            if(styleAttribute.get("top") != null) parentDivTop = StyleUtilities.convertUnits((String)styleAttribute.get("top"));
            if(styleAttribute.get("left") != null) parentDivLeft = StyleUtilities.convertUnits((String)styleAttribute.get("left"));
        }
        
        AuditManager.getInstance().addMessage(2, "Found_table_containing_image_area_label");

        try {
            // Every descendant table is handled, including nested ones. For each table, its label
            // divs are handled first and the table itself last.
            List tableElements = XPath.selectNodes(sourceElement, "descendant::table");
            Iterator iter2 = tableElements.iterator();
            while(iter2.hasNext()) {
                Element table = (Element)iter2.next();
                int maximumChars = 0;

                List iaLabels = XPath.selectNodes(table, "descendant::*[local-name()='imagearealabel']");
                Iterator iter = iaLabels.iterator();
                while(iter.hasNext()) {
                    Element iaLabel = (Element)iter.next();
                    String labeltext = iaLabel.getAttributeValue("labeltext");
                    if (labeltext != null && labeltext.length() > maximumChars)
                        maximumChars = labeltext.length();
                }
                
                List divList = createDivsForImageAreaLabels(table, parentDivTop, parentDivLeft);
                Iterator iterator = divList.iterator();
                while (iterator.hasNext()) {
                    Element div = (Element) iterator.next();
                    try {
                        // A failure in one generated div is audited and skipped, so the remaining
                        // divs and the table are still handled.
                        ruleManager.handle(div, memory);
                    }
                    catch (Exception e) {
                        AuditManager.getInstance().addMessage(2, "some_content_is_ignored", new String[] { e.getMessage() });
                    }
                }
                // By this point the labelled cells have had their content moved into the generated
                // divs, so those cells reach the rule manager empty.
                ruleManager.handle(table, memory);
            }
        } catch (JDOMException e) {
            // An XPath failure stops processing of the remaining tables and is only audited.
            AuditManager.getInstance().addMessage(2, "Error_processing_table_containing_image_area_label");
        }
    }

    private List createDivsForImageAreaLabels(Element table, int parentDivTop, int parentDivLeft) throws JDOMException{
        Iterator iterator;
        // Starting one HEIGHT above the div top makes the first row land exactly on it: with
        // parentDivTop 100, the rows get tops 100, 115 and 130.
        int rowTop = parentDivTop - HEIGHT;
        List divList = new ArrayList(0);
        ArrayList columnMaxLengths = getColumnMaxLengths(table);
        iterator = table.getContent( new ElementAndTextFilter()).iterator();

        while(iterator.hasNext())
        {
            Content content = (Content)iterator.next();
            StringBuffer style = new StringBuffer();

            if (content instanceof Text)
                continue;

            Element element = (Element)content;
            // Only direct children whose extended name is tr count as rows; text and other
            // children are skipped.
            if ("tr".equals(InputElementUtilities.getExtendedElementName(element))) {
                rowTop += HEIGHT;
                String styleAttr = element.getAttributeValue("style");
                // The row's inline style is passed on as a prefix for every cell div in that row.
                if(styleAttr != null) style.append(styleAttr + "; ");

                processTableRowContent(element, divList, style.toString(), columnMaxLengths, parentDivLeft, rowTop);
            }
        }
        return divList;
    }

    /**
     * Returns, for each td position, the length of the longest labeltext among imagearealabel
     * children in the GQL namespace in that column, or 0 if the column has none.
     */
    private ArrayList getColumnMaxLengths(Element table) throws JDOMException {
        ArrayList columnMaxLengths = new ArrayList(0);

        int index = 0;
        boolean moreColumnsFound = true;

        while (moreColumnsFound) {
            int maxLength = 0;
            // Queries tr/td[1], tr/td[2] and so on relative to the table, and stops at the first
            // position that no row reaches; for example, rows of 3 and 2 cells give three entries.
            List cols = XPath.selectNodes(table, new StringBuffer("tr/td[").append(index+1).append("]").toString());

            if(cols.size() == 0) {
                moreColumnsFound = false;
                continue;
            }

            Iterator iterator = cols.iterator();
            while (iterator.hasNext()) {
                Element td = (Element)iterator.next();
                Element ial = td.getChild("imagearealabel", InputElementUtilities.GQL);
                if (ial != null) {
                    String label = ial.getAttributeValue("labeltext");
                    if (label != null)
                        maxLength = label.length() > maxLength?label.length():maxLength;
                }
            }
            // Every column is added, including those without labels (length 0), so list
            // positions match the n-th td.
            columnMaxLengths.add(columnMaxLengths.size(), new Integer(maxLength));
            index++;
        }
        return columnMaxLengths;
    }

    /**
     * Walks the direct td children of one row, keeping cellLeft as the running x position starting
     * from parentDivLeft. It adds a div to divList for each td that directly holds an
     * imagearealabel element.
     */
    private void processTableRowContent(Element trElement, List divList, String trStyle, ArrayList columnMaxLengths, int parentDivLeft, int rowTop)
    {
        Iterator iterator;
        // tdCounter counts every td cell, which keeps it aligned with the list of column lengths.
        int tdCounter = 0;
        int cellLeft = parentDivLeft;
        boolean foundImageAreaLabelElement;
        iterator = trElement.getContent( new ElementAndTextFilter()).iterator();

        while(iterator.hasNext())
        {
            Content content = (Content)iterator.next();
            // Each cell's style starts from the row's style, so the cell div carries both, with
            // the row settings first.
            StringBuffer style = new StringBuffer(trStyle);

            if (content instanceof Text)
                continue;

            Element element = (Element)content;
            if ("td".equals(InputElementUtilities.getExtendedElementName(element))) {
                String styleAttr = element.getAttributeValue("style");
                if(styleAttr != null) style.append(styleAttr + "; ");

                foundImageAreaLabelElement = false;
                // Styles of the cell's other child elements are folded into the same string. The
                // label element itself only marks the cell, and is matched by local name without
                // regard to case.
                Iterator iter1 = element.getContent( new ElementAndTextFilter()).iterator();
                while(iter1.hasNext()) {
                    Content tdContent = (Content)iter1.next();
                    if (tdContent instanceof Text) {
                        continue;
                    }
                    Element element1 = (Element) tdContent;
                    if(element1.getName().equalsIgnoreCase("imagearealabel")) {
                        foundImageAreaLabelElement = true;
                    }
                    else {
                        String styleValue = element1.getAttributeValue("style");
                        if (styleValue != null)
                            style.append(styleValue + "; ");
                    }
                }
                if (foundImageAreaLabelElement)
                {
                    Element div = new Element("div");
                    style.append("height:" + HEIGHT + "; ");
                    int colWidth = 0;
                    // When the row has more td cells than the column list has entries, the width
                    // falls back to 20. colWidth stays 0 in that case, so the next cell moves only
                    // 5 pixels to the right.
                    if (columnMaxLengths.size() > 0 && columnMaxLengths.size() > tdCounter)
                    {
                        colWidth = ((Integer)columnMaxLengths.get(tdCounter)).intValue() * WIDTH_MULTIPLIER;
                        style.append("width:" + colWidth + "; ");
                    }
                    else
                    {
                        AuditManager.getInstance().addMessage(2, "Unable_to_determine_width_of_column");
                        style.append("width:20; ");
                    }
                    style.append("top:" + rowTop + "; ");
                    style.append("left:" + cellLeft + "; ");
                    // The next cell starts after this width plus a 5-pixel gap. With parentDivLeft
                    // 20 and column lengths 10 and 4, the cells get left 20 with width 60, then
                    // left 85 with width 24.
                    cellLeft += colWidth + 5;
                    div.setAttribute("style", style.toString());
                    // Moving the content leaves the td empty, so the label is handled only through
                    // the div.
                    List contentList = element.removeContent(); // move the td content into the div
                    div.addContent(contentList);
                    divList.add(div);
                }
                else if (columnMaxLengths.size() > tdCounter)
                {
                    // An unlabelled cell in a labelled column still takes up that column's width.
                    int colWidth = ((Integer)columnMaxLengths.get(tdCounter)).intValue() * WIDTH_MULTIPLIER;
                    if (colWidth > 0)
                        cellLeft += colWidth + 5;
                }
                tdCounter++;
            }
            else {
                String styleValue = element.getAttributeValue("style");
                if(styleValue != null) style.append(styleValue + "; ");
            }
        }
    }
}
