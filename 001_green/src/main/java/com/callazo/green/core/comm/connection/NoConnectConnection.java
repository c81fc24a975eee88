/*
 * Supplies a Connection that performs no physical or protocol work. Every connect, disconnect,
 * configuration and validation hook is empty, physicalConnect just returns 1, and the class asks
 * for no time sync and reports no monitoring or tuning parameters. initializeServices creates a
 * single NoConnectService that serves as both the client and the server service, and
 * shutdownServices drops it. The services therefore exist only between those two calls, and both
 * getters return null outside that span.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

import java.util.Properties;

public class NoConnectConnection extends Connection {
    private static final CJTrace trace = new CJTrace(NoConnectConnection.class);
    private CJService clientService;
    private CJService serverService;

    public NoConnectConnection(CoreNode connNode) throws ConnectionException {
        super(connNode);
        if (trace.general) trace.info("Created NoConnectConnection object.");
    }

    public CJService getClientService() {
        return clientService;
    }

    public CJService getServerService() {
        return serverService;
    }

    public boolean needsTimeSyncOnConnect() {
        return false;
    }

    protected void protocolConnect(UserSession user) throws ConnectionException {
    }

    protected void protocolDisconnect() {
    }

    protected int physicalConnect(UserSession user) throws ConnectionException {
        return 1;
    }

    protected void physicalDisconnect() {
    }

    protected boolean isMonitored() {
        return false;
    }

    protected void loadConfiguration(CoreNode connNode) {
    }

    public String getParamDescription() {
        return "";
    }

    protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException {
    }

    /**
     * Creates the service only when none exists, so repeated calls keep the same instance, with
     * the client and server references pointing to one object.
     */
    protected void initializeServices() {
        if (clientService == null) {
            clientService = new NoConnectService();
            serverService = clientService;
        }
    }

    protected void shutdownServices() {
        if (clientService != null) {
            clientService = null;
            serverService = null;
        }
    }

    public TuningParameter getTuningParameter(Constant notUsed) {
        return null;
    }

    /**
     * A service that accepts and discards every request: both request entry points do nothing and
     * processRequest returns 0. Startup and shutdown only set the inherited state value, to 1 and
     * to 4.
     */
    public static class NoConnectService extends CJServiceImplBase {
        /**
         * Ignores the key, the properties and the error handler; only the service name is set.
         */
        public void init(String propertyKey, Properties p, CJService.ErrorHandler errorHandler) {
            serviceName = "NoConnectService";
        }

        public void startupService() {
            state.set(1);
        }

        public void putAsyncServiceRequest(CJServiceRequest r) {
        }

        public void doSyncServiceRequest(CJServiceRequest r, CJNamedIntValue timeout) {
        }

        public int processRequest(CJServiceRequest r) {
            return 0;
        }

        public int shutdownService() {
            state.set(4);
            return 0;
        }

    }
}
