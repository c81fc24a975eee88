/*
 * Command that lists comm connections as a fixed-width table or, given a connection name, shows
 * that connection's points or parameters. showConnectionHeaders and showConnectionStatus are
 * public static so that Commstat prints the same table, which means their column widths must stay
 * in step. With -v, each connected connection that has sessions also gets a sub-table of user
 * names and remaining activity times.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;

import java.util.Iterator;
import java.util.List;

public class Connstat extends CoreBuiltinBase {
	public static final CoreProcInfo info = new CoreProcInfo();

	static {
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
		info.description = "Displays statistics regarding all comm connections.";
		info.usage = "connstat [-v] ........................ displays statistics\r\n" +
						 "connstat <connName> [pts] ........ Lists connection points\r\n" +
						 "connstat <connName> [pars] .. show parameters of connection\r\n";

	}

	public static final CoreProcInfo getProcInfo() {
		return info;
	}

	public int builtinMain() {
		// Once -v is seen no name is read, so any name after -v is ignored and all connections are
		// listed.
		boolean verbose = nextStringArgIs("-v");
		String connName = "";

		if (!verbose) {
			connName = nextStringArg("");
		}

		if (connName.equals("")) {
			showConnectionHeaders(stdout);

			Iterator it = ConnectionManager.getConnectionsIterator();

			while (it.hasNext()) {
				Connection conn = (Connection) it.next();

				showConnectionStatus(conn, stdout, verbose);
			}
		} else {
			Connection conn = ConnectionManager.getConnection(connName);
			// The "pars" default means "connstat name" prints the parameters; any word other than
			// pts or pars prints nothing for a connection that was found.
			String arg = nextStringArg("pars");
			if (conn != null) {
				if (arg.equals("pts")) {
					// Points are looked up through the current node's session, and each one prints
					// by its toString.
					List points = conn.findMyConnectionPoints(currentNode.getSession());

					stdout.println("Connection has " + points.size() + " connection points.  They are: ");
					Iterator iter = points.iterator();

					while (iter.hasNext()) {
						CoreNode network = (CoreNode) iter.next();

						stdout.println("" + network);
					}
				} else if (arg.equals("pars")) {
					stdout.println(conn.toString());
				}
			} else {
				// An unknown name only produces this message; EXEC_OK is still returned.
				stdout.println("Can not find connection " + connName);
			}
		}
		return CoreProcess.EXEC_OK;
	}

	public static void showConnectionHeaders(
			CoreWriter out) {
		out.println();
		out.print(CJIO.formatToLength("Connection Type", 34, true));
		out.print("  ");
		out.print(CJIO.formatToLength("Status", 13, true));
		out.print("  ");
		out.print(CJIO.formatToLength("User Count", 10, true));
		out.print("  ");
		out.print(CJIO.formatToLength("Lock Cnt/Time", 13, true));
		out.println();

		// The underlines reuse the title widths (34, 13, 10, 13 with two-space gaps), so the
		// columns line up.
		out.print(CJIO.formatToLength("==================================", 34, true));
		out.print("  ");
		out.print(CJIO.formatToLength("=============", 13, true));
		out.print("  ");
		out.print(CJIO.formatToLength("==========", 10, true));
		out.print("  ");
		out.print(CJIO.formatToLength("=============", 13, true));
		out.println();
	}

	public static void showConnectionStatus(Connection conn,
	                                        CoreWriter out,
	                                        boolean verbose) {
		out.print(CJIO.formatToLength(conn.getName(), 34, true));
		out.print("  ");
		out.print(CJIO.formatToLength(conn.getState().toString(), 13, true));
		out.print("  ");
		out.print(CJIO.formatToLength(CJIO.numToString(conn.getUserCount()), 10, false));
		out.print("  ");
		// Lock count and remaining lock time share one column split by a slash; for example, a
		// count of 2 and a time of 30 print in fields of 5 and 6.
		out.print(CJIO.formatToLength(CJIO.numToString(conn.getLockCount()), 5, false));
		out.print("/");
		out.print(CJIO.formatToLength(CJIO.numToString(conn.getLockTimeRemaining()), 6, false));
		out.println();

		// The session sub-table appears only when verbose is set, the connection is connected and
		// at least one session exists; all other connections get just their row.
		if (verbose && conn.getState() == Connection.CONNECTED && !conn.getSessions().isEmpty()) {
			out.println();
			out.print("     ");
			out.print(CJIO.formatToLength("User Name", 54, true));
			out.print("  ");
			out.print(CJIO.formatToLength("Activity Time", 13, true));
			out.println();

			out.print("     ");
			out.print(CJIO.formatToLength("======================================================", 54, true));
			out.print("  ");
			out.print(CJIO.formatToLength("=============", 13, true));
			out.println();

			Iterator it2 = conn.getSessions().iterator();

			while (it2.hasNext()) {
				ConnectionSession session = (ConnectionSession) it2.next();

				out.print("     ");
				// The name is reached through the session's user and that user's operator, so each
				// listed session needs both.
				out.print(CJIO.formatToLength(session.getUser().getOperator().getDisplayName(), 54, true));
				out.print("  ");
				// Activity time belongs to each session, unlike the lock time in the main row,
				// which belongs to the connection.
				out.print(CJIO.formatToLength(CJIO.numToString(session.getActivityTimeRemaining()), 13, false));
				out.println();
			}
			out.println();
		}
	}


}
