/*
 * Implements a console command for BACnet/IP broadcast management. Its subcommands read, write and
 * clear a device's BBMD table; register, remove or list this station as a foreign device; and
 * show, regenerate or dump the BBMD selections that the database keeps for a network. Device
 * operations connect through the current node and use a BBMDHelper built on that connection's
 * BACnet protocol, while database operations use the current node's session. Each subcommand pulls
 * its own further arguments and reports failures as messages instead of letting exceptions escape.
 * When an IP argument is omitted, nextIPAddress falls back to the current router node's address.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BBMDHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A series of BACnet IP specific commands are implemented here. The combination
 * of these commands allow a network administrator to view, edit, and maintain/dump
 * a BACnet Broadcast Management Device Table (BBMD) for BACnet networks.
 */
 @SuppressWarnings({"UPortedOutsideOfOldModule"})
public class Bbmd extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "BBMD related commands.";
        info.usage = "bbmd read [<ipaddress>] ...................... reads bbmd table out of device\r\n" +
                     "bbmd view <network> ..................... displays selected bbmds for network\r\n" +
                     "bbmd update [<network>] .................. generate and view only bbmd tables\r\n" +
                     "bbmd write <bbmdfile.txt> <ipaddress> ........... writes bbmdtable to address\r\n" +
                     "bbmd clear <ipaddress> ......................... clears bbmdtable for address\r\n" +
                     "bbmd fd add [<ipaddress>] ......................... adds me as foreign device\r\n" +
                     "bbmd fd remove [<ipaddress>] ................... removes me as foreign device\r\n" +
                     "bbmd fd read [<ipaddress>] ..................... removes me as foreign device\r\n" +
                     "bbmd dump [<network>] <bbmdfile.txt>...dump bbmd table for specified network to the file\r\n";
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    @Override
    public int builtinMain() {
        // With no argument the subcommand is help, which is not in the dispatch list, so it prints
        // the unsupported message.
        String subcommand = nextStringArg("help");
        //allow sc commands to be case insensitive
        subcommand = subcommand.toLowerCase();
        if (subcommand.equals("read")) doBBMDRead();
        else if (subcommand.equals("write")) doBBMDWrite();
        else if (subcommand.equals("clear")) doBBMDClear();
        else if (subcommand.equals("view")) doBBMDView();
        else if (subcommand.equals("update")) doBBMDUpdate();
        else if (subcommand.equals("fd")) doBBMDfd();
        else if (subcommand.equals("dump")) doBBMDDump();
        else stdout.println("Sorry, unsupported command.");

        // Always succeeds at the process level, because every subcommand catches its errors and
        // only prints them.
        return CoreProcess.EXEC_OK;
    }

    /**
     * Get a BACnet IP specific BBMDHelper protocol specific class that will help
     * get items from the system and network.
     *
     * @return BBMDHelper specific class.
     * @throws ConnectionException if an error occurs getting the helper
     */
    private BBMDHelper getBBMDHelper() throws ConnectionException {
        // Each call goes through getClientService and so through ConnectionManager.connectTo. The
        // cast throws ClassCastException when the connection's client service is not a BACnet one,
        // and callers catch that as a generic error.
        return new BBMDHelper( ((BACnetClientService)getClientService()).getProtocol() );
    }

    /**
     * Get a file and check if it's absolute reference. If not, then create a File reference
     * to that entry in the system directory.
     *
     * @param fileName complete path to file or path relative to system directory
     * @return File reference to resulting file
     */
    private File getFileWithCheckPath(String fileName) {
        File logFile = new File(fileName);
        // For example, a name of bbmd.txt becomes bbmd.txt inside Core.getSystemDirectory(), while
        // an absolute path is used as given.
        if (!logFile.isAbsolute())
            logFile = new File(Core.getSystemDirectory(), fileName);
        return logFile;
    }

    /**
     * Write the addresses listed in a file as a BBMD table to the device at the
     * given address, using the BBMD protocol specific helpers.
     */
    private void doBBMDWrite() {
        String filename = nextStringArg("");
        if (filename.length() == 0) {
            stderr.println("You must enter a valid filename that includes the extension.");
            return;
        }

        Address addr = null;

        BufferedReader reader = null;
        try {
            // The address is parsed before the file is opened, so a bad address stops the command
            // before any file access; addr then stays null in the error message.
            addr = nextIPAddress("");

            List addressList = new ArrayList();
            reader = new BufferedReader(new FileReader( getFileWithCheckPath(filename) ));
            for (String nextLine = reader.readLine() ; nextLine != null ; nextLine = reader.readLine()) {
                // Each line holds an address and an optional subnet mask separated by a space. An
                // empty line has no token, so nextToken throws and the whole write is abandoned
                // with the error message below.
                StringTokenizer tok = new StringTokenizer(nextLine, " ");
                final byte macAddress[] = CJCommUtility.parseMacAddressString(tok.nextToken(),
                                                                              MediaType.BACNET_IP,
                                                                              47808);
                byte[] subnetBytes = null;
                if (tok.hasMoreTokens())
                    subnetBytes = CJCommUtility.parseMacAddressString(tok.nextToken(),
                                                                      MediaType.BACNET_IP,
                                                                      47808);

                // Network number 0 is passed for every entry, and subnetBytes stays null when the
                // line has no mask.
                BACnetAddress addr1 = new BACnetAddress(0, macAddress, subnetBytes);
                addressList.add(addr1);
            }

            // The table is encoded and sent in one write, only after every line has parsed, so a
            // bad line leaves the device untouched.
            if (addressList.size() > 0) {
                final BBMDHelper helper = getBBMDHelper();
                final Buffer buffer = helper.createEncodedBBMDTable(addressList);
                helper.writeBBMDTableToAddress(addr, buffer);
                stdout.println("File "+filename+" was written as a bbmd table to device with address " + addr.toString(MediaType.BACNET_IP));
            } else {
                stdout.println("File "+filename+" did not contain any IP addresses.");
            }
        } catch (Exception e) {
            stderr.println("Exception occurred while trying to write bbmd table from file " + filename + " to address " + addr + " : " + e);
        } finally {
            // The reader is closed on every path, and a failure while closing is ignored.
            if (reader != null) try { reader.close(); } catch (IOException e1) { /* Expected */ }
        }
    }

    /**
     * Dump the BBMD table of a network from the database to a file, or to stdout
     * when no file is given.
     */
        private void doBBMDDump() {
        FileOutputStream log = null;

        try {
            List myList = null;
            // A missing network yields -1, which skips the database lookup, but the file name
            // argument is still consumed.
            final int network = nextIntArg(-1);

            if (network != -1) myList = BBMDSetup.getBBMDList(currentNode.getSession(), network);
            else stdout.println("You must enter a network to view");

            String filename = nextStringArg("");

            File logFile = null;
            if (myList != null) {

                String input = "";
                // Without a file name the addresses go to stdout; the file is created or truncated
                // only after the list lookup has succeeded.
                if (filename.length() != 0) {
                    logFile = getFileWithCheckPath(filename);
                    log = new FileOutputStream(logFile);
                }
                for (Iterator iter = myList.iterator(); iter.hasNext();) {
                    // Each entry from getBBMDList is cast to CoreBACnetHWDevice, and its MAC
                    // address attribute defaults to an empty string, which then fails to parse.
                    CoreBACnetHWDevice node = (CoreBACnetHWDevice) iter.next();
                    String ip = node.getAttribute(CoreNodeConstants.MAC_ADDRESS, "");
                    try {
                        // Parsing the stored MAC address and formatting it again normalizes it to
                        // the formatter's form. A value that cannot be parsed aborts the remaining
                        // entries through the outer catch.
                        final BACnetAddress addr = new BACnetAddress(0, CJCommUtility.parseMacAddressString(ip,
                                                                                                            MediaType.BACNET_IP,
                                                                                                            47808), null);

                        input = CJCommUtility.createMacAddressString(addr.getMacAddress(),
                                                                     MediaType.BACNET_IP,
                                                                     47808);

                     } catch (Exception e) {
                        throw new CJException("Can not parse entered string (" + ip + ") as IP address. " + e);
                    }

                    if (log != null) {
                        log.write(input.getBytes());
                        // Each address is followed by a space and a newline, giving one entry per
                        // line in the layout doBBMDWrite reads. The confirmation message is
                        // printed once per entry.
                        log.write(" \n".getBytes());
                        stdout.println("BBMD table for network " + network + " was written to " + filename + " file.");
                    } else {
                        stdout.println(input);
                    }
                }
            }
        } catch (Exception e) {
            stderr.println("Exception occurred while trying to write bbmd table to file : " + e);
        } finally {
            try {
                // The output file is closed whether or not the dump finished.
                if (log != null) log.close();
            } catch (IOException e1) {
                // this is ok exception to eat!
            }
        }
    }

    /**
     * Clear bbmd table for address.
     */
    private void doBBMDClear() {
        try {
            final Address addr = nextIPAddress("");
            final BBMDHelper helper = getBBMDHelper();
            // An empty buffer written as the table leaves the device with no entries.
            final Buffer buffer =  new Buffer(0);
            helper.writeBBMDTableToAddress(addr, buffer);
            stdout.println("bbmd table cleared for device with address " + addr.toString(MediaType.BACNET_IP));
        } catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Read bbmd table for an address.
     */
    private void doBBMDRead() {
        try {
            final Address addr = nextIPAddress("");
            final BBMDHelper helper = getBBMDHelper();
            final List bbmdTable = helper.readBBMDTable(addr);

            // A null result from readBBMDTable is reported as no table, rather than treated as an
            // empty list.
            if (bbmdTable == null) {
                stdout.println("No table at this address " + addr.toString(MediaType.BACNET_IP));
            } else {
                for (Iterator iter = bbmdTable.iterator(); iter.hasNext();) {
                    Address addr1 = (Address) iter.next();
                    stdout.println("" + addr1.toString(MediaType.BACNET_IP));
                }
            }
        } catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Update the bbmd tables for a network, or for all networks, commit them and display them.
     */
    private void doBBMDUpdate() {
        try {
            final List bbmdTableList;
            final int network = nextIntArg(-1);
            // The default of -1 regenerates tables for every network. Otherwise only the given
            // network is updated, and its result is wrapped in a one-item list so that the
            // printing loop serves both cases.
            if (network == -1)  bbmdTableList = BBMDSetup.updateBBMDStatusAll(currentNode.getSession());
            else {
                bbmdTableList = new ArrayList();
                bbmdTableList.add(BBMDSetup.updateBBMDStatus(currentNode.getSession(), network));
            }
            // Changes are committed before anything is printed, so the tables are stored even if
            // display fails later; if an update throws, no commit happens.
            currentNode.getSession().commit();
            for (Iterator iter = bbmdTableList.iterator(); iter.hasNext();) {
                BBMDSetup.BBMDTables table = (BBMDSetup.BBMDTables) iter.next();
                stdout.println(table.toString());
            }
        } catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * List all the selected bbmd entries known by the database.
     */
    private void doBBMDView() {
        try {
            List myList = null;
            int network = nextIntArg(-1);
            if (network != -1) myList = BBMDSetup.getBBMDList(currentNode.getSession(), network);
            else stdout.println("You must enter a network to view");
            if (myList != null) {
                stdout.println("List of selected BBMDs for network " + network);
                for (Iterator iter = myList.iterator(); iter.hasNext();) {
                    // Each selected node is printed with its own string form, and the list is only
                    // read.
                    CoreNode node = (CoreNode) iter.next();
                    stdout.println("" + node);
                }
            }
        } catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Perform action (add, remove, display) to a foreign device table for a device at this address,
     * or list the valid foreign device hosts.
     */
    private void doBBMDfd() {
        try {
            // With no mode argument the default is add. Modes are matched case-sensitively, unlike
            // the subcommand.
            final String mode = nextStringArg("add");
            if (mode.equals("add")) {
                Address addr = nextIPAddress("");
                // The helper is built from this one connection so that the registration interval
                // can be read from the same connection's tuning parameters.
                ConnectionSession session = ConnectionManager.connectTo(currentNode);
                Connection conn = session.getConnection();
                BBMDHelper helper = new BBMDHelper( ((BACnetClientService)conn.getClientService()).getProtocol() );
                helper.registerAsForeignDevice(addr, conn.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
            } else if (mode.equals("remove")) {
                Address addr = nextIPAddress("");
               final BBMDHelper helper = getBBMDHelper();
                helper.deleteForeignDevice(addr);
            } else if (mode.equals("read")) {
                Address addr = nextIPAddress("");
                final BBMDHelper helper = getBBMDHelper();
                final List myList = helper.readForeignDeviceTable(addr);
                if (myList == null) stdout.println("No items in list.");
                else {
                    for (Iterator iter = myList.iterator(); iter.hasNext();) {
                        Address addr1 = (Address) iter.next();
                        stdout.println("" + addr1.toString(MediaType.BACNET_IP));
                    }
                }
            } else if (mode.equals("hosts")) {
                // The hosts mode takes no address and lists the nodes that the database reports as
                // valid foreign device hosts.
                List fdhosts = BBMDSetup.getValidFDHosts(currentNode.getSession());
                for (Iterator iter = fdhosts.iterator(); iter.hasNext();) {
                    CoreNode node = (CoreNode) iter.next();
                    stdout.println("" + node);
                }
            } else stdout.println("Only supported modes are 'add | remove | read | hosts'.");
        } catch (CommException ce) {
            // CommException is caught first so that only its message is shown; other exceptions
            // show their full string form.
            stderr.println("Could not perform operation: " + ce.getMessage());
        } catch (Exception e) {
            stderr.println("Could not perform operation: " + e);
        }
    }

    // Every call obtains its connection through ConnectionManager.connectTo with the current node.
    private CJService getClientService()
    throws ConnectionException {
        ConnectionSession session = ConnectionManager.connectTo(currentNode);
        Connection conn = session.getConnection();
        return conn.getClientService();
    }

    private Address nextIPAddress(String defaultToUse)
    throws CJException {
        String ipAddress = nextStringArg(defaultToUse);
        // Only an empty argument triggers the fallback, and every caller passes an empty default.
        if (ipAddress.length() == 0) {
            // without an argument, fall back to the address of the current router node
            if (currentNode.getNodeType() != 233)
                throw new CJException("Can't find IP Address. Either enter the address or set current location to your router. ");
            // If the parent's media type is not BACnet/IP, ipAddress stays empty and the parse
            // below fails with the cannot-parse error.
            CoreNode parent = currentNode.getParent();
            if (MediaType.fromString(parent.getAttribute(CoreNode.MEDIA_TYPE)) == MediaType.BACNET_IP) {
                ipAddress = currentNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
            }
        }
        try {
            // Every address built here carries network number 0 and no subnet bytes.
            return new BACnetAddress(0, CJCommUtility.parseMacAddressString(ipAddress,
                                                                            MediaType.BACNET_IP,
                                                                            47808), null);

        } catch (Exception e) {
            throw new CJException("Can not parse entered string (" + ipAddress + ") as IP address. " + e);
        }
    }
}
