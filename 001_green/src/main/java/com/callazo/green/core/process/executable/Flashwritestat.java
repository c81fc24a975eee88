/*
 * Prints flash write statistics from EmbeddedDBManager to stdout, or a notice when the product
 * does not use flash storage.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.database.EmbeddedDBManager;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Flashwritestat extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = info.USERTYPE_NORMAL;
		info.helpType = info.HELPTYPE_UNCOMMON;
		info.description = "Display statistics about writes to the flash.";
		info.usage = "flashwritestat";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		try
		{
			if (!CoreProduct.usesFlashStorage())
				stdout.println("This product does not use flash database");
			else
				EmbeddedDBManager.writeFlashStatistics(stdout);
			return CoreProcess.EXEC_OK;
		}
		catch (Exception e)
		{
			// Any exception is printed with its stack trace to stdout rather than stderr, and the
			// command returns EXEC_ERROR.
			stdout.println(CJIO.traceToString(e));
			return CoreProcess.EXEC_ERROR;
		}
	}
}
