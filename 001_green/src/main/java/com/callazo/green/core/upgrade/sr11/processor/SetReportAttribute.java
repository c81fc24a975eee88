/*
 * Sets IS_NOT_AUDITED on every node of each custom-report subtree under the node's reports child.
 * execute sorts the report children and starts the shared myTreeWalker on each one. The walker's
 * process method sets the flag and then walks the node's children, so every level of the subtree
 * is covered.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

public class SetReportAttribute implements Processor
{


    public SetReportAttribute()
    {
    }

    public void execute(final CoreNode node)
    {
        // A node without a reports child is left unchanged.
        if (!node.hasChild(RefName.REPORTS))
            return;
        try
        {
            CoreNode tildeReports = node.getChild(RefName.REPORTS);
            List<CoreNode> customReports = CoreNodeUtility.sort(tildeReports.getChildren());
            for(CoreNode customReport: customReports) {
                myTreeWalker.start(customReport);
            }
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }
    TreeWalker myTreeWalker = new TreeWalker() {

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // Only nodes whose flag is false are written, so nodes already marked are not changed.
            if(!node.getBooleanAttribute(CoreNode.IS_NOT_AUDITED)) {
                node.setBooleanAttribute(CoreNode.IS_NOT_AUDITED, true);
            }
            // The flag is set before the children are walked, so each parent is marked before its
            // descendants.
            walkChildrenList(node.getChildren());
        }
    };
}
