/*
 * Runs queued CCN client requests against the connected gateway through a CcnClientHelper.
 * setProtocol must be called before init, because init builds the helper from the protocol and the
 * helper needs the stack already running. startupService reads block 2 of the device-ID table from
 * bus 0, address 0 to learn the gateway's bus and address, binds that address to the bus-zero MAC,
 * and then registers for stack events. processRequest routes each request by type to a handler
 * that unpacks the request's container and stores any result back into it. A separate lock lets
 * waitForRoutingTable block until stackEvent reports a routing table, a timeout passes or
 * interruptWaitForRoutingTable cancels it.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.StackListener;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CcnClientService extends CcnClientRequestProcessor implements StackListener {
    private final static CJTrace trace = new CJTrace(CcnClientService.class);

    public CcnClientService() {
        super("CCN");
    }

    /**
     * The name the service was registered under, not the processor's.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Null until init; every request handler depends on it.
     */
    CcnClientHelper myHelper = null;
    CcnProtocol myProtocol = null;
    /**
     * Learnt in startupService and stay 0 until then; shutdown treats a nonzero gatewayaddr as
     * proof that startup reached the gateway.
     */
    byte gatewaybus = 0;
    byte gatewayaddr = 0;
    public void setProtocol(CcnProtocol protocol) {
        myProtocol = protocol;
    }

    public CcnProtocol getProtocol() {
        return myProtocol;
    }

    public int getGatewayAddress() {
        // The mask turns the signed byte into 0 to 255, so a stored -56 is reported as 200.
        return gatewayaddr & 0xff;
    }

    public boolean isServiceStartable(String propertyKey, Properties p) {
        // Depends only on product support; the key and properties are ignored.
        return CJProduct.doesCcnProtocol();
    }

    public void init(String propertyKey, Properties p, CJService.ErrorHandler errorHandler) {
        // The base class gets no key or properties; the service name comes from the registration
        // key set just after.
        super.init(null, null, errorHandler);
        this.serviceName = propertyKey;
        this.critical = false;

        // Built here rather than in the constructor, so the protocol must already be set and
        // running or the helper constructor throws.
        myHelper = new CcnClientHelper(myProtocol);
    }

    public void startupService() throws CJServiceStartupException {
        super.startupService();

        // read the table 2 from 0.0 to get our address
        try {
			// Instance 1 selects the by-type request, so the null name is unused; bus 0, address 0
			// resolves to the bus-zero binding.
			CcnBuffer buffer = myHelper.readTableBlock(0,0, CcnTableType.DEVICE_ID, 2, 1, null);
			CcnBlock block = CcnClientHelper.getBlock(2,CcnTableType.DEVICE_ID);
			block.setBuffer(buffer);
			CcnDeviceTable dtable = new CcnDeviceTable(this,null,0,0,1);
			dtable.decodeBlock2(block);
			// Both values are narrowed to a byte; getGatewayAddress masks the address back to an
			// unsigned value.
			gatewaybus = (byte)dtable.getBusNumber();
			gatewayaddr = (byte)dtable.getLocalAddress();
			if (trace.general)trace.info("gateway (bus,addr)="+gatewaybus+","+gatewayaddr);
            // The gateway's own address is bound to the bus-zero MAC, so later requests to (0,
            // gatewayaddr) resolve through the lookup by address.
            byte[] mac = myProtocol.getAddressBinding((byte) 0, 0).getAddress().getMacAddress();
            CcnAddressBinding addrbind = new CcnAddressBinding(gatewayaddr,mac);
            myProtocol.addAddressBinding(addrbind);
        } catch (CJException e) {
            // Any failure in this block aborts startup, and the stack listener is then never
            // registered.
            throw new CJServiceStartupException("Could not talk to the connected gateway. ", e);
        }
        myProtocol.getNetLayer().registerStackListener(this);
    }

    public int shutdownService() {
		// remove address binding
		if(gatewayaddr != 0) {
			try {
				// Runs through the helper directly rather than the request queue, and a failure is
				// only logged so shutdown still reaches the base class.
				transferBindings(2);
			} catch (CJException e) {
				if (trace.on) trace.error("Could not remove binding from routing table on shutdown of service.  Safe to ignore this.",e);
			}
		}
	    return super.shutdownService();
    }

    public void stackEvent(int type, Object argument) {
        // Only ROUTE_TABLE events matter. The flag is set under the lock before notify, so a
        // waiter that is not yet waiting still sees it on its next check.
        if(type == StackListener.ROUTE_TABLE) {
            synchronized (routingTableWaitLock) {
                receivedRoutingTable = true;
                routingTableWaitLock.notify();
            }
        }
    }

    /**
     * Guards both flags below; they are read and written only while holding it.
     */
    private final Object routingTableWaitLock = new Object();
    private boolean receivedRoutingTable;
    private boolean connectionInterrupted;

    /**
     * Returns true once a routing-table event has been seen, consuming the flag so each event
     * satisfies one wait, false after 120 seconds, and throws InterruptedException after
     * interruptWaitForRoutingTable. An event recorded before the call returns true at once, and
     * checks run in that order so a received table wins over a timeout or cancel. A thread
     * interrupt during the wait is only logged and the loop continues.
     */
    public boolean waitForRoutingTable() throws InterruptedException {
        synchronized (routingTableWaitLock) {
            CJSecondsTimer timer = new CJSecondsTimer(120);
            while(true) {
                if(receivedRoutingTable) {
                    receivedRoutingTable = false;
                    return true;
                }
                if(timer.expired())
                    return false;
                if(connectionInterrupted) {
                    connectionInterrupted = false;
                    throw new InterruptedException();
                }
                try {
                    // Waits on the shared lock, which stackEvent and interruptWaitForRoutingTable
                    // notify, so either can end the wait early.
                    timer.waitUntilExpired(routingTableWaitLock);
                } catch (InterruptedException e) {
                    if(trace.on)
                        trace.error("Thread interrupted while waiting for routing table from gateway", e);
                }
                if(receivedRoutingTable) {
                    receivedRoutingTable = false;
                    return true;
                }
            }
        }
    }

    /**
     * If nobody is waiting, the flag stays set and the next waitForRoutingTable call throws at
     * once unless a routing table has already arrived.
     */
    public void interruptWaitForRoutingTable() {
        synchronized (routingTableWaitLock) {
            connectionInterrupted = true;
            routingTableWaitLock.notify();
        }
    }

    /**
     * Always returns 0 on success; an unknown type raises CJException.
     */
    public int processRequest(CJServiceRequest r) throws CJException {
        switch(r.getType()) {
            case CcnServiceRequest.TYPE_READ_TABLE_BLOCK:
                processReadTableBlock(r);
                break;
            case CcnServiceRequest.TYPE_WRITE_TABLE_BLOCK:
                processWriteTableBlock(r);
                break;
            case CcnServiceRequest.TYPE_READ_VARIABLE:
                processReadVariable(r);
                break;
            case CcnServiceRequest.TYPE_WRITE_VARIABLE:
                processWriteVariable(r);
                break;
            case CcnServiceRequest.TYPE_AUTO_VARIABLE:
                processAutoVariable(r);
                break;
            case CcnServiceRequest.TYPE_READ_OBJECT_DATA:
                processReadObjectData(r);
                break;
            case CcnServiceRequest.TYPE_CHANGE_TABLE_NAME:
                processChangeTableName(r);
                break;
            case CcnServiceRequest.TYPE_WRITE_ROUTE_TABLE:
                processWriteRoutingTable(r);
                break;
            case CcnServiceRequest.TYPE_READ_LIST:
                processReadList(r);
                break;
            default:
                if (trace.detail) trace.info("Unknown Request Type for this service");
                throw new CJException("Unknown request type for this service. Request was: " + r.getType());
        }
        return 0;
    }

    private void processReadTableBlock(CJServiceRequest r) throws CJException {
        CcnContainer cc = (CcnContainer) r.getArgs();
        CcnBuffer results = myHelper.readTableBlock(cc.bus, cc.address, cc.tableType, cc.blockNum, cc.instance, cc.tableName);
        // The decoder class is chosen from the block number and table type before the raw response
        // is attached.
        CcnBlock block = CcnClientHelper.getBlock(cc.blockNum, cc.tableType);
        block.setBuffer(results);
        cc.setBlock(block);
    }

    private void processWriteTableBlock(CJServiceRequest r) throws CJException {
        CcnContainer cc = (CcnContainer) r.getArgs();
		if(trace.detail) trace.info("->processWriteTableBlock(~).cc.buffer = " +
			cc.getBlock().getBuffer().toString());
        myHelper.writeTableBlock(cc.bus, cc.address, cc.tableType, cc.blockNum, cc.instance, cc.getBlock());
    }



	private void processReadObjectData(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer) r.getArgs();
		CcnBuffer results = myHelper.readObjectData(cc.getBus(), cc.getAddress());
		byte status = results.readByte();
		// Status 0 maps to TRUE and any other value to FALSE.
		if(status == 0)
			cc.setResults(Boolean.TRUE);
		else
			cc.setResults(Boolean.FALSE);
    }

    private void processWriteVariable(CJServiceRequest r) throws CJException {
        CcnGenericContainer cc = (CcnGenericContainer) r.getArgs();
        // Type 0 means the variable is addressed by name; any other type means by number.
        if(cc.getType() == 0)
           myHelper.writeVariableByName(cc.getBus(), cc.getAddress(), cc.getName(), cc.getValue(), cc.getForceLevel());
        else
            myHelper.writeVariableByNumber(cc.getBus(), cc.getAddress(), cc.getNumber(), cc.getValue(), cc.getForceLevel());
    }

    private void processReadList(CJServiceRequest r) throws CJException {
        CcnReadListContainer cc = (CcnReadListContainer) r.getArgs();
        CcnBuffer results = myHelper.readList(cc.getBus(), cc.getAddress(), cc.getChunk(), cc.getTableType(), cc.getInstance(), cc.getDecision(), cc.getDirectors(), cc.getValue(), cc.getConfiguration());
        cc.setResults(results);
    }

    private void processReadVariable(CJServiceRequest r) throws CJException {
        CcnGenericContainer cc = (CcnGenericContainer) r.getArgs();
        CcnBuffer results;
        if(cc.getType() == 0)
            results = myHelper.readVariableByName(cc.getBus(), cc.getAddress(), cc.getName());
        else
            results = myHelper.readVariableByNumber(cc.getBus(), cc.getAddress(), cc.getNumber());
        cc.setResults(results);
    }

    private void processWriteRoutingTable(CJServiceRequest r) throws CJException {
        CcnGenericContainer cc = (CcnGenericContainer) r.getArgs();

        // The container's type carries the action; its bus and address are ignored, because the
        // request always goes to the gateway found at startup.
        int action = cc.getType();
		CcnAddressBinding addr = myProtocol.getAddressBinding(myProtocol.getMyAddress(),0);
		myHelper.writeRoutingTable(gatewaybus,gatewayaddr,addr.getAddress().getMacAddress(),action);
    }
	
	private void processAutoVariable(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer) r.getArgs();
		if(cc.getType() == 0)
			myHelper.autoVariableByName(cc.getBus(), cc.getAddress(), cc.getName(), cc.getForceLevel());
		else
			myHelper.autoVariableByNumber(cc.getBus(), cc.getAddress(), cc.getNumber(), cc.getForceLevel());
	}

	private void processChangeTableName(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer) r.getArgs();
		myHelper.changeTableName(cc.getBus(), cc.getAddress(), cc.getTableType(), cc.getInstance(), cc.getName());
	}

    /**
     * Same work as processWriteRoutingTable, but run synchronously on the caller's thread.
     */
    private void transferBindings(int action) throws CJException {
        CcnAddressBinding addr = myProtocol.getAddressBinding(myProtocol.getMyAddress(),0);
        myHelper.writeRoutingTable(gatewaybus,gatewayaddr,addr.getAddress().getMacAddress(),action);
    }

    public void serviceTransferBindings(int action) throws CJException {
        // The request is queued and this method returns before it runs, so a failure surfaces only
        // inside the queue processing.
        CcnGenericContainer container = new CcnGenericContainer(gatewaybus,gatewayaddr,0,0);
        container.setAction(action);
        CcnServiceRequest request = new CcnServiceRequest(CcnServiceRequest.TYPE_WRITE_ROUTE_TABLE, 20, container,null);
        putAsyncServiceRequest(request);
    }

    /**
     * The CCN helpers' requests run on this service's own queue.
     */
    public void sendRequest(CJServiceRequest request, boolean wait, CJNamedIntValue waitTime) throws CJException {
        // With wait set, the request runs synchronously within waitTime; otherwise it is queued
        // and this call returns at once.
        if (wait)
            doSyncServiceRequest(request, waitTime);
        else
            putAsyncServiceRequest(request);
    }

    public List queryAddressBindings() {
        if(myProtocol != null)
            return myProtocol.getAddressBindings();
        // With no protocol set, an empty list is returned instead of null.
        return new ArrayList<>();
    }
}
