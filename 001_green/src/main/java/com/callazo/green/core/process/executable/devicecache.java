/*
 * Implements the devicecache shell command. It either lists the in-memory device and object cache,
 * clears it, or looks up one device path or object node in it. All work is delegated to static
 * methods of DeviceAndObjectCache. The first argument picks the action, and failures are reported
 * on stderr rather than returned as an exit code.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class devicecache extends CoreBuiltinBase
{
    //region Initialization and Fields

    private static final com.callazo.green.common.CJTrace trace = new CJTrace(devicecache.class);


    //endregion

    /**
     * main implementation of the shell command.
     * @return exit code
     */
    @Override
    public int builtinMain()
    {
        try
        {
            String arg = nextStringArg("").toLowerCase();

            // With no argument, each line returned by displayCache is printed, followed by "done".
            if( arg.equals(""))
            {
                List mylist = DeviceAndObjectCache.displayCache();

                Iterator iter = mylist.iterator();
                while(iter.hasNext())
                {
                    String tmp = (String) iter.next();
                    stdout.println(tmp);
                }
                stdout.println("done");
            }
            else if( arg.equals("clear"))
            {
                DeviceAndObjectCache.resetCache();
                stdout.println("Device and object cache has been reset.");
            }
            else if( arg.equals("finddev"))
            {
                // The device id argument is prefixed with "8:" before the lookup, so "finddev 12"
                // searches for "8:12".
                stdout.println(DeviceAndObjectCache.findDevicePath("8:"+nextStringArg("")));
            }
            else if( arg.equals("findobj"))
            {
               // Takes a device id, prefixed with "8:" as in finddev, and then an object argument.
               // The lookup uses the current node's session, and the full path of the returned
               // node is printed.
               stdout.println(DeviceAndObjectCache.findObjectNode(getCurrentNode().getSession(),"8:"+nextStringArg(""),nextStringArg("")).getFullPath());
            }
        }catch (Exception e)
        {
            // The trace log gets the full exception only when general tracing is on; the user
            // always sees the message.
            if (trace.general)
            {
                trace.error("Invoke failed.", e);
            }
            stderr.println("Invoke failed: " + e.getMessage());
        }
        // An unknown argument prints nothing, and every path returns EXEC_OK, including failures.
        return CoreProcess.EXEC_OK;
    }

    /**
     * Return the static process information for this builtin command.
     * @return CoreProcInfo static process information.
     */
    public static final CoreProcInfo getProcInfo() { return info; }

    /**
     * The static process information for this builtin command.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;

        // Unlike ccnip, this command is registered with the unrestricted manual-command privilege.
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Displays the device and object cache.";
        info.usage = "devicecache .... displays the current device cache in memory.\r\n" +
                "devicecache clear ........ clears the device cache in memory.\r\n" +
                "devicecache finddev <devid> ............... finds the device.\r\n" +
                "devicecache findobj <devid> <objtype:objinst> .. find object.\r\n";
    }

}
