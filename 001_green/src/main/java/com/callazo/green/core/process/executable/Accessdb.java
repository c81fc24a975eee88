/*
 * Registers a developer command that may run without a login and reads up to three arguments: an
 * operation, a system name and a database kind. It does no database work and only reports that the
 * operation is unsupported.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Access database utilities
 */
@SuppressWarnings({"UnusedDeclaration", "UPortedOutsideOfOldModule", "NewExceptionWithoutArguments"})
public class Accessdb extends CoreCommandBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Access database utilities";
		info.usage = "accessdb [compact|repair] [system-name] [core|event|trend]";
		info.allowNotLoggedIn = true;
	}

	public static final CoreProcInfo getProcInfo() { return info; }

	@Override
	public int commandMain()
	{
		// the arguments are consumed but the operation itself is not available
		nextStringArg("");
		nextStringArg("");
		nextStringArg("");
		stdout.println("Operation not supported");
		// Success is returned even though nothing was done, so a script calling this command
		// carries on past it.
		return CoreProcess.EXEC_OK;
    }

}
