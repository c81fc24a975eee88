/*
 * Edits the address under the microblock's "primary" child; every other step, including the URL
 * type check, follows NetworkPointEngine.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

class NetworkPrimaryPointEngine extends NetworkPointEngine
{

    NetworkPrimaryPointEngine(Rule rule)
    {
        super(rule);
    }

    @Override
    protected CoreNode getAddressChild(CoreNode microblockNode) throws CoreNotFoundException
    {
        return microblockNode.getChild("primary").getChild("address");
    }

}
