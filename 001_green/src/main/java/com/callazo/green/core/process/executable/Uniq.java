/*
 * Copies stdin to stdout, dropping any line that already appeared earlier in the input, not just
 * adjacent repeats. Every distinct line is held in a HashSet for the whole run, so memory grows
 * with the number of distinct lines.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.HashSet;
import java.util.Set;

public class Uniq extends CoreCommandBase
{
  public static final CoreProcInfo info = new CoreProcInfo();

  static
  {
   info.userType    = info.USERTYPE_NORMAL;
   info.helpType    = info.HELPTYPE_INTRINSIC;
   info.description = "Like 'uniq' in DOS and unix (column 1 alpha only).";
  }
  
  public static final CoreProcInfo getProcInfo()
  {
   return(info);
  }

  public int commandMain()
  {
   Set seen = new HashSet();

   while (true)
   {
    String line = this.stdin.readLine();
    // Reading stops, with EXEC_OK, when readLine returns the stream's EOF marker.
    if (line == this.stdin.EOF) return(CoreProcess.EXEC_OK);

    // Lines are compared as whole strings, so a repeat is dropped only when it matches an earlier
    // line exactly, including case and whitespace.
    if (seen.contains(line)) continue;
    seen.add(line);
    this.stdout.println(line);
   }
  }
}
