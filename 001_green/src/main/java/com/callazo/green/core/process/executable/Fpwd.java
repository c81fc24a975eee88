/*
 * Prints the path of the current working directory.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Fpwd extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = info.USERTYPE_NORMAL;
		info.helpType = info.HELPTYPE_INTRINSIC;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
		info.description = "Shows working directory.";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		// More than one element in args is rejected with usageError.
		if (args.length > 1)
			return usageError();
		stdout.println(getCurrentDirectory().getPath());
		return CoreProcess.EXEC_OK;
	}
}
