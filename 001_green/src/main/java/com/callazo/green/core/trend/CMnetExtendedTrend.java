/*
 * Implements a CMnet standard trend for a module with two trend entries, trn1 and trn2, whose
 * settings sit two levels above the trend's ~parameters node. The trend's reference name picks the
 * entry whose type decides isDigital, and the offset comes from the code of trn1 or trn2.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreUnsignedNode;

public class CMnetExtendedTrend extends CMnetStandardTrend 
{
    private static final CJTrace trace = new CJTrace(CMnetExtendedTrend.class);

    protected CMnetExtendedTrend(CoreNode node)
    {
        super(node);
    }

    /**
     * Any reference name other than trn1 is treated as the second trend.
     */
    protected boolean isFirstTrend()
    {
        final CoreNode module = getNode();
        return (module.getReferenceName().equals("trn1"));
    }

    protected boolean isDigital() throws CJException
    {
        try {
            final CoreNode parNode = getNode().evalToNode("~parameters").getParent().getParent();
            // A type of 1 means digital; any other value, such as 0 or 2, means analog.
            final int type = ((CoreUnsignedNode)parNode.getChild(getNode().getReferenceName()).getChild("type")).getValue();
            return (type == 1);
        } catch (CJException e) {
            if ( trace.general ) trace.error("Couldn't find trend type for node " + getNode(), e);
            throw e;
        }
    }

    /**
     * Returns the code value of trn1 for the first trend, else of trn2, or 0 when that VALUE
     * attribute is missing.
     */
    protected int getOffset() throws CJException
    {
        final CoreNode parameters = getNode().evalToNode("~parameters").getParent().getParent();
        if (isFirstTrend())
            return parameters.evalToNode("trn1/code").getIntAttribute(CoreNode.VALUE, 0);
        else
            return parameters.evalToNode("trn2/code").getIntAttribute(CoreNode.VALUE, 0);
    }
}
