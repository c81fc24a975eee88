/*
 * Keeps each heating setpoint at or below its cooling partner, for both the occupied and the
 * unoccupied pair. The written node is recognised by its reference name, and its partner is
 * fetched as a sibling. The node that was not written is then moved to meet the one that was, so
 * the user's new value always wins.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Called after the successful setting of the value of a CoreRealNode. Responsible
 * for ensuring that system setpoints have the correct relationships with each other
 *
 */
public class SetpointAdjustPostWriteHandler implements PostWriteHandler {
    /**
     * Zero gap, so an adjusted setpoint is set exactly equal to the one just written.
     */
    private final static float MIN_SETPOINT_DIFF = 0.0f;

    /**
     * The handler key is not checked; the reference name alone decides what happens, and any other
     * name leaves the node as it is.
     */
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        try
        {
            String ref = node.getReferenceName();
            if(ref.equals("occupied_heating"))
            {
                CoreNode pair = node.getParent().getChild("occupied_cooling");
                // A heating value was written, so the cooling partner is the one adjusted.
                adjustIfNecessary((CoreRealNode)node, (CoreRealNode)pair, true);
            }
            else if(ref.equals("unoccupied_heating"))
            {
                CoreNode pair = node.getParent().getChild("unoccupied_cooling");
                adjustIfNecessary((CoreRealNode)node, (CoreRealNode)pair, true);
            }
            else if(ref.equals("occupied_cooling"))
            {
                CoreNode pair = node.getParent().getChild("occupied_heating");
                // A cooling value was written, so the heating partner is moved down to it.
                adjustIfNecessary((CoreRealNode)pair, (CoreRealNode)node, false);
            }
            else if(ref.equals("unoccupied_cooling"))
            {
                CoreNode pair = node.getParent().getChild("unoccupied_heating");
                adjustIfNecessary((CoreRealNode)pair, (CoreRealNode)node, false);
            }
        }
        catch(CoreNotFoundException ex)
        {
            // A missing partner or a rejected adjusted value is logged, and the written value
            // stays as it is.
            CJProduct.logFault("Could not find matched pair for setpoint", ex);
        }
        catch(CJDataValueException ex)
        {
            CJProduct.logFault("Adjusted setpoint to invalid value", ex);
        }
    }

    private boolean adjustIfNecessary(CoreRealNode heatNode, CoreRealNode coolNode, boolean adjustCool)
        throws CJDataValueException
    {
        float heatSP = heatNode.getValue();
        float coolSP = coolNode.getValue();
        // Equal setpoints are accepted. For example, heat 22 with cool 20 after a heating write
        // sets cool to "22.0", while cool 18 written against heat 21 sets heat to "18.0".
        if(coolSP - heatSP < 0.0f)
        {
            if(adjustCool)
                coolNode.setRawValueString(String.valueOf(heatSP + MIN_SETPOINT_DIFF));
            else
                heatNode.setRawValueString(String.valueOf(coolSP - MIN_SETPOINT_DIFF));
            // Returns whether a partner node was changed.
            return true;
        }
        return false;
    }
}
