/*
 * Clears the edit-privilege, source-trees and downloaded attributes from every child of each
 * avsaddress node. Those avsaddress nodes are looked for under the given node's children of type
 * 506, which are sorted first so they are visited in sorted order.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

public class SetAvsAddressChildrenAttribute implements Processor
{
    @Override
    public void execute(final CoreNode node)
    {
        // A node with no type-506 children is left untouched and nothing is looked up.
        if (!node.hasChildrenOfType((short) 506)) {
            return;
        }

        try {
            List<CoreNode> lPoints = CoreNodeUtility.sort(node.getChildrenByType((short) 506));
            for (CoreNode lPoint : lPoints) {
                // Type-506 children that have no avsaddress child are skipped.
                if (lPoint.hasChild("avsaddress")) {
                    CoreNode avsAddress = lPoint.getChild("avsaddress");

                    // clear the edit privilege, source trees and download state of each avsaddress child
                    List<CoreNode> avsChildren = avsAddress.getSortedChildren();
                    for (CoreNode avsChild : avsChildren) {
                        // Each attribute is cleared only when present, so a child that already
                        // lacks it is left as it is.
                        if(avsChild.hasAttribute(CoreNode.PRIV_EDIT)){
                            avsChild.clearAttribute(CoreNode.PRIV_EDIT);
                        }

                        if (avsChild.hasAttribute(CoreNode.SOURCETREES)) {
                            avsChild.clearAttribute(CoreNode.SOURCETREES);
                        }

                        if( avsChild.hasAttribute(CoreNode.IS_DOWNLOADED)) {
                            avsChild.clearAttribute(CoreNode.IS_DOWNLOADED);
                        }
                    }
                }
            }
        } catch (CJException e) {
            // Failures while reading children or attributes abort the upgrade with the same
            // message.
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }
}
