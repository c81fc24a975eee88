/*
 * Prints version information for the server, the Java VM, the open databases or the device
 * firmware behind the current node. The subcommand, "server" by default, is lowercased and matched
 * against a fixed set. The firmware path needs a current node that passes a category check and a
 * connection that is not stopped, and it then reads the revision over that connection. Any
 * exception in any branch is caught and printed, and the command still returns EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Version extends CoreCommandBase {
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Version information.";
        info.usage = "version [server] . ..................... gets the version of this server\r\n" +
                "version firmware ...... get version of the current node (must be device)\r\n" +
                "version java .................... gets the version and vendor of the VM\r\n" +
                "version database ....... gets version and vendor of database and driver\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int commandMain() {
        // Lowercasing makes the match case-insensitive, so "Java" and "JAVA" both pick the java
        // branch.
        String subcommand = nextStringArg("server").toLowerCase();
        try {
            if (subcommand.equals("firmware")) {
                claimBuiltinMode();
                CoreNode currentNode = getCurrentNode();
                // The firmware branch returns EXEC_ERROR for a missing node, a node outside the
                // category, or a stopped connection. These are the only paths that do so.
                if (currentNode == null) {
                    stderr.println("Current node must be valid in order to establish a connection.");
                    return CoreProcess.EXEC_ERROR;
                }
                if (!currentNode.isInCategory(4352)) {
                    stderr.println("Sorry, you must be on a BACnet device node to execute this command.");
                    return CoreProcess.EXEC_ERROR;
                }
                // The connection is looked up from the node itself and checked before any device
                // traffic is sent.
                Connection conn = ConnectionManager.connectTo(currentNode).getConnection();
                if (conn.getState() == Connection.STOPPED) {
                    stdout.println("The connection (" + conn.getName() + ") is stopped.  Restart the connection.");
                    return CoreProcess.EXEC_ERROR;
                }

                final MpxDeviceUtilities util = new MpxDeviceUtilities(conn);
                StaticBindingUtility.bindDevice(currentNode);
                // The cast relies on the category check above. A node that passes the check but is
                // not a CoreBACnetHWDevice would throw ClassCastException, which is reported by
                // the general catch below.
                String devId = ((CoreBACnetHWDevice) currentNode).getDeviceId(false);
                String version = util.getMpxFirmwareRevision(devId);
                stdout.println("Firmware version: " + version);

            } else if (subcommand.equals("server") || subcommand.equals("webctrl")) {
                // The vendor name is chosen using the system locale as a string.
                stdout.println("Server vendor : "
                        + CJProduct.getVendorName(LanguageManager.getSystemLocale().toString())
                        + " (" + CJProduct.getVendorKey() + ")");
                stdout.println("Server version: "
                        + CJProduct.getVersion() + " " + CJProduct.getBuildDescription());
                stdout.println("Server build  : "
                        + CJProduct.getBuildVersion());
            } else if (subcommand.equals("java")) {
                stdout.println("Java VM vendor : " + System.getProperty("java.vm.vendor"));
                stdout.println("Java VM version: " + System.getProperty("java.vm.name")
                        + " " + System.getProperty("java.vm.version"));
            } else if (subcommand.equals("database")) {
                // Four databases are printed in a fixed order with blank lines between them. If
                // one fails, the exception skips the rest and goes to the catch.
                if (!CoreDatabaseServer.isDatabaseAvailable()) {
                    stdout.println("No database open");
                } else {
                    printDbVersion(CoreDatabaseServer.getCoreDB());
                    stdout.println();

                    printDbVersion(CoreDatabaseServer.getEventDB());
                    stdout.println();

                    printDbVersion(CoreDatabaseServer.getTrendDB());
                    stdout.println();

                    printDbVersion(CoreDatabaseServer.getAuditDB());
                }
            } else {
                // An unknown subcommand is reported but still returns EXEC_OK.
                stderr.println("Unknown argument: " + subcommand);
            }
        }
        catch (Exception e) {
            stderr.println("get version failed: " + e);
        }
        // A trailing blank line is printed after every outcome that reaches this point, including
        // errors caught above.
        stdout.println();
        return CoreProcess.EXEC_OK;
    }

    private void printDbVersion(BaseDB db) throws DatabaseException {
        // getInfo is called before anything is printed, so a DatabaseException here leaves no
        // partial heading for that database. The exception then goes up to commandMain's catch.
        BaseDB.DatabaseInfo dbInfo = db.getInfo();
        stdout.println(db.getName() + " Database:");
        // The first line shows the product's own version details and the JDBC metadata lines
        // follow.
        stdout.println("   Version     : " + db.getProductName() + " " + db.getProductVersion() + " (" + db.getProductKey() + " " + db.getVersion() + ")");
        stdout.println("   DB Product  : " + dbInfo.databaseProductName + " version " + dbInfo.databaseProductVersion);
        stdout.println("   DB Driver   : " + dbInfo.driverName + " version " + dbInfo.driverVersion);
        stdout.println("   JDBC Version: " + dbInfo.jdbcVersion);
    }
}
