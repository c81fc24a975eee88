/*
 * Sets the freshness threshold of the current session's field data and prints the value now in
 * effect.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Freshness
	extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
		info.description = "Sets the time a value is considered fresh.";
		info.usage = "freshness <threshold>";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		// set the freshness threshold only when one was given
		FieldDataSession fds = getCurrentNode().getSession().getFieldDataSession();
		if (hasMoreArgs())
		{
			// 15 is the default given to nextIntArg, and the first limit passed is always 0.
			int threshold = nextIntArg(15);
			fds.setFreshnessLimits(0, threshold);
		}
		// The threshold is read back from the session, so with no argument this reports the
		// existing value unchanged.
		stdout.println("Freshness limit is now threshold = " + fds.getFreshnessThreshold());
		return CoreProcess.EXEC_OK;
	}
}
