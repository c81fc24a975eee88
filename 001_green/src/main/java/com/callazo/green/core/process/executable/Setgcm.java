/*
 * Initializes the gateway at the current working node by calling the comm utility's setGCM on it
 * and printing the returned result. On a CJException the error is printed to stderr, but the
 * command still returns the success code.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Process setgcm to send setgcm messages to a gateway
 */

public class Setgcm extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;          
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Initializes the Gateway using the SETGCM command.";
        info.usage = "setgcm  ................................ sets gateway gcm info based on db\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

  
    @Override
    public int builtinMain() {
		// The gateway is always the current node. The command reads no arguments.
		CoreNode device = currentNode;
		String result;
		try {
			result = CommServiceUtility.setGCM(device);
			stdout.println("Gateway " + device + " was initialized with " + result);
		} 
		catch (CJException e) {
			// The failure is only reported; control falls through to the success return below.
			stderr.println("Exception occured during SETGCM for " + device + ": " + e);
		}
		return CoreProcess.EXEC_OK;
	}
}
