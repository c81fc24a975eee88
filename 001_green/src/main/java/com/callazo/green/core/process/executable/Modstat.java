/*
 * Command that fetches a module status report for one or two devices over a communications
 * connection and prints it. It finds the current device and control device from the current node
 * and checks that a connection point exists. It then may replace the device with one resolved from
 * a device id argument. Next it connects to each device in turn, binding category-4352 devices
 * first, and prints each status. The first failure returns EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * <h3>Module Status</h3>
 *
 */
public class Modstat extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Module Status";
        info.usage = "modstat .................................... displays modstat for current device\r\n" +
                     "modstat [<devid>] ............................. displays a modstat for device Id\r\n" +
                     "modstat [<instance>] .................... displays a modstat for device instance\r\n" +
                     "modstat [mac:<network>,<media type>:<address>] .. displays modstat for given mac\r\n" +
                     "Examples: \r\n" +
                     "          modstat mac:0,b:172.16.101.119\r\n" +
                     "          modstat mac:48161,a:2\r\n" +
                     "          modstat 8:481601\r\n"+
                     "          modstat 481601\r\n";
    }

    /**
     * @return  the core process info.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }


    @Override
    public int builtinMain()
    {
        // Null when no argument is given. Values starting with mac: or cmnet: are passed through
        // to the status request; any other value is read as a device id.
        String parameter = nextStringArg(null);

        List<CoreNode> devices = new ArrayList<CoreNode>();
        CoreNode curDevice = null;
        CoreNode curControlDevice = null;

        /*
         * Get the current device and the current control device.
         *
         * The current device is the one where modstat was done.
         * The current control device is the router.
         */
        try
        {
            curDevice = currentNode.findMyDevice();
            curControlDevice = currentNode.findMyControlDevice();

        }
        catch(CoreNotFoundException e)
        {
            // If findMyDevice threw, this falls back to the only category-4352 node in the
            // session, when there is exactly one. If only findMyControlDevice threw, curDevice is
            // kept and the control device stays null.
            if (curDevice == null)
            {
                List<CoreNode> allDevices = currentNode.getSession().
                                    selectNodesByCategory(4352);
                if ( allDevices.size() == 1 )
                {
                    curDevice = allDevices.get(0);
                }
            }
        }

        /*
         * Make sure current device or parameter was found.
         */
        if (curDevice == null && parameter == null)
        {
            stderr.println("Either not on a valid device node or Parameter was not entered.  Navigate to the device to get modstat or enter parameter specifying the device.");
            return CoreProcess.EXEC_ERROR;
        }


        /*
         * Make sure there is a connection somewhere to use
         */
        try
        {
            CoreNode connectionLocation = currentNode;
            if (curDevice != null)
            {
                connectionLocation = curDevice;
            }
            // Only whether this throws matters here; the search starts at the device when one is
            // known.
            connectionLocation.findMyConnectionPoint();

        }
        catch(CoreNotFoundException e)
        {
            stderr.println("Can not locate a connection to use from this location. Please navigate to a location which has a connection defined.");
            return CoreProcess.EXEC_ERROR;
        }


        if (parameter != null && !parameter.startsWith("mac:") && !parameter.startsWith("cmnet:"))
        {
            try
            {
                // A device id replaces the device found from the current node, and parameter is
                // cleared. For example, "modstat 481601" resolves that id, then requests status
                // with "".
                curDevice = CommServiceUtility.resolveDeviceIdToCoreNode(currentNode.getSession(), parameter);
                parameter = "";

            }
            catch(CoreNotFoundException e)
            {
                stderr.println("Device ID entered: " + parameter + " could not be found in database.  Can not do a module status for this device.");
                return CoreProcess.EXEC_ERROR;
            }
        }

        if (curDevice != null)
            devices.add(curDevice);
        // The control device is added only if it is a different node, so a device that is its own
        // control device is queried once.
        if (curControlDevice != null && !devices.contains(curControlDevice))
            devices.add(curControlDevice);

        // The list is empty when no device was found, for example when only a mac: or cmnet:
        // argument was given.
        if (devices.isEmpty())
        {
            stderr.println("Can not establish a connection to the current node or specified device. ");
            return CoreProcess.EXEC_ERROR;
        }


        /*
         * If we have a connection.
         */
        for (CoreNode myDevice : devices)
        {
            try
            {
                Connection connect = getConnection(myDevice);

                // A NoConnectConnection ends the whole command instead of moving on to the next
                // device.
                if (connect instanceof NoConnectConnection)
                {
                    stderr.println("Modstat is unavailable while using No Connect Connection.");
                    return CoreProcess.EXEC_ERROR;
                }

                if (myDevice.isInCategory(4352))
                {
                    StaticBindingUtility.bindDevice(myDevice);
                }

                // parameter here is the mac: or cmnet: text, null when no argument was given, or
                // empty after a device id was resolved.
                String result = CommServiceUtility.getModuleStatus(connect, myDevice, parameter);
                stdout.println(result);
            }
            catch (CJException e)
            {
                // Both catch blocks end the loop, so any later device is not queried.
                stderr.println("Failed to get Module Status for " + (myDevice == null ? parameter : myDevice.toString()));
                stderr.println("Details: " + e.getMessage());
                return CoreProcess.EXEC_ERROR;
            }
            catch (Exception e)
            {
                stderr.println("Failed to get Module status for " + myDevice + ".  Reason: " + e.getMessage());
                return CoreProcess.EXEC_ERROR;
            }
        }

        return CoreProcess.EXEC_OK;
    }

    private Connection getConnection(CoreNode node) throws ConnectionException
    {
        // A ConnectionException from either call propagates to the loop's generic catch.
        ConnectionSession session = ConnectionManager.connectTo(node);
        return session.getConnection();
    }

}
