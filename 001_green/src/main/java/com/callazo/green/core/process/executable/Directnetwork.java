/*
 * Runs the directnetwork command over every connected CMnet serial connection found by the
 * connection manager. For test, it sends a synchronous service request through each connection's
 * client service and then reports whether the access port is enabled (Direct Network) or not
 * (Direct Connect). For any other argument, it only reports that mode. requestCommand builds the
 * request, waits with the connection's DOSYNC tuning parameter, and turns a failure into a
 * CMnetException.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.CMnetSerialConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;

/**
 * Redo the test of the network to see if it can access a port
 */

public class Directnetwork extends CoreBuiltinBase {
    /**
     * Used only to log failed requests when general tracing is on.
     */
    private static final CJTrace trace = new CJTrace(Directnetwork.class);

    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Re-evaluate the connection for direct network.";
        info.usage =
                "directnetwork [test] .............. test connection for direct network.\r\n" +
                "directnetwork status ................. show current state of connection.\r\n";
    }

    @Override
    public int builtinMain() {
        // Any argument other than test, not only status, takes the report-only branch.
        String runcommand = nextStringArg("test");
        Iterator iter = ConnectionManager.getConnectionsIterator();
        while (iter.hasNext()) {
            Connection conn = (Connection) iter.next();
            // Connections that are not connected, or are not CMnet serial connections, are skipped
            // without output.
            if (conn.getState() == Connection.CONNECTED &&
                conn instanceof CMnetSerialConnection) {
                stdout.println("Testing connection " + conn.getName());
                if (runcommand.equals("test")) {
                    testDirectNetwork(conn);
                } else {
                    // The cast assumes the client service of a CMnet serial connection is a
                    // CMnetClientService.
                    stdout.println("Connection is in " +
                                   (((CMnetClientService) conn.getClientService()).accessPortEnabled() ? "Direct Network" : "Direct Connect") +
                                   " mode.");
                }
            }
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * A failed request is ignored, so the mode printed afterwards is whatever the client service
     * reports after the attempt.
     */
    private void testDirectNetwork(Connection conn) {
        CMnetContainer cc = new CMnetContainer(-1, 0, -1, 
                                               -1, -1, -1);
        try {
            // The container values and request type 0x80 are passed as they stand; the returned
            // buffer is not used here.
            requestCommand(conn, 0x80, cc, "Direct Network Update");
        } catch (CJException e) {
            // Nothing, default is already set
        }
        stdout.println("Connection " + conn.getName() + " is in " +
                       (((CMnetClientService) conn.getClientService()).accessPortEnabled() ? "Direct Network" : "Direct Connect") +
                       " mode.");
        return;
    }

    /**
     * Returns the buffer from the container carried back on the request, or null when the
     * connection has no client service.
     */
    private Buffer requestCommand(Connection conn, int type, CMnetContainer cc, String msg) throws CJException {
        CJService service = conn.getClientService();
        // The DOSYNC tuning parameter is read before the null check and limits how long the
        // synchronous request waits.
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
        if (service == null)
            return null;
        CMnetServiceRequest request = new CMnetServiceRequest(type, CJServiceRequest.PRIORITY_NORMAL, cc, null);
        try {
            service.doSyncServiceRequest(request, waitTime);
        } catch (CJException e) {
            String msg1 = "Request for " + msg + " (" + cc.getSite() + ","
                          + cc.getGateway() + ",) failed. ";
            // The error is logged only when general tracing is enabled, but the exception is
            // thrown either way.
            if (trace.general)
                trace.error(msg1,e);
            // The caller gets a CMnetException that names the message, site and gateway, followed
            // by the original exception's message.
            throw new CMnetException(msg1+e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return ((CMnetContainer)request.getArgs()).getBuffer();
    }

}
