package com.callazo.green.comm.ccn;

import com.callazo.green.comm.StackListener;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves CCN client requests for one gateway and listens on the network stack for the
 * routing-table event that the startup wait depends on.
 */
public class CcnClientRequestProcessor extends CJServiceImplBase implements RequestProcessor<CJServiceRequest>, StackListener
{

	private static final CJTrace trace = new CJTrace(CcnClientRequestProcessor.class);

	/**
	 * Placeholder observer that drops status text until setStatusObserver supplies a real one, so
	 * terminate can call setStatus without a null check.
	 */
	private ServiceStatusObservable statusObserver = new ServiceStatusObservable()
	{

		@Override
		public void setStatus(String msg)
		{ }

		public String getStatus()
		{
			return "";
		}

	};

	private CcnClientHelper myHelper = null;
	private CcnProtocol     myProtocol = null;
	/**
	 * Both stay 0 until initialize has talked to the gateway, and terminate treats an address of 0
	 * as "no gateway known".
	 */
	byte gatewaybus = 0;
	byte gatewayaddr = 0;
	private String name;
	public CcnClientRequestProcessor(String serviceNameStart) {
		this.name = serviceNameStart + " Client";
	}

	public String getServiceName()
	{
		return name;
	}

	private final Object routingTableWaitLock = new Object();
	private boolean receivedRoutingTable;
	private boolean connectionInterrupted;

	public void setProtocol(CcnProtocol protocol)
	{
		myProtocol = protocol;
	}

	public CcnProtocol getProtocol()
	{
		return myProtocol;
	}

	public int getGatewayAddress() {
		// Masking undoes sign extension, so a stored byte of (byte)0xF0 is returned as 240 rather
		// than -16.
		return (gatewayaddr & 0xFF);
	}


	public boolean isServiceStartable()
	{
		return CJProduct.doesCcnProtocol();
	}

	/**
	 * Order matters: the helper needs the protocol, so setProtocol must run first, and the gateway
	 * binding must be added before the stack listener is registered.
	 */
	public void initialize() throws CJServiceStartupException
	{		
		myHelper = new CcnClientHelper(myProtocol);

		// now talk to the gateway and get the gateway's bus and address
		try {
			// Reads block 2 of table type 0x20 at bus 0, address 0, which is decoded below to find
			// the gateway's own bus and address.
			CcnBuffer buffer = myHelper.readTableBlock(0, 0, CcnTableType.DEVICE_ID, 2, 1, null);
			CcnBlock ccb = CcnClientHelper.getBlock(2, CcnTableType.DEVICE_ID);
			ccb.setBuffer(buffer);
			CcnDeviceTable dtable = new CcnDeviceTable(this, null, 0, 0, 1);
			dtable.decodeBlock2(ccb);
			gatewaybus = (byte)dtable.getBusNumber();
			gatewayaddr = (byte)dtable.getLocalAddress();
			if (trace.general) trace.info("gateway (bus,addr)=" + gatewaybus + "," + gatewayaddr);

			// get the gateway MAC addr and create a device binding for the gateway
			byte[] mac = myProtocol.getAddressBinding((byte)0, 0).getAddress().getMacAddress();
			// The MAC found under address 0 is bound again under the gateway's real address, so
			// later traffic to gatewayaddr can be resolved.
			CcnAddressBinding addrbind = new CcnAddressBinding(gatewayaddr, mac);
			myProtocol.addAddressBinding(addrbind);
		} catch (CJException e) {
			throw new CJServiceStartupException("Could not talk to the connected gateway. ", e);
		}

		myProtocol.getNetLayer().registerStackListener(this);
	}

	public void terminate() {
		// Skips the removal when initialize never learned a gateway address.
		if (gatewayaddr != 0) {
			try {
				// 2 removes this client's binding from the gateway's routing table
				transferBindings(2);
			} catch (CJException e) {
				if (trace.on) trace.error("Could not remove binding from routing table on shutdown of service.  Safe to ignore this.", e);
			}
		}
		statusObserver.setStatus("Shutting down service");
	}

	@Override
	public void stackEvent(int flag, Object data) {
		// 6 signals that the routing table was received from the gateway
		if (flag == StackListener.ROUTE_TABLE) {
			// notify wakes a single waiter, so only one thread is expected in waitForRoutingTable
			// at a time.
			synchronized (routingTableWaitLock)
			{
				receivedRoutingTable = true;
				routingTableWaitLock.notify();
			}
		}
	}

	/**
	 * Blocks until either up to 2 minutes passes, the routing table packet is received from the
	 * gateway, or the connection is interrupted during initialization (in which case an interrupted
	 * exception is thrown)
	 * 
	 * @return true iff routing table received
	 * @throws InterruptedException if connection interrupted
	 */
	public boolean waitForRoutingTable() throws InterruptedException
	{
		// The lock is held across the whole loop; waiting on it releases it, so stackEvent and
		// interruptWaitForRoutingTable can still get in and notify.
		synchronized (routingTableWaitLock)
		{
			CJTimer timer = new  CJTimer(120, TimeUnit.SECONDS);
			while (true)
			{
				// A table that arrived before the wait began is taken at once.
				if (receivedRoutingTable)
				{
					receivedRoutingTable = false;
					return true;
				}
				// The timer is checked before each wait, so a spurious or unrelated wakeup only
				// loops again until the 120 seconds run out.
				if (timer.expired())
					return false;
				else if (connectionInterrupted)
				{
					// The flag is cleared before throwing so the next wait does not fail at once.
					connectionInterrupted = false;
					throw new InterruptedException();
				}
				else
					try
					{
						timer.waitUntilExpired(routingTableWaitLock);
					}
					catch (InterruptedException e)
					{
						// A thread interrupt is logged and swallowed; the loop goes on waiting on
						// the same timer.
						if (trace.on)
							trace.error("Thread interrupted while waiting for routing table from gateway", e);
					}
				// Both flags are checked after a wakeup, so an interrupt flag set together with a
				// received table still throws first on the next pass.
				if (receivedRoutingTable)
				{
					// Cleared so a later call waits for a fresh routing table instead of returning
					// at once.
					receivedRoutingTable = false;
					return true;
				}
			}
		}
	}

	public void interruptWaitForRoutingTable()
	{
		synchronized (routingTableWaitLock)
		{
			connectionInterrupted = true;
			routingTableWaitLock.notify();
		}
	}

	@Override
	public int processRequest(CJServiceRequest r) throws CJException
	{
		// The type codes 100 to 108 must match the types callers put in requests; 107 is the one
		// serviceTransferBindings sends.
		switch (r.getType())
		{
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
		// The return value is always 0; results go back to the caller through the request's
		// container.
		return 0;
	}

	public void setStatusObserver(ServiceStatusObservable statusObserver) {
		this.statusObserver = statusObserver;
	}

	public String getDiagnosticInfo()
	{
		// there is no diagnostic info for a CCN gateway
		return null;
	}

	/*
	 * request is sent directly down with the caller readTableBlock
	 */
	private void processReadTableBlock(CJServiceRequest r) throws CJException {
		CcnContainer cc = (CcnContainer)r.getArgs();
		CcnBuffer results = myHelper.readTableBlock(cc.bus, cc.address, cc.tableType, cc.blockNum, cc.instance, cc.tableName);

		CcnBlock block = CcnClientHelper.getBlock(cc.blockNum, cc.tableType);
		block.setBuffer(results);
		cc.setBlock(block);
	}

	/*
	 * request is sent directly down with the caller.
	 */
	private void processWriteTableBlock(CJServiceRequest r) throws CJException {
		CcnContainer cc = (CcnContainer)r.getArgs();
		if (trace.detail) trace.info("->processWriteTableBlock(~).cc.buffer = "+cc.getBlock().getBuffer().toString());
		myHelper.writeTableBlock(cc.bus, cc.address, cc.tableType, cc.blockNum, cc.instance, cc.getBlock()); 
	}

	/*
	 * reads object data; the result is true when the returned status byte is 0
	 */
	private void processReadObjectData(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer)r.getArgs();
		CcnBuffer results = myHelper.readObjectData(cc.getBus(), cc.getAddress());

		// Only the first status byte is read; the rest of the response is ignored.
		byte status = results.readByte() ;

		if (status == 0) {
			cc.setResults(Boolean.TRUE);
		} else {
			cc.setResults(Boolean.FALSE);
		}
	}

	/*
	 * forces a variable; type 0 selects the variable by name
	 */
	private void processWriteVariable(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer)r.getArgs();
		if (cc.getType() == 0)
			myHelper.writeVariableByName(cc.getBus(), cc.getAddress(), cc.getName(), cc.getValue(), cc.getForceLevel());
		else
			myHelper.writeVariableByNumber(cc.getBus(), cc.getAddress(),  cc.getNumber(), cc.getValue(), cc.getForceLevel());
	}

	/*
	 * reads a 0x75 cmd
	 */
	private void processReadList(CJServiceRequest r) throws CJException {
		CcnReadListContainer cc = (CcnReadListContainer)r.getArgs();

		CcnBuffer results = myHelper.readList(cc.getBus(), cc.getAddress(), cc.getChunk(), cc.getTableType(),
				cc.getInstance(), cc.getDecision(), cc.getDirectors(), cc.getValue(), cc.getConfiguration());
		cc.setResults(results);
	}

	private void processReadVariable(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer)r.getArgs();
		CcnBuffer results;

		if (cc.getType() == 0)
			results = myHelper.readVariableByName(cc.getBus(), cc.getAddress(), cc.getName() );
		else
			results = myHelper.readVariableByNumber(cc.getBus(), cc.getAddress(), cc.getNumber() );
		cc.setResults(results);
	}

	/*
	 * write routing table
	 */
	private void processWriteRoutingTable(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer)r.getArgs();

		int action = cc.getType();
		// The container's type field carries the add or remove action, and the binding looked up
		// is this client's own, not the target's.
		CcnAddressBinding addr = (myProtocol.getAddressBinding(myProtocol.getMyAddress(),0));
		myHelper.writeRoutingTable(gatewaybus, gatewayaddr, addr.getAddress().getMacAddress(), action);
	}

	/*
	 * auto variable
	 */
	private void processAutoVariable(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer)r.getArgs();
		if (cc.getType() == 0)
			myHelper.autoVariableByName(cc.getBus(), cc.getAddress(), cc.getName(), cc.getForceLevel());
		else
			myHelper.autoVariableByNumber(cc.getBus(), cc.getAddress(), cc.getNumber(), cc.getForceLevel());
	}	

	/*
	 * change table name  
	 */
	private void processChangeTableName(CJServiceRequest r) throws CJException {
		CcnGenericContainer cc = (CcnGenericContainer)r.getArgs();

		myHelper.changeTableName(cc.getBus(), cc.getAddress(), cc.getTableType(), cc.getInstance(), cc.getName() );
	}

	/*
	 * transfers this client's address binding to the gateway.  action
	 * is used to add or remove
	 */
	private void transferBindings(int action) throws CJException {
		CcnAddressBinding addr = (myProtocol.getAddressBinding(myProtocol.getMyAddress(),0));
		myHelper.writeRoutingTable(gatewaybus, gatewayaddr, addr.getAddress().getMacAddress(), action);
	}

	/**
	 * Queues a request with the service that runs this processor, waiting for it when asked. The
	 * server core's CcnClientService runs its requests on its own queue instead.
	 */
	public void sendRequest(CJServiceRequest request, boolean wait, CJNamedIntValue waitTime) throws CJException
	{
		if (wait)
			ServiceManager.lookup(getServiceName()).doSyncRequest(request, waitTime);
		else
			ServiceManager.lookup(getServiceName()).putAsyncRequest(request);
	}

	/**
	 * Sends the request to the service thread to transfer the bindings to/from the gateway
	 * on closing or opening of a connection
	 */
	public void serviceTransferBindings(int action) throws CJException {
		// The action is queued to the service thread as a type 107 request instead of being run on
		// the caller's thread.
		CcnGenericContainer container = new CcnGenericContainer(gatewaybus, gatewayaddr, 0,0);
		container.setAction(action);
		CcnServiceRequest sr = new CcnServiceRequest(CcnServiceRequest.TYPE_WRITE_ROUTE_TABLE, 20, container, null);
		ServiceManager.lookup(name).putAsyncRequest(sr);
	}

	/**
	 * Returns a list of current address bindings
	 */
	public List queryAddressBindings()
	{
		// Before setProtocol has run, an empty list is returned rather than null.
		if (myProtocol != null)
			return myProtocol.getAddressBindings();
		else
			return new ArrayList();
	}


}
