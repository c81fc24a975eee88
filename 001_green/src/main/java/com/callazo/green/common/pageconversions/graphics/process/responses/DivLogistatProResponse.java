/*
 * Converts a logistat-pro source element into a region holding an interactive-thermostat, after
 * isInteractiveLogistatPro finds the microblock name and the expected helper nodes. That check
 * also detaches the two scriptlets and the logistat_include from the source before the remaining
 * children are converted. The region is pushed as parent context while the children are handled
 * and popped afterwards. When the check fails, only an audit message is written.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * DivLogistatProResponse specifies the conversion process
 * for gql-logistatpro elements.
 */
public class DivLogistatProResponse extends DivResponse
{
    protected void process(Content sourcecontent, Element parent, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element) sourcecontent;

        // This holder receives the block name found during validation.
        LogistatItems logistatItems = new LogistatItems();

        // do the full test
        if(isInteractiveLogistatPro(sourceElement, logistatItems))
        {
            Element region = createOuterRegion(sourceElement, memory);
            parent.addContent(region);
            // The region is pushed so converted children attach under it, and it is popped once
            // they are done, keeping the context stack balanced.
            memory.addParentContext(region);

            // now create a thermostat
            Element thermostat = createCjvElement("interactive-thermostat");
            region.addContent(thermostat);
            thermostat.setAttribute("id",OutputElementUtilities.generateId("interactive-thermostat"));
            thermostat.setAttribute("type","logistat-pro");
            // The block name is non-null here, because validation returns false without one.
            thermostat.setAttribute("logistat-microblock",logistatItems.getLogistatBlockName());
            processAllChildren(sourceElement, ruleManager, memory);

            memory.removeParentContext();
        }
        else
        {
            AuditManager.getInstance().addMessage(2,"cannot_find_the_necessary_scriptlets");
        }
    }

    /**
     * Requires exactly two scriptlet descendants, one of them containing the loc.getBinder()
     * marker followed by a quoted name, plus a logistat_include descendant. Any missing piece
     * returns false before anything is detached, so the source stays unchanged.
     */
    private boolean isInteractiveLogistatPro(Element sourceElement, LogistatItems logistatItems)
    {
        try
        {
            // look for two scriptlets, one of which holds the microblock path,
            // and a logistat_include element

            List elements = XPath.selectNodes(sourceElement, "descendant::*[local-name()='scriptlet']");
            // we must have two scripts in the span
            if(elements.size() != 2)
                return false;

            Iterator iterator = elements.iterator();
            while (iterator.hasNext())
            {
                Element scriptletElement = (Element) iterator.next();

                // the block name is the quoted text following loc.getBinder(),
                String value = scriptletElement.getText();
                if(value == null)
                    continue;
                // The marker loc.getBinder()," is 17 characters, so start + 17 is the first
                // character of the name. For example, text containing loc.getBinder(),"AHU1"
                // yields AHU1, the text up to the next quote.
                int start = value.indexOf("loc.getBinder(),\"");
                if(start > -1)
                {
                    // we must have a block here
                    logistatItems.setLogistatBlockName(value.substring(start+17,value.indexOf("\"", start + 17)));
                    // Only the first scriptlet holding the marker supplies the name.
                    break;
                }
            }
            if(logistatItems.getLogistatBlockName() == null)
                return false;
            // also find the logistat_include
            Element include = (Element) XPath.selectSingleNode(sourceElement,"descendant::*[local-name()='logistat_include']");
            if(include != null)
            {
                // Adding the include to the selected list lets one detach call remove both
                // scriptlets and the include.
                elements.add(include);
            }
            else
            {
                return false;
            }

            // if we have an include then detach all the elems
            InputElementUtilities.detach(elements);
        }
        catch (JDOMException e)
        {
            AuditManager.getInstance().addMessage(2,"cannot_find_the_necessary_scriptlets_containing_the_microblock_path");
            return false;
        }
        return true;
    }

    /**
     * This holder carries the block name out of the validation method alongside its boolean
     * result.
     */
    private class LogistatItems
    {
        private String logistatBlockName = null;

        public String getLogistatBlockName()
        {
            return logistatBlockName;
        }

        public void setLogistatBlockName(String logistatBlockName)
        {
            this.logistatBlockName = logistatBlockName;
        }
    }
}
