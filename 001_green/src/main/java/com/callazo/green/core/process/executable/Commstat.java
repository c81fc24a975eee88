/*
 * Diagnostic dump: for each connection from ConnectionManager it prints the Connstat header and a
 * verbose status row. Unless the connection is stopped, it then prints protocol settings and
 * bindings, choosing BACnet or CMnet by connection class and CCN by client service type. After all
 * connections it adds modem status and communication timeouts. All output comes from static
 * helpers on other command classes, and any exception ends the rest of the dump.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.BACnetArcnetConnection;
import com.callazo.green.core.comm.connection.BACnetExternalDialOutConnection;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.BACnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.BACnetInternalDialOutConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.BACnetSerialConnection;
import com.callazo.green.core.comm.connection.CMnetIPConnection;
import com.callazo.green.core.comm.connection.CMnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.CMnetInternalDialOutConnection;
import com.callazo.green.core.comm.connection.CMnetSerialConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class Commstat extends CoreBuiltinBase {
	public static final CoreProcInfo info = new CoreProcInfo();

	static {
    info.userType = CoreProcInfo.USERTYPE_NORMAL;
    info.helpType = CoreProcInfo.HELPTYPE_COMMON;
    info.description = "This will dump out a complete set of diagnostic information for each defined connection.";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

	public int builtinMain() {

		try {
			Iterator it = ConnectionManager.getConnectionsIterator();

			while (it.hasNext()) {
				// Print stats for Connection line
				stdout.println();
				// The header is repeated before every connection so that each block reads on its
				// own.
				Connstat.showConnectionHeaders(stdout);

				Connection conn = (Connection) it.next();
				Connstat.showConnectionStatus(conn, stdout, true);

				// A stopped connection gets only its status row, and its client service is never
				// queried.
				if (conn.getState() == Connection.STOPPED) {
					continue; // done with connection
				}

				// Print out connection settings & debug information
				CJService service = conn.getClientService();

				stdout.println();
				// Connection class is tested before the CCN service check, so a known BACnet or
				// CMnet class wins; any other class falls through to the service test.
				if (conn instanceof BACnetIPConnection ||
						conn instanceof BACnetArcnetConnection ||
						conn instanceof BACnetExternalDialOutConnection ||
						conn instanceof BACnetRnetConnection ||
						conn instanceof BACnetSerialConnection ||
						conn instanceof BACnetInternalDialOutConnection ||
						conn instanceof BACnetInternalDialInConnection) {
					stdout.println("***** BACnet Settings **************");
					Bacnet.printBACnetSettings(service, stdout, currentNode);
					// Prints the connection's own toString, the same text Connstat shows for its
					// pars option.
					stdout.println(conn);
					stdout.println();
					stdout.println("***** BACnet Bind Show Device ******");
					Bacnet.printBACnetBindShowDevices(service, stdout);
					stdout.println();
					stdout.println("***** BACnet Bind Show Network *****");
					Bacnet.printBACnetBindShowNetworks(service, stdout);
					stdout.println();
					stdout.println();
				} else if (conn instanceof CMnetIPConnection ||
						conn instanceof CMnetSerialConnection ||
						conn instanceof CMnetInternalDialOutConnection ||
						conn instanceof CMnetInternalDialInConnection) {
					stdout.println("***** CMnet Settings *************");
					Cmnet.printCMnetSettings(service, stdout);
					stdout.println(conn);
					stdout.println();
					stdout.println("***** CMnet Bind Show Book *******");
					Cmnet.printCMnetBindShow(service, stdout, "book");
					stdout.println();
					stdout.println("***** CMnet Bind Show Device *****");
					Cmnet.printCMnetBindShow(service, stdout, "device");
					stdout.println();
					stdout.println("***** CMnet Bind Show Object *****");
					Cmnet.printCMnetBindShow(service, stdout, "object");
					stdout.println();
					stdout.println();

				} else if (service instanceof CcnClientService) {
					// Print out bindings
					stdout.println("***** CCN Show Bindings *****");
					// The CCN branch is chosen by the service type, not the connection class; each
					// binding prints through its toString, one per line.
					List bindings = ((CcnClientService) service).queryAddressBindings();
					Iterator iter = bindings.iterator();

					while (iter.hasNext()) {
						CcnAddressBinding binding = (CcnAddressBinding) iter.next();
						stdout.println(binding);
					}
					stdout.println();
					stdout.println();

				} else {
					// Reached when neither class nor service matches, which includes a null
					// service, since instanceof is false for null.
					stdout.println("No connection information for " + conn.getName());
				}
			}

			// Printed once after the loop, even when no connections exist.
			Modemstat.showModemStatus(stdout);
			stdout.println("**** Communication Timeouts *****");
			Commtimeouts.showCommTimeouts(stdout);

		} catch (Exception e) {
			// A failure anywhere ends the whole dump; the trace goes to stdout rather than stderr,
			// and EXEC_OK is still returned.
			stdout.println(CJIO.traceToString(e));
		}

		return CoreProcess.EXEC_OK;
	}
}
