package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableUtilities;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Determines whether the given content represents a table that is a panel.
 */
public class PanelTableCondition extends AbstractConversionCondition {
    /**
     * Checks whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     *
     * @return true if the content is met; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        if (sourceContent instanceof Element) {
            Element sourceElement = (Element) sourceContent;
            
            // Give the existing table utility a chance to do most of the work.
            if ("table".equals(InputElementUtilities.getExtendedElementName(sourceElement))) {
                TableUtilities util = new TableUtilities();
                // A table passes only if the utility sees a panel and the middle cell also holds
                // an image.
                boolean isPanel = util.isTablePanel(sourceElement);
                
                if (isPanel) {
                    // Only if the table utility thinks there is a panel do we continue.
                
                    Element middleCell = util.getMiddlePanelCell(sourceElement);
                
                    // Check if there is an image in the middle table cell.
                    isPanel = util.hasImageChildPanelPart(middleCell);
                }
                
                return isPanel;
            }
        }

        return false;
    }
}
