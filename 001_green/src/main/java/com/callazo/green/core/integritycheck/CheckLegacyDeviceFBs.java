/*
 * Tree walker over the NET tree that flags nodes of type 301 or 305 whose equipment list has more
 * than 60 entries. Each such node becomes a fixable ERROR that carries the device. In interactive
 * mode, fixProblem lets the user choose control programs to detach and applies every detach in one
 * committed session. The walk descends only into category-32 nodes that are not also in category
 * 8192 or 1048576.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import java.util.Iterator;
import java.util.List;

//  Ensure that there are no more than 60 FBs on any legacy device (or their driver !)
public class CheckLegacyDeviceFBs extends AbstractTool implements TreeWalkingTool {

    /**
     * Assigned only here, so getTrees always reports the NET tree.
     */
    private int myTrees = TreeType.NET;

    protected boolean isDeveloperOnly() {
        return false;
    }

    public NumericConstant[] getPossibleModes() {
        return new NumericConstant[]{MODE_REPORT, MODE_INTERACTIVE};
    }

    public NumericConstant getSpeed() {
        return SPEED_QUICK;
    }

    public void fixProblem(Problem prob, UIPrompter interaction) throws Exception
    {
        // Report mode makes fix requests a no-op.
        if (getCurrentMode() == MODE_INTERACTIVE) {
            CoreHWDevice device = (CoreHWDevice) prob.getToolData();
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);
                // Re-fetched in this session, because the node stored in the problem belongs to
                // the walk's session.
                device = (CoreHWDevice)session.getCorrespondingCoreNode(device);

                final List allFbs = device.getEquipment(false);

                // The user may choose nothing; the session still commits, but no resolution is
                // set.
                List choice = interaction.selectFromList("Which control program would you like to detach from the device?", allFbs);
                for (Iterator iterator = choice.iterator(); iterator.hasNext();)
                {
                    CoreEquipmentNode fb = (CoreEquipmentNode) iterator.next();
                    fb.detachFromDevice(device, true);
                }
                session.commit();
                if (!choice.isEmpty())
                    prob.setResolution("Detached " + choice + " control program(s) from device " + device);
            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }
    }

    public int getTrees() {
        return myTrees;
    }

    public boolean examineNode(CoreNode node) {

        final int type = node.getNodeType();

        if ((type == 301) || (type == 305))    // Legacy device
        {
            final List allFbs = ((CoreHWDevice) node).getEquipment();
            // The test is strictly greater than, so a device with exactly 60 entries passes.
            if (allFbs.size() > 60)
            {
                String descr = "Legacy device " + node.getDisplayName() + " has more than 60 FBs (including driver) attached";
                Problem prob = new Problem(descr,Problem.ERROR,true,node);
                addProblem(prob);
            }
        }

        // The exclusion categories are tested before the folder test, so a folder that is also in
        // either category is not entered.
        if (node.isInCategory(8192) ||
                node.isInCategory(1048576)) return false;

        // Descend into folders
        if (node.isInCategory(32))
            return true;

        // Any other node is a leaf for this walk.
        return false;
    }
}
