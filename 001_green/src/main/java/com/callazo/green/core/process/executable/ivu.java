/*
 * Developer command that reads and changes the CCN settings a BACnet hardware device keeps in the
 * driver database: element number, gateway IP and gateway/bridge type. It also runs three
 * session-wide checks: whether only one gateway is marked, which IP to suggest, and whether an
 * element number is unique. builtinMain takes up to three positional arguments from the shell and
 * then calls the getters, setters and static checks on CoreBACnetHWDevice. All output goes to
 * stdout and stderr. The command returns EXEC_OK even when it fails.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * This class is a builtin which does some testing of the driver database for IVU.
 */
public class ivu extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(ivu.class);

    /**
     * Help record the shell reads through getProcInfo; the static block below fills it in once,
     * when the class loads.
     */
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.userPriv = 0xfb;

        info.description = "ivu - executes testing of ivu driver stuff.";
        info.usage = "ivu get element|ip|type ................ read what driver has in db.\r\n" +
                     "ivu set element # ................. set the element number in driver\r\n" +
                     "ivu set ip ###.###.###.### ............ set the gateway ip in driver\r\n" +
                     "ivu set type (0|1) .................. set type (gateway=1) in driver\r\n" +
                     "ivu only .......... checks to see if only 1 gateway marked in driver\r\n" +
                     "ivu suggestip ........................... returns ip from connection\r\n" +
                     "ivu unique # ............. checks if number is unique element number\r\n" +
                        "";
    }

    /**
     * Method getProcInfo  returns the help information.
     * @return CoreProcInfo
     */
    public
    static
    final
    CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            // When no arguments are given, the first word defaults to get and the second to
            // element, so plain "ivu" prints the element number.
            String test = nextStringArg("get");   //set or get (default get)
            String what = nextStringArg("element");   //element, ip or type (default element)

            // Every subcommand works on the current node, so the command has to be run while
            // positioned on a CoreBACnetHWDevice.
            if (getCurrentNode() instanceof CoreBACnetHWDevice)
            {
                CoreBACnetHWDevice bdev = (CoreBACnetHWDevice)getCurrentNode();
                if (test.equals("only"))
                    stdout.println(bdev.isOnlyCCNGateway()?"ONLY 1 GATEWAY":"MORE THAN 1 GATEWAY");
                else if (test.equals("suggestip"))
                    stdout.println("Suggested IP is: " + CoreBACnetHWDevice.suggestCCNGatewayIP(bdev.getSession()));
                else if (test.equals("unique"))
                {
                    // For unique the second word holds the number, e.g. "ivu unique 12" parses
                    // what="12" into 12; a non-numeric word throws NumberFormatException, which
                    // the outer catch prints as a stack trace.
                    int element = Integer.parseInt(what);
                    stdout.println("Is unique element?" + CoreBACnetHWDevice.isCCNElementNumberUnique(bdev.getSession(), element));
                }
                else if (what.equals("element"))
                {
                    // Any first word other than get, not only set, takes the write branch.
                    if (test.equals("get"))
                        stdout.println("Element= " + bdev.getCCNElementNumber());
                    else
                    {
                        // When no value follows, the element number is set to 33.
                        int val = nextIntArg(33);
                        bdev.setCCNElementNumber(val);
                        stdout.println("Element was set to " + val);
                    }
                }
                else if (what.equals("ip"))
                {
                    if (test.equals("get"))
                        stdout.println("ip= " + bdev.getCCNGatewayIP());
                    else
                    {
                        String ip = nextStringArg("1.2.3.4");
                        bdev.setCCNGatewayIP(ip);
                        stdout.println("IP was set to " + ip);
                    }
                }
                else if (what.equals("type"))
                {
                    if (test.equals("get"))
                        stdout.println("type= " + (bdev.isCCNGateway() ? "gateway" : "bridge"));
                    else
                    {
                        int type = nextIntArg(0);
                        // Only 0 selects bridge; any other number, e.g. 2, marks the device as a
                        // gateway, and the message below uses the same test.
                        if (type == 0)
                            bdev.setCCNAsGateway(false);
                        else
                            bdev.setCCNAsGateway(true);
                        stdout.println("Device was set to " + (type == 0 ? "bridge" : "gateway"));
                    }
                }
            }
            else stderr.println("Must be run on a BACnet HW Device");
        }
        catch (Exception e)
        {
            // Errors, including a failed number parse, are printed with their trace to stdout, not
            // stderr, and the command still returns EXEC_OK.
            stdout.println(CJIO.traceToString(e));
        }

        return CoreProcess.EXEC_OK;
    }

}
