/*
 * Lists the entries of the current directory, or of a path relative to it, either packed into
 * lines or, with -l, one per line with modified date and size. findLongestNameLength sets one
 * column width shared by all names.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.File;
import java.util.Date;

public class Fls extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = info.USERTYPE_NORMAL;
		info.helpType = info.HELPTYPE_INTRINSIC;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
		info.description = "List files in current working directory.";
		info.usage = "fls         lists files under current directory.\r\n" +
				"fls <path>  lists files under <path>.";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		boolean longList;
		File dir = null;
		// The -l flag is checked before the path argument is read.
		longList = nextStringArgIs("-l");
		try
		{
			String path = nextStringArg(null);
			if (path == null)
			{
				dir = getCurrentDirectory();
			}
			else
			{
				dir = getRelativeFile(path);
				if (!dir.exists())
				{
					stdout.println("fls: path " + dir.getPath() + " does not exist");
					return CoreProcess.EXEC_ERROR;
				}
			}
			// listFiles returns null when dir is not a directory, for example when a plain file is
			// given as the path.
			File files[] = dir.listFiles();
			if (files == null)
			{
				stdout.println("fls: no files found");
				return CoreProcess.EXEC_OK;
			}
			// The width is the longest name plus 2, measured without the separator later appended
			// to directory names.
			int width = findLongestNameLength(files) + 2;
			int col = 0;
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				String name = file.getName();
				if (files[i].isDirectory())
					name = name + File.separator;
				name = CJIO.formatToLength(name, width, true);
				col += name.length();
				// col counts the characters on the current line; when a name would push it past
				// 79, a new line starts with that name. For example, with 12-character names the
				// seventh would bring col to 84, so it begins the next line.
				if (!longList && col > 79)
				{
					stdout.println();
					col = name.length();
				}
				stdout.print(name);
				if (longList)
				{
					long len = file.length();
					long modTime = file.lastModified();
					stdout.print(new Date(modTime));
					stdout.print("  ");
					stdout.print(CJIO.formatToLength(Long.toString(len), 10, false));
					stdout.println();
				}
			}

			if (!longList)
				stdout.println();
		}
		catch (Exception ex)
		{
			stderr.println("fls: " + ex);
			return CoreProcess.EXEC_ERROR;
		}
		return CoreProcess.EXEC_OK;
	}

	/**
	 * Returns 0 for an empty array.
	 */
	private static int findLongestNameLength(File files[])
	{
		int max = 0;
		for (int i = 0; i < files.length; i++)
		{
			int length = files[i].getName().length();
			if (length > max)
				max = length;
		}

		return max;
	}

}
