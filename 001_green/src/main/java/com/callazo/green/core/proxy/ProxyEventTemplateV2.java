/*
 * Carries the alarm, return and fault texts of an event template on top of what ProxyEventTemplate
 * holds. The texts are filled in one of two ways: subCopy evaluates the "alarmtext", "returntext"
 * and "faulttext" expressions on a live node, and fromXmlElement reads them from XML. They are
 * written back out by subPaste to a node or by toXmlElement to XML. The three fields are the only
 * state this class adds, so each copy, paste, compare and XML method reads or writes the same
 * three texts in the same order.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

import java.util.Objects;

/** Used to store and manipulate the values of an event template */
public class ProxyEventTemplateV2 extends ProxyEventTemplate
{
// instance data

    private String alarmText;
    private String returnText;
    private String faultText;

// methods

    protected void subCopy(CopyContextImpl context, CoreNode targetNode)
        throws CopyException
    {
        try
        {
            // All three reads share one try block, so a failure on any of them aborts the copy
            // with a CopyException and the revision call below is never made.
            alarmText = targetNode.eval("alarmtext");
            returnText = targetNode.eval("returntext");
            faultText = targetNode.eval("faulttext");
        }
        catch (CoreExpressionException e)
        {
            throw new CopyException("Event Template is invalid: " + e.getMessage());
        }
        // Reached only after all three texts were read; the value 7 is handed to the copy
        // context's minimum-server-revision bump.
        context.bumpMinServerRevision(7);
    }


    protected String getCloneSource()
    {
        return "/defs/core/eventTemplate/bacnet/new_template";
    }


    protected void subPaste(PasteContextImpl contextImpl, CoreNode targetNode)
            throws PasteException
    {
        try
        {
            // Writes use the same field-to-expression pairing that subCopy read, so a copy
            // followed by a paste carries the texts across unchanged. Both exception types end in
            // the same PasteException message.
            targetNode.evalAndSet("alarmtext", alarmText);
            targetNode.evalAndSet("returntext", returnText);
            targetNode.evalAndSet("faulttext", faultText);
        }
        catch (CJDataValueException e)
        {
            throw new PasteException("Event Template is invalid: " + e.getMessage());
        }
        catch (CoreExpressionException e)
        {
            throw new PasteException("Event Template is invalid: " + e.getMessage());
        }
    }


    /**
     * Returns 2 when display names and all three texts match, else 3; the cast assumes the
     * existing template is also V2. A null dispNames here skips the name check, and a null text
     * matches only a null text.
     */
    public int subCompareToExisting(ProxyEventTemplate existingTemplate)
    {
        ProxyEventTemplateV2 existing = (ProxyEventTemplateV2)existingTemplate;
        if (dispNames == null || dispNames.equals(existing.dispNames))
            if (Objects.equals(alarmText, existing.alarmText))
                if (Objects.equals(returnText, existing.returnText))
                    if (Objects.equals(faultText, existing.faultText))
                        return IS_SAME;       // identical


        return IS_DIFF;                       // same id, different content
    }



// XML support

    static final String[]   xmlElementNames = new String[] { "EVENT-TEMPLATE-V2" };

    // override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }


//----------------------------------------


    public void toXmlElement(Element baseElem)
    {
        super.toXmlElement(baseElem);

        // These child element names must match the ones fromXmlElement reads back, and the texts
        // are added after whatever the superclass writes into the same element.
        JDomHelper.addChildWithText(baseElem, "ALARM-TEXT", alarmText);
        JDomHelper.addChildWithText(baseElem, "RETURN-TEXT", returnText);
        JDomHelper.addChildWithText(baseElem, "FAULT-TEXT", faultText);
    }


    public void fromXmlElement(Element baseElem)
        throws XMLInputException
    {
        super.fromXmlElement(baseElem);

        // getChildTextTrim yields null when a child is absent, so a missing element leaves that
        // text null, and subCompareToExisting then counts it equal only to another null.
        alarmText = baseElem.getChildTextTrim("ALARM-TEXT");
        returnText = baseElem.getChildTextTrim("RETURN-TEXT");
        faultText = baseElem.getChildTextTrim("FAULT-TEXT");
    }

}
