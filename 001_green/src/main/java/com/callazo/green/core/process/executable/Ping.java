/*
 * Pings a host for the newping command: it resolves the address first, then runs the operating
 * system's ping program and copies its non-blank output lines to stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ping
extends CoreBuiltinBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_NORMAL;
          info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
          info.userPriv    = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
          info.description = "NEW PING an IP device or computer.";
          info.usage       = "newping <address>\r\n  <address> = the host name or IP address to ping.";
  }

public int builtinMain()
{
String   address;
String[] unixArgs;
String[] winArgs;
String[] args;
Process  pingProcess;
BufferedReader reader;
String   line;


  address = nextStringArg(null);
  if (address == null)
  {
    stdout.println("Address no specified.");
    return 1;
  }

  try
  {
    // A resolution failure is reported before any external process starts.
    InetAddress.getByName(address); // throws if the host name can't be resolved
  }
  catch (UnknownHostException e)
  {
    stdout.println("Unknown address \"" + address + "\".");
    return CoreProcess.EXEC_ERROR;
  }

  // Unix ping runs with -c 3 so it stops after three requests; the Windows command is given only
  // the address and uses that program's own default count.
  unixArgs = new String[] { "ping", "-c", "3", address };
  winArgs  = new String[] { "ping.exe", address };
  args  = (Core.isOsWindows() ? winArgs : unixArgs);

  try
  {
    pingProcess = Runtime.getRuntime().exec(args);

    reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
    // The child's output is read to end of stream before waitFor, so it is drained while ping
    // runs; lines that are blank after trimming are dropped.
    while (true)
    {
      line = reader.readLine();
      if (line == null)
        break;
      line = line.trim();
      if (line.length() > 0)
        stdout.println(line);
    }
    pingProcess.waitFor();
  }
  catch (Exception e)
  {
    stderr.println("Cannot execute ping: " + e.getMessage());
    return CoreProcess.EXEC_ERROR;
  }

  return CoreProcess.EXEC_OK;
}

}
