/*
 * Runs npwd or fpwd for the pwd command depending on the shell.mode variable, passes its own
 * arguments through unchanged and returns the delegate's result.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Pwd
extends CoreBuiltinBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_NORMAL;
          info.helpType    = CoreProcInfo.HELPTYPE_INTRINSIC;
          info.description = "Print working directory or node, based on 'mode' q.v.";
          info.usage       = "This command just selects between npwd and fpwd based on $shell.mode\r\n"
                           + "See npwd and fpwd for command line options\r\n"
                           + "You can change directory/node mode with the 'mode' command, q.v.";
  }

public int builtinMain()
{
  allowBuiltins();

  // An unset shell.mode counts as "node"; any value other than "node" selects fpwd.
  if (getStringVar("shell.mode", "node").equals("node"))
    return simpleExec("npwd", args);
  else
    return simpleExec("fpwd", args);
}

}
