/*
 * Rewrites .jsp pages under the system directory so that characters above 0x7f become HTML numeric
 * escapes, keeping the old content as a .bak file; with -restore, it renames .bak files back to
 * .jsp instead. builtinMain resolves the target against the system directory, then calls one of
 * two recursive walkers. Each walker handles the matching files of one directory, or a single
 * given file, then descends into subdirectories with a growing relative prefix for its printed
 * names. Both walkers share renameFile, which swaps a file's extension by renaming.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Fixgraphics extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	
	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * Matches on the lower-cased name, so "Page.JSP" is selected as well.
	 */
	private final static FileFilter graphicsFileFilter = new FileFilter()
	{
		public boolean accept(File file)
		{
			if (file.getName().toLowerCase().endsWith(".jsp"))
				return true;

			return false;
		}
	};
	
	private final static FileFilter directoryFileFilter = new FileFilter()
	{
		public boolean accept(File file)
		{
			return file.isDirectory();
		}
	};
	
	/**
	 * The same test for ".bak"; only the restore walk uses it.
	 */
	private final static FileFilter backupFileFilter = new FileFilter()
	{
		public boolean accept(File file)
		{
			if (file.getName().toLowerCase().endsWith(".bak"))
				return true;

			return false;
		}
	};

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
		info.description = "Converts all invalid characters in graphics pages to html escape codes. " +
							"A backup \".bak\" of the original file will be made. " +
							"DO NOT USE ON FILES WHICH CONTAIN MULTIBYTE CHARACTERS!! (ex. chinese or korean characters) ";
		info.usage = "fixgraphics [-restore][filepath] ... fixes all graphics pages under the lvl5 dir or the file or directory specified. " +
					 "The -restore option restores the original files from their .bak file.";
	}
		
	public int builtinMain()
	{
		try
		{
			// The default folder is used when no argument is given; when "-restore" comes first,
			// the next argument or that same default becomes the target.
			String filePath = nextStringArg("graphics\\lvl5\\");
			boolean doRestore = false;
			if( filePath.equals("-restore") )
			{
				doRestore = true;
				filePath = nextStringArg("graphics\\lvl5\\");
			}
			
			// Both sides of the check below are canonical paths, so a relative target such as
			// "..\\other" that resolves outside the system directory fails the prefix test.
			File path = new File( Core.getSystemDirectory(), filePath );

			// make sure that the file they are trying to convert is located under the system directory!
			if( !path.getCanonicalPath().startsWith( Core.getSystemDirectory().getCanonicalPath() ) )
			{
				stdout.println("Can't convert files in \"" + filePath + "\". It is not in the current system directory.");
				return CoreProcess.EXEC_ERROR;
			}
			
			if( doRestore )
			{
				stdout.println("Restoring files in " + filePath);
				if( !restoreGraphicsFiles( path, "" ) ) stdout.println("No files needed restoration");
			}
			else
			{
				stdout.println("Converting files in " + filePath );
				if( !convertGraphicsFiles( path, "" ) ) stdout.println("No files needed converting");
			}
		}
		catch( Exception ex )
		{
			// Errors are printed to stdout, and the command still returns EXEC_OK.
			stdout.println( "Error while fixing graphics: " + ex.getMessage() );
		}							
		return CoreProcess.EXEC_OK;			
	}
	
	/**
	 * Returns true if any file in this directory or below was renamed; a baseDir that is not a
	 * directory is handled as the one file to restore.
	 */
	private boolean restoreGraphicsFiles( File baseDir, String dirDepth )
	{		
		boolean filesRestored = false;
		
		File[] filesToRestore = null;
		
		// If no file was specified, restore all the backup files in this directory
		if (baseDir.isDirectory())
			filesToRestore = baseDir.listFiles(backupFileFilter);
		else	// Restore the file they specified
			filesToRestore = new File[] {baseDir};
			
		
		for(int i=0; i < filesToRestore.length; i++)
		{	
			try
			{
				// A failure on one file is swallowed so the remaining backups are still tried.
				if( renameFile( filesToRestore[i], "jsp" ) )
				{
					stdout.println("   " + dirDepth  + File.separator + filesToRestore[i].getName());
					filesRestored = true;
				}			
			}	
			catch( Exception ex ){}
		}
		
		// listFiles returns null for a plain file, which ends the walk after the single-file case.
		File[] dirsToRecurse = baseDir.listFiles(directoryFileFilter);
		if( dirsToRecurse  == null ) return filesRestored;
		
		for(int i=0; i < dirsToRecurse.length; i++)
		{
			// The child's result is ORed in after the call, so every subdirectory is still visited
			// once a file has been restored.
			boolean filesRestoredInDir = restoreGraphicsFiles(dirsToRecurse[i],
					dirDepth + File.separator + dirsToRecurse[i].getName() );
			filesRestored = filesRestored || filesRestoredInDir; 
		}

		return filesRestored;
	}
	
	/**
	 * Mirrors restoreGraphicsFiles for .jsp files; a failure on one file is printed with its
	 * exception, and the loop moves on.
	 */
	private boolean convertGraphicsFiles(File baseDir, String dirDepth)
	{
		boolean didConvertFiles = false;
		
		File[] filesToConvert = null;
		
		// If no file was specified, convert all the graphics files in this directory
		if (baseDir.isDirectory())
			filesToConvert = baseDir.listFiles(graphicsFileFilter);
		else	// Convert the file they specified
			filesToConvert = new File[] {baseDir};
		
		for(int i=0; i < filesToConvert.length; i++)
		{
			try
			{
				// redirect the output of our converted contents to a CharArrayWriter where we
				// can see if any changes were needed before actually overwriting the file
				CharArrayWriter temp = new CharArrayWriter();
				// The converted text is held in memory, and the file is rewritten only when the
				// scan reports at least one escape.
				if( escapeInvalidCharsForHTMLFile( filesToConvert[i], temp ) )
				{
					// The original is renamed to .bak first; a new file is then written under the
					// original name from the buffer.
					if( !renameFile( filesToConvert[i], "bak" ) )
						throw new IOException("could not create backup file");
			
					// only convert the file if it actually has invalid characters
					FileWriter out = new FileWriter( filesToConvert[i] );
					temp.writeTo( out );
					out.flush();
					out.close();

					stdout.println("   " + dirDepth + File.separator + filesToConvert[i].getName());
					didConvertFiles = true;
				} 
					
				temp.close();
			}
			catch(Exception ex )
			{
				stdout.println("   Failed to Convert: " + dirDepth + File.separator + filesToConvert[i].getName() + " - " + ex);
			}
		}
		
		File[] dirsToRecurse = baseDir.listFiles(directoryFileFilter);
		if( dirsToRecurse  == null ) return didConvertFiles;
		
		for(int i=0; i < dirsToRecurse.length; i++)
		{
			boolean didConvertInDirs = convertGraphicsFiles(dirsToRecurse[i],
					dirDepth + File.separator + dirsToRecurse[i].getName() );
			didConvertFiles = didConvertFiles || didConvertInDirs; 
		}

		return didConvertFiles;
	}

	/**
	 * Replaces everything after the last '.' of the canonical path, so "...\\lvl5\\a.jsp" with
	 * "bak" becomes "...\\lvl5\\a.bak". Any exception yields false.
	 */
	private boolean renameFile( File backMeUp, String newExtention )
	{
		try
		{
			// create the filename for the backup file
			String backupName = backMeUp.getCanonicalPath();
			backupName = backupName.substring( 0, backupName.lastIndexOf('.') + 1 );
			backupName = backupName + newExtention;
			
			// rename the file
			File backupFile = new File( backupName );
			// A target that is the file itself is left alone. Any other existing file with the
			// target name is replaced; true means the rename succeeded.
			if( backupFile.getCanonicalPath().equals( backMeUp.getCanonicalPath() ) ) return false;
			if( backupFile.exists() ) backupFile.delete();	
			return backMeUp.renameTo( backupFile );	
		}
		catch( Exception ex ){}
		return false;
	}
	
	private boolean escapeInvalidCharsForHTMLFile(File file,Writer out) throws IOException
	{
		// FileReader decodes with the platform default charset, so each decoded char value is
		// tested, not each raw byte.
		FileReader in = new FileReader(file);
		int largestAllowedCharBit = 0x7f;
		int smallestAllowedCharBit = 8;		// from 0 to 7 are invisible characters
		int charByte = in.read();
		boolean requiredConversion = false;
		
		while(charByte > -1)
		{
			// For example, char 233 is written as "&#233;".
			if (charByte > largestAllowedCharBit)
			{	
				out.write('&');
				out.write('#');
				out.write(String.valueOf(charByte));
				out.write(';');
				requiredConversion = true;
			}
			else if (charByte < smallestAllowedCharBit)
			{
				// Values 0 to 7 become spaces but do not set requiredConversion, so a file whose
				// only changes are these is not rewritten.
				out.write(' ');
				System.out.println("Replacing char " + charByte + " with space");
			}
			else out.write(charByte);

			charByte = in.read();
		}
		
		in.close();
		
		return requiredConversion;
	}
	
}
