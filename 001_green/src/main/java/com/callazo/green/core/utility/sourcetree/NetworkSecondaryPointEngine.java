/*
 * Edits the address under the microblock's "secondary" child; every other step, including the URL
 * type check, follows NetworkPointEngine.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

class NetworkSecondaryPointEngine extends NetworkPointEngine
{

    NetworkSecondaryPointEngine(Rule rule)
    {
        super(rule);
    }

    @Override
    protected CoreNode getAddressChild(CoreNode microblockNode) throws CoreNotFoundException
    {
        return microblockNode.getChild("secondary").getChild("address");
    }

}
