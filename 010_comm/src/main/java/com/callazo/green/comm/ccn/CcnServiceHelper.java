/*
 * Wraps CCN table-block, variable and table-name operations into containers and passes them as
 * requests to the service named by the held CcnClientRequestProcessor. Each public call builds a
 * CcnContainer, CcnGenericContainer or CcnReadListContainer, and sendThroughService tags it with a
 * request type. That call either waits for the reply or queues it. Results are then read back from
 * the same container. getTableWithMaxHelper reads block 1 as a header, decodes it and chooses a
 * CcnTable subclass from the table type. The getPOCInstanceTable methods build on that path to
 * find a child data table.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CJContainer;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CcnServiceHelper
{
    private static final CJTrace trace = new CJTrace(CcnServiceHelper.class);
    /**
     * May be null; sendThroughService then sends nothing and every container keeps the state it
     * was built with.
     */
    CcnClientRequestProcessor service;

    public CcnServiceHelper(CcnClientRequestProcessor service){
        this.service = service;
    }

    public CcnClientRequestProcessor getService(){
        return service;
    }

    /**
     * Addresses the table by type plus instance, using request type 100 with a synchronous wait.
     */
    public CcnBlock readTableBlockByType(int bus, int element, int tableType,int block,int instance)
        throws CJException
    {
        // An instance of 0 is the marker for by-name access elsewhere (getTableWithMaxHelper,
        // CcnTable), so it cannot identify a table here.
        if (instance == 0) {
            throw new CJException("Instance must be specified if reading the table by Type. ");
        }
        CcnContainer cc = new CcnContainer(bus, element, tableType, block, instance);
        return readBlockThroughService(cc,true);
    }

    /**
     * Addresses the table by name and type; this is the path taken whenever the instance is 0.
     */
    public CcnBlock readTableBlockByName(int bus, int element, String tableName,int type,int block)
        throws CJException
    {
        CcnContainer cc = new CcnContainer(bus, element,tableName,type,block);
        return readBlockThroughService(cc,true);
    }

    /**
     * Same as the seven-argument form with wait set to true, so the call blocks until the service
     * answers.
     */
    public void writeTableBlock(int bus, int address, int tableType, int block_num,
                                int instance, CcnBlock block)
        throws CJException
    {
        writeTableBlock(bus, address, tableType, block_num, instance, block, true);
    }

    public void writeTableBlock(int bus, int address, int tableType, int block_num,
                                int instance, CcnBlock block, boolean wait)
        throws CJException
    {
        if (trace.detail) trace.info("->writeTableBlock(~, block) = " + block.getBuffer().toString());

        CcnContainer cc = new CcnContainer(bus, address, tableType, block_num, instance);
        // Only the buffer and table number of the caller's block go into this new block; no other
        // state of the passed block reaches the request.
        CcnBlock ccnblock = new CcnBlock();
        ccnblock.putBuffer(block.getBuffer());
        ccnblock.setTableNumber(block.getTableNumber());
        cc.setBlock(ccnblock);

        if (trace.detail) trace.info("--writeTableBlock(~).cc.buffer = "
            + cc.getBlock().getBuffer().toString());

        writeBlockThroughService(cc,wait);
    }

    /**
     * Always synchronous, using the same buffer and table-number transfer as writeTableBlock but
     * addressing the table by name.
     */
    public void writeTableBlockByName(int bus, int address, String tableName, int type, int block_num, CcnBlock block)
        throws CJException
    {

        CcnContainer cc = new CcnContainer(bus, address,tableName,type, block_num);
        CcnBlock ccnblock = new CcnBlock();
        ccnblock.putBuffer(block.getBuffer());
        ccnblock.setTableNumber(block.getTableNumber());
        cc.setBlock(ccnblock);
        writeBlockThroughService(cc,true);
    }

    public boolean isENTypeGateway(int bus, int address) {
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		try {
			// Any CJException from this request, including a failed read, is taken to mean the
			// element is not a gateway.
			sendThroughService(container, true, 105);
		} catch (CJException e) {
			if (trace.general) trace.info("Could not read object data assuming not a gateway. ",e);
			return false;
		}
		// The service is expected to leave a Boolean in the container's results; the cast fails
		// for any other type.
		return (Boolean)container.getResults();
	}

	/**
	 * Request 103 is shared with writeVariableByNumber; whether setByName or setByNumber was
	 * called decides how the variable is addressed.
	 */
	public void writeVariableByName(int bus, int address, String name, float value, int forceLevel)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		container.setForceLevel(forceLevel);
		container.setValue(value);
        container.setByName(name);
		sendThroughService(container, true, 103);
	}

	/**
	 * Reads with request 102 and returns the CcnBuffer that the service put in the container's
	 * results.
	 */
	public CcnBuffer readVariableByName(int bus, int address, String name)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		container.setByName(name);
		sendThroughService(container, true, 102);
		return (CcnBuffer)container.getResults();
	}

	/**
	 * Sends request 104 with a force level but no value, unlike the write methods.
	 */
	public void autoVariableByName(int bus, int address, String name, int forceLevel)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		container.setForceLevel(forceLevel);
        container.setByName(name);
		sendThroughService(container, true, 104);
	}

	public void writeVariableByNumber(int bus, int address, int varNumber, float value, int forceLevel)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		container.setForceLevel(forceLevel);
		container.setValue(value);
        container.setByNumber(varNumber);
		sendThroughService(container, true, 103);
	}

	public CcnBuffer readVariableByNumber(int bus, int address, int varNumber)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		container.setByNumber(varNumber);
		sendThroughService(container, true, 102);
		return (CcnBuffer)container.getResults();
	}

	public void autoVariableByNumber(int bus, int address, int varNumber, int forceLevel)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address);
		container.setForceLevel(forceLevel);
        container.setByNumber(varNumber);
		sendThroughService(container, true, 104);
	}

	/**
	 * Selects the table by type and instance and sends the new name with request 106.
	 */
	public void changeTableName(int bus, int address, int type, int instance, String name)
            throws CJException
	{
		CcnGenericContainer container = new CcnGenericContainer(bus,address, type, instance);
        container.setByName(name);
		sendThroughService(container, true, 106);
	}

    /**
     * Data comes back in the container's block, so the container must be the same object that was
     * sent.
     */
    private CcnBlock readBlockThroughService(CcnContainer container, boolean wait)
            throws CJException
    {
        sendThroughService(container, wait, 100);
        return container.getBlock();
    }

    private void writeBlockThroughService(CcnContainer container, boolean wait)
            throws CJException
    {
        sendThroughService(container, wait, 101);
    }

    /**
     * Every request from this helper passes through here, and wait decides between doSyncRequest
     * with the fixed wait value and putAsyncRequest.
     */
    private void sendThroughService(CJContainer container, boolean wait, int requestType)
            throws CJException
    {
        CJNamedIntValue waitTime = new CJNamedIntValue("test",60000);
        if(service != null) {
            // Each call looks up the service by its name again; nothing from a lookup is cached.
            CcnServiceRequest request = new CcnServiceRequest(requestType,20,container,null);
            if (wait)
                ServiceManager.lookup(service.getServiceName()).doSyncRequest(request,waitTime);
            else
                ServiceManager.lookup(service.getServiceName()).putAsyncRequest(request);
        }

    }

    /**
     * With instance 0 this goes down the by-name path, so a non-zero instance is needed to read by
     * type.
     */
    public CcnTable getTable(int bus, int address, int type, int instance)
            throws CJException
    {
        return getTableWithMaxHelper(bus,address,type,instance,null,0);
    }

    /**
     * Passes type 0 and instance 0, so the header is always read by name.
     */
    public CcnTable getTable(int bus,int address,String name)
            throws CJException
    {
        return getTableWithMaxHelper(bus,address,0,0,name,0);
    }

    public CcnTable getTableWithMax(int bus, int address, int type, int instance,int maxNum)
            throws CJException
    {
        return getTableWithMaxHelper(bus,address,type,instance,null,maxNum);
    }

    /**
     * Reads block 1 as the header, checks the table number against maxNum, decodes the header and
     * picks the CcnTable subclass from the decoded type.
     */
    private CcnTable getTableWithMaxHelper(int bus, int address, int type, int instance,String tableName,int maxNum)
            throws CJException
    {
        CcnHeader header;

        if (instance == 0) {
            header = (CcnHeader)readTableBlockByName(bus, address, tableName,type,1);
        } else {
            header = (CcnHeader)readTableBlockByType(bus,address,type,1,instance);
        }

        if (trace.detail)
            trace.info("Table number(" + bus + "," + address +
                    "): " + header.getTableNumber());

        // Lets callers stepping through table numbers stop. For example, maxNum 5 with a header
        // reporting table 6 throws CommException code 101, and maxNum 0 turns the check off.
        if (maxNum > 0 && header.getTableNumber() > maxNum) {
            throw new CommException("Completed the table reads.",101);
        }
        
        // Decoding has to come before getTableType, so the type used below is the table's own and
        // not the one passed in.
        header.decodeBlock();

        int savetype=type;
        type = header.getTableType();

        // A POC instance type read by name carries too little addressing to load. Reading by type
        // skips this check, and 0x300–0x3EF then leads to CcnPocDefTable.
        if (CcnTable.isPOCInstanceType(type) && tableName != null) {
            throw new CJException("This is a POC data table.  " +
                "Not enough information has been provided to read the table.  " +
                "Use POC Instance table read and provide the poc definition table information in addition to the poc data table information. " + type);
        }

        CcnTable table;

        // Order matters, because isPOCType is tested first and so claims its types before any of
        // the specific branches. Any unmatched type falls back to a plain CcnTable.
        if (CcnTable.isPOCType(type)) {
            table = new CcnPocDefTable(service,header,bus,address,instance);
        } else if (type == 0x43) {
            table = new CcnAlarmHistTable(service,header,bus,address,instance);
        } else if (type == 0x614) {
            table = new CcnTimeScheduleTable(service,header,bus,address,instance);
        } else if (type == 0x21) {
            table = new CcnTimeTable(service,header,bus,address,instance);
        } else if (type == 0x99) {
            table = new CcnMenuTable(service,header,bus,address,instance);
        } else if(type >= 0x80 && type <= 0x86) {
            table = new CcnExtDataFormatTable(service,header,bus,address,instance);
        } else if (type == 0x91) {
            table = new CcnLangTextTable(service,header,bus,address,instance);
        } else if (type == 0x643) {
            table = new CcnRouteTable(service,header,bus,address,instance);
        } else {
            table = new CcnTable(service,header,bus,address,instance);
        }

        return table;
    }

    /**
     * The cast fails unless the table at pocType/pocInstance decodes to a POC type.
     */
    public CcnTable getPOCInstanceTable(int bus, int address, int pocType, int pocInstance,
                                        int type, int instance, int blocknum)
            throws CJException
    {
        CcnPocDefTable pocTable = (CcnPocDefTable)getTable(bus,address,pocType,pocInstance);
        List childTables = pocTable.getDataTables();
        Iterator iter2 = childTables.iterator();
        while (iter2.hasNext()) {
            CcnPocDataTable dtable = (CcnPocDataTable)iter2.next();
            // Returns the first child that matches, and a blocknum of 0 matches any data block
            // number.
            if (dtable.getType() == type &&
                dtable.getInstance() == instance &&
                (blocknum == 0 || dtable.getDataBlockNumber() == blocknum)) {
                return dtable;
            }
        }
        throw new CJException("POC table " + pocTable.getName() + " does not " +
            "have instance with type=" + type  + " instance=" + instance);
    }

    /**
     * Matches the child's name exactly (case-sensitive) and returns the first hit.
     */
    public CcnTable getPOCInstanceTable(int bus, int address,
                                        String pocName,String dataName )
            throws CJException
    {
        CcnPocDefTable pocTable = (CcnPocDefTable)getTable(bus,address,pocName);
        List childTables = pocTable.getDataTables();
        Iterator iter2 = childTables.iterator();
        while (iter2.hasNext()) {
            CcnPocDataTable dtable = (CcnPocDataTable)iter2.next();
            if (dtable.getName().equals(dataName))
                return dtable;
        }
        throw new CJException("POC table " + pocTable.getName() + " does not " +
            "have instance of name " + dataName);
    }

    /**
     * Asks for the list in numbered chunks starting at 1 until the container reports it is done,
     * merging each chunk into one ordered map.
     */
    public Map readListCommand(int bus, int address, int type, int instance, int decision,
                               byte directorBytes[], byte configuration[], int lowlimit,
                               boolean integerType)
            throws CJException
    {
        CcnReadListContainer container = new CcnReadListContainer(bus,address, type, instance);
        int chunk = 1;
        Map results = new LinkedHashMap();
        int ptr = 0;
        while (container.notDone())
        {
            // Only the chunk number changes between rounds, while the other details are sent again
            // unchanged.
            container.setDetails(chunk, decision, 0, directorBytes, configuration, lowlimit, integerType);
            try
            {
                sendThroughService(container, true, 108);
                Map data = (Map) container.getResults();
                for (int i = 0; i < data.size(); i++)
                {
                    // Each chunk's map is read by the keys "0" to size-1, so entries under other
                    // keys are not picked up.
                    Object entry = data.get(String.valueOf(i));
                    // A value already present is skipped, but ptr still moves past it. For
                    // example, chunks of 3 and 2 where the 4th entry repeats give keys 0, 1, 2 and
                    // 4, with no key 3.
                    if (!results.containsValue(entry))
                        results.put(String.valueOf(ptr + i), entry);
                }
                ptr += data.size();
                chunk++;
            }
            catch (CJException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return results;
    }
}
