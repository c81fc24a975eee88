/*
 * Turns table, variable and list operations on a bus device into requests for a
 * CcnClientRequestProcessor. Each public call fills a container with bus, address and operation
 * details and sends it through sendThroughService as a CcnServiceRequest of the matching type. It
 * then reads the reply back from that same container. Table access starts in
 * getTableWithMaxHelper, which reads block 1 as the header and picks a CcnTable subclass from its
 * type; POC data tables are reached through their definition table.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CcnServiceHelper
{
    private static final CJTrace trace = new CJTrace(CcnServiceHelper.class);
    CcnClientRequestProcessor service;

    public CcnServiceHelper(CcnClientRequestProcessor service)
    {
        this.service = service;
    }

    public CcnClientRequestProcessor getService()
    {
        return service;
    }

    /**
     * Instance 0 is refused because getTableWithMaxHelper treats instance 0 as the signal to read
     * by name instead.
     */
    public CcnBlock readTableBlockByType(int bus, int element, int tableType, int block, int instance) throws CJException
    {
        if (instance == 0)
            throw new CJException("Instance must be specified if reading the table by Type. ");
        CcnContainer cc = new CcnContainer(bus, element, tableType, block, instance);
        return readBlockThroughService(cc, true);
    }

    public CcnBlock readTableBlockByName(int bus, int element, String tableName, int type, int block) throws CJException
    {
        CcnContainer cc = new CcnContainer(bus, element, tableName, type, block);
        return readBlockThroughService(cc, true);
    }

    public void writeTableBlock(int bus, int address, int tableType, int block_num, int instance, CcnBlock block) throws CJException
    {
        writeTableBlock(bus, address, tableType, block_num, instance, block, true);
    }

    /**
     * wait is handed on to the service's sendRequest; the overload without it always passes true.
     */
    public void writeTableBlock(int bus, int address, int tableType, int block_num, int instance, CcnBlock block, boolean wait) throws CJException
    {
        if (trace.detail)
            trace.info("->writeTableBlock(~, block) = " + block.getBuffer().toString());

        CcnContainer cc = new CcnContainer(bus, address, tableType, block_num, instance);
        // the container gets its own copy of the block
        CcnBlock ccnblock = new CcnBlock();
        ccnblock.putBuffer(block.getBuffer());
        ccnblock.setTableNumber(block.getTableNumber());
        
        cc.setBlock(ccnblock);

        if (trace.detail)
            trace.info("--writeTableBlock(~).cc.buffer = " + cc.getBlock().getBuffer().toString());

        writeBlockThroughService(cc, wait);
    }

    /**
     * Same copy-then-send steps as writeTableBlock, but the table is addressed by name and the
     * call always waits.
     */
    public void writeTableBlockByName(int bus, int address, String tableName, int type, int block_num, CcnBlock block) throws CJException
    {
        CcnContainer cc = new CcnContainer(bus, address, tableName, type, block_num);

        CcnBlock ccnblock = new CcnBlock();
        ccnblock.putBuffer(block.getBuffer());
        ccnblock.setTableNumber(block.getTableNumber());

        cc.setBlock(ccnblock);
        writeBlockThroughService(cc, true);
    }

    /**
     * Any CJException from the object data read counts as a no rather than being rethrown;
     * otherwise the answer is the Boolean the request left in the container.
     */
    public boolean isENTypeGateway(int bus, int address)
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        try
        {
            sendThroughService(container, true, CcnServiceRequest.TYPE_READ_OBJECT_DATA);
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.info("Could not read object data assuming not a gateway. ", e);
            return false;
        }
        return (Boolean) container.getResults();
    }

    /**
     * The by-name and by-number variable methods differ only in setByName versus setByNumber.
     * Write sends value and force level, auto sends only the force level, and read returns the raw
     * reply buffer for the caller to decode.
     */
    public void writeVariableByName(int bus, int address, String name, float value, int forceLevel) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        container.setForceLevel(forceLevel);
        container.setValue(value);
        container.setByName(name);
        sendThroughService(container, true, CcnServiceRequest.TYPE_WRITE_VARIABLE);

    }

    public CcnBuffer readVariableByName(int bus, int address, String name) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        container.setByName(name);
        sendThroughService(container, true, CcnServiceRequest.TYPE_READ_VARIABLE);
        return (CcnBuffer) container.getResults();
    }

    public void autoVariableByName(int bus, int address, String name, int forceLevel) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        container.setForceLevel(forceLevel);
        container.setByName(name);
        sendThroughService(container, true, CcnServiceRequest.TYPE_AUTO_VARIABLE);

    }

    public void writeVariableByNumber(int bus, int address, int varNumber, float value, int forceLevel) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        container.setForceLevel(forceLevel);
        container.setValue(value);
        container.setByNumber(varNumber);
        sendThroughService(container, true, CcnServiceRequest.TYPE_WRITE_VARIABLE);
    }

    public CcnBuffer readVariableByNumber(int bus, int address, int varNumber) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        container.setByNumber(varNumber);
        sendThroughService(container, true, CcnServiceRequest.TYPE_READ_VARIABLE);
        return (CcnBuffer) container.getResults();
    }

    public void autoVariableByNumber(int bus, int address, int varNumber, int forceLevel) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address);
        container.setForceLevel(forceLevel);
        container.setByNumber(varNumber);
        sendThroughService(container, true, CcnServiceRequest.TYPE_AUTO_VARIABLE);

    }

    /**
     * The generic container's name slot carries the new table name.
     */
    public void changeTableName(int bus, int address, int type, int instance, String name) throws CJException
    {
        CcnGenericContainer container = new CcnGenericContainer(bus, address, type, instance);
        container.setByName(name);
        sendThroughService(container, true, CcnServiceRequest.TYPE_CHANGE_TABLE_NAME);
    }


    /**
     * Both table-read paths call this with wait true, then take the block the request left in the
     * container.
     */
    private CcnBlock readBlockThroughService(CcnContainer container, boolean wait) throws CJException
    {
        sendThroughService(container, wait, CcnServiceRequest.TYPE_READ_TABLE_BLOCK);
        return container.getBlock();
    }

    private void writeBlockThroughService(CcnContainer container, boolean wait) throws CJException
    {
        sendThroughService(container, wait, CcnServiceRequest.TYPE_WRITE_TABLE_BLOCK);
    }

    /**
     * Every request goes out at normal priority with no callback and a wait limit of 60000 held in
     * a CJNamedIntValue. With no service supplied, nothing is sent and the container is left as it
     * was.
     */
    private void sendThroughService(CJContainer container, boolean wait, int requestType) throws CJException
    {
        CJNamedIntValue waitTime = new CJNamedIntValue("test", 60000);

        if (service != null)
        {
            CcnServiceRequest request = new CcnServiceRequest(requestType, CJServiceRequest.PRIORITY_NORMAL, container, null);
            service.sendRequest(request, wait, waitTime);
        }
    }


    public CcnTable getTable(int bus, int address, int type, int instance) throws CJException
    {
        return getTableWithMaxHelper(bus, address, type, instance, null, 0);
    }

    /**
     * Passing instance 0 makes getTableWithMaxHelper take the by-name path.
     */
    public CcnTable getTable(int bus, int address, String name) throws CJException
    {
        return getTableWithMaxHelper(bus, address, 0, 0, name, 0);
    }

    /**
     * maxNum lets a caller scan tables in number order. Once the header's table number exceeds it,
     * a CommException with BUFFER_NO_MORE_DATA ends the scan: maxNum 5 and table number 6 throws.
     * maxNum 0 turns the check off.
     */
    public CcnTable getTableWithMax(int bus, int address, int type, int instance, int maxNum) throws CJException
    {
        return getTableWithMaxHelper(bus, address, type, instance, null, maxNum);
    }

    private CcnTable getTableWithMaxHelper(int bus, int address, int type, int instance, String tableName, int maxNum) throws CJException
    {
        CcnHeader header;
        // Block 1 is read as the table header and cast to CcnHeader.
        if (instance == 0)
            header = (CcnHeader) readTableBlockByName(bus, address, tableName, type, 1);
        else
            header = (CcnHeader) readTableBlockByType(bus, address, type, 1, instance);
        if (trace.detail)
            trace.info("Table number(" + bus + "," + address + "): " + header.getTableNumber());
        // check if max was given and this is going past it
        if (maxNum > 0 && header.getTableNumber() > maxNum)
            throw new CommException("Completed the table reads.", CommException.BUFFER_NO_MORE_DATA);
        // Decoding comes after the max check, so a header past the limit is never decoded.
        header.decodeBlock();
        // a POC data table cannot be read by its name alone
        int savetype = type;
        // From here the header's table type replaces the type argument, so the class chosen below
        // follows the device, not the caller.
        type = header.getTableType();
        // A POC instance type is refused only on the by-name path; reading it by type and instance
        // continues to the dispatch below.
        if (CcnTable.isPOCInstanceType(type) && tableName != null)
            throw new CJException("This is a POC data table.  Not enough information has been provided to read the table.  Use POC Instance table read and provide the poc definition table information in addition to the poc data table information. " + type);
        CcnTable table;
        // pick the table class by the table type in the header
        if (CcnTable.isPOCType(type))
            table = new CcnPocDefTable(service, header, bus, address, instance);
        else if (type == CcnTableType.ALARM_HISTORY)
            table = new CcnAlarmHistTable(service, header, bus, address, instance);
        else if (type == CcnTableType.TIME_SCHEDULES)
            table = new CcnTimeScheduleTable(service, header, bus, address, instance);
        else if (type == CcnTableType.TIME_DATE)
            table = new CcnTimeTable(service, header, bus, address, instance);
        else if (type == CcnTableType.MENU_TABLE)
            table = new CcnMenuTable(service, header, bus, address, instance);
        else if ( type >= CcnTableType.EXT_FORMAT_START && type <= CcnTableType.EXT_FORMAT_END )
            table = new CcnExtDataFormatTable(service, header, bus, address, instance);
        else if (type == CcnTableType.LANG_TEXT)
            table = new CcnLangTextTable(service, header, bus, address, instance);
        else if (type == CcnTableType.ROUTE_TABLE)
            table = new CcnRouteTable(service, header, bus, address, instance);
        else
            table = new CcnTable(service, header, bus, address, instance);
        return table;
    }

    /**
     * Loads the POC definition table by type and instance, casting it to CcnPocDefTable, then
     * returns the first data table whose type and instance match. blocknum 0 accepts any data
     * block number, otherwise that must match too; no match throws CJException.
     */
    public CcnTable getPOCInstanceTable(int bus, int address, int pocType, int pocInstance, int type, int instance, int blocknum)
        throws CJException
    {
        CcnPocDefTable pocTable = (CcnPocDefTable) getTable(bus, address, pocType, pocInstance);
        // now look for the appropriate instance
        List childTables = pocTable.getDataTables();
        Iterator iter2 = childTables.iterator();
        while (iter2.hasNext())
        {
            CcnPocDataTable dtable = (CcnPocDataTable) iter2.next();
            if (dtable.getType() == type && dtable.getInstance() == instance &&
                (blocknum == 0 || dtable.getDataBlockNumber() == blocknum))
                return dtable;
        }
        throw new CJException("POC table " + pocTable.getName() + " does not have instance with type=" + type + " instance=" + instance);
    }

    /**
     * Name-based form: the definition table is loaded by name, and the first data table named
     * exactly dataName is returned.
     */
    public CcnTable getPOCInstanceTable(int bus, int address, String pocName, String dataName)
        throws CJException
    {
        CcnPocDefTable pocTable = (CcnPocDefTable) getTable(bus, address, pocName);
        // now look for the appropriate instance
        List childTables = pocTable.getDataTables();
        Iterator iter2 = childTables.iterator();
        while (iter2.hasNext())
        {
            CcnPocDataTable dtable = (CcnPocDataTable) iter2.next();
            if (dtable.getName().equals(dataName))
                return dtable;
        }
        throw new CJException("POC table " + pocTable.getName() + " does not have instance of name " + dataName);
    }


    /**
     * Sends TYPE_READ_LIST requests with chunk numbers 1, 2, 3 and so on while the container's
     * notDone holds, adding each chunk's entries under consecutive string keys. The same decision,
     * directorBytes, configuration, lowlimit and integerType go with every chunk, and value is
     * always 0. A CJException on any chunk is printed and the method returns null, dropping chunks
     * already gathered.
     */
    public Map readListCommand(int bus, int address, int type, int instance, int decision, byte[] directorBytes,
                               byte[] configuration, int lowlimit, boolean integerType)
        throws CJException
    {
        CcnReadListContainer container = new CcnReadListContainer(bus, address, type, instance);
        int chunk = 1;
        // Insertion order is kept, so results iterate in the order the items arrived.
        Map results = new LinkedHashMap();
        int ptr = 0;
        // The container starts with endIndicator 1, so at least one request is sent; after that
        // each reply's end byte decides.
        while (container.notDone())
        {
            container.setDetails(chunk, decision, 0.0f, directorBytes, configuration, lowlimit, integerType);
            try
            {
                sendThroughService(container, true, CcnServiceRequest.TYPE_READ_LIST);
                // The container's map is cleared after each pass, so it holds only this chunk,
                // whose keys restart at lowlimit.
                Map data = (Map) container.getResults();
                // Entries are looked up by keys 0 to size-1 and stored from ptr on. A first chunk
                // of 3 fills results 0 to 2 and sets ptr to 3, so a second chunk of 2 lands at 3
                // and 4.
                for (int i = 0; i < data.size(); i++)
                {
                    Object entry = data.get(String.valueOf(i));
                    results.put(String.valueOf(ptr + i), entry);
                }
                ptr += data.size();
                // Clearing myList makes the next setResults build a fresh map instead of merging
                // into this chunk's entries.
                container.myList = null;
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
