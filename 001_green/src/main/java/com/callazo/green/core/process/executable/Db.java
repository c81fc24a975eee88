/*
 * Implements the db command, which prints each system's product name and version from its version
 * table. With no argument or with list, it enumerates the system directories, sorts them and
 * aligns the names in one column. Any other argument is taken as a single system name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Collections;
import java.util.List;

public class Db extends CoreCommandBase
		  {
		  public static final CoreProcInfo info = new CoreProcInfo();
		  static
		     {
		     info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		     info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		     info.description = "Prints the version table information for systems";
		     info.usage = "db [list] ................... prints info for all systems under webroot\r\n" +
		                  "db <system_name> ................ prints info for the named system only\r\n" ;
		     }

		  public static final CoreProcInfo getProcInfo()
		     {
		     return info;
		     }

		  @Override
		  public int commandMain()
		     {
			  // Lowercased, so a system name typed with capitals is looked up in lowercase.
			  String subcommand = nextStringArg("list").toLowerCase();
			  if(subcommand.equals("list"))
			  	{
				  List<String> systems = DatabaseProperties.getSystemDirs(true);
				  if(systems.isEmpty())
				  	stdout.println("No systems found");
				  else
				  	{
					  Collections.sort(systems);
					  // The longest name sets the column width: names of lengths 1 and 5 give a
					  // width of 6, which leaves at least one space before the version.
					  int longestNameLen = 0;
					  for(String systemName : systems)
						  longestNameLen = Math.max(systemName.length(), longestNameLen);
					  //now print
					  for(String systemName : systems)
						  {
						  printSystemInfo(systemName, longestNameLen);
					     }
					  }
			  	}
			  else
			  	{
				  printSystemInfo(subcommand, -1);
			  	}
		  	  stdout.println();
		  	  return CoreProcess.EXEC_OK;
		     }

		  private void printSystemInfo(String systemName, int padNameToLength)
		  	{
			  // A negative width, used for a single named system, skips padding and prints just
			  // one separating space.
			  if(padNameToLength < 0)
				  stdout.print(systemName + " ");
			  else
			     stdout.print(CJIO.formatToLength(systemName, padNameToLength + 1, true));

			  try
				  {
				  CoreDatabaseServer.VersionTableInfo info = CoreDatabaseServer.openAndGetVersionInfo(systemName);
				  stdout.println(info.productName + " " + info.productVersion);
				  }
			  catch(CoreDatabaseException e)
				  {
				  // A database failure prints its message in place of the version, so one bad
				  // system does not stop the listing.
				  stdout.println(e.getMessage());
				  }
			  }
		  }
