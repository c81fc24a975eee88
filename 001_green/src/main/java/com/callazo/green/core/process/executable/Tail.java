/*
 * Prints the last lines of a file named relative to the current location, 20 lines by default.
 * Instead of reading the whole file, it seeks to an estimated start position near the end. It then
 * keeps a sliding window of the most recent lines in a list and prints the list once the end of
 * the file is reached.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

public class Tail extends CoreCommandBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
		info.description =
		"Read last few lines of a file to stdout\r\n" +
		"  usage: tail filename [num_lines]";
	}
	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}
    
	public int commandMain()
	{
		String fileName = nextStringArg(null);
		if (fileName == null)
		return (usageError());
        
		int num = nextIntArg(20);
        
		LinkedList<String> lines = new LinkedList<String>();
        
		try
		{
			RandomAccessFile inFile = new RandomAccessFile(getRelativeFile(fileName), "r");
			long fileLen = inFile.length();
			// start reading roughly 512 bytes per requested line from the end
			long seekPos = (fileLen - (num * 512));
            
			// Example: num 20 gives 10,240 bytes, so a 50,000-byte file is read from offset
			// 39,760. A file of 10,240 bytes or less gives a negative or zero position and is read
			// from the start.
			if (seekPos > 0)
			inFile.seek(seekPos);
            
			while (true)
			{
				String line = inFile.readLine();
                
				if (line == null)
				break;
                
				// Dropping the oldest line before appending keeps at most num lines, so only the
				// final num lines read remain.
				if (lines.size() == num)
                lines.removeFirst();
                
				lines.addLast(line);
			}
            
			for (String line1 : lines)
            stdout.println(line1);
            
			inFile.close();
            
			return (CoreProcess.EXEC_OK);
		}
		catch (FileNotFoundException ex)
		{
			stderr.println("file not found");
			return (CoreProcess.EXEC_ERROR);
		}
		catch (IOException ex)
		{
			stderr.println("file I/O problem: " + ex);
			return (CoreProcess.EXEC_ERROR);
		}
	}
}
