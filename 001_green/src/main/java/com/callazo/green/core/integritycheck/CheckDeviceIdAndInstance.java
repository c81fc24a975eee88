/*
 * Custom tool that compares each hardware device's device number with the number after the colon
 * in its driver/device/object_identifier value. runTool scans all devices in one read session with
 * auditing turned off. It records each mismatch as a fixable ERROR whose tool data is the device.
 * In autofix mode, fixProblem opens a separate session and rewrites the identifier from the device
 * type and number. It then marks the driver node for download and commits, and the resolution
 * reports the new value.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.Iterator;
import java.util.List;

public class CheckDeviceIdAndInstance extends AbstractTool implements CustomTool
{
    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[] { MODE_REPORT, MODE_AUTOFIX };
    }

    public void fixProblem(Problem prob, UIPrompter interaction) throws Exception
    {
        // In report mode a fix request does nothing and leaves the problem unresolved.
        if (getCurrentMode() == MODE_AUTOFIX)
            doFix(prob);
    }

    private void doFix(Problem problem) throws Exception
    {
        CoreHWDevice device = (CoreHWDevice) problem.getToolData();
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open(5);
            // The device stored in the problem came from the scan session, which is already
            // closed, so it is looked up again in this session before it is edited.
            device = (CoreHWDevice)session.getCorrespondingCoreNode(device);

            int instanceNum = device.getDeviceNumber();
            CoreNode objIdNode = device.evalToNode("driver/device/object_identifier");
            // The new value is the device type, a colon and the device number as formatted by
            // CJIO, so a later scan parses the same number back out of it.
            objIdNode.setAttribute(CoreNodeConstants.VALUE, device.getDeviceType(false) + ":" + CJIO.numToString(instanceNum));
            //Mark the driver node for download
            CoreEquipmentNode driverNode = (CoreEquipmentNode)device.getChild("driver");
            // The driver node is marked before the commit, so the edited identifier and the
            // download flag are committed together.
            driverNode.markForDownload(false, true, false);
            session.commit();
            // The resolution reads the value back from the edited node, so it shows exactly what
            // was stored.
            problem.setResolution(device.getDisplayName() + ": Device Id is set to " + objIdNode.getValueString());
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    public void runTool(IndeterminateLongOperationInteractionInterface reporter)
    {
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();
            session.setAuditEnabled(false);
            final List devices = CoreHWDevice.getAllDevices(session);

            Iterator it = devices.iterator();
            while (it.hasNext())
            {
                try
                {
                    CoreHWDevice device = (CoreHWDevice) it.next();
                    // Devices in category 134217728 are skipped and never reported.
                    if (device.isInCategory(134217728))
                        continue;
                    final int instanceNum = device.getDeviceNumber();
                    final String deviceId = device.evalToNode("driver/device/object_identifier").getValueString();
                    // Starts at -1 so a missing identifier is reported as a mismatch, unless the
                    // device number is also -1.
                    int devId = -1;
                    if (deviceId != null)
                    {
                        // With no colon present, indexOf gives -1 and substring(0) parses the
                        // whole string, so both "type:1234" and "1234" yield 1234.
                        final int index = deviceId.indexOf(":");
                        try
                        {
                            devId = Integer.parseInt(deviceId.substring(index + 1));
                        }
                        catch (NumberFormatException nfe)
                        {
                            // A malformed number keeps -1, so it is reported as a mismatch.
                        }
                    }
                    if( instanceNum != devId){
                        String desc = device.getDisplayName() + ": Device instance "+instanceNum+" doesn't match real device Id "+deviceId;
                        Problem problem = new Problem(desc, Problem.ERROR, true, device);
                        addProblem(problem);
                    }
                }
                catch (CoreExpressionException ex)
                {
                    // When the identifier path cannot be evaluated, only that device is logged and
                    // skipped, and the loop moves on to the next one.
                    CJProduct.logFault("Failed to evaluate to expected node:",ex);
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            // If the session cannot be opened, the fault is logged and the tool ends with no
            // problems recorded.
            CJProduct.logFault("Failed to open new CoreDataSession", e);
        }
        finally
        {
            if (session != null)
                session.close();
        }

    }

}
