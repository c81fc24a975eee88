/*
 * Resets the hardware device that holds a node, which is the current node unless a node argument
 * is given. The device is found from the node and checked for view privilege. Then one of two
 * device utilities is picked by category and sends the reset over the node's connection. A lookup
 * failure, a CJException, a missing privilege or an unsupported category each return EXEC_ERROR
 * after a message to stderr.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Zap resets the hardware device containing a node.
 */

public class Zap extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Resets a hardware device.";
        info.usage = "zap        resets the device containing the current node.";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        CoreNode node;
        // If no node argument is given, currentNode is used.
        node = nextNodeArg(currentNode);
        try {
            CoreNode device = node.findMyDevice();
            // Privilege is checked on the device, not on the node that was named.
            if (!device.hasViewPriv()) {
                stderr.println("Access denied, no privilege to view");
                return CoreProcess.EXEC_ERROR;
            }
            // Category 256 devices reset by warm start, category 524288 by address-based zap;
            // other devices are left alone and reported as an error.
            if (device.isInCategory(256)) {
                // The connection is looked up from the original node, not from the device.
                Connection conn = ConnectionManager.connectTo(node).getConnection();
                final MpxDeviceUtilities util = new MpxDeviceUtilities(conn);
                util.warmStartModule(device, "ZAP");
            } else if (device.isInCategory(524288)) {
                CmnetAddressInfo addr = new CmnetAddressInfo();
                // getSGMP fills addr in place, and that address is what zapModule targets.
                device.getSGMP(addr);
                Connection conn = ConnectionManager.connectTo(node).getConnection();
                final Exec6DeviceUtilities util = new Exec6DeviceUtilities(conn);
                util.zapModule(addr);
            } else {
                stderr.println("cannot reset device for " + node.getFullPath() + ", device type not supported");
                return CoreProcess.EXEC_ERROR;
            }
        }
        catch (CoreNotFoundException e) {
            stderr.println("can't find device for " + node.getFullPath());
            return CoreProcess.EXEC_ERROR;
        }
        catch (CJException e) {
            stderr.println("problem resetting " + node.getFullPath() + " " + e);
            return CoreProcess.EXEC_ERROR;
        }
        // Success is reported only after the reset call returns without throwing.
        stdout.println("Done with zap on " + node);
        return CoreProcess.EXEC_OK;

    }
}
