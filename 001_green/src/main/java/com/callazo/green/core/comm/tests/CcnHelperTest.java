/*
 * Test harness that gives callers one shared connection to a CCN client service, with thin
 * wrappers for reading and writing tables, listing devices and forcing or releasing variables.
 * connect either reuses a service already registered under CCN_SERVICE_NAME or builds a
 * CCN-over-IP protocol stack and registers it as that service, then keeps service and discovery
 * helpers over it. Every wrapper delegates to those helpers, so connect must succeed first.
 * Discovered tables are cached in tableList until resetTableList or disconnect clears them, and
 * the out* methods write HTML table cells for a results page.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDataLinkIP;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnPocDataTable;
import com.callazo.green.comm.ccn.CcnPocDefTable;
import com.callazo.green.comm.ccn.CcnProtocol;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnTableType;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.main.Core;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

public class CcnHelperTest {
    private static final CJTrace trace = new CJTrace(CcnHelperTest.class);
    /**
     * Port written into the destination address that connect builds; the local address uses the
     * hostPort argument instead.
     */
    private static int OutPort = 50005;
    public static final String CCN_SERVICE_NAME = "/trees/config/connections/ccnip Client";
    List tableList;
    /**
     * Single shared instance, created lazily by getHelper.
     */
    static CcnHelperTest instance = null;
    CcnClientService service;
    CcnServiceHelper shelper;
    CcnDiscoveryHelper dhelper;
    /**
     * True when connect found an existing service; disconnect then leaves that service running
     * because this class did not start it.
     */
    boolean connectionPresent = false;

    public static CcnHelperTest getHelper() {
        if (instance == null) instance = new CcnHelperTest();
        return instance;
    }

    public CcnServiceHelper getServiceHelper() {
        return shelper;
    }

    public CcnClientService getClientService() {
        return service;
    }

    private CcnHelperTest() {
    }

    /**
     * Reports true whenever a service is held, whether it was reused or created; it does not query
     * the link.
     */
    public boolean isConnected() {
        if (service == null) return false;
        return true;
    }

    /**
     * When no service exists yet, builds 6-byte CCN IP addresses from four address bytes plus a
     * big-endian port: for hostPort 50005 (0xC355), byte 4 is 0xC3 and byte 5 is 0x55. The local
     * binding uses element, and the destination binding uses element 0 with OutPort. An unknown
     * destination host is printed and leaves the fields as they were.
     */
    public void connect(int hostPort, byte element, String destination) throws CJException {
        CJService myservice = Core.findService(CCN_SERVICE_NAME);
        if (myservice != null) {
            service = (CcnClientService) myservice;
            shelper = new CcnServiceHelper(service);
            dhelper = new CcnDiscoveryHelper(service);
            connectionPresent = true;
            return;
        }
        try {
            InetAddress iaddr = InetAddress.getLocalHost();
            byte[] myLocalAddress = iaddr.getAddress();
            byte[] myIpAddr = new byte[6];
            // Copies only the first four bytes, which make up the whole of an IPv4 address.
            System.arraycopy(myLocalAddress, 0, myIpAddr, 0, 4);
            myIpAddr[4] = (byte) (hostPort >> 8);
            myIpAddr[5] = (byte) (hostPort & 255);

            CcnAddressBinding myBinding = new CcnAddressBinding(element, myIpAddr);
            CcnDataLinkIP dl = new CcnDataLinkIP(myLocalAddress, hostPort, element);
            iaddr = InetAddress.getByName(destination);
            byte[] addr = iaddr.getAddress();
            byte[] mac = new byte[6];
            System.arraycopy(addr, 0, mac, 0, 4);
            mac[4] = (byte) (OutPort >> 8);
            mac[5] = (byte) (OutPort & 255);

            CcnAddressBinding destAddress = new CcnAddressBinding((byte) 0, mac);
            CJNamedIntValue timeout = new CJNamedIntValue("ccn.timeout", CcnProtocol.DEFAULT_CONFIRMED_REQUEST_TIMEOUT);
            CJNamedIntValue retries = new CJNamedIntValue("ccn.retries", 3);
            CcnProtocol myProtocol = new CcnProtocol(timeout, retries);
            // The protocol is started on the data link before the bindings are added and before it
            // is handed to the client service.
            myProtocol.start(dl, element);
            myProtocol.addAddressBinding(myBinding);
            myProtocol.addAddressBinding(destAddress);

            CcnClientService client = new CcnClientService();
            client.setProtocol(myProtocol);

            Core.registerAndStartService(CCN_SERVICE_NAME, CCN_SERVICE_NAME , client);

            // Looks the service up again after registration, so the fields hold what the core
            // registered.
            service = (CcnClientService) Core.findService(CCN_SERVICE_NAME);
            shelper = new CcnServiceHelper(service);
            dhelper = new CcnDiscoveryHelper(service);
            connectionPresent = false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the table cache first. The protocol is fetched before the service is unregistered and
     * is stopped only when connect created it, so a reused service keeps running. All helpers are
     * nulled, which means the delegating methods need a new connect.
     */
    public void disconnect() {
        resetTableList();
        if (service != null && !connectionPresent) {
            CcnProtocol myProtocol = service.getProtocol();
            Core.unregisterAndStopService(CCN_SERVICE_NAME);
            myProtocol.stop();
        }
        service = null;
        shelper = null;
        dhelper = null;
    }

    /**
     * This and the other delegating methods use shelper or dhelper directly and throw
     * NullPointerException if connect has not set them.
     */
    public CcnBlock readTableBlock(int bus, int address, int tableType, int block, int instance) throws CJException {
        return shelper.readTableBlockByType(bus, address, tableType, block, instance);
    }

    public CcnBlock readTableBlock(int bus, int address, String tableName, int tableType, int block) throws CJException {
        return shelper.readTableBlockByName(bus, address, tableName, tableType, block);
    }

    public void writeTableBlock(int bus, int address, int tableType, int block_num, int instance, CcnBlock block) throws CJException {
        shelper.writeTableBlock(bus, address, tableType, block_num, instance, block);
    }

    /**
     * If you already have a table List, then the parms don't matter.  A full table list
     * will be returned.  Use resetTableList() to flush the cached data.
     */
    public List getTableList(int bus, int address, int tableType, int maxNumber) throws CJException {
        if (tableList != null) return tableList;
        // build DiscoveryObserver to paint progress
        TableDiscoveryObserver observer = new TableDiscoveryObserver();
        // The list from standard discovery becomes the cache and must accept addAll. Extended
        // tables, then menu tables, then language text tables are appended in that order, with
        // every discovery reporting through the same observer. The returned list is the cached
        // object itself, so a caller who changes it changes the cache.
        tableList = dhelper.getTableList(bus, address, tableType, maxNumber, observer);
        List extList = dhelper.getExtendedTableList( bus, address, tableType, observer );
        tableList.addAll( extList );
        List menuList = dhelper.getTableList( bus, address, CcnTableType.MENU_TABLE, 
                maxNumber, observer );
        tableList.addAll(menuList);
        List langList = dhelper.getTableList( bus, address, CcnTableType.LANG_TEXT, 
                maxNumber, observer );
        tableList.addAll(langList);
        return tableList;
    }

    /**
     * Discovery observer that prints the start, each attempt, each found table, completion and
     * cancellation to standard output. It never reports a cancel request, returns -1 from
     * getEntireBus, an empty address array and no nested observer, and ignores the remaining
     * callbacks.
     */
    private class TableDiscoveryObserver implements DiscoveryObserver, CcnTableDiscoveryObserver {

        public void start() {
            System.out.println("Started discovering tables");
        }

        public void attempt(Object status) {
            System.out.println("Attempting to discover table " + status);
        }

        public void update(Object changedSubject) throws CJException {
            System.out.println("Found table " + changedSubject);
        }

        /**
         * The cast selects the Object overload; without it the call would resolve to this method
         * again and recurse until the stack overflows.
         */
        public void attempt(String table) {
            attempt((Object) table);
        }

        /**
         * Same cast as in attempt(String), so the call reaches the Object overload instead of
         * recursing.
         */
        public void update(String message) throws CJException {
            update((Object) message);
        }

        public void setCancelled(boolean b) {

        }

        public void notifyOfReachingLimit(CcnAddress addr, SystemLimitsCheckResult limitsResults) {

        }

        public void updateOnApplyChanges(String str, Object status) throws CJException {

        }

        public void failed(Object status, String msg) {

        }

        public void notifyUser(String txt, Object[] data, boolean key) {

        }

        public void complete() {
            System.out.println("Completed discovering tables");
        }

        public boolean hasCancelled() {
            return false;
        }

        public void operationHasBeenCanceled() {
            System.out.println("Operation has been cancelled by user");
        }

        public void reportProgress(int arg1, int arg2) {

        }

        public DiscoveryObserver startTableDiscovery(Object status) {
            return null;
        }

        public void skipBus(int bus) {

        }

        public void skipElement(int bus, int address) {

        }

        public int getEntireBus() {
            return -1;
        }

        public void skippedDevice(Object arg0) {

        }

        public int[] getDeviceAddress() {
            return new int[0];
        }
    }

    public List getDeviceList(int bus, int startAddr, int endAddr) throws CJException {
        return dhelper.getDeviceList(bus, startAddr, endAddr);
    }

    public CcnDeviceTable readDeviceTable(int bus, int address) throws CJException {
        return dhelper.readDeviceTable(bus, address);
    }

    public CcnTable getTable(int bus, int address, int type, int instance) throws CJException {
        return shelper.getTable(bus, address, type, instance);
    }

    public CcnTable getTable(int bus, int address, String name) throws CJException {
        return shelper.getTable(bus, address, name);
    }

    public CcnTable getTable(int bus, int address, String pocName, String dataName) throws CJException {
        return shelper.getPOCInstanceTable(bus, address, pocName, dataName );
    }

    public void autoVariable(int bus, int address, int number, int level) throws CJException {
        shelper.autoVariableByNumber( bus, address, number, level );
    }

    public void autoVariable(int bus, int address, String varName, int level) throws CJException {
        shelper.autoVariableByName( bus, address, varName, level );
    }

    public void forceVariable(int bus, int address, int number, float value, int level) throws CJException {
        shelper.writeVariableByNumber( bus, address, number, value, level );
    }

    public void forceVariable(int bus, int address, String varName, float value, int level) throws CJException {
        shelper.writeVariableByName( bus, address, varName, value, level );
    }

    /**
     * Returns null if tableList has not been filled.
     * A blocknum of 0 matches any data block of a POC table.
     */
    public CcnTable getTableFromList(int type, int instance, int blocknum) throws CJException {
        if (tableList == null) return null;
        // Scans in list order and returns the first match. A POC definition table is never
        // returned itself; only its data tables are compared, by type, by instance and, unless
        // blocknum is 0, by data block number. For example, with blocknum 2, a matching data table
        // in block 1 is skipped and the search goes on. Other tables match on type and instance
        // alone, so blocknum is ignored for them.
        Iterator iter = tableList.iterator();
        while (iter.hasNext()) {
            CcnTable table = (CcnTable) iter.next();
            if (table.isPOCType()) {
                CcnPocDefTable ptable = (CcnPocDefTable) table;
                // get a list of dataTables
                List childTables = ptable.getDataTables();
                Iterator iter2 = childTables.iterator();
                while (iter2.hasNext()) {
                    CcnPocDataTable dtable = (CcnPocDataTable) iter2.next();
                    if (dtable.getType() == type && dtable.getInstance() == instance) {
                        if ((blocknum == 0) || (dtable.getDataBlockNumber() == blocknum)) {
                            return dtable;
                        }
                    }
                }
            } else if (table.getType() == type && table.getInstance() == instance) {
                return table;
            }
        }
        // Reached when the cache holds tables but none match, unlike the null returned when the
        // cache is empty.
        throw new CcnException("Could not locate table <" + type + "," + instance + "> in our list.", ErrorNumber.UNKNOWN);
    }

    public void resetTableList() {
        tableList = null;
    }

    /**
     * Writes one td cell, bold and top-aligned when update is true. A null, empty or
     * whitespace-only string becomes a non-breaking space so the cell still renders; any other str
     * is written as given.
     */
    public void outcell(Writer out, String str, boolean update) throws IOException {
        if (update == true)
            out.write("<td valign=\"top\" style=\"font-weight:bold\" >");
        else
            out.write("<td>");
        if (str == null)
            out.write("&nbsp;");
        else {
            if (str.trim().length() == 0)
                out.write("&nbsp;");
            else
                out.write(str);
        }
        out.write("</td>");
    }

    /**
     * Same cell as outcell, with an onclick that calls the page's editHandler function.
     */
    public void outcelledit(Writer out, String str, boolean update) throws IOException {
        if (update == true)
            out.write("<td onclick=\"editHandler()\" valign=\"top\" style=\"font-weight:bold\" >");
        else
            out.write("<td onclick=\"editHandler()\">");
        if (str == null)
            out.write("&nbsp;");
        else {
            if (str.trim().length() == 0)
                out.write("&nbsp;");
            else
                out.write(str);
        }
        out.write("</td>");
    }

    /**
     * Writes a cell whose anchor calls nextPage with a fixed target URL. str is only the visible
     * link text, and javaLink does not change the output.
     */
    public void outcelllink(Writer out, String str, boolean javaLink) throws IOException {
        String test = "ccntables.jsp?location=1051&page1=3&ccnip=172.19.233.232&ccnipbus=0&ccnipelement=2&deviceId=null&bus=0&address=2";
        out.write("<td vAlign=\"top\" noWrap>");
        String link = "<a class=\"linkText\" href=\"JavaScript:nextPage('" + test + "')\">" + str + "</a>";
        out.write(link);
        out.write("</td>");
    }


}
