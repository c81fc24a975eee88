/*
 * Reads reals from a CMnet buffer until it is exhausted. Each value becomes a "latchedData" child
 * of the parent, holding the number as a real child (type 404) and as a boolean child (type 401).
 * The boolean is true for any nonzero value: 2.5 gives true, 0.0 gives false.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

public class CMnetBaseTypeDecoder
{
    public static void decodeLatchedData(CoreNode parent, CMnetBuffer buffer) throws CommException
    {
        if (!buffer.hasMore())
        {
            return;
        }
        while (buffer.hasMore())
        {
            // makeUniqueRefName gives each entry its own reference name, so repeated latched
            // values do not collide under the same parent.
            CoreNode child = parent.createChild((short) 4, parent.makeUniqueRefName("latchedData"));
            float value = buffer.decodeReal(4);

            CoreNode realchild = child.createChild((short) 404, "real");
            ((CoreRealNode) realchild).setValue(value);
            CoreNode boolchild = child.createChild((short) 401, "boolean");
            ((CoreBooleanNode) boolchild).setValue(value != 0);
        }
    }
}
