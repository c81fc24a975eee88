/*
 * Converts a hand-off-auto source element into a region that holds a hand-off-auto output element,
 * but only when its descendant buttons pass the checks in isStandardHOA. When a check fails,
 * nothing is added to the output. isStandardHOA walks the descendant buttons and gathers a shared
 * block name and an editable flag into an HOAItems holder. It stops on the first wrong action,
 * block name or prim name. process then copies those values and the region's size onto the output
 * element, and it does not push a parent context or convert the source's children.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * DivHOAResponse specifies the conversion for
 * gql-hand-off-auto elements.
 */
public class DivHOAResponse extends DivResponse
{
    /**
     * These names are written as the auto-property and hand-property values, and they are also the
     * only prim names a locked or auto button may carry.
     */
    public static final String LOCKED = "locked";
    public static final String LOCKED_VALUE = "locked_value";
    public static final String HAND_CONTROL_LOCKED = "handctrlLocked";
    public static final String HAND_CONTROL_ACTION = "handctrlAction";
    /**
     * The hand button's action must equal this after spaces and asterisks are stripped from it, so
     * a source action such as "function(ctrl){ ctrl.autoprim.setValue(true); ...}" still matches.
     */
    public static final String HAND_CONTROL_ACTION_VALUE = "function(ctrl){ctrl.autoprim.setValue(true);ctrl.handprim.setValue(1);}";
    public static final String OFF_CONTROL_LOCKED = "offctrlLocked";
    public static final String OFF_CONTROL_ACTION = "offctrlAction";
    public static final String OFF_CONTROL_ACTION_VALUE = "function(ctrl){ctrl.autoprim.setValue(true);ctrl.offprim.setValue(0);}";
    /**
     * This id is matched case-insensitively, unlike the other control ids.
     */
    public static final String AUTO_CONTROL = "autoctrl";


    /**
     * {@inheritDoc}
     */
    protected void process(Content sourcecontent, Element parent, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element) sourcecontent;

        // The symbol is read before validation and is used only to choose the panel type.
        String symbol = sourceElement.getAttributeValue("symbol");

        // isStandardHOA fills this holder, so it must be created before that call and read only
        // after the call returns true.
        HOAItems hoaItems = new HOAItems();
        // do the full test
        if(isStandardHOA(sourceElement, hoaItems))
        {
            // This is reached only when validation passed; a failed check leaves the parent
            // untouched, so the source element produces no output.
            Element region = createOuterRegion(sourceElement, memory);
            parent.addContent(region);

            Element thermo = createCjvElement("hand-off-auto");
            region.addContent(thermo);
            thermo.setAttribute("id", OutputElementUtilities.generateId("hand-off-auto"));
            thermo.setAttribute("use-advanced-path", "true");
            thermo.setAttribute("auto-property", LOCKED);
            thermo.setAttribute("hand-property", LOCKED_VALUE);

            // The flag is false if any button had an editable attribute whose value is not "true";
            // buttons without the attribute keep the default of true.
            thermo.setAttribute("editable", String.valueOf(hoaItems.isEditable()));
            // The block name is null when no locked or auto button carried one, and then both
            // expression attributes are left out.
            String hoaBlockName = hoaItems.getHoaBlockName();
            if (hoaBlockName != null)
            {
                thermo.setAttribute("auto-expression", hoaBlockName);
                thermo.setAttribute("hand-expression", hoaBlockName);
            }
            // The output element takes the size already computed for the outer region.
            thermo.setAttribute("height", region.getAttributeValue("height"));
            thermo.setAttribute("width", region.getAttributeValue("width"));

            if (symbol == null)
            {
                // Without a symbol, the type falls back to vertical-panel and an audit warning is
                // logged.
                AuditManager.getInstance().addMessage(2, "Unable_to_determine_correct_panel_gif");
                thermo.setAttribute("type", "vertical-panel");
            }
            else
            {
                // A symbol containing "small" in any case, for example "HOA_Small", gives
                // horizontal-panel; every other symbol gives vertical-panel.
                thermo.setAttribute("type", symbol.toLowerCase().indexOf("small") > -1 ?
                        "horizontal-panel" : "vertical-panel");
            }
        }
    }

    /**
     * Returns false at the first failing button, so later buttons are not examined and hoaItems
     * may be only partly filled. Returns true when no button fails, including when there are no
     * buttons at all.
     */
    private boolean isStandardHOA(Element sourceElement, HOAItems hoaItems)
    {

        // the action buttons must carry the expected actions; the locked and auto
        // buttons must share one block name and use the locked properties

        try
        {
            // Matching on local name only means buttons in any namespace and at any depth are
            // checked.
            List buttons = XPath.selectNodes(sourceElement, "descendant::*[local-name()='button']");

            Iterator iterator = buttons.iterator();
            while (iterator.hasNext())
            {
                Element buttonElement = (Element) iterator.next();

                String blockName = buttonElement.getAttributeValue("blockname");
                String primName = buttonElement.getAttributeValue("primname");
                String controlId = buttonElement.getAttributeValue("controlid");

                Attribute editableAttr = buttonElement.getAttribute("editable");
                if(editableAttr != null)
                {
                    // Boolean.valueOf gives false for anything except a case-insensitive "true",
                    // so a value like "yes" also clears the flag, and the flag is never set back
                    // to true.
                    if(!Boolean.valueOf(editableAttr.getValue()))
                    {
                        hoaItems.setEditable(false);
                    }
                }

                // Buttons whose control id is null or matches none of the known ids are skipped
                // without checks.
                if (controlId != null && controlId.equals(HAND_CONTROL_ACTION))
                {
                    // check the action
                    String action = buttonElement.getAttributeValue("action");
                    if (action == null)
                    {
                        AuditManager.getInstance().addMessage(2, "no_value_found_for_action_attribute", new String[] {controlId});
                        return false;
                    }
                    else
                    {
                        // remove all spaces and stars from the value
                        if (!action.trim().replaceAll("[ *]", "").equals(HAND_CONTROL_ACTION_VALUE))
                        {
                            // Rejects the element when the normalised action differs from
                            // HAND_CONTROL_ACTION_VALUE.
                            AuditManager.getInstance().addMessage(2, "invalid_value_found_for_action_attribute", new String[] {controlId});
                            return false;
                        }
                    }
                }
                else if (controlId != null && controlId.equals(OFF_CONTROL_ACTION))
                {
                    String action = buttonElement.getAttributeValue("action");
                    if (action == null)
                    {
                        AuditManager.getInstance().addMessage(2, "no_value_found_for_action_attribute", new String[] {controlId});
                        return false;
                    }
                    else
                    {
                        if (!action.trim().replaceAll("[ *]", "").equals(OFF_CONTROL_ACTION_VALUE))
                        {
                            AuditManager.getInstance().addMessage(2, "invalid_value_found_for_action_attribute", new String[] {controlId}
                            );
                            return false;
                        }
                    }
                }
                else if (controlId != null && (controlId.equals(HAND_CONTROL_LOCKED) || controlId.equals(OFF_CONTROL_LOCKED) || controlId.equalsIgnoreCase(AUTO_CONTROL)))
                {
                    // The first locked or auto button fixes the block name, and each later one
                    // must carry the same name. A null first name is stored as null, so the next
                    // button sets it again; a null name after a non-null one fails the equals
                    // test.
                    if (hoaItems.getHoaBlockName() == null)
                    {
                        hoaItems.setHoaBlockName(blockName);
                    }
                    else
                    {
                        if (!hoaItems.getHoaBlockName().equals(blockName))
                        {
                            AuditManager.getInstance().addMessage(2, "values_for_blocknames");
                            return false;
                        }
                    }

                    // check the primName
                    if (!(LOCKED.equals(primName)) && !(LOCKED_VALUE.equals(primName)))
                    {
                        // Each locked or auto button must use LOCKED or LOCKED_VALUE as its prim
                        // name.
                        AuditManager.getInstance().addMessage(2, "values_for_primName");
                        return false;
                    }
                }

            }
        }

                catch (JDOMException e)
        {
            // An XPath failure is logged and treated as a non-standard element.
            AuditManager.getInstance().addMessage(2, "cannot_find_button_controls");
            return false;
        }

        return true;
    }

    /**
     * This mutable holder lets isStandardHOA return a boolean while also handing back the block
     * name and the editable flag.
     */
    private class HOAItems
    {
        /**
         * Null means no locked or auto button has supplied a name yet.
         */
        String hoaBlockName = null;
        /**
         * Editable stays true until some button's editable attribute says otherwise.
         */
        boolean editable = true;

        public String getHoaBlockName()
        {
            return hoaBlockName;
        }

        public void setHoaBlockName(String hoaBlockName)
        {
            this.hoaBlockName = hoaBlockName;
        }

        public boolean isEditable()
        {
            return editable;
        }

        public void setEditable(boolean editable)
        {
            this.editable = editable;
        }
    }
}
