/*
 * Shuts down or restarts the server for the developer-only qq command by passing up to two
 * positional arguments to Shutdown.doCommand and returning its result.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Qq
extends CoreCommandBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
          info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
          info.description = "Shutdown the server.";
          info.usage       = "qq [normal] \r\n"
          + "qq problem \r\n"
          + "qq restart [mode] \r\n"
          + "  where mode is server or design \r\n"
          + "  (i.e. shutdown restart server)";
  }

public int commandMain()
{
String option;
String restart;

  // Missing arguments arrive as empty strings, so a bare "qq" passes two empty strings.
  option  = nextStringArg("");
  restart = nextStringArg("");

  return Shutdown.doCommand(stdout, option, restart);
}

}
