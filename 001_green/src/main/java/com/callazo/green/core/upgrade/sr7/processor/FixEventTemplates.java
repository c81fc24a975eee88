/*
 * Rewrites an event template's text in place. Field codes pass through
 * EventFieldCode.smushFieldCodesToLowerCase, the first "$error-limit$" becomes "$error_limit$",
 * and the message-prefix field code is prepended. Fault templates get a trailing period; other
 * templates get a newline plus the message-details field code. Each call prepends the prefix
 * again.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventFieldCode;
import com.callazo.green.core.upgrade.Processor;

public class FixEventTemplates implements Processor
{
    private static final CJTrace trace = new CJTrace(FixEventTemplates.class);

    public void execute(CoreNode node)
    {
        String currText =
                EventFieldCode.smushFieldCodesToLowerCase(node.getAttribute(CoreNode.VALUE));

        String msgPrefix = EventFieldCode.getFieldCode(EventFieldCode.MESSAGE_PREFIX).toString();
        String msgNotes = EventFieldCode.getFieldCode(EventFieldCode.MESSAGE_DETAILS).toString();

        // Replace "$error-limit$" with "$error_limit$"
        int errorLimitIdx = currText.indexOf("$error-limit$");
        if ( errorLimitIdx != -1 ) {
            // 13 is the length of "$error-limit$", so the text resumes just after the matched
            // code; only the first occurrence is replaced.
            currText = currText.substring(0,errorLimitIdx) + "$error_limit$" +
                       currText.substring(errorLimitIdx+13);
        }
        String newText;

        if ( node.getReferenceName().startsWith("fault") ) {

            // "faultlong" under a parent named "unknown" is the one fault template that gets no
            // final period.
            if ( node.getReferenceName().equals("faultlong") && node.getParent().getReferenceName().equals("unknown") ) {
                newText = msgPrefix + currText;
            } else
                newText = msgPrefix + currText + ".";
        } else
            newText = msgPrefix + currText + "\n" + msgNotes;

        try {
            node.setAttribute(CoreNode.VALUE, newText);
        } catch ( CJDataValueException e) {
            if (trace.general) {
                trace.error("Cannot set text for event template :", e);
            }
        }
    }

}
