/*
 * Lets other service threads reach the CCN network through a connected gateway. initialize() reads
 * the gateway's device table through a CcnClientHelper built from the protocol. It stores the
 * gateway's bus and address and rebinds the gateway entry under that address, then registers for
 * stack events. processRequest() maps request types 100 to 108 to private handlers. Each handler
 * casts the request arguments to a container, calls one helper method and, for reads, stores the
 * results back in the container. A separate wait/notify handshake on routingTableWaitLock lets
 * stackEvent() or interruptWaitForRoutingTable() release a thread blocked in
 * waitForRoutingTable().
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.StackListener;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A <code>CcnClientRequestProcessor</code> object (handed out by
 * <code>CcnClientServiceFactory</code>) processes the CCN service requests
 * sent to it by other service threads, using a <code>CcnClientHelper</code>
 * to talk to the connected gateway.
 * @see CcnClientHelper
 * @see CcnClientServiceFactory
 * @see com.callazo.green.serviceframework.RequestProcessor
 */
public class CcnClientRequestProcessor implements RequestProcessor<CJServiceRequest>, StackListener
{
    private static final CJTrace trace = new CJTrace(CcnClientRequestProcessor.class);

    /**
     * The default observer ignores updates and reports an empty status, so terminate() can call
     * setStatus() even if setStatusObserver() was never called.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable()
    {
        public void setStatus(String status){}

        public String getStatus()
        {
            return "";
        }
    };
    private CcnClientHelper myHelper = null;
    private CcnProtocol myProtocol = null;

    /**
     * Both stay 0 until initialize() decodes the device table; terminate() reads an address of 0
     * as "no gateway learned".
     */
    byte gatewaybus = 0, gatewayaddr = 0;

    private String name;

    public CcnClientRequestProcessor(String name)
    {
        // serviceTransferBindings() looks the service up by this suffixed name, so the framework
        // must know the service under getServiceName(), as CcnClientServiceFactory does.
        this.name = name + " Client";
    }

    public String getServiceName()
    {
        return name;
    }

    /**
     * Guards both flags below: stackEvent() sets receivedRoutingTable and
     * interruptWaitForRoutingTable() sets connectionInterrupted; waitForRoutingTable() reads and
     * clears both.
     */
    private final Object routingTableWaitLock = new Object();
    private boolean receivedRoutingTable;
    private boolean connectionInterrupted;

    public void setProtocol( CcnProtocol aOurProtocol)
    {
        myProtocol = aOurProtocol;
    }

    public CcnProtocol getProtocol()
    {
        return myProtocol;
    }

    public int getGatewayAddress()
    {
        // The address is kept as a signed byte, so masking restores the 0–255 range, e.g. a stored
        // -56 (0xC8) returns 200.
        return gatewayaddr & 0xFF; //mask off and return as an unsigned value.
    }

    public boolean isServiceStartable()
    {
        return CJProduct.doesCcnProtocol();
    }

    public void initialize() throws CJServiceStartupException
    {
        // The helper wraps myProtocol, so setProtocol() has to be called before initialize().
        myHelper = new CcnClientHelper(myProtocol );

            //read the gateway's device table to learn its bus and address.
            //If that fails, bail out because we cannot even talk to the network

        CcnDeviceTable dtable;

        try
        {
            // Reads bus 0, address 0, table type 32, block 2, instance 1, with no table name, the
            // same argument order processReadTableBlock() uses.
            CcnBuffer buffer = myHelper.readTableBlock(0,0,32, 2, 1, null);
            CcnBlock block = CcnClientHelper.getBlock(2, 32);
            block.setBuffer(buffer);

            dtable = new CcnDeviceTable(this, null, 0, 0, 1);
            dtable.decodeBlock2(block);

            // The byte casts keep only the low 8 bits of the decoded values, so an address of 300
            // would be stored as 44.
            gatewaybus = (byte) dtable.getBusNumber() ;
            gatewayaddr = (byte) dtable.getLocalAddress();

            if (trace.general) trace.info(getServiceName() + " gateway (bus,addr)="+gatewaybus+","+gatewayaddr);

                //set the IP address of the gateway
            Address ipAddress = myProtocol.getBindingTable().getGateway().getAddress();
            CcnAddressBinding addrbind = new CcnAddressBinding(gatewayaddr, ipAddress);
            myProtocol.getBindingTable().setGateway(addrbind);

        }
        catch(CJException e)
        {
            // Any CJException from the read or decode aborts startup, and the stack listener below
            // is then never registered.
            throw new CJServiceStartupException(getServiceName() + " Could not talk to the connected gateway. ", e);
        }

        // Registering last means routing-table events are delivered only once the gateway bus and
        // address are known.
        myProtocol.getNetLayer().registerStackListener(this);
    }

    public void terminate()
    {
        // Removal is skipped when no gateway address was learned, which is also the case when the
        // gateway's own address decodes as 0.
        if(gatewayaddr != 0)
            try
            {
                // Writes the routing table directly with action code 2, on the calling thread
                // rather than through the request queue.
                transferBindings(2);
            }
            catch(CJException e)
            {
                if (trace.on ) trace.error(getServiceName() + " Could not remove binding from routing table on shutdown of service.  Safe to ignore this.", e);
            }

        statusObserver.setStatus("Shutting down service");
    }

    public void stackEvent( int eventType, Object arguments )
    {
		// Only event type 6 is acted on; every other event type falls through and is ignored.
		switch (eventType) {
          case 6: // routing table received from the gateway
			synchronized (routingTableWaitLock) {
				receivedRoutingTable = true;
				// notify() wakes one waiter, so a single thread is expected to block in
				// waitForRoutingTable() at a time.
				routingTableWaitLock.notify();
			}
                break;
          default:
        }
    }

    public boolean waitForRoutingTable() throws InterruptedException
    {
        // Every flag check and update in the loop happens while holding routingTableWaitLock,
        // matching the writers in stackEvent() and interruptWaitForRoutingTable().
        synchronized (routingTableWaitLock) // this lock protects both booleans
        {
                // 2 minutes worth of stuff
            CJTimer timer = new CJTimer(120, TimeUnit.SECONDS);

			while(true)
            {
                // Expiry is checked before the flags, so a table arriving after 120 seconds still
                // yields false and leaves receivedRoutingTable set for the next call.
                if (timer.expired())
                    return false;

                    // if we are to be interrupted, throw this here exception
                    // for the requesting thread, and set to false.  This handshake
                    // will allow for threads to restart us and try again.
                if (connectionInterrupted)
                {
                    // Clearing the flag before throwing means the next call waits normally instead
                    // of throwing at once.
                    connectionInterrupted = false;
                    throw new InterruptedException();
                }

                if (receivedRoutingTable)
                {
                    // Consuming the flag makes each routing-table event satisfy exactly one wait.
                    receivedRoutingTable = false;
                    return true;
                }

                try
                {
                    timer.waitUntilExpired( routingTableWaitLock);
                }
                catch (InterruptedException e)
                {
                    // A thread interrupt is only logged and the loop keeps waiting; only
                    // interruptWaitForRoutingTable() breaks out with an exception.
                    if (trace.on) trace.error(getServiceName() + " Thread interrupted while waiting for routing table from gateway", e);
                }

                // Rechecked right after waking so a notification from stackEvent() returns true
                // even if the timer ran out during that wait.
                if (receivedRoutingTable)
                {
                    receivedRoutingTable = false;
                    return true;
                }
            }
        }
    }

    public void interruptWaitForRoutingTable()
    {
        // see waitForRoutingTable() above for lock discussion
        synchronized (routingTableWaitLock)
        {
            // Set under the lock so the waiting loop sees it on its next pass and throws
            // InterruptedException.
            connectionInterrupted = true;
            // the above will break us out of the waiting thread...
            routingTableWaitLock.notify();
        }
    }

    public int processRequest( CJServiceRequest aServiceRequest) throws CJException
    {

        // Each handler either completes or throws CJException, so the 0 returned at the end means
        // the request was handled.
        switch (aServiceRequest.getType())
        {
            case 100:
                processReadTableBlock( aServiceRequest );
                break;

            case 101:
                processWriteTableBlock( aServiceRequest );
                break;

            case 102:
                processReadVariable( aServiceRequest );
                break;

            case 103:
                processWriteVariable( aServiceRequest );
                break;

            case 104:
                processAutoVariable( aServiceRequest );
                break;

            case 105:
                processReadObjectData( aServiceRequest );
                break;

            case 106:
                processChangeTableName( aServiceRequest );
                break;

            case 107:
                processWriteRoutingTable( aServiceRequest );
                break;

            case 108:
                processReadList( aServiceRequest );
                break;

            default:

                if (trace.detail ) trace.info(getServiceName() + " Unknown Request Type for this service" );
                // Unsupported request types reach the caller as a CJException carrying the numeric
                // type.
                throw new CJException(getServiceName()+" Unknown request type for this service. Request was: "+aServiceRequest.getType());

        }

        return 0;
    }


    public void setStatusObserver(ServiceStatusObservable anObserver)
    {
        statusObserver = anObserver;
    }

    public String getDiagnosticInfo()
    {
        return null;
    }

    private void processReadTableBlock( CJServiceRequest serviceRequest )
        throws CJException
    {
        // Requests of type 100 must carry a CcnContainer, or the cast fails with
        // ClassCastException.
        CcnContainer cc = (CcnContainer) serviceRequest.getArgs();

        CcnBuffer results = myHelper.readTableBlock(
                                cc.bus,
                                cc.address,
                                cc.tableType,
                                cc.blockNum,
                                cc.instance,
                                cc.tableName);

        // The raw buffer is wrapped in a block matching the requested table type and block number
        // and stored in the container, which is how the requester gets the data back.
        CcnBlock block = CcnClientHelper.getBlock(cc.blockNum, cc.tableType);
        block.setBuffer(results);
        cc.setBlock(block);
    }


    private void processWriteTableBlock( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnContainer cc = (CcnContainer) serviceRequest.getArgs();

        // The trace reads cc.getBlock().getBuffer(), so a write request must already carry a block
        // even when tracing is off, because writeTableBlock sends that block.
        if (trace.detail ) trace.info(getServiceName() + " ->processWriteTableBlock(~).cc.buffer = "+cc.getBlock().getBuffer().toString());

        myHelper.writeTableBlock(
                cc.bus,
                cc.address,
                cc.tableType,
                cc.blockNum,
                cc.instance,
                cc.getBlock());
    }

    private void processReadObjectData( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnGenericContainer cc = (CcnGenericContainer) serviceRequest.getArgs();

        CcnBuffer results = myHelper.readObjectData(cc.getBus(), cc.getAddress());
        // Only the first byte of the reply is read: 0 becomes TRUE and any other value becomes
        // FALSE.
        byte status = results.readByte();

        if (status == 0)
            cc.setResults(Boolean.TRUE);
        else
            cc.setResults(Boolean.FALSE);

    }

    private void processWriteVariable( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnGenericContainer cc = (CcnGenericContainer) serviceRequest.getArgs();

        // Type 0 addresses the variable by name; any other type uses its number, and the same rule
        // applies in processReadVariable() and processAutoVariable().
        if ( cc.getType() == 0 )
            myHelper.writeVariableByName(
                        cc.getBus(),
                        cc.getAddress(),
                        cc.getName(),
                        cc.getValue(),
                        cc.getForceLevel());
        else
            myHelper.writeVariableByNumber(
                        cc.getBus(),
                        cc.getAddress(),
                        cc.getNumber(),
                        cc.getValue(),
                        cc.getForceLevel());
    }


    private void processReadList( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnReadListContainer cc = (CcnReadListContainer) serviceRequest.getArgs();

        CcnBuffer results = myHelper.readList(
                            cc.getBus(),
                            cc.getAddress(),
                            cc.getChunk(),
                            cc.getTableType(),
                            cc.getInstance(),
                            cc.getDecision(),
                            cc.getDirectors(),
                            cc.getValue(),
                            cc.getConfiguration()
                        );

        // The raw reply buffer is handed back unparsed; decoding it is left to the requester.
        cc.setResults(results);

    }

    private void processReadVariable( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnGenericContainer cc = (CcnGenericContainer) serviceRequest.getArgs();

        CcnBuffer results;
        if ( cc.getType() == 0 )
            results = myHelper.readVariableByName(
                        cc.getBus(),
                        cc.getAddress(),
                        cc.getName());
        else
            results = myHelper.readVariableByNumber(
                        cc.getBus(),
                        cc.getAddress(),
                        cc.getNumber());
        // Both branches store the helper's raw buffer, so callers see the same result type either
        // way.
        cc.setResults(results);
    }


    private void processWriteRoutingTable(CJServiceRequest serviceRequest)  throws CJException
    {
        CcnGenericContainer cc = (CcnGenericContainer) serviceRequest.getArgs();

        int action = cc.getType(); // this is actually the type of action
        CcnAddressBindingMap bindingTable = myProtocol.getBindingTable();

        CcnAddressBinding addr = bindingTable.getServer();

        // The target is always the gateway learned in initialize(), whatever bus and address the
        // container holds, and the MAC comes from the current server binding.
        myHelper.writeRoutingTable( gatewaybus, gatewayaddr, addr.getDestinationAddress().getMacAddress(), action);

    }

    private void processAutoVariable( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnGenericContainer cc = (CcnGenericContainer) serviceRequest.getArgs();

        if ( cc.getType() == 0 )
            myHelper.autoVariableByName(
                        cc.getBus(),
                        cc.getAddress(),
                        cc.getName(),
                        cc.getForceLevel());
        else
            myHelper.autoVariableByNumber(
                        cc.getBus(),
                        cc.getAddress(),
                        cc.getNumber(),
                        cc.getForceLevel());
    }

    private void processChangeTableName( CJServiceRequest serviceRequest )
        throws CJException
    {
        CcnGenericContainer cc = (CcnGenericContainer) serviceRequest.getArgs();

        // Renames the table identified by type and instance on the given node, using the
        // container's name.
        myHelper.changeTableName(
                                cc.getBus(),
                                cc.getAddress(),
                                cc.getTableType(),
                                cc.getInstance(),
                                cc.getName());
    }


    private void transferBindings(int action) throws CJException
    {
        CcnAddressBinding addr = myProtocol.getBindingTable().getServer();
        myHelper.writeRoutingTable( gatewaybus, gatewayaddr,  addr.getDestinationAddress().getMacAddress(), action);
    }

    public void serviceTransferBindings(int action) throws CJException
    {
        // The container carries the gateway bus and address learned in initialize(); the action
        // travels with it to processWriteRoutingTable().
        CcnGenericContainer container = new CcnGenericContainer(gatewaybus, gatewayaddr, 0, 0);
        container.setAction(action);
        // request type 107 is handled by processWriteRoutingTable
        CcnServiceRequest request = new CcnServiceRequest( 107,
                                                             20, container, null);
        // Queues request type 107 on this service instead of calling transferBindings(), so the
        // write happens when the framework delivers it to processRequest().
        ServiceManager.lookup(name).putAsyncRequest(request);


    }

    public List<CcnAddressBinding> queryAddressBindings()
    {
        // Before setProtocol() is called this returns an empty list instead of failing.
        if (myProtocol != null)
        {
            return myProtocol.getBindingTable().getAllBindings();
        }
        else
        {
            return new ArrayList<CcnAddressBinding>();
        }

    }
}
