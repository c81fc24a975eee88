/*
 * Implements the cmnet shell builtin: builtinMain reads a subcommand word and hands it to one
 * handler per subcommand, and each handler reads its own further arguments and prints to the
 * process's stdout or stderr. The handlers share a per-process CMnetVars record that holds the
 * working site, gateway, module and fb address, a device id and the connection session. As a
 * result, "address", "here" and "connect" set state that later invocations read. Apart from
 * "connect" and "here", every subcommand needs that record to hold a session whose connection is
 * CONNECTED. Many device requests go through requestCommand, which sends a typed request
 * synchronously and returns the container's response buffer; others call container execute/parse
 * methods or lookup and utility classes directly.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetGCMContainer;
import com.callazo.green.comm.cmnet.service.CMnetQueryContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.CMnetConnectionInterface;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.GcpWalker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.sched.CMnetSchedBlock;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class Cmnet extends CoreBuiltinBase
{
    /**
     * Shared by all instances; requestCommand logs through it only when its general flag is set.
     */
    private final static CJTrace trace = new CJTrace(Cmnet.class);

    /**
     * Static descriptor returned by getProcInfo, filled once in the static initializer below when
     * the class loads.
     */
    static public final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        // The command is gated by this privilege constant, and help is classed as uncommon.
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Cmnet utilities and operations.";
        // Help text, one line per subcommand with its arguments; it is kept by hand in step with
        // the if/else chain in builtinMain and doCMnetBind.
        info.usage =
            "cmnet .................................................. shows working address\r\n"+
            "cmnet address <site> <gateway> <module> <fb> ............ sets current address\r\n"+
            "cmnet download ..................... downloads parameters to current equipment\r\n"+
            "cmnet enumdead ................................ shows what is on the dead list\r\n"+
            "cmnet modstat ........................................ shows the module status\r\n"+
            "cmnet readfile p|s <offset> <length> ... reads parameter or status information\r\n"+
            "cmnet readsched .......................... reads schedules for current address\r\n"+
            "cmnet register ................................. registers event notifications\r\n"+
            "cmnet unregister ............................... unregisters the event polling\r\n"+
            "cmnet undead ............................................ clears the dead list\r\n"+
            "cmnet zap .......................................... resets the current module\r\n"+
            "cmnet bind show <book|device|object> ... shows the current addressbook entries\r\n"+
            "cmnet bind book <site> <gateway> <address> [lgnetid] .... adds binding to book\r\n"+
            "cmnet bind device <instance> <site> <gateway> <module> ... adds device binding\r\n"+
            "cmnet bind object <objId> <devinstance> <fb> <refname> ... adds object binding\r\n"+
            "cmnet bind reset ............ clears the reverse lookup device and object list\r\n"+
            "cmnet bind all ...................... establishes bindings for this connection\r\n"+
            "cmnet bind process ........................ adds bindings listed in properties\r\n"+
            "cmnet here ..................................... sets the device and object id\r\n" +
            "cmnet connect ............................... establishes the cmnet connection\r\n"+
            "cmnet timesync .................................... sets time for current site\r\n"+
            "cmnet settings ..................................... displays current settings\r\n"+
            "cmnet iocodes ............................ displays IO codes for current equip\r\n"+
            "cmnet wru ................ trys the new WRU and then old WRU and shows results\r\n"+
            "cmnet pc [<all|color|prime>] ......... get all color/prime or just one from fb\r\n"+
            "cmnet queryalarms .................... shows list of gateways that have alarms\r\n"+
            "cmnet querytrends .................... shows list of gateways that have trends\r\n"+
            "cmnet ospace ................................ shows ospace for current address\r\n"+
            "cmnet diag .................................... display diagnostic information\r\n"+
            "cmnet find <devid> <fb> <object> ................... finds and displays object\r\n"+
            "cmnet rs ............................. returns report status of current module\r\n"+
            "cmnet setgcm [<system> <deadtimeout> <maxnet>] ......... sets gateway gcm info\r\n"+
            "cmnet encode [all]............................... encodes current node or tree\r\n"+
            "cmnet echooff ............. switches gateway to echo off, also detects DN mode\r\n"+
            "cmnet dn ............... detects and switches to Direct Network mode if needed\r\n"+
            "cmnet decodesched <dd..ddFF01> .... decodes the encoded schedule part 'dd..dd'\r\n"+
            "cmnet getdevid <site> <gateway> <module> ................... locates device id\r\n"+
            "cmnet threads ........................................ show muti-thread status\r\n";
    }

    /**
     * Returns the same static descriptor every time, so callers share one instance.
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Mutable per-process cmnet state. The -1 address values mean "not set", and several handlers
     * test for -1 before they act.
     */
    static public class CMnetVars
    {
        public ConnectionSession connectionSession = null;   // note this is allowed to be null.
        /**
         * Set together with connectionSession by doCMnetConnect; the private helpers
         * getClientService and getDeviceObject cast it to CMnetClientService.
         */
        public CJService cmnetClientService = null;
        /**
         * The site, gateway, module and fb fields are filled by "address" or "here" and read by
         * every request that builds a container.
         */
        private int site = -1;
        private int gateway = -1;
        private int module = -1;
        private int fb = -1;
        private String deviceId = "";                           // device portion of deviceInstance
        public Connection connection = null;
    }

    /**
     * Looks up the state under the key "cmnet.vars" on the current thread, which must be a
     * CoreProcess or the cast throws. On first use it creates a fresh record and stores it as a
     * local object variable, so later lookups that reach that variable see the same address and
     * session.
     */
    public static CMnetVars getCMnetVars()
    {
        CoreProcess process = (CoreProcess)Thread.currentThread();
        CMnetVars vars = (CMnetVars)process.getObjectVar("cmnet.vars", null);
        if(vars == null)
        {
            vars = new CMnetVars();
            process.setLocalObjectVar("cmnet.vars", vars);
        }

        return vars;
    }

    /**
     * Valid only after builtinMain has set vars and a connection has supplied a CMnet client
     * service.
     */
    private CMnetClientService getClientService() { return (CMnetClientService) vars.cmnetClientService; }

    /**
     * Gives the device object of the client service, which owns the address book used by the bind
     * book, process and clear subcommands.
     */
    private CMnetDevice getDeviceObject() { return ((CMnetClientService)vars.cmnetClientService).getDevice(); }

    /**
     * Set at the start of each builtinMain call; every helper reads it, so none may run before
     * that.
     */
    private CMnetVars vars;

    @Override
    public int builtinMain()
    {
        // Missing subcommand defaults to "show", so a bare "cmnet" prints the working address.
        vars = getCMnetVars();
        String subcommand = nextStringArg("show").toLowerCase();
        if(subcommand.equals("connect"))                            // connect does not require a connection yet.
        {
            doCMnetConnect();
            return CoreProcess.EXEC_OK;
        }
        // "here" first copies the address from the current node and then connects, so both steps
        // use the same current node.
        if(subcommand.equals("here"))
        {
            try
            {
                doCMnetHere();
                doCMnetConnect();
                return CoreProcess.EXEC_OK;
            }
            catch(Exception e)
            {
                stderr.println("Error occured: "+e);
            }
        }
        // Every subcommand below needs a live session; an unset session or one not in the
        // CONNECTED state stops here with EXEC_ERROR.
        if(vars.connectionSession == null || vars.connectionSession.getConnection().getState() != Connection.CONNECTED)
        {
            stdout.println("No connection defined. Do \"cmnet connect\".");
            return CoreProcess.EXEC_ERROR;
        }

        // Any exception from a handler is printed here, and the method still returns EXEC_OK.
        try
        {
            if(subcommand.equals("readfile"))
                doCMnetReadFile();
            else if(subcommand.equals("address"))
                doCMnetAddress();
            else if(subcommand.equals("modstat"))
                doCMnetModStat();
            else if(subcommand.equals("readsched"))
                doCMnetReadSched();
            else if(subcommand.equals("zap"))
                doCMnetZap();
            else if(subcommand.equals("show"))
                doCMnetShow();
            else if (subcommand.equals("enumdead"))
                doCMnetEnumDead();
            else if (subcommand.equals("undead"))
                doCMnetUndead();
            else if (subcommand.equals("download"))
                doCMnetDownload();
            else if (subcommand.equals("bind"))
                doCMnetBind();
            else if (subcommand.equals("register"))
                doCMnetRegisterNotifications();
            else if (subcommand.equals("unregister"))
                doCMnetUnRegister();
            else if (subcommand.equals("timesync"))
                doCMnetTimeSync();
            else if (subcommand.equals("settings"))
                doCMnetSettings();
            else if (subcommand.equals("iocodes"))
                doCMnetIOCodes();
            else if (subcommand.equals("wru"))
                doCMnetWRU();
            else if (subcommand.equals("pc"))
                doCMnetPC();
            else if (subcommand.equals("queryalarms"))
                doCMnetQuery(true);
            else if (subcommand.equals("querytrends"))
                doCMnetQuery(false);
            else if (subcommand.equals("ospace"))
                doCMnetOSpace();
            else if (subcommand.equals("diag"))
                doCMnetDiag();
            else if (subcommand.equals("find"))
                doCMnetFindObject();
            else if (subcommand.equals("rs"))
                doCMnetReportStatus();
            else if (subcommand.equals("setgcm"))
                doCMnetSetGCM();
            else if (subcommand.equals("encode"))
                doCMnetEncode();
            else if (subcommand.equals("echooff"))
                doCMnetEchoOff();
            else if (subcommand.equals("dn"))
                doCMnetDN();
            else if (subcommand.equals("decodesched"))
                doCMnetDecodeSched();
            else if (subcommand.equals("getdevid"))
                doCMnetGetDeviceId();
            else if (subcommand.equals("threads"))
                doCMnetThreads();
            else
                stdout.println("not supported command.");
        }
        catch(Exception e)
        {
            stdout.println("Exception occured: "+e);
        }

        return CoreProcess.EXEC_OK;
    }

    /**
     * Connects to whatever currentNode is, then swaps in the new session and its client service.
     */
    private void doCMnetConnect()
    {
        try
        {
            // save old session.
            ConnectionSession saveSession = vars.connectionSession;

            // If connectTo throws, vars keeps the previous session unchanged and only the failure
            // is printed.
            vars.connectionSession = ConnectionManager.connectTo(currentNode);
            vars.cmnetClientService = vars.connectionSession.getConnection().getClientService();

            // The old session is closed only after the new one is in place, and only when the
            // manager returned a different session object, so reconnecting to the same session
            // does not close it.
            if (saveSession != null && saveSession != vars.connectionSession)
                saveSession.disconnect();
        }
        catch(CJException ex)
        {
            stdout.println("Connection failed: "+ex);
        }
    }

    private void doCMnetEchoOff()
    {
        // The container is built with fixed placeholder arguments instead of the working address,
        // so the command is not tied to the current site or gateway.
        CMnetContainer cc = new CMnetContainer(-1,0,-1,-1,-1,-1);
        try
        {
            requestCommand(127,cc,"Echo Off");
        }
        catch(CommException e)
        {
            stdout.println("Command Failed: "+e);
        }
    }

    /**
     * A failed request is ignored on purpose, because the mode line below is printed either way
     * from the client service's access-port flag: true gives "Direct Network", false gives "Direct
     * Connect".
     */
    private void doCMnetDN()
    {
        CMnetContainer cc = new CMnetContainer(-1,0,-1,-1,-1,-1);
        try
        {
            requestCommand(128,cc,"Direct Network Update");
        }
        catch(CommException e)
        {
        }
        stdout.println("Connection is in "+(((CMnetClientService)vars.cmnetClientService).accessPortEnabled()?"Direct Network":"Direct Connect")+" mode.");
    }

    /**
     * Encodes the current node the way FileCoder would write it for the device and shows the
     * bytes; nodes whose access method is not CMNET produce no output at all.
     */
    private void doCMnetEncode()
    {
        AccessSpecifier access = currentNode.getAccess();
        if(access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_CMNET)
        {
            FileCoder coder = FileCoder.getCoder();
            // The buffer starts at 200 bytes; the coder writes access.getSize() bytes with the
            // node's own encoding, and the dump starts labelled at offset 0.
            CMnetBuffer buffer = new CMnetBuffer(200);
            try
            {
                Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();
                coder.writeFile(currentNode, buffer, access.getSize(), encoding,"");
                hexDump(buffer.getData(), 0);
            }
            catch(CJException e)
            {
                stderr.println("Could not encode "+currentNode+" Error: "+e);
            }
        }
    }

    /**
     * Prints the thread statistics string of the client service as-is.
     */
    private void doCMnetThreads()
    {
        stdout.println(((CMnetClientService)vars.cmnetClientService).getwgStats());
    }

    /**
     * Missing arguments each default to 1, so a bare "getdevid" looks up (1,1,1).
     */
    private void doCMnetGetDeviceId()
    {
        int site = nextIntArg(1);
        int gateway = nextIntArg(1);
        int module = nextIntArg(1);
        stdout.println("Looking for deviceId for ("+site+","+gateway+","+module+")");
        try
        {
            String devid = CMnetDeviceLookUp.getDeviceIdAndLookup(site,gateway,module);
            stdout.println("Device Id="+devid);
        }
        catch(CMnetException e)
        {
            stderr.println("Error locating device id"+e);
        }
    }

    /**
     * Needs at least site and gateway from "address" or "here"; the module and fb are not checked,
     * because registration is done on the connection and not for one module.
     */
    private void doCMnetRegisterNotifications()
    {
        if (vars.site == -1 || vars.gateway == -1)
        {
            stderr.println("Address is invalid.  Use cmnet address or use cmnet here to set the address.");
            return;
        }
        ((CMnetConnectionInterface)vars.connectionSession.getConnection()).registerForEventsAndTrends();
    }

    /**
     * Same address guard as register, then drops the event and trend registration on the
     * connection.
     */
    private void doCMnetUnRegister()
    {
        if (vars.site == -1 || vars.gateway == -1)
        {
            stderr.println("Address is invalid.  Use cmnet address or use cmnet here to set the address.");
            return;
        }
        ((CMnetConnectionInterface)vars.connectionSession.getConnection()).unregisterForEventsAndTrends();
    }

    private void doCMnetDiag()
    {
        stdout.println(getClientService().getDiagnosticInfo());
    }

    /**
     * Builds a time container for the working site and gateway with the site's time zone, and
     * executes it synchronously using the DOSYNC tuning parameter as the wait setting.
     */
    private void doCMnetTimeSync()
    {
        try
        {
            if (vars.site == -1 || vars.gateway == -1)
            {
                stderr.println("Address is invalid.  Use cmnet address or use cmnet here to set the address.");
                return;
            }

            // Defaults: no zone and daylight saving on. If "timezone" exists but
            // "usesdaylightsavings" does not, the zone is kept and useDST stays true, because both
            // lookups share one catch.
            String timezone = null;
            boolean useDST = true;
            try
            {
                CoreNode tzNode = currentNode.findMySite().getChild("timezone");
                timezone = tzNode.getValueString();
                useDST = tzNode.getChild("usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
            }
            catch(CoreNotFoundException ex)
            {
                // no timezone configured for the site; tz stays null.
            }

            // A null zone is passed through when the site has no timezone child.
            TimeZone tz = null;
            if (timezone != null)
                tz = TimeZone.getTimeZone(timezone);

            CMnetTimeContainer tc = new CMnetTimeContainer(vars.site, vars.gateway, tz, useDST);
            Connection myConnection = vars.connectionSession.getConnection();
            tc.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
        }
        catch(CJException ex)
        {
            stderr.println("TimeSync failed: "+ex+" "+CJIO.traceToString(ex));
        }
    }

    private void doCMnetSettings()
    {
        printCMnetSettings(getClientService(), stdout);
    }

    /**
     * Static so it can print settings for any client service, not only this process's; a null
     * service prints nothing.
     */
    public static void printCMnetSettings(CJService clientService, CoreWriter out)
    {
        CMnetClientService service = (CMnetClientService)clientService;
        if (service != null)
            out.println("client service: "+service.toString());
    }

    /**
     * Takes the device id from the node's driver device object_identifier, and the site, gateway,
     * module and program from its SGMP address, then shows the result.
     */
    private void doCMnetHere()
    {
        try
        {
            vars.deviceId = currentNode.eval("~device/driver/device/object_identifier");
            CmnetAddressInfo addr = new CmnetAddressInfo();
            currentNode.getSGMP(addr);
            // The SGMP "program" value becomes the fb component of the working address.
            vars.site = addr.site;
            vars.gateway = addr.gateway;
            vars.module = addr.module;
            vars.fb = addr.program;
        }
        catch(CJException e)
        {
            // On failure the old site, gateway, module and fb stay as they were, and only deviceId
            // is set to null. A null deviceId is what makes "modstat" without an argument refuse
            // to run.
            vars.deviceId = null;
        }
        doCMnetShow();
    }

    /**
     * Each missing argument becomes -1 (not set); for example, "cmnet address 3 7" sets
     * (3,7,-1,-1).
     */
    private void doCMnetAddress()
    {
        vars.site = nextIntArg(-1);
        vars.gateway = nextIntArg(-1);
        vars.module = nextIntArg(-1);
        vars.fb = nextIntArg(-1);
        doCMnetShow();
    }

    private void doCMnetShow()
    {
        stdout.println("CMnet address: ("+vars.site+","+vars.gateway+","+vars.module+","+vars.fb+") deviceId="+vars.deviceId);
    }

    /**
     * Missing arguments default to an empty device id, fb 0 and an empty object name; the lookup
     * result is printed even when it is null.
     */
    private void doCMnetFindObject()
    {
        String devid = nextStringArg("");
        int fb = nextIntArg(0);
        String objectName = nextStringArg("");
        String result = CMnetObjectLookUp.getObjectIdAndLookup(devid, fb, objectName);
        stdout.println("ObjectLookup found for: "+result);
    }

    /**
     * Second-level dispatcher for "bind", defaulting to "show", which in turn defaults to the
     * address book listing.
     */
    private void doCMnetBind()
    {
        String subcommand = nextStringArg("show").toLowerCase();
        if (subcommand.equals("show"))
            doCMnetBindShow();
        else if (subcommand.equals("reset"))
        {
            // Empties both reverse-lookup tables; the device's address book is untouched, which is
            // what "clear" is for.
            CMnetDeviceLookUp.reset();
            CMnetObjectLookUp.reset();
        }
        else if (subcommand.equals("book"))
        {
            try
            {
                int site = nextIntArg(0);
                int gateway = nextIntArg(0);
                String addressStr = nextStringArg("");
                // The address text is parsed as a BACnet/IP MAC address; a parse failure arrives
                // as a CJException and is printed without adding anything.
                byte[] macaddress = CJCommUtility.parseMacAddressString(addressStr, MediaType.BACNET_IP, 47806);
                String lgnetid = nextStringArg("");
                getDeviceObject().addBinding(site, gateway, lgnetid, macaddress);
            }
            catch(CJException e)
            {
                stdout.println("Exception occurred while adding binding: "+e );
            }
        }
        else if (subcommand.equals("device"))
        {
            int instance = nextIntArg(0);
            int site = nextIntArg(0);
            int gateway = nextIntArg(0);
            int module = nextIntArg(0);
            // Device ids are formed by prefixing the instance with "65:", so instance 1200 gives
            // "65:1200", the same form that "bind object" uses below.
            String deviceId = "65:"+instance;
            CMnetDeviceLookUp.addDeviceId(deviceId, site, gateway, module);
        }
        else if (subcommand.equals("object"))
        {
            String objectId = nextStringArg("");
            int instance = nextIntArg(0);
            int fb = nextIntArg(0);
            String refName = nextStringArg("");
            String deviceId = "65:"+instance;
            CMnetObjectLookUp.addObjectId(objectId, deviceId, fb, refName);
        }
        else if (subcommand.equals("process"))
        {
            // Reads binding definitions from the core properties and adds them to this
            // connection's device.
            Properties properties = Core.getProperties();
            CMnetProtocol.establishBindings(properties, getDeviceObject());
        }
        else if (subcommand.equals("clear"))
        {
            getDeviceObject().clearAddressBook();
            stdout.println("Address book has been cleared");
        }
        else if (subcommand.equals("all"))
        {
            try
            {
                // Derives all bindings for the live connection, then lists the address book
                // because doCMnetBindShow reads its next argument, which defaults to "book".
                CMnetBindingUtility.establishBindings(vars.connectionSession.getConnection());
                doCMnetBindShow();
            }
            catch(CJException e)
            {
                stderr.println("Exception while trying to establish bindings for "+vars.connectionSession.getConnection()+" Error: "+e.toString());
            }
        }
        else
        {
            stdout.println("What?");
        }
    }

    private void doCMnetBindShow()
    {
        String subcommand = nextStringArg("book").toLowerCase();
        printCMnetBindShow(getClientService(), stdout, subcommand);
    }

    /**
     * Static so that other callers can print the same listings. An unknown command prints "What?"
     * and leaves myList null, so nothing else is printed.
     */
    public static void printCMnetBindShow(CJService client, CoreWriter out, String command)
    {
        List myList = null;
        if (command.equals("book"))
            myList = ((CMnetClientService)client).getDevice().enumAddressBook();
        else if (command.equals("device"))
            myList = CMnetDeviceLookUp.enumDeviceMap();
        else if (command.equals("object"))
            myList = CMnetObjectLookUp.enumObjectTable();
        else
            out.println("What?");

        if (myList != null)
            printEnumStringList(myList, out);
    }

    /**
     * "p" (the default) downloads equipment parameters, and "d" downloads driver parameters of the
     * enclosing device.
     */
    private void doCMnetDownload()
    {
        String subcommand = nextStringArg("p").toLowerCase();
        if (subcommand.equals("p"))
            doCMnetParameterDownload();
        else if (subcommand.equals("d"))
            doCMnetDriverParDownload();
        else
            stdout.println("Don't know that command. "+subcommand);
    }

    /**
     * Opens its own CoreDataSession and downloads from that session's copy of the current node;
     * downloadEnd follows only when downloadParameters did not throw, and the session is closed in
     * finally on every path.
     */
    private void doCMnetParameterDownload()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode equipment = session.getCorrespondingCoreNode(currentNode);

            stdout.println("Starting parameter download...");
            Exec6DeviceUtilities util = new Exec6DeviceUtilities(vars.connectionSession.getConnection());
            util.downloadParameters(equipment);
            util.downloadEnd(equipment);
        }
        catch (Exception e)
        {
            stderr.println("Exception while downloading parameters: " + e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Same pattern as the parameter download, but it starts from the device that encloses the
     * current node.
     */
    private void doCMnetDriverParDownload()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode device = session.getCorrespondingCoreNode(currentNode.findMyDevice());

            stdout.println("Starting driver parameter download...");
            Exec6DeviceUtilities util = new Exec6DeviceUtilities(vars.connectionSession.getConnection());
            util.downloadDriverParameters(device);
            util.downloadEnd(device);
        }
        catch (Exception e)
        {
            stderr.println("Exception while downloading driver parameters: " + e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Each entry of the client service's dead list must be a String, because enumStringList casts
     * every element.
     */
    private void doCMnetEnumDead()
    {
        List list = ((CMnetClientService)vars.connectionSession.getConnection().getClientService()).enumDeadList();
        enumStringList(list);
    }

    /**
     * Requests the working address with offset 0 and length 500, then reads the reply as
     * consecutive big-endian 4-byte words.
     */
    private void doCMnetOSpace()
    {
        try
        {
            CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, 0, 500);
            Buffer buffer = requestCommand(121, container, "OSpace");
            stdout.println("OSpace for ("+vars.site+","+vars.gateway+","+vars.module+","+vars.fb+")");
            int i=0;
            while(buffer.hasMore())
            {
                i++;
                long longValue = buffer.readUnsBytesIntoLong(4, Buffer.Endian.Big);
                // The 32 bits are read as an IEEE 754 float: for example, bytes 3F 80 00 00 read
                // as 0x3F800000 and print as 1.0. Trailing bytes fewer than four are left to the
                // buffer's read method.
                float value = Float.intBitsToFloat((int)longValue);
                stdout.println(" Value("+i+")="+value);
            }
        }
        catch(CJException e)
        {
            stdout.println("Error: "+e);
        }
    }

    /**
     * The flag picks the query: true for alarms (queryalarms) or false for trends (querytrends).
     * Only site and gateway are sent, and each parsed list entry is printed on its own line.
     */
    private void doCMnetQuery(boolean alarms)
    {
        try
        {
            CMnetQueryContainer qa = new CMnetQueryContainer(vars.site, vars.gateway, alarms, 20);
            Connection myConnection = vars.connectionSession.getConnection();
            CMnetBuffer buffer = qa.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
            List gateways = qa.parse(buffer);
            for(int i=0; i<gateways.size(); i++)
            {
                stdout.println("Gateway "+gateways.get(i));
            }
            stdout.println("Done");
        }
        catch(CJException e)
        {
            stdout.println("Error: "+e);
        }
    }

    /**
     * Only the first letter of the argument is tested: "a…" asks for every entry at site and
     * gateway, "c…" asks for the color of the working fb, and "p…" asks for its prime. The boolean
     * constructor flag is true for color and false for prime.
     */
    private void doCMnetPC()
    {
        String choice = nextStringArg("all");
        CMnetColorPrimeContainer container = null;

        if (choice.startsWith("a"))
            container = new CMnetColorPrimeContainer(vars.site, vars.gateway);
        else if (choice.startsWith("c"))
            container = new CMnetColorPrimeContainer(vars.site, vars.gateway, vars.module, vars.fb, true);
        else if (choice.startsWith("p"))
            container = new CMnetColorPrimeContainer(vars.site, vars.gateway, vars.module, vars.fb, false);
        else
        {
            stderr.println("Choice for this command is invalid. "+choice);
            return;
        }
        try
        {
            Connection myConnection = vars.connectionSession.getConnection();
            CMnetBuffer buffer = container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
            List pcList = container.parse(buffer);
            Iterator iter = pcList.iterator();
            while (iter.hasNext())
            {
                CMnetColorPrimeContainer.ColorPrime data = (CMnetColorPrimeContainer.ColorPrime)iter.next();
                stdout.println(data.toString());
            }
        }
        catch(CommException ex)
        {
            stderr.println("Can't get color/prime "+ex);
        }
    }

    /**
     * After execute, parse reads the response from the container's own buffer, so execute must run
     * first.
     */
    private void doCMnetWRU()
    {
        CMnetWRUContainer container = new CMnetWRUContainer(vars.site, vars.gateway);
        try
        {
            Connection myConnection = vars.connectionSession.getConnection();
            container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
            container.parse((CMnetBuffer)container.getBuffer());
            stdout.println("WRU: " +container.toString());
        }
        catch(CommException e)
        {
            stderr.println("Error while trying to get WRU. "+e);
        }
    }

    /**
     * Empties the client service's dead list without any address check.
     */
    private void doCMnetUndead()
    {
        ((CMnetClientService)vars.connectionSession.getConnection().getClientService()).clearDeadList();
    }

    /**
     * Uses the working address only when site, gateway and module are all set; if any is -1, the
     * whole address is read from the current node's SGMP instead.
     */
    private void doCMnetZap()
    {
        try
        {
            CmnetAddressInfo addrInfo = new CmnetAddressInfo();
            CoreNode node = getCurrentNode();
            if (vars.site == -1 || vars.gateway == -1 || vars.module == -1)
                node.getSGMP(addrInfo);
            else
            {
                // The int fields are narrowed to short to fit CmnetAddressInfo.
                addrInfo.site = (short)vars.site;
                addrInfo.gateway = (short)vars.gateway;
                addrInfo.module = (short)vars.module;
            }
            Exec6DeviceUtilities util = new Exec6DeviceUtilities(vars.connectionSession.getConnection());
            util.zapModule(addrInfo);
        }
        catch(Exception e)
        {
            stdout.println("Exception occured while reading schedules: "+e);
        }
    }

    /**
     * An explicit argument wins; otherwise the device id from "here" is used. Only a null
     * deviceId, the state left by a failed "here", blocks the call.
     */
    private void doCMnetModStat()
    {
        String parameter = nextStringArg(null);
        if (parameter == null && vars.deviceId == null)
        {
            stderr.println("Parameter or address is invalid.  Use cmnet here or use the parameters as specified in the help.");
            return;
        }
        if (parameter == null)
            parameter = vars.deviceId;
        try
        {
            String result = CommServiceUtility.getModuleStatus(vars.connectionSession.getConnection(), null, parameter);
            stdout.println(result);
        }
        catch (Exception e)
        {
            stderr.println("Module Status Exception: "+e);
        }
    }

    /**
     * Turns the argument into bytes with CJIO.stringToByteArray and decodes them as legacy
     * schedules, with no connection traffic apart from the guard in builtinMain.
     */
    private void doCMnetDecodeSched()
    {
        String decode = nextStringArg("");
        try
        {
            Buffer buffer = new CMnetBuffer(CJIO.stringToByteArray(decode));
            String text = CMnetSchedBlock.decodeSchedules(buffer);
            
            stdout.println("Legacy Schedules are: ");
            stdout.println(text);
        }
        catch(Exception e)
        {
            stdout.println("Exception occured while reading schedules: "+e);
        }
    }

    /**
     * An optional argument beginning with "d" dumps the raw response before decoding it; the
     * request is sent for the working address with offset 0 and length 0.
     */
    private void doCMnetReadSched()
    {
        String dump = nextStringArg("");
        try
        {
            CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, 0, 0);
            Buffer buffer = requestCommand(107, container, "Sched upload");

            if (dump.startsWith("d"))
                hexDump(buffer.getData(), 0);
            
            String text = CMnetSchedBlock.decodeSchedules(buffer);
            
            stdout.println("Legacy Schedules for ("+vars.site+","+vars.gateway+","+vars.module+","+vars.fb+") are: ");
            stdout.println(text);
        }
        catch(Exception e)
        {
            stdout.println("Exception occured while reading schedules: "+e);
        }
    }

    private void doCMnetReadFile()
    {
        // Any type that does not start with "p", including a missing one, reads the status file.
        String type = nextStringArg("");
        boolean doParameter = false;

        if (type.startsWith("p"))
            doParameter = true;

        int offset = nextIntArg(0);
        // A missing length (-1) is replaced by the fb definition's parameter or status file size,
        // and that size is 0 when the attribute is missing.
        int size = nextIntArg(-1);
        try
        {
            if (size < 0)
            {
                CoreNode fb = CMnetBindingUtility.getFbDefinition(currentNode.getSession(), vars.site, vars.gateway, vars.module, vars.fb);
                if (fb == null)
                {
                    stdout.println("Could not locate fb for: ("+vars.site+","+vars.gateway+","+vars.module+","+vars.fb+")");
                    return;
                }
                if (doParameter)
                    size = fb.getIntAttribute(CoreNodeConstants.PARFILESIZE, 0);
                else
                    size = fb.getIntAttribute(CoreNodeConstants.STATFILESIZE, 0);
            }

            Buffer buffer = null;
            if (doParameter)
            {
                CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, offset, size);
                buffer = requestCommand(106, container, "upload pars");
            }
            else
            {
                CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, offset, size);
                buffer = requestCommand(101, container, "upload stat");
            }

            // The dump labels start at the requested offset, so "cmnet readfile s 32" labels its
            // first row 32 instead of 0.
            hexDump(buffer.getData(),offset);
        }
        catch(Exception e)
        {
            stdout.println("Exception occured while reading file: "+e);
        }
    }

    /**
     * "XXX" acts as a sentinel for "no argument": with no system name it runs setGCM on the
     * current node, and otherwise it sends an explicit GCM container.
     */
    private void doCMnetSetGCM()
    {
        String system = nextStringArg("XXX");
        if (!system.equals("XXX"))
        {
            alternateDoCMnetSetGCM(system);
            return;
        }

        CoreNode device = currentNode;
        try
        {
            String result = CommServiceUtility.setGCM(device);
            stdout.println("Gateway "+device+" initialized with "+result);
        }
        catch(CJException e)
        {
            stderr.println("Exception occured on SETGCM: "+e);
        }
    }

    /**
     * Both numbers default to 20. They are read as deadtimeout then maxnet, but passed to the
     * container in the order maxnet then deadTimeout.
     */
    private void alternateDoCMnetSetGCM(String system)
    {
        int deadTimeout = nextIntArg(20);
        int maxnet = nextIntArg(20);
        try
        {
            CMnetGCMContainer container = new CMnetGCMContainer(vars.site, vars.gateway, maxnet, deadTimeout, system);
            requestCommand(122, container, "Set GCM");
        }
        catch(Exception e)
        {
            stdout.println("Exception occured while reading file: "+e);
        }
    }
    /**
     * Requests the report status for the full working address and dumps the reply bytes from
     * offset 0.
     */
    private void doCMnetReportStatus()
    {
        try
        {
            CMnetContainer container = new CMnetContainer(vars.site, vars.gateway, vars.module, vars.fb, 0, 0);
            Buffer buffer = requestCommand(123, container, "Upload Report Status");

            hexDump(buffer.getData(), 0);
        }
        catch(Exception e)
        {
            stdout.println("Exception occured while reading file: "+e);
        }
    }

    /**
     * For the equipment above the current node, walks its execution order; for each entry it takes
     * the TARGET declaration's reference name and uses it as the name of the equipment child to
     * report.
     */
    private void doCMnetIOCodes()
    {
        try
        {
            CoreNode node = getCurrentNode().findMyEquipment();
            
            stdout.println("IO Code Report for "+node);
            
            List executionOrder = GcpWalker.getExecutionOrder(node);
            for (int i=0; i<executionOrder.size(); i++)
            {
                CoreNode ref = (CoreNode)executionOrder.get(i);
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                String cbName = cbDecl.getReferenceName();
                
                // display the mbCode, type (analog or digital) and native offset
                // of the child named after the target's reference name.
                displayNodeTypeAndOffset(node.getChild(cbName));
            }
        }
        catch(Exception ex)
        {
            stderr.println(ex.getMessage());
        }
    }

    /**
     * Prints the reference name, analog or digital type, and access offset of one block. Blocks
     * without parameters/chan are skipped without output.
     */
    private void displayNodeTypeAndOffset(CoreNode node)
    {
        // first check if parameters/chan exists -- if it doesn't skip it.
        try
        {
            node.evalToNode("~parameters/chan");
        }
        catch(CoreExpressionException ex)
        {
            return;
        }

        StringBuffer evalString = new StringBuffer();
        evalString.append("~status/val");

        CoreNode myNode = null;
        String type;
        try
        {
            // A status/val node means analog, and its own access offset is reported; otherwise a
            // status/onof node means digital, and the offset of its parent is reported.
            myNode = node.evalToNode(evalString.toString());
            type = "analog";
        }
        catch(CoreExpressionException ex)
        {
            try
            {
                myNode = node.evalToNode("~status/onof");
                myNode = myNode.getParent();
                type = "digital";
            }
            catch(CoreExpressionException ex1)
            {
                stdout.println("Couldn't determine offset or type for this node: "+node);
                return;
            }
        }

        AccessSpecifier access = myNode.getAccess();
        stdout.println("mbCode="+node.getReferenceName()+" type="+type+" offset="+access.getOffset());
    }
    
    /**
     * Prints 16 bytes per row: a 4-digit address label equal to the offset plus the row start,
     * then the hex values, padded with blanks on a short last row, then the printable text. For
     * example, with offset 256 the second row is labelled from 272.
     */
    private void hexDump(byte[] data, int offset)
    {
        StringBuffer line = new StringBuffer(80);
        for(int row=0; row*16<data.length; row++)
        {
            line.setLength(0);

            line.append(toHex(offset+row*16,4)+": ");
            for(int i=0; i<16; i++)
            {
                if (row*16+i < data.length)
                    line.append(toHex(data[row*16+i],2)+" ");
                else
                    line.append("   ");
            }

            for(int i=0; i<16; i++)
            {
                if (row*16+i < data.length)
                {
                    byte b = data[row*16+i];
                    // Only printable ASCII from 32 to 126 is shown as text; other bytes, including
                    // negative ones (128 to 255 unsigned), show as '.'.
                    if (b >= 32 && b <= 126)
                        line.append((char)b);
                    else
                        line.append('.');
                }
            }
            stdout.println(line.toString());
        }
    }


      /**
       * Prints each element on its own line; any non-String element throws ClassCastException.
       */
      private void enumStringList(List list)
      {
          Iterator iter = list.iterator();
          while(iter.hasNext())
          {
              String item = (String)iter.next();
              stdout.println(item);
          }
      }

      /**
       * Static twin of enumStringList that writes to a given writer, for use by
       * printCMnetBindShow.
       */
      private static void printEnumStringList(List list, CoreWriter out)
      {
          Iterator iter = list.iterator();
          while(iter.hasNext())
          {
              String item = (String)iter.next();
              out.println(item);
          }
      }

      /**
       * Sends one request of the given type code at normal priority and waits for it using the
       * connection's DOSYNC tuning parameter. It returns null when the connection has no client
       * service; otherwise it returns the buffer held by the container passed in the request
       * arguments.
       */
      private Buffer requestCommand(int type, CMnetContainer container, String msg) throws CommException
      {
          CJService service = vars.connectionSession.getConnection().getClientService();
          TuningParameter waitTime = vars.connectionSession.getConnection().getTuningParameter(TuningParameter.DOSYNC);
          if (service == null)
              return null;
          CMnetServiceRequest request = new CMnetServiceRequest(type, CJServiceRequest.PRIORITY_NORMAL, container, null);
          try
          {
              service.doSyncServiceRequest(request, waitTime);
          }
          catch(CJException e)
          {
              // The label is used only in this failure text, together with the container's site
              // and gateway.
              String msg1 = "Request for "+msg+" ("+container.getSite()+","+container.getGateway()+",) failed. ";
              if (trace.general) trace.error(msg1, e);
              // Every service failure becomes a CMnetException with ERROR_CMNET that carries the
              // original message, so callers only need to catch CommException.
              throw new CMnetException(msg1+e.getMessage(), CMnetException.ERROR_CMNET);
          }

          return ((CMnetContainer)request.getArgs()).getBuffer();
      }
}
