/*
 * Implements the gotodbid builtin, which replaces currentNode with the session's node for the
 * given dbid, parsed by CoreDbid.parseDbid or, failing that, as a plain long.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Gotodbid extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static {
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.description = "Change current working node by dbid.";
		info.usage = "gotodbid <dbid>    change current working node to the one with <dbid>";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	@Override
	public int builtinMain()
	{
		// A missing argument defaults to "-1", which the check below rejects if it parses to -1.
		String arg = nextStringArg("-1");
		long dbid;
		try
		{
			dbid = CoreDbid.parseDbid(arg);
		}
		catch (NumberFormatException e)
		{
			dbid = Long.parseLong(arg);
		}
		if (dbid == -1)
		{
			return CoreProcess.EXEC_ERROR;
		}

		try
		{
			currentNode = currentNode.getSession().getNode(new Long(dbid).longValue());
		}
		catch (Exception e)
		{
			// A lookup failure is only printed; currentNode keeps its old value and EXEC_OK is
			// still returned.
			stdout.println(e.toString());
		}
		return CoreProcess.EXEC_OK;
	}
}
