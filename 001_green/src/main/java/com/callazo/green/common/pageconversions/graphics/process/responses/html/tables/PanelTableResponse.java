package com.callazo.green.common.pageconversions.graphics.process.responses.html.tables;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableUtilities;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Converts HTML tables that are recognized to be a Panel, to a new ControlView Panel.
 * PanelTables are tables with 3x3 cells; the size of the center comes from the IMG in the center cell.
 * The new Panel is added to the parent region.
 */
public class PanelTableResponse extends AbstractConversionResponse
{
    /**
     * These names are indexed [row][col] in the same 3x3 layout as the panel and as
     * BACKGROUND_VALUES.
     */
    private static final String[][] elementNames = new String[][] {{"top-left", "top", "top-right"},
                                                                   {"left", "center", "right"},
                                                                   {"bottom-left", "bottom", "bottom-right"}};
    
    /**
     * This is a template only. Each part receives its own clone, so this instance is never
     * attached to the output.
     */
    private final Element panelImage = createCjvElement("panel-image");
    
    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    protected Element determineParent(Content content, ProcessMemory memory)
    {
        return memory.findParentContext("region");
    }

    /**
     * Constructs a new Panel from the Table by creating each Panel element
     * (top-left, bottom, etc.) and enlarges the enclosing region if the Panel does not fit.
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    @SuppressWarnings("unchecked")
    protected void process(final Content content, final Element parent, final IRuleManager manager, final ProcessMemory memory)
    {
        try
        {
            final Element panel = createCjvElement("panel");
            panel.setAttribute("id", OutputElementUtilities.generateId("panel"));
            
            final Element regionAncestor = memory.findParentContext("region");
            
            //Determine the center dimensions for this panel; fall back to the region size minus the 20px borders
            int centerHeight = 0;
            int centerWidth = 0;
            final Element inputTable = (Element) content;
            try 
            {
                // The center size comes from the image in the middle cell. If it cannot be parsed,
                // the size falls back to the region size minus two 20px borders, for example
                // 200x300 gives 160x260.
                final Element centerImage = (Element) XPath.selectSingleNode(inputTable, "tr[2]/td[2]/img");
                try
                {
                    if(centerImage == null)
                        throw new IllegalArgumentException("center image missing");
                	centerHeight = StyleUtilities.convertUnits(centerImage.getAttributeValue("height"));
                	centerWidth = StyleUtilities.convertUnits(centerImage.getAttributeValue("width"));
                }
                catch(IllegalArgumentException e)
                {
                    centerHeight = regionAncestor.getAttribute("height").getIntValue() - 40;
                    centerWidth = regionAncestor.getAttribute("width").getIntValue() - 40;
                }
            } 
            catch(JDOMException e) {}
            // No panel is produced when the center has no positive size, which includes the case
            // of a region 40px or smaller.
            if(centerHeight <= 0 || centerWidth <= 0)
                return;
            
            //build each of the 3x3 panel parts
            for(int row = 0; row < 3; row++)
            {
                for(int col = 0; col < 3; col++)
                {
                    final Element panelPart = createPanelPart(row, col, centerHeight, centerWidth, memory);
                    panel.addContent(panelPart);
                }
            }
            parent.addContent(panel);
            
            final String htmlId = inputTable.getAttributeValue("id");
            if(htmlId != null)
                memory.applyConditional(htmlId, panel);
            
            try
            {
                final Attribute regionHeightAttr = regionAncestor.getAttribute("height");
                final Attribute regionWidthAttr = regionAncestor.getAttribute("width");
            
                // The region grows to hold the center plus 20px borders on each side, for example
                // a center of 100 needs 140. The region never shrinks.
                if((centerHeight + 40) > regionHeightAttr.getIntValue())
                    regionHeightAttr.setValue(String.valueOf(40 + centerHeight));
                if((centerWidth + 40) > regionWidthAttr.getIntValue())
                    regionWidthAttr.setValue(String.valueOf(40 + centerWidth))  ;
            }
            catch(DataConversionException ex){}
        }
		catch(ConversionException e)
		{
            // When a part's resource cannot be handled, the whole panel is abandoned with an audit
            // message. The panel is only added to the parent after every part succeeds.
            AuditManager.getInstance().addMessage(2, "panel_add_failed");
		}
    }
    
    /**
     * Constructs a new panel-part.
     * @param row               the row (0 based)
     * @param col               the column (0 based)
     * @param centerHeight      the height of the center image
     * @param centerWidth       the width of the center image
     * @param memory            the current {@link ProcessMemory}
     * @return                  the new panel-part element
     * @throws ConversionException if the image can't be handled for some reason
     */
    private Element createPanelPart(final int row, final int col, final int centerHeight, final int centerWidth, final ProcessMemory memory)
        throws ConversionException
    {
        final Element panelPart = createCjvElement(elementNames[row][col]);
        // Rows and columns at index 0 and 2 are the 20px border strips, and index 1 takes the
        // center size.
        if(row == 1) //the middle row holds the center
            panelPart.setAttribute("height", String.valueOf(centerHeight));
        else
            panelPart.setAttribute("height", "20");
        
        if(col == 1)
            panelPart.setAttribute("width", String.valueOf(centerWidth));
        else
            panelPart.setAttribute("width", "20");
        
        final Element panelPartChild = (Element) panelImage.clone();
        panelPartChild.setAttribute("width", panelPart.getAttributeValue("width"));
        panelPartChild.setAttribute("height", panelPart.getAttributeValue("height"));
        // The part's background is chosen by the same [row][col] position as its element name.
        memory.handleResource(TableUtilities.BACKGROUND_VALUES[row][col], panelPartChild);
        panelPart.addContent(panelPartChild);
        return panelPart;
    }
}
