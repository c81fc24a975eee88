/*
 * A CMnet access method bound to the memory method constant instead of the plain CMnet one; it
 * adds no state or behaviour.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreNode;

public class CMnetMemAccessMethod extends CMnetAccessMethod
{

    public CMnetMemAccessMethod(CoreNode node)
    {
        super(node, AccessMethod.ACCESS_METHOD_CMEM);
    }


}
