/*
 * Developer command that sets or toggles the static disable flag, which its description ties to
 * compressing jsp content, and reports the resulting state.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Compression extends CoreBuiltinBase {
	public static final CoreProcInfo info = new CoreProcInfo();

	static {
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
		info.description = "Toggles compression of jsp content as it is sent to browser";
		info.usage = "compression [on|off|true|false|state] .... if you do not specify 'on' or 'off' this command will toggle. 'state' show the current state.";
	}

	/**
	 * Public static, so one value is shared process-wide; false means compression is enabled.
	 */
	public static boolean disable = false;

	public static final CoreProcInfo getProcInfo() {
		return info;
	}

	public int builtinMain() {
		String doDisable = nextStringArg(null);
		// With no argument the flag toggles: enabled becomes disabled, and disabled becomes
		// enabled.
		if (doDisable == null) {
			disable = !disable;
		} else {
			// "state" only reports and leaves the flag unchanged.
			if (doDisable.equals("state")) {
				stdout.println("Compression is " + (disable ? "disabled" : "enabled"));
				return CoreProcess.EXEC_OK;
			}
			// Only "true" or "on" enable compression; any other word, including "off", "false" or
			// a typo, disables it.
			disable = doDisable.equals("true") || doDisable.equals("on") ? false : true;
		}
		stdout.println("Compression is now " + (disable ? "disabled" : "enabled"));
		return CoreProcess.EXEC_OK;
	}

}
