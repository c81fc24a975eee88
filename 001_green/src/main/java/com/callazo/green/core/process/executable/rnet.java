/*
 * Shell command that sets up and exercises an Rnet link from the node the user is positioned on.
 * "here" binds the current device through RnetUtility and prints the resulting network and MAC,
 * and "clear" undoes the binding. "squirt" parses a hex string into bytes and pushes them straight
 * into the BACnetDataLinkRnet of the node's connection. "idcheck" asks the module for its host
 * record. This is the only command in this set that returns EXEC_ERROR, both for an unknown
 * subcommand and for any exception.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * This builtin is used to initialize an rnet device.
 */
public class rnet extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(rnet.class);

    //Define the syntax for the help information
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 0xfb;

        info.description = "RNet initialization/reset commands.";
        info.usage = "rnet here ............. sets the current network for rnet connection\r\n" +
                     "rnet clear .............................. clears our current network\r\n" +
                     "rnet squirt <data> .................. sends data into datalink layer\r\n" +
                     "rnet idcheck .................. sends hostId check message to module\r\n";
    }

    /**
     * Method getProcInfo  returns the help information.
     * @return CoreProcInfo
     */
    public
    static
    final
    CoreProcInfo getProcInfo() {return info;}

    public int builtinMain()
    {
        try
        {
            // With no argument the command does "here"; the word is lowercased before it is
            // checked against the four accepted subcommands.
            String subcommand = nextStringArg("here").toLowerCase();
            if (!subcommand.equals("here") && !subcommand.equals("clear")
                    && !subcommand.equals("squirt")  && !subcommand.equals("idcheck")) {
                stderr.println("Available commands are 'here' and 'clear' and 'squirt' ");
                // Rejects the command before the current node is used, so a typo changes nothing.
                return CoreProcess.EXEC_ERROR;
            }

            final CoreNode node = getCurrentNode();

            if (subcommand.equals("here"))
            {
                // The Rnet settings belong to the device that contains the current node, so a
                // device found from a child node is used as well; the network and MAC printed
                // afterwards are read back from that device.
                CoreNode device = node.findMyDevice();

                RnetUtility.rnetHere(device, false);

                int network = RnetUtility.getNetwork(device);
                byte[] mac = RnetUtility.getMac(device);

                stdout.println("Rnet network is set to " + network + ". Mac is " + CJIO.byteArrayToString(mac));
            }
            else if (subcommand.equals("clear"))
            {
                // Clear is passed the current node itself, not the device found in the here
                // branch.
                RnetUtility.rnetClear(node);
                stdout.println("Rnet network was cleared.");
            }
            else if (subcommand.equals("squirt"))
            {
                String input = nextStringArg("55ffb5500000107001086123010430c006100e310061300f7e8b");
                // CJIO converts the hex text into raw bytes; when no data argument is given, the
                // fixed default string is sent.
                byte[] buffer = CJIO.stringToByteArray(input);

                // push the raw bytes straight into the rnet datalink
                CoreNetwork connPoint = node.findMyConnectionPoint();
                // The connection is found from the current node's connection point, so the bytes
                // go out on whatever link that point is using.
                Connection connection = ConnectionManager.getConnection(connPoint);
                if (connection instanceof BACnetRnetConnection)
                {
                    BACnetClientService cs = (BACnetClientService)connection.getClientService();

                    // The casts rely on a BACnetRnetConnection having a BACnetClientService whose
                    // protocol uses a BACnetDataLinkRnet; push is handed the whole buffer length.
                    BACnetDataLinkRnet dataLink = (BACnetDataLinkRnet)(cs.getProtocol().getDataLink());
                    dataLink.push(buffer, buffer.length);
                }
                else stderr.println("Connection is not Rnet.  Please change your connection point to be rnet connection and then try again.");
            }
            else if (subcommand.equals("idcheck"))
            {
                // get host id - verifies communications with module working
                RnetHost host = RnetUtility.rnetHost( node );
                // The host record is printed only when the call returns; a failure is reported
                // through the catch below.
                stdout.println( "host=" + host.toString() );
            }
        }
        catch (Exception e)
        {
            // Only the exception message is shown, with no trace, and the nonzero EXEC_ERROR
            // status tells the caller the command failed.
            stderr.println("Could not process rnet command. " + e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
        return CoreProcess.EXEC_OK;
    }

}
