/*
 * Implements the "bacnet" console command: builtinMain takes a subcommand and dispatches to doXxx
 * handlers that drive a BACnet client service reached through a per-process BACnetVars. BACnetVars
 * holds the connection session, the connection, the working device and object strings and the
 * DOSYNC wait time. It is kept as a process-local object variable, so a selection made by one
 * command (connect, device, object, here) is seen by later commands in the same process. Most
 * handlers fill a container (property, file, read range, time sync), wrap it in a
 * BACnetServiceRequest, send it synchronously with vars.waitTime, then decode the reply buffer and
 * print it. Subcommands fall into three tiers: always allowed, allowed only with a live session,
 * and allowed only for developer users.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.PacketInserter;
import com.callazo.green.comm.bacnet.service.BACnetBackupRestore;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BackupRestoreException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.field.ASNCoder;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.MpxGcpDebugger;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.sched.ReadScheduleUtility;
import com.callazo.green.core.trend.BACnetTrend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Each run executes on a CoreProcess thread, because getBACnetVars casts the current thread.
 * builtinMain reloads the vars field from the process variable before dispatching, so every
 * handler sees the same BACnetVars as earlier commands in that process.
 */
public class Bacnet extends CoreBuiltinBase
{
    /**
     * Used only for detail-level logging of the first and last trend timestamps in
     * processTrendResponse.
     */
    private static final CJTrace trace = new CJTrace(Bacnet.class);
    /**
     * Shared static descriptor filled by the static block below and handed out by getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    private BACnetVars vars;

    /**
     * The registered usage text is built for USERTYPE_NORMAL, so it never lists the developer
     * commands. Developers see those only through "bacnet help", which rebuilds the text for the
     * current user.
     */
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 0xfb;
        info.description = "BACnet related commands.";
        info.usage = getBACnetHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    /**
     * Returns the single static instance itself, so any change a caller makes to it is seen by
     * every later caller.
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Builds the help text. The normal command list is always included and the developer block is
     * added after it. Every line ends in \r\n, so the result can be printed as it is.
     */
    static String getBACnetHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("bacnet ................................shows working dev&obj and other settings\r\n"
                +"bacnet bind show [device|network]  .....................shows selected bindings\r\n"
                + "bacnet bind device <instance> <net_num> <media_type> <device_mac_addr>  .......\r\n"
                + "bacnet bind network <net_num> <media_type> <router_mac_addr>  .................\r\n"
                + "bacnet bind establish ............... from current location constructs bindings\r\n"
                + "bacnet bind clear ................ clears the binding table for this connection\r\n"
                + "bacnet device <instance> ...................................sets working device\r\n"
                + "bacnet object <type>:<instance> ............................sets working object\r\n"
                + "bacnet file <instance> ........................................sets working obj\r\n"
                + "bacnet here .........................sets working dev&obj based on current node\r\n"
                + "bacnet settings ............................... displays current stack settings\r\n"
                + "bacnet connect ................................... connects to the current node\r\n"
                + "bacnet devicebinding ......... shows the address bindings in the current device\r\n"
                + "bacnet showdevice [webctrl] ........... shows all properties for webctrl device\r\n"
                + "bacnet showdevice <instance> ........ shows all properties for specified device\r\n"
                + "bacnet status [<path>] ..............displays system status property for device\r\n"
                + "bacnet modstat [<address|devid>] ........................... displays a modstat\r\n"
                + "bacnet objectlist .......................... display list of objects for device\r\n"
                + "bacnet readprop <number>|<name> [<index>] ..............reads prop from dev&obj\r\n"
                + "bacnet readschedule ...............................reads schedules from dev&obj\r\n"
                + "bacnet enumdead  .............................list the devices on the dead list\r\n"
                + "bacnet undead ......................clears the list of dead devices and objects\r\n"
                + "bacnet timesync [<net_num> <media_type> <device_mac_addr>]  ...................\r\n"
                + "bacnet readfile [bin] [<offset> <length>] .......reads binary file from dev&obj\r\n"
                + "bacnet readfile text [<offset> <length>] ..........reads text file from dev&obj\r\n"
                + "bacnet readfile access  .....................reads mpx access file from dev&obj\r\n"
                + "bacnet whois [<low instance>] [<high instance>] .. sends whois to instance spec\r\n"
                + "bacnet diag ............................... displays diagnostic info for bacnet\r\n"
                + "bacnet threads .......................... displays thread info for bacnet stack\r\n"
        );

        // This is a reference comparison, so only the USERTYPE_DEVELOPER constant itself adds the
        // developer lines.
        if (type == CoreProcInfo.USERTYPE_DEVELOPER)
        {
            buf.append(
                      "bacnet useCache true|false ................... sets the FDS to use cache or not\r\n"
                    + "bacnet gcpdebug <path> <filename> ........ create file of access specifier info\r\n"
                    + "bacnet dcc <instance> [enable|disable [<timeout> [<password>]]] ... cmds device\r\n"
                    + "bacnet push iamrouter <net> <media-type> <mac> .......... simulate an IAMROUTER\r\n"
                    + "bacnet enrollme [object|address [<processId> [<confirmed>]]] . enroll to cur NC\r\n"
                    + "bacnet eventInfo ..............................................................\r\n"
                    + "bacnet enrollsummary [all|acked|not-acked] ....................................\r\n"
                    + "bacnet trends byposition <number> <count> .....................................\r\n"
                    + "bacnet trends bytime <count> [<MM/dd/yyyy/hh:mm>] .............................\r\n"
                    + "bacnet trends bysequence <seq> <count> ........................................\r\n"
                    + "bacnet trends bytimenew <count> [<MM/dd/yyyy/hh:mm>] ..........................\r\n"
                    + "bacnet trends test ............................................................\r\n"
                    + "bacnet decode <data:FE01823F> ................ decodes given ASN data into node\r\n"
                    + "bacnet encode <node> ............................ encodes node result to screen\r\n"
                    + "bacnet ale <name|number> <index> <hexstring> ................. add list element\r\n"
                    + "bacnet rle <name|number> <index> <hexstring> ...............remove list element\r\n"
                    + "bacnet send iamrouter <netfilename> ........................ send out IAMROUTER\r\n"
                    + "bacnet writefile <offset> <hexstring>  ...........writes binary file to dev&obj\r\n"
                    + "bacnet backup [<deviceid> <directory> <password>] ............... BACnet backup\r\n"
                    + "bacnet restore [<deviceid> <directory> <password>] ............. BACnet restore\r\n"
            );
        }

        return buf.toString();
    }

    /**
     * Per-process command state. The session and the connection are usually set together by
     * setConnectionSession. The bind path calls setConnection alone, which leaves the session and
     * waitTime as they were. waitTime can therefore still be null if no session was ever made.
     */
    public static class BACnetVars
    {
        /**
         * This object owns the session: replacing it through setConnectionSession disconnects the
         * previous one.
         */
        private ConnectionSession connectionSession;
        /**
         * Normally the session's own connection. setConnection can also point it at a connection
         * that no session here belongs to.
         */
        private Connection connection;
        /**
         * Working device as a "type:instance" string, for example "DEV:1234". It is the target of
         * every property, file and range request.
         */
        public String bacnetDevice;
        /**
         * Working object inside the working device. readProperty copies the device into it when it
         * is null.
         */
        public String bacnetObject;
        /**
         * The connection's DOSYNC tuning parameter. It is passed as the timeout of every
         * doSyncServiceRequest in this class.
         */
        public TuningParameter waitTime;

        /**
         * Replaces only the connection. The session and waitTime are left untouched, so a later
         * request can use a wait time taken from a different connection.
         */
        public void setConnection(Connection conn)
        {
            connection = conn;
        }

        /**
         * The old session is saved before the new one is installed, and the connection and
         * waitTime are then taken from the new one. The old session is disconnected last, so the
         * vars are never left pointing at a closed session. cs must not be null, because its
         * connection is read at once.
         */
        public void setConnectionSession(ConnectionSession cs)
        {
            ConnectionSession saveSession = connectionSession;
            // remove session that we replace
            connectionSession = cs;
            connection = cs.getConnection();
            waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
            // The identity check keeps a reconnect that returns the same session object from
            // disconnecting the session just installed.
            if (saveSession != null && saveSession != connectionSession)
                saveSession.disconnect();
        }

        public Connection getConnection()
        {
            return connection;
        }

        public ConnectionSession getConnectionSession()
        {
            return connectionSession;
        }

        /**
         * Delegates to the current connection. With no connection set this throws
         * NullPointerException, which builtinMain's catch prints.
         */
        public CJService getClientService()
        {
            return connection.getClientService();
        }
    }

    /**
     * Looks up "bacnet.vars" on the calling CoreProcess and creates and stores a fresh BACnetVars
     * when none is found. Later calls in the same process then get the same object back. Calling
     * it from a thread that is not a CoreProcess throws ClassCastException.
     */
    public static BACnetVars getBACnetVars()
    {
        CoreProcess process = (CoreProcess) Thread.currentThread();
        BACnetVars vars = (BACnetVars) process.getObjectVar("bacnet.vars", null);
        if (vars == null)
        {
            vars = new BACnetVars();
            // The new instance is stored with setLocalObjectVar, on this process.
            process.setLocalObjectVar("bacnet.vars", vars);
        }
        return vars;
    }

    @Override
    public int builtinMain()
    {
        // Loaded on every run so that handlers always work on the state left by earlier commands.
        vars = getBACnetVars();
        try
        {
            // With no argument the subcommand defaults to "show". Lowercasing makes matching
            // case-insensitive, so "eventInfo" and "useCache" from the help text match "eventinfo"
            // and "usecache".
            String subcommand = nextStringArg("show").toLowerCase();
            // These first branches need no live session: they only change or show the working
            // selection, print help, or set up bindings.
            if (subcommand.equals("connect"))
                doBACnetConnect();
            else if (subcommand.equals("device"))
                doBACnetSetDevice();
            else if (subcommand.equals("object"))
                doBACnetSetObject();
            else if (subcommand.equals("file"))
                doBACnetSetFile();
            else if (subcommand.equals("show"))
                doBACnetShow();
            else if (subcommand.equals("help"))
                doBACnetHelp();
            else if (subcommand.equals("here"))
            {
                // Connects first, so that the session follows the current node before the device
                // and object are read from that same node.
                doBACnetConnect();
                doBACnetHere();
            }
            else if (subcommand.equals("bind"))
            {
                // Bind only sets the connection from the node's connection point and opens no
                // session. This lets binding tables be changed before, or without, "bacnet
                // connect".
                doBACnetInit();
                doBACnetBind();
            }
            else
            {
                // Every remaining subcommand uses the session's client service, so a missing
                // session stops the command with EXEC_ERROR.
                if (vars.getConnectionSession() == null)
                {
                    stdout.println("No connection defined. Do \"bacnet connect\".");
                    return CoreProcess.EXEC_ERROR;
                }
                else if (vars.getConnection().getState() != Connection.STOPPED)
                {
                    // These subcommands are open to any user once a live session exists.
                    if (subcommand.equals("readfile"))
                        doBACnetReadFile();
                    else if (subcommand.equals("readprop"))
                        doBACnetReadProp();
                    else if (subcommand.equals("undead"))
                        doBACnetUndead();
                    else if (subcommand.equals("timesync"))
                        doBACnetTimeSync();
                    else if (subcommand.equals("enumdead"))
                        doBACnetEnumDead();
                    else if (subcommand.equals("status"))
                        doBACnetStatus();
                    else if (subcommand.equals("whois"))
                        doBACnetWhois();
                    else if (subcommand.equals("readschedule"))
                        doBACnetReadSchedule();
                    else if (subcommand.equals("modstat"))
                        doBACnetModStat();
                    else if (subcommand.equals("objectlist"))
                        doBACnetObjectList();
                    else if (subcommand.equals("settings"))
                        doBACnetSettings();
                    else if (subcommand.equals("diag"))
                        doBACnetDiag();
                    else if (subcommand.equals("devicebinding"))
                        doBACnetDeviceBindingList();
                    else if (subcommand.equals("showdevice"))
                        doBACnetShowDevice();
                    else if (subcommand.equals("gcpdebug"))
                        doBACnetGcpDebug();
                    else if (subcommand.equals("threads"))
                        doBACnetThreads();
                    else
                    {
                        // Names not matched above are tried only for developer users. Other users
                        // get "BACnet What?" for any unmatched name, including developer-only
                        // ones.
                        if (CoreProduct.isDeveloper(getUser()))
                        {
                            if (subcommand.equals("writefile"))
                                doBACnetWriteFile();
                            else if (subcommand.equals("writeprop"))
                                doBACnetWriteProp();
                            else if (subcommand.equals("usecache"))
                                doCacheAccess();
                            else if (subcommand.equals("dcc"))
                                doBACnetDCC();
                            else if (subcommand.equals("push"))
                                doBACnetPush();
                            else if (subcommand.equals("enrollme"))
                                doBACnetEnrollme();
                            else if (subcommand.equals("eventinfo"))
                                doGetEventInformation();
                            else if (subcommand.equals("testeventinfo"))
                                doTestEventInformation();
                            else if (subcommand.equals("enrollsummary"))
                                doGetEnrollmentSummary();
                            else if (subcommand.equals("trends"))
                                doBACnetTrends();
                            else if (subcommand.equals("testevent"))
                                doTestEvent();
                            else if (subcommand.equals("ale"))
                                doale();
                            else if (subcommand.equals("rle"))
                                dorle();
                            else if (subcommand.equals("decode"))
                                doDecode();
                            else if (subcommand.equals("encode"))
                                doEncode();
                            else if (subcommand.equals("send"))
                                doBACnetSend();
                            else if (subcommand.equals("backup"))
                            {
                                doBACnetBackup();
                            }
                            else if (subcommand.equals("restore"))
                            {
                                doBACnetRestore();
                            }
                        }
                        else
                            stdout.println("BACnet What?");
                        // Reached after any developer or unmatched subcommand. Their failures are
                        // reported inside each handler, so the command result stays EXEC_OK.
                        return CoreProcess.EXEC_OK;
                    }
                }
                else
                {
                    // The message names the stopped connection, so the user knows which one to
                    // restart or replace.
                    stdout.println("The connection (" + vars.getConnection().getName()
                            + ") is stopped.  Restart the connection or do \"bacnet connect\" for a different connection.");
                    return CoreProcess.EXEC_ERROR;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception that escapes a handler, such as a ClassCastException when the client
            // service is not a BACnetClientService, is printed as a stack trace string to stdout.
            // The command still returns EXEC_OK.
            stdout.println(CJIO.traceToString(e));
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * Rebuilds the help for the current user, so developers also see the developer-only commands
     * that the static usage text leaves out.
     */
    private void doBACnetHelp()
    {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(getUser()))
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        stdout.println(getBACnetHelp(type));
    }


    /**
     * Casts the client service to BACnetClientService to reach its worker statistics. Any other
     * service type throws ClassCastException, which builtinMain's catch prints.
     */
    private void doBACnetThreads()
    {
        stdout.println(((BACnetClientService) vars.getClientService()).getwgStats());
    }

    /**
     * Decodes hex data into the current node through the ASN coder, writing the decoded values
     * into that node. With no argument the built-in sample below is used.
     */
    private void doDecode()
    {
        @SuppressWarnings({"SpellCheckingInspection"})
        String data = "82 01 FE B4 00 00 FF FF B4 17 3B FF FF C4 02 00 5E 2F 24 00 00 00 00 11 82 05 A0 82 01 00 " +
                "B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF" +
                " B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF" +
                " C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 3F ";
        // Spaces are removed so that the sample has the same unbroken pair-of-hex-digits form that
        // a user argument such as FE01823F has.
        data = data.replaceAll(" ","");
        // The stripped sample is used only as the default; any argument given replaces it.
        data = nextStringArg(data);

        byte[] bytes = CJIO.stringToByteArray(data);
        ASNBuffer buffer = new ASNBuffer(bytes);

        ASNCoder coder = ASNCoder.getCoder();
        try
        {
            // Decoding writes into currentNode itself, so on success the node's values change.
            coder.decode(currentNode, buffer);
        }
        catch (CJException e)
        {
            // Errors go to the JVM's standard error through printStackTrace, not to the command's
            // stderr, and "done" is printed anyway.
            e.printStackTrace();
        }
        stdout.println("done");
    }

    /**
     * Chooses an encoder by the current node's access method. BPROP nodes are ASN-encoded and
     * BFILE nodes are written with the file coder. Any other method prints a refusal naming the
     * node and its access specifier.
     */
    private void doEncode()
    {
        AccessSpecifier access = currentNode.getAccess();
        if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP)
        {
            ASNCoder coder = ASNCoder.getCoder();
            ASNBuffer buffer = new ASNBuffer(480);
            try
            {
                coder.encode(currentNode, buffer);
                stdout.println("Results ");
                // The dump starts its address column at 0, because the buffer holds only this
                // node's encoding.
                hexDump(buffer.getData(), 0);
            }
            catch (CJException e)
            {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        }
        else if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BFILE)
        {
            FileCoder coder = FileCoder.getCoder();
            ASNBuffer buffer = new ASNBuffer(480);
            try
            {
                // The encoding enum is read through AccessSpecifierImpl. Another AccessSpecifier
                // implementation throws ClassCastException here, which is not a CJException, so
                // only builtinMain's catch handles it.
                Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();
                // The node's declared size and encoding control how the file coder lays the value
                // out. The empty final argument is passed as shown.
                coder.writeFile(currentNode, buffer, access.getSize(), encoding, "");
                hexDump(buffer.getData(), 0);
            }
            catch (CJException e)
            {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        }
        else
        {
            stderr.println("Do not know how to encode " + currentNode + " with access " + access);
        }
    }

    /**
     * Adds an element to a list property of the working object. The arguments are the property
     * name or number (default present-value), an array index (default -1) and the element data as
     * a hex string, which is required. Only failures are reported; a successful add prints
     * nothing.
     */
    private void doale()
    {
        // fsPropName turns the property argument, a name or a number, into the numeric property
        // id.
        int propid = BACnetDebug.fsPropName(nextStringArg("present-value"));
        int index = nextIntArg(-1);
        String dataString = nextStringArg("");
        if (dataString.equals(""))
        {
            stdout.println("must specify data");
            return;
        }
        // The hex string becomes the raw element bytes. They are sent as the container's buffer
        // without further encoding, so the user must supply already-encoded data.
        byte[] data = CoreOctetStringNode.stringToByteArray(dataString);
        BACnetPropertyContainer pc = new BACnetPropertyContainer(vars.bacnetDevice,
                vars.bacnetObject, propid, index, -1);
        pc.setBuffer(new ASNBuffer(data));
        // The trailing null is the last constructor argument and is passed the same way by every
        // request in this class.
        BACnetServiceRequest r = new BACnetServiceRequest(BACnetServiceRequest.TYPE_ADD_LIST_ELEMENT, CJServiceRequest.PRIORITY_NORMAL, pc, null);
        try
        {
            vars.getClientService().doSyncServiceRequest(r, vars.waitTime);
        }
        catch (CJException e)
        {
            stderr.println("Request failed "+e);
        }
    }

    /**
     * Mirrors doale but sends a remove-list-element request. Unlike doale it has no check on the
     * data argument, so it sends even when none is given.
     */
    private void dorle()
    {
        int propid = BACnetDebug.fsPropName(nextStringArg("present-value"));
        int index = nextIntArg(-1);
        String dataString = nextStringArg("");
        byte[] data = CoreOctetStringNode.stringToByteArray(dataString);
        BACnetPropertyContainer pc = new BACnetPropertyContainer(vars.bacnetDevice,
                vars.bacnetObject, propid, index, -1);
        pc.setBuffer(new ASNBuffer(data));
        BACnetServiceRequest r = new BACnetServiceRequest(BACnetServiceRequest.TYPE_REMOVE_LIST_ELEMENT, CJServiceRequest.PRIORITY_NORMAL, pc, null);
        try
        {
            vars.getClientService().doSyncServiceRequest(r, vars.waitTime);
        }
        catch (CJException e)
        {
            stderr.println("Request failed "+e);
        }
    }





    /**
     * Sends an event-information request to the working device and prints the decoded reply. The
     * optional integer argument is a numeric object id; the default -1 leaves the object string
     * null, so the container is built with no object.
     */
    private void doGetEventInformation()
    {
        String objstr = null;
        int objid = nextIntArg(-1);
        if (objid != -1)
            objstr = BACnet.intToString(objid);

        try
        {
            BACnetContainer container = new BACnetContainer(vars.bacnetDevice,objstr);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_EVENT_INFORMATION, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
            // The synchronous request leaves the reply in the container's buffer, which
            // parseEventInformation then reads.
            Buffer buf = container.getBuffer();
            stdout.println(parseEventInformation(buf));
        }
        catch (CJException ex)
        {
            stderr.println("EventInformation failed: " + ex.getMessage());
        }
    }

    /**
     * Posts a fixed, pre-encoded event to this connection's server service as an asynchronous
     * request of type 101. It lets event handling be exercised without a real device sending
     * anything.
     */
    private void doTestEvent()
    {
        byte[] data = BACnetDebug.fsDataArray(
                "09 01 1C 02 00 37 15 2C 00 00 00 01 3E 0C 11 2D 35 1B 3F 4A 06 A5 59 01 69 05 89 00 99 01 A9 00 B9 02 CE " +
                        "5E 0C 42 48 00 00 1A 04 80 2C 40 00 00 00 3C 42 20 00 00 5F CF ");
        ASNBuffer buffer = new ASNBuffer(data);
        CJServiceRequest r = new CJServiceRequest (101,CJServiceRequest.PRIORITY_NORMAL,buffer,null);
        try
        {
            // The server service can be absent, so the request is queued only when one exists;
            // otherwise a message is printed and nothing is sent.
            if (vars.connection.getServerService() != null) {
                vars.connection.getServerService().putAsyncServiceRequest(r);
                stdout.println("Logged this test event.  Check Event Manager for results.");
            } else {
                stderr.println("Server service is not running.  Could not send event.");
            }
        } catch (CJServiceException e)
        {
            stderr.println("Could not send event to the server service. "+e.getMessage());
        }
    }

    /**
     * Runs parseEventInformation on two fixed byte samples, one short and one long, with no
     * network traffic. builtinMain still demands a live session before it gets here.
     */
    private void doTestEventInformation()
    {
        byte[] data = BACnetDebug.fsDataArray("0E 0F 19 00 ");
        ASNBuffer buf = new ASNBuffer(data);
        stdout.println(parseEventInformation(buf));
        byte[] data1 = BACnetDebug.fsDataArray("0E 0C 03 40 4E 20 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 33 00 " +
                "0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 01 00 4F 14 19 01 2A 05 C0 3E 2E A4 FF" +
                " FF FF FF B4 FF FF FF FF 2F 2E A4 66 0B 14 03 B4 10 34 30 00 2F 2E A4 FF FF FF FF B4 FF FF FF FF 2F" +
                " 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 4F 49 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 " +
                "30 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 01 00 4F 5A 19 01 2A 05 C0 3E 2E" +
                " A4 FF FF FF FF B4 FF FF FF FF 2F 2E A4 66 0B 14 03 B4 10 34 30 00 2F 2E A4 FF FF FF FF B4 FF FF FF" +
                " FF 2F 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 53 FE 19 01 2A 05 E0 3E 0C FF FF FF FF 0C " +
                "10 34 33 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 54 03 19 01 2A 05 E0" +
                " 3E 0C FF FF FF FF 0C 10 34 31 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0F 19 00 ");
        // The first buffer has been consumed, so a new ASNBuffer is built for the second sample.
        buf = new ASNBuffer(data1);
        stdout.println(parseEventInformation(buf));

    }

    /**
     * Decodes an event-information reply as a list of event summaries inside opening and closing
     * tag 0, followed by a moreEvents boolean with tag 1. Each summary gives object id, event
     * state, acked-transition bits, three timestamps, notify type, event-enable bits and three
     * priorities. On a CommException the text decoded so far goes to stderr and is also returned,
     * so callers always print whatever was parsed.
     */
    private String parseEventInformation(Buffer buf)
    {
        StringBuffer str = new StringBuffer(30);
        try
        {
            // The cast assumes the reply buffer is an ASNBuffer; any other Buffer throws
            // ClassCastException.
            ASNBuffer abuf = (ASNBuffer) buf;

            //EventSummaries
            abuf.decodeOpen(0);
            // Summaries are read until the closing tag 0 appears. An empty list, an open tag
            // directly followed by its close, gives no summary lines and goes straight on to
            // moreEvents.
            while (!abuf.isClose(0))
            {
                int id = abuf.decodeObjectId(0);
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");

                int eventState = abuf.decodeEnumerated(1);
                str.append("eventState=" + BACnetDebug.tsEventState(eventState) + "\r\n");

                byte[] ackTrans = abuf.decodeBitString(2);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans) + "\r\n");
                // The timestamp list sits inside opening and closing tag 3, and the decodeClose
                // after the loop requires that exactly three entries were consumed.
                abuf.decodeOpen(3);
                str.append("eventTimeStamps: " + "\r\n");
                // Each of the three entries is tested against all three timestamp choices: a time
                // with tag 0, a sequence number with tag 1, or a date-time with tag 2. Whichever
                // is present is appended, and each entry ends with its own line break.
                for (int i = 0; i < 3; i++)
                {
                    if (abuf.isContext(0))
                    {
                        byte[] time = abuf.decodeTime(0);
                        // The four decoded time bytes are passed to CJTimeContent in the order
                        // they were decoded.
                        CJTimeContent cjtime = new CJTimeContent(time[0], time[1], time[2], time[3]);
                        str.append("time=" + cjtime.toString());
                    }
                    if (abuf.isContext(1))
                    {
                        int seq = abuf.decodeUnsigned(1);
                        str.append("sequenceNumber=" + seq);
                    }
                    if (abuf.isContext(2))
                    {
                        CJTimeStamp dateTime = abuf.decodeDateTime(2);
                        str.append("dateTime=" + dateTime.getDateContent().toString() + " " +
                                dateTime.getTimeContent().toString());
                    }

                    str.append("\r\n");
                }
                abuf.decodeClose(3);

                int type = abuf.decodeEnumerated(4);
                str.append("notifyType=" + BACnetDebug.tsNotifyType(type) + "\r\n");

                byte[] eventEnable = abuf.decodeBitString(5);
                str.append("eventEnable=" + BACnetDebug.tsTransitionBits(eventEnable) + "\r\n");

                str.append("eventPriorities: " + "\r\n");
                // The priorities sit inside opening and closing tag 6. Exactly three are read and
                // labelled [0], [1] and [2].
                abuf.decodeOpen(6);
                for (int i = 0; i < 3; i++)
                {
                    int priority = abuf.decodeUnsigned(-1);
                    str.append("[" + i + "]=" + priority);
                    str.append("\r\n");
                }
                abuf.decodeClose(6);
            }
            abuf.decodeClose(0);

            // Read only after the closing tag 0. It is printed but not acted on; no follow-up
            // request is sent when it is true.
            boolean moreEvents = abuf.decodeBoolean(1);
            str.append("moreEvents=" + moreEvents + "\r\n");
        }
        catch (CommException e)
        {
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }
        return str.toString();
    }

    /**
     * Asks the working device for its enrollment summary with one acknowledgment filter and prints
     * the parsed reply. The filter argument defaults to "all".
     */
    private void doGetEnrollmentSummary()
    {

        ASNBuffer buffer = new ASNBuffer(50);
        String ackFilterStr = nextStringArg("all");
        // ack filter: 0 = all, 1 = acked, 2 = not-acked
        int ackFilter = 0;
        // Matching is exact and case-sensitive. Any value other than "acked" or "not-acked", for
        // example "Acked", keeps the filter at 0, the same as "all".
        if (ackFilterStr.equals("acked"))
            ackFilter = 1;
        else if (ackFilterStr.equals("not-acked"))
            ackFilter = 2;
        try
        {
            // The filter is the only parameter encoded; it is written as an enumerated value with
            // tag 0 into the request buffer.
            buffer.encodeEnumerated(0, ackFilter);

            // The working device is passed as both device and object, because the request is aimed
            // at the device itself and not at the working object.
            BACnetContainer container = new BACnetContainer(vars.bacnetDevice, vars.bacnetDevice);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_ENROLLMENT_SUMMARY, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
            Buffer buf = container.getBuffer();
            stdout.println(parseEnrollmentSummary(buf));
        }
        catch (CJException ex)
        {
            stderr.println("EnrollmentSummary failed: " + ex.getMessage());
        }
    }

    /**
     * Reads enrollment entries until the buffer has nothing left. Each entry gives object id,
     * event type, event state, priority and an optional notification class, and each value is
     * decoded with tag argument -1. Entries must be decoded in this order, because every decode
     * consumes from the buffer.
     */
    private String parseEnrollmentSummary(Buffer buf)
    {
        StringBuffer str = new StringBuffer(30);
        ASNBuffer abuf = (ASNBuffer) buf;
        try
        {

            while (abuf.hasMore())
            {
                int id = abuf.decodeObjectId(-1);
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");

                int eventType = abuf.decodeEnumerated(-1);
                str.append("eventType=" + BACnetDebug.tsEventType(eventType) + "\r\n");

                int eventState = abuf.decodeEnumerated(-1);
                str.append("eventState=" + BACnetDebug.tsEventState(eventState) + "\r\n");

                int priority = abuf.decodeUnsigned(-1);
                str.append("priority=" + priority + "\r\n");

                // The notification class is optional, so a CommException on it alone is caught
                // here and parsing goes on with the next entry instead of ending the whole
                // summary.
                try
                {
                    int notClass = abuf.decodeUnsigned(-1);
                    str.append("notificationClass=" + notClass + "\r\n");
                }
                catch (CommException e)
                {
                    stderr.println("notificationClass is optional and was not here. Continuing to parse. ");
                }
            }
        }
        catch (CommException e)
        {
            stderr.println("Error parsing string: " + str.toString());
        }
        return str.toString();
    }

    /**
     * Writes a recipient entry naming this client's own device into property 102 of the working
     * object, using a download-property-value request. Arguments: "object" or "address" for how
     * the recipient is given (default object), then the process id (default 1), then confirmed
     * (default true).
     */
    private void doBACnetEnrollme()
    {
        String type = nextStringArg("object");
        ASNBuffer buffer = new ASNBuffer(100);
        if (!type.equals("address") && !type.equals("object"))
            stderr.println("Sorry can't enroll of type "+type+" Use either object or address");
        try
        {
            // The entry starts with the valid days and a from/to time window. The window is fixed
            // here, from a time whose bytes are all 0 to one whose first byte is 23.
            byte[] validDays = {(byte) 0xff};
            byte[] fromTime = { 0x00, 0x00, 0x00, 0x00 };
            byte[] toTime = { 23, 0x00, 0x00, 0x00 };
            // Only the first 7 bits of the 0xff byte are encoded, so every one of the seven day
            // bits is set.
            buffer.encodeBitString(-1, validDays, 7);
            buffer.encodeTime(-1, fromTime, 4);
            buffer.encodeTime(-1, toTime, 4);

            // The recipient is the client's own local device, read from the client helper, not the
            // working device.
            BACnetDevice device = ((BACnetClientService) (vars.getClientService())).getClientHelper().getDevice();
            // The instance is turned into a device object id by parsing the string "8:" plus the
            // instance with BACnet.stringToInt.
            String strdevid = "8:"+device.getInstance();
            int devid = BACnet.stringToInt(strdevid);

            // The recipient is either the device's address from its address-binding table, inside
            // opening and closing tag 1, or its object id inside opening and closing tag 0.
            if (type.equals("address")) {
                buffer.encodeOpen(1);
                BACnetAddressBinding addrBinding;
                // Looks up this device's own address binding so that its network address can be
                // encoded directly.
                addrBinding = device.getAddressBinding(devid, 1000);
                buffer.encodeAddress(-1, addrBinding.getAddress());
                buffer.encodeClose(1);
            } else if (type.equals("object")) {
                buffer.encodeOpen(0);
                buffer.encodeObjectId(-1, devid);
                buffer.encodeClose(0);
            }
            // Read only after the recipient is encoded, so the argument order is type, process id,
            // confirmed.
            int processId = nextIntArg(1);
            buffer.encodeUnsigned(-1, processId);
            // Only the exact string "true" gives a confirmed entry; "yes" or "TRUE" give
            // unconfirmed.
            boolean confirmed = nextStringArg("true").equals("true");
            buffer.encodeBoolean(-1, confirmed);
            byte[] transitions = {(byte) 0xff};
            // Three transition bits are encoded from 0xff, so all three are set.
            buffer.encodeBitString(-1, transitions, 3);
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, 102, -1, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
            stdout.println("Set enrollment.");
        }
        catch (CJException e)
        {
            stderr.println("Can't encode recipient list. " + e.getMessage());
        }
    }

    /**
     * Reads trend records from property 131 of the working object with a read-range request. The
     * mode is byposition, bytime, bysequence, bytimenew or test, and the count defaults to 10. For
     * example "trends byposition 5 20" asks for 20 records starting at position 5.
     */
    private void doBACnetTrends()
    {
        String type = nextStringArg("byposition");
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice,
                vars.bacnetObject, 131);
        if (type.equals("byposition"))
        {
            int position = nextIntArg(1);
            int count = nextIntArg(10);
            container.setByPosition(position, count);
            doTrends(container);
        }
        else if (type.equals("bytime"))
        {
            int count = nextIntArg(10);
            // With no time argument nextTimeStampArg returns a default-constructed CJTimeStamp.
            // The test branch below treats that same default stamp as "ANY".
            CJTimeStamp ts = nextTimeStampArg(null);
            container.setByTime(ts, count);
            doTrends(container);
        }
        else if (type.equals("bysequence"))
        {
            int sequence = nextIntArg(1);
            int count = nextIntArg(10);
            container.setBySequence(sequence, count);
            doTrends(container);
        }
        else if (type.equals("bytimenew"))
        {
            int count = nextIntArg(10);
            CJTimeStamp ts = nextTimeStampArg(null);
            container.setByTimeNew(ts, count);
            doTrends(container);
        }
        else if (type.equals("test"))
        {
            // The newer byTimeNew form is used only when currentNode both supports and has enabled
            // it; otherwise the older byTime and time-range forms are tried. Each step prints what
            // it asks for and adds a line only when the reply breaks the expectation.
            if (BACnetTrend.supports2001bTrends(currentNode)&&BACnetTrend.enabled2001bTrends(currentNode))
            {

                stdout.println("byTimeNew +count ANY");
                CJTimeStamp ANYts = new CJTimeStamp();
                container.setByTimeNew(ANYts,10);
                doTrends(container);
                // With ANY as the start and a count of +10, the module should return its first 10
                // records, starting with its first item.
                if (container.getItemCount() != 10) stdout.println("Expected 10 records from module. Received "+container.getItemCount());
                if (!container.isFirstItem()) stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();

                // The next batch starts at the last timestamp of the first one. All 10 records
                // should then be strictly later, so the first returned date must be after ets.
                stdout.println("byTimeNew +count "+ets);
                container.setByTimeNew(ets,10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10) stdout.println("Expected 10 records from module. Received "+container.getItemCount());
                if (!b1ts.getDate().after(ets.getDate())) stdout.println("Expected the first retrieved date "+b1ts+" to be after requested "+ets);

                stdout.println("byTimeNew -count ANY");
                // A negative count reads backwards; from ANY, the 10 records should end with the
                // module's most recent one.
                container.setByTimeNew(ANYts,-10);
                doTrends(container);
                if (container.getItemCount() != 10) stdout.println("Expected 10 records from the module. Received "+container.getItemCount());
                if (!container.isLastItem()) stdout.println("Expected to get the most recent record out of module.");

                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);

                stdout.println("byTimeNew -count "+currDate);
                // Reading backwards from the current time, the last record returned must be
                // earlier than that time.
                container.setByTimeNew(currts,-10);
                doTrends(container);
                if (container.getItemCount() != 10) stdout.println("Expected 10 records from module.  Received "+container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate)) stdout.println("Expected the last date received "+container.getEndingDateTime()+" to be less than currDate "+currts);

                stdout.println("byTimeNew -count "+ets);
                // Reading backwards from the end of the first batch, the last date returned must
                // be on or before ets. The empty then-block means the check passed and only the
                // else branch prints.
                container.setByTimeNew(ets,-10);
                doTrends(container);
                if (container.getItemCount() != 10) stdout.println("Expected 10 records from module.  Received "+container.getItemCount());
                if (container.getEndingDateTime().getDate().before(ets.getDate()) || container.getEndingDateTime().getDate().equals(ets.getDate())) {}
                else stdout.println("Expected the last date received "+container.getEndingDateTime()+" to be less than or equal to requested "+ets);
            }
            else
            {
                stdout.println("byTime +count ANY");
                CJTimeStamp ANYts = new CJTimeStamp();
                container.setByTime(ANYts, 10);
                doTrends(container);
                // The same first-read check as in the byTimeNew path, using the older byTime
                // request.
                if (container.getCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getCount());
                if (!container.isFirstItem()) stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();

                stdout.println("byTime +count " + ets);
                container.setByTime(ets, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!b1ts.getDate().after(ets.getDate()))
                    stdout.println("Expected the first retrieved date " + b1ts + " to be after requested " + ets);

                stdout.println("byTime -count ANY");
                container.setByTime(ANYts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from the module. Received " + container.getItemCount());
                if (!container.isLastItem())
                    stdout.println("Expected to get the most recent record out of module.");

                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);

                stdout.println("byTime -count " + currDate);
                container.setByTime(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than currDate " + currts);

                stdout.println("byRange ANY ANY");
                // A range with ANY at both ends should return records starting from the module's
                // first item. Its first and last timestamps become the anchors for the range
                // checks that follow.
                container.setTimeRange(ANYts, ANYts);
                doTrends(container);
                if (!container.isFirstItem()) stdout.println("Expected first item from module.");
                firstts = container.getBeginningDateTime();
                ets = container.getEndingDateTime();

                stdout.println("byRange " + firstts + " ANY");
                // Starting the range at the first record's timestamp, the returned records must
                // begin strictly after it.
                container.setTimeRange(firstts, ANYts);
                doTrends(container);
                b1ts = container.getBeginningDateTime();
                CJTimeStamp e1ts = container.getEndingDateTime();
                if (!b1ts.getDate().after(firstts.getDate()))
                    stdout.println("Expected the first retrieved date " + b1ts + " to be after requested " + ets);

                stdout.println("byRange " + b1ts + " " + e1ts);
                // Requesting exactly the range just returned checks that the start stays after
                // b1ts and the end does not pass e1ts.
                container.setTimeRange(b1ts, e1ts);
                doTrends(container);
                CJTimeStamp b2ts = container.getBeginningDateTime();
                CJTimeStamp e2ts = container.getEndingDateTime();
                if (!b2ts.getDate().after(b1ts.getDate()))
                    stdout.println("Requested date " + b1ts + " should be before the received date " + b2ts);
                if (e2ts.getDate().after(e1ts.getDate()))
                    stdout.println("Requested end date " + e1ts + " should be equal or after " + e2ts);

                stdout.println("byRange ANY " + e1ts);
                // An open start with end e1ts should begin at the first item and not end after
                // e1ts.
                container.setTimeRange(ANYts, e1ts);
                doTrends(container);
                if (!container.isFirstItem()) stdout.println("Expected first item from module.");
                CJTimeStamp e3ts = container.getEndingDateTime();
                if (e3ts.getDate().after(e1ts.getDate()))
                    stdout.println("Requested end date " + e1ts + " should be equal or after " + e3ts);
            }
        }
        else
        {
            stdout.println("Unknown type of request.");
        }
    }

    /**
     * Sends the read-range request and then decodes and prints the reply. A CJException from the
     * request skips the decoding and is printed to stderr.
     */
    private void doTrends(BACnetReadRangeContainer container)
    {
        try
        {
            requestTrends(container);
            processTrendResponse(container);
        }
        catch (CJException e)
        {
            stderr.println("Error trends " + e.getMessage());
        }
    }

    /**
     * Expects MM/dd/yyyy/hh:mm with optional :ss (seconds default to 0); a missing earlier field
     * throws. With no argument a
     * default CJTimeStamp is returned.
     */
    private CJTimeStamp nextTimeStampArg(CJTimeStamp ts)
    {
        String time = nextStringArg("");
        if (time.length() > 0) {
            // Both '/' and ':' separate tokens, so the five fields month, day, year, hour and
            // minute come out in order, with an optional sixth for seconds.
            StringTokenizer tok = new StringTokenizer(time, "/:");
            int month = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());
            int hour = Integer.parseInt(tok.nextToken());
            int min = Integer.parseInt(tok.nextToken());
            int sec = tok.hasMoreTokens() ? Integer.parseInt(tok.nextToken()) : 0;
            // CJDateContent takes year, month, day, in an order different from the input's
            // month/day/year, plus a final -1.
            CJDateContent dc = new CJDateContent(year, month, day, -1);
            // Seconds default to 0 when no sixth token is given, and the fourth time field is
            // always 0.
            CJTimeContent tc = new CJTimeContent(hour, min, sec, 0);
            ts = new CJTimeStamp(dc, tc);
        }
        else
        {
            // The ts parameter is returned unchanged when it is not null; the callers here pass
            // null, so they get a fresh default stamp.
            if (ts == null) ts = new CJTimeStamp();

        }
        return ts;
    }
    /**
     * The synchronous call leaves the reply in the container's buffer for processTrendResponse to
     * read.
     */
    private void requestTrends(final BACnetReadRangeContainer container)
            throws CJException
    {
        CJServiceRequest serviceReq = new BACnetServiceRequest(BACnetServiceRequest.TYPE_READ_RANGE, CJServiceRequest.PRIORITY_NORMAL, container, null);
        vars.getClientService().doSyncServiceRequest(serviceReq, vars.waitTime);
    }

    /**
     * Decodes a read-range reply in the order it is encoded: result flags with tag 3, item count
     * with tag 4, then the item list. The first and last item timestamps are stored back into the
     * container, where the trend test compares them between calls. Each decode consumes from the
     * buffer, so these steps cannot be reordered.
     */
    private void processTrendResponse(BACnetReadRangeContainer container)
    {
        try
        {
            ASNBuffer buffer = (ASNBuffer) container.getBuffer();
            // The result flags are read as a long and narrowed to int before being stored. The
            // container's first-item and last-item checks in the trend test are read back from it.
            container.setResultFlags((int) buffer.decodeBitStringAsLong(3));
            int itemCount = buffer.decodeUnsigned(4);
            container.setItemCount(itemCount);
            // The item list opens either with tag 5 directly, or with a first sequence number (tag
            // 6) followed by opening tag 7.
            if (buffer.isContext(5))
                buffer.decodeOpen(5);
            else {
                int firstSequenceNumber = buffer.decodeUnsigned(6);
                // Printed without a line break, so the number appears at the start of the first
                // record's line.
                stdout.print("firstSequenceNumber="+firstSequenceNumber);
                buffer.decodeOpen(7);
            }

            for (int i = 0; i < itemCount; i++)
            {
                CJTimeStamp timestamp = buffer.decodeDateTime(0);
                // With an itemCount of 1 the same timestamp is stored as both beginning and end.
                // With 0 neither is set, and the container keeps the dates from the previous
                // request.
                if (i==0) {
                    // Set beginning record date.
                    if (trace.detail) trace.info("Beginning Date : "+ timestamp);
                    container.setBeginningDate(timestamp);
                }
                if (i==itemCount-1) {
                    // Set ending record date.
                    if (trace.detail) trace.info("Ending Date : "+ timestamp);
                    container.setEndingDate(timestamp);
                }

                // get the date out of datetime.
                stdout.print("TimeStamp = "+timestamp.getDate());
                stdout.print(" ");
                // Each record's value is wrapped in opening and closing tag 1. The tag found
                // inside decides how the value is decoded and labelled.
                buffer.decodeOpen(1);
                if (buffer.isContext(2))
                    stdout.print("Real value=" + buffer.decodeReal(2));
                else if (buffer.isContext(1))
                    stdout.print("Boolean value=" + buffer.decodeBoolean(1));
                else if (buffer.isContext(3))
                    stdout.print("Enum value=" + buffer.decodeEnumerated(3));
                else if (buffer.isContext(4))
                    stdout.print("Unsigned value=" + buffer.decodeUnsigned(4));
                else if (buffer.isContext(5))
                    stdout.print("Int value=" + buffer.decodeInteger(5));
                else if (buffer.isContext(6))
                    stdout.print("BitString value=" + buffer.decodeBitStringAsLong(6));
                else if (buffer.isContext(0))
                    stdout.print("LogStatus value=" + buffer.decodeBitStringAsLong(0));
                else if (buffer.isContext(8))
                    stdout.print("Error value=" + buffer.decodeError(8));
                else if (buffer.isContext(9))
                    stdout.print("TimeChange value=" + buffer.decodeReal(9));
                else if (buffer.isContext(10)) {
                    // Tag 10, or any unmatched tag, is skipped as one encoded value, so the
                    // decodeClose(1) that follows still finds its closing tag.
                    stdout.print(" NULL value=");
                    buffer.skipEncoding();
                }
                else {
                    stdout.print(" NULL value=");
                    buffer.skipEncoding();
                }
                buffer.decodeClose(1);
                // The status flags with tag 2 are optional and are printed only when present after
                // the value.
                if (buffer.isContext(2))
                    stdout.print(" Status=" + buffer.decodeBitStringAsLong(2));
                stdout.println();
            }
        }
        catch (CommException e)
        {
        }
    }

    /**
     * Sends an I-Am-Router broadcast listing networks read from a file with one network number per
     * line. Any type other than "iamrouter" does nothing. The whole file is read before anything
     * is sent, so a bad line means nothing is broadcast.
     */
    private void doBACnetSend()
    {
        List netlist = new ArrayList();
        String type = nextStringArg(null);
        String filename = nextStringArg("");

        if (type == null || (filename.length() == 0))
        {
            stderr.println("Usage: bacnet send iamrouter <netfilename>");
            return;
        }
        if (type.equals("iamrouter"))
        {
            try
            {
                BufferedReader reader = null;
                try
                {
                    // The file name is taken as a path as given, relative to the JVM's working
                    // directory when it is not absolute.
                    reader = new BufferedReader(new FileReader(filename));

                    String nextLine = reader.readLine();
                    while (nextLine != null)
                    {
                        // Integer.parseInt rejects blank or non-numeric lines with
                        // NumberFormatException, which the outer catch prints.
                        int net = Integer.parseInt(nextLine);
                        netlist.add(new Integer(net));

                        nextLine = reader.readLine();
                    }
                } finally
                {
                    // The reader is closed in finally, so it is released even when a line fails to
                    // parse. A failure while closing is ignored.
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        } catch (IOException ex)
                        {
                            // nothing to do here
                        }
                    }
                }

                // The list goes straight to the data link from the client service's protocol,
                // without passing through the network layer.
                sendIAMRouter(((BACnetClientService) vars.getClientService()).getProtocol().getDataLink(), netlist);
            }
            catch (Exception ex)
            {
                stderr.println("Error: "+ex);
            }
        }
    }

    /**
     * Injects traffic as if it had come in from the network. "iamrouter" simulates a router
     * announcing a network at a given MAC. "input" feeds raw hex bytes to the network layer as
     * though received from this client's own data-link address. A missing type makes the equals
     * call throw, which is caught and printed as "Could not push command null".
     */
    private void doBACnetPush()
    {
        String type = nextStringArg(null);
        try
        {
            if (type.equals("iamrouter"))
            {
                int network = nextIntArg(0);
                String mediatype = nextStringArg(null);
                String macAddr = nextStringArg(null);
                // Both the media type and the MAC are needed, because the MAC string is parsed
                // according to the media type.
                if (mediatype == null || macAddr == null)
                {
                    stderr.println("You must enter media type and mac address." +
                            "  bacnet push iamrouter <network> <mediatype> <macaddr>");
                    return;
                }
                byte[] mac = BACnet.parseMacAddressString(macAddr, fromString(mediatype));
                PacketInserter.simulateIAMRouter(((BACnetClientService) vars.getClientService())
                        .getProtocol().getNetLayer(),
                        network, mac);
            }
            else if (type.equals("input"))
            {
                String input = nextStringArg("");
                if (input.length() == 0)
                {
                    stderr.println("You need to specify the bytes to push into the network layer." +
                            "  Format: 0120FF00 etc.");
                    return;
                }
                byte[] bytes = CJIO.stringToByteArray(input);
                // The packet's source is set to the data link's own address.
                BACnetAddress source = (BACnetAddress) ((BACnetClientService) vars.getClientService())
                        .getProtocol().getDataLink().getAddress();
                PacketInserter.insertPacket(bytes,((BACnetClientService) vars.getClientService())
                        .getProtocol().getNetLayer(),source);
            }
            else
            {
                stderr.println("Can't push that type packet yet.");
                return;
            }
        }
        catch (Exception ex)
        {
            stderr.println("Could not push command " + type + " Error:" + ex.getMessage());
        }
    }


    /**
     * Builds the fixed three-byte header of an I-Am-Router message. The network numbers are
     * appended by sendIAMRouter.
     */
    private BACnetPacket createIAMRouter()
            throws CommException
    {
        BACnetPacket p = new BACnetPacket();

        p.writeHeaderByte((byte) 0x01);

        byte control = 0;
        // The compound assignment narrows the int result back to a byte: 0 | 0xFFFFFF80 keeps its
        // low eight bits, 0x80, which is -128 as a byte.
        control |= 0xFFFFFF80; // set the last bit that we are a router.
        p.writeHeaderByte(control);

        // message type
        // IAMRouter
        p.writeHeaderByte((byte) 0x01);

        return p;
    }

    /**
     * The network numbers are appended to the header as 2-byte big-endian values, for example
     * network 5 as 00 05. The packet is addressed to network 0xFFFF with no MAC and sent with the
     * original-broadcast BVLC type. On failure it adds context to the CommException and rethrows
     * it.
     */
    private void sendIAMRouter(BACnetDataLink dataLayer, List netList)
            throws CommException
    {
        try
        {
            BACnetPacket p = createIAMRouter();
            p.setDLDestinationAddress(new BACnetAddress(0xFFFF,null));

            // Each number is written in the order it was read from the file.
            for (int i = 0; i < netList.size(); i++)
            {
                int network = ((Integer)netList.get(i)).intValue();
                p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);
            }
            p.setBVLCType((byte) BACnet.BVLC_ORIGINAL_BROADCAST_NPDU);
            dataLayer.send(p);
        }
        catch (CommException e)
        {
            e.addInfo("Could not create IAMROUTER message. ");
            throw e;
        }
    }


    /**
     * Sets only the connection of the current node's connection point; no session is opened and
     * waitTime is left alone. On failure the message goes to stdout and the previous connection
     * stays.
     */
    private void doBACnetInit()
    {
        try
        {
            vars.setConnection(ConnectionManager.getConnection(currentNode.findMyConnectionPoint()));

        } catch (CJException ex)
        {
            stdout.println("Connection failed: " + ex);
        }
    }

    /**
     * Opens or reuses a session for the current node. On failure the vars are left unchanged, so
     * any earlier session stays active.
     */
    private void doBACnetConnect()
    {
        try
        {
            vars.setConnectionSession(ConnectionManager.connectTo(currentNode));
        }
        catch (CJException ex)
        {
            stdout.println("Connection failed. Make sure you are on a node that can be connected to. For example drill down to an LGE. " + ex);
        }
    }

    private void doCacheAccess()
    {
        // Only an exact "true" turns caching on; no argument or any other word turns it off.
        boolean value = nextStringArg("false").equals("true");
        // This changes the field-data session of the current node's session, not anything in
        // BACnetVars.
        currentNode.getSession().getFieldDataSession().useCacheAccess(value);
        stdout.println("Setting FieldDataSession to useCacheAccess="+value);
    }

    private void doBACnetDiag()
    {
        stdout.println(vars.getClientService().getDiagnosticInfo());
    }

    private void doBACnetSettings()
    {
        printBACnetSettings(vars.getClientService(), stdout, currentNode);
    }

    /**
     * Static so that other code can print the same settings for any client service and writer. The
     * client service must be a BACnetClientService. The event recipient value comes from a fixed
     * configuration path and defaults to 0 when the attribute is missing.
     */
    public static void printBACnetSettings(CJService clientService, CoreWriter out, CoreNode node)
    {
        BACnetClientService service = (BACnetClientService) clientService;
        out.println("client service: "+service.toString());
        out.println("Event Recipient: "+node.getSession().getExpectedNode("/trees/config/system/event_recipient_instance").
                getIntAttribute(CoreNode.VALUE,0));
    }

    private void doBACnetDeviceBindingList()
    {
        try
        {
            // Reads the device address-binding property through readProperty, which also sets the
            // working object to the device when no object is set.
            ASNBuffer buffer = (ASNBuffer) readProperty(BACnet.PROPID_DEVICE_ADDRESS_BINDING, -1);
            // Entries are read as object-id and address pairs until the closing tag 3 that ends
            // the property value.
            while (!buffer.isClose(3))
            {
                int objectId = buffer.decodeObjectId(-1);
                BACnetAddress addr = buffer.decodeAddress(-1);
                stdout.println("ObjectId=" + BACnet.intToDisplayString(objectId) +
                        " Address=" + addr.toString(MediaType.UNKNOWN));
            }
        }
        catch (CJException e)
        {
            stderr.println("doBACnetDeviceBindingList failed with " + e.getMessage());
        }
    }

    /**
     * Lists the object ids of the working device and prints each in display form; it needs a
     * working device to be set.
     */
    private void doBACnetObjectList()
    {
        try
        {
            if (vars.bacnetDevice == null)
            {
                stdout.println("Bacnet device is invalid.  Use " +
                        "\"bacnet here\" or \"bacnet device\" to set the device or use the " +
                        "parameters as specified in the help.");
                return;
            }
            MpxDeviceUtilities util = new MpxDeviceUtilities(vars.getConnection());
            // The utility returns the object list as Integer ids, which are cast one by one below.
            List list = util.getObjectList(vars.bacnetDevice);
            Iterator iter = list.iterator();
            Integer objectid;
            while (iter.hasNext())
            {
                objectid = (Integer) iter.next();
                stdout.println(BACnet.intToDisplayString(objectid));
            }
        }
        catch (Exception e)
        {
            stdout.println("Display Object-List failed: " + e);
        }
    }

    /**
     * Writes the access-specifier debug file for a node argument. The file name defaults to
     * "gcpdebug.txt", and the message reports CJProduct.baseDir as its location.
     */
    private void doBACnetGcpDebug()
    {
        try
        {
            CoreNode node = nextNodeArg();
            String filename = nextStringArg("gcpdebug.txt");
            MpxGcpDebugger.GcpDebug(node, filename);
            stdout.println("File " + filename + " created in " + CJProduct.baseDir);
        }
        catch (Exception e)
        {
            stdout.println("GcpDebug failed: " + e);
        }
    }

    /**
     * Sends a Who-Is for an instance range, by default 0 to 4194303 (2^22 - 1). The message is
     * printed as soon as the request is sent; replies are not awaited here.
     */
    private void doBACnetWhois()
    {
        int low = nextIntArg(0);
        int high = nextIntArg(4194303);
        ((BACnetClientService) (vars.getClientService())).getClientHelper().testSendWhoIs(low, high);
        stdout.println("Who is sent to "+low+"-"+high);
    }

    /**
     * Prints the system status of a device node argument using the status utility on the current
     * connection.
     */
    private void doBACnetStatus()
    {
        try
        {
            CoreNode device = nextNodeArg();
            MpxDeviceUtilities util = new MpxDeviceUtilities(vars.getConnection());
            int status = util.checkSystemStatus(device,false);
            stdout.println("System status is "+status);
        }
        catch (Exception e)
        {
            stdout.println("Get system status failed: " + e);
        }
    }

    /**
     * Sends device-communication-control to one device instance. Arguments: the instance
     * (required), enable or disable (default enable), a timeout (default -1) and a password
     * (default empty).
     */
    private void doBACnetDCC()
    {
        String par = nextStringArg("");
        if (par.length() == 0) {
            stderr.println("You must specify a device instance to control.  ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable [<timeout> [<password>]]]");
            return;
        }


        // The instance is turned into a device object id by parsing "8:" plus the instance; a
        // result of -1 is treated as an unparseable instance.
        String strdevid = "8:"+par;
        int devid = BACnet.stringToInt(strdevid);

        if (devid == -1)
        {
            stderr.println("You must specify a device instance to control. ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable [<timeout> [<password>]]]");
            return;
        }

        String strvalue = nextStringArg("enable");
        int timeout = nextIntArg(-1);
        String password = nextStringArg("");

        boolean value = true;
        // Only the first letter is checked: any word starting with "e" enables, and anything else,
        // such as "disable" or "off", disables.
        if (strvalue.startsWith("e"))
            value = true;
        else
            value = false;
        try
        {
            ((BACnetClientService) (vars.getClientService())).getClientHelper().
                    deviceCommandControl(devid, devid, value, timeout, password);
            stdout.println("Device was command to be " + (value ? "enabled" : "disabled"));
        }
        catch (CommException ex)
        {
            stderr.println("Could not command device because of the following error: " + ex.getMessage());
        }
    }

    /**
     * Prints every property id known to the local protocol device. By default it prints the local
     * device's own values with no network traffic. Given an instance, it reads each property from
     * that remote device.
     */
    private void doBACnetShowDevice()
    {
        short[] allPropid = ((BACnetClientService) (vars.getClientService())).getProtocol().getDevice().getAllPropids();
        String par = nextStringArg("webctrl");
        String propertyName = "unknown";
        if (par.equals("webctrl"))
        {
            for (int i = 0; i < allPropid.length; i++)
            {
                propertyName = BACnetDebug.tsPropid(allPropid[i]);
                stdout.println(propertyName + "[" + allPropid[i] + "]=" + ((BACnetClientService) (vars.getClientService())).getProtocol().getDevice().tsProperty(allPropid[i], -1));
            }

        } else
        {

            // Both the working device and the working object are overwritten and stay set after
            // this command, so later commands target this device.
            vars.bacnetDevice = "8:" + par;
            vars.bacnetObject = "8:"+par;
            for (int i = 0; i < allPropid.length; i++)
            {
                propertyName = BACnetDebug.tsPropid(allPropid[i]);

                stdout.print(propertyName + "[" + allPropid[i] + "]= ");
                // Each property is read on its own, so one failed read prints an error and the
                // loop goes on with the next property.
                try
                {
                    ASNBuffer buf = (ASNBuffer) readProperty(allPropid[i], -1);
                    String result = buf.decodeAnyIntoString(-1);
                    stdout.println(result);
                }
                catch (CJException e)
                {
                    stderr.println("Error trying to read property from device.");
                }
            }

        }
    }




    /**
     * Sends a time synchronization using the site's time zone and daylight-saving setting. With no
     * arguments it targets the working device; otherwise it targets a network with an optional
     * MAC.
     */
    private void doBACnetTimeSync()
    {
        TimeZone timezone = null;
        // Stays true when the site has no time zone node, because the lookup below is then cut
        // short by CoreNotFoundException.
        boolean useDST = true; // default to true just in case property is not set.
        try {
            // get the time zone and see if it uses DST.
            CoreNode tzNode = currentNode.findMySite().getChild("timezone");
            String tz = tzNode.getValueString();
            useDST = tzNode.getChild("usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
            // The daylight-saving flag is read before this null check, so it is taken from the
            // node even when the zone string is null and timezone stays null.
            if (tz != null)
                timezone = TimeZone.getTimeZone(tz);
        }
        catch (CoreNotFoundException e)
        {
            // Nothing to do here. No time zone is set.
        }
		
        try
        {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            BACnetTimeSyncContainer container;
			
            // Only when all three arguments are missing is the working device used.
            if(network == -1 && mediaType == null && macAddress == null)
            {
                if (vars.bacnetDevice == null)
                {
                    stdout.println("Bacnet device is invalid.  Use " +
                            "\"bacnet here\" or \"bacnet device\" to set the device or use the " +
                            "parameters as specified in the help.");
                    return;
                }
                container = new BACnetTimeSyncContainer( vars.bacnetDevice, timezone, useDST );
            }
            else
            {
                byte[] mac = null;
                // A MAC is parsed only when both the media type and the MAC are given. A network
                // number alone is sent with a null MAC.
                if (mediaType != null && macAddress != null)
                    mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));
                container = new BACnetTimeSyncContainer(network, mac, timezone, useDST );
            }
			
            try
            {
                // Queued asynchronously, so no reply is awaited and only queueing errors are
                // reported.
                vars.getClientService().putAsyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, CJServiceRequest.PRIORITY_NORMAL, container, null));
            }
            catch (CJServiceException e)
            {
                stdout.println("BACnet service error: " + e);
            }

        }
        catch (Exception e)
        {
            stdout.println("failed: " + e);
        }

    }

    /**
     * A null list and an empty list both print "No Items in Dead List".
     */
    private void doBACnetEnumDead()
    {
        List mylist = ((BACnetClientService) (vars.getClientService())).enumAllDead();

        if (mylist != null)
        {
            Iterator iter = mylist.iterator();
            while (iter.hasNext())
                stdout.println((String) iter.next());
            if (mylist.size() == 0)
            {
                stdout.println("No Items in Dead List");
            }
        }
        else
        {
            stdout.println("No Items in Dead List");
        }
    }

    private void doBACnetUndead()
    {
        ((BACnetClientService) (vars.getClientService())).clearAllDead();
    }

    /**
     * Sets the working device and object from expressions evaluated on the current node; an
     * expression that fails sets that field to null. File nodes then replace the object with their
     * access object, and the result is shown.
     */
    private void doBACnetHere()
    {
        try
        {
            vars.bacnetDevice = currentNode.eval("~device/driver/device/object_identifier");
        }
        catch (CoreExpressionException e)
        {
            vars.bacnetDevice = null;
        }

        try
        {
            vars.bacnetObject = currentNode.eval("~object/object_identifier");
        }
        catch (CoreExpressionException e)
        {
            vars.bacnetObject = null;
        }

        CoreNode node = currentNode;
        AccessSpecifier access = node.getAccess();
        String method = access.getMethod();
        // Climbs past "sub" access nodes to the first ancestor with a real access method, so a
        // node inside a file value still finds the file's access.
        while (method.equals("sub"))
        {
            node = node.getParent();
            access = node.getAccess();
            method = access.getMethod();
        }
        if (method.equals("bfile"))
        {
            // For "bfile" access the object comes from the access specifier instead of the object
            // expression.
            vars.bacnetObject = access.getObject();
        }

        doBACnetShow();
    }

    private void doBACnetShow()
    {
        // The connection name is printed only when a connection is set; the device and object are
        // always printed, as null when unset.
        Connection conn = vars.getConnection();
        if (conn != null)
            stdout.print("connection=\"" + conn.getName() + "\" ");
        stdout.println("device=" + vars.bacnetDevice
                + " object=" + vars.bacnetObject);
    }

    private void doBACnetSetDevice()
    {
        vars.bacnetDevice = nextStringArg("-1:-1");
        // A bare instance gets the "DEV:" prefix, so "1234" becomes "DEV:1234" while "8:1234" is
        // kept as it is.
        if (vars.bacnetDevice.indexOf(':') == -1)
            vars.bacnetDevice = "DEV:" + vars.bacnetDevice;
        doBACnetShow();
    }

    private void doBACnetSetObject()
    {
        // The object string is stored unchanged, so it must already be in "type:instance" form.
        vars.bacnetObject = nextStringArg("-1:-1");
        doBACnetShow();
    }

    private void doBACnetSetFile()
    {
        // Only the instance is taken, defaulting to 3, and it is prefixed with "FILE:", so "bacnet
        // file 7" sets "FILE:7".
        vars.bacnetObject = "FILE:" + nextStringArg("3");
        doBACnetShow();
    }

    /**
     * Writes one unsigned integer to a property of the working object with a
     * download-property-value request. The array index is fixed at -1. Negative values, including
     * the missing-value default -1, are refused.
     */
    private void doBACnetWriteProp()
    {
        try
        {
            int property = BACnetDebug.fsPropName(nextStringArg("present-value"));
            int index = -1;
            int value = nextIntArg(-1);
            if (value <= -1)
            {
                stdout.println("Sorry, this option only allows unsigned integers to be encoded");
                return;
            }
            ASNBuffer buffer = new ASNBuffer(10);
            buffer.encodeUnsigned(-1, value);
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice,
                    vars.bacnetObject, property, index, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
            // After the request the container's buffer is dumped from address 0.
            hexDump(container.getBuffer().getData(), 0);
        }
        catch (CJException ex)
        {
            stderr.println("CJException: " + ex.getMessage());
        }
    }

    /**
     * Reads one property of the working object with a synchronous upload request and returns the
     * reply buffer. When no object is set, the working object is set to the device, and that
     * change stays for later commands.
     */
    private Buffer readProperty(int property, int index)
            throws CJException
    {
        if (vars.bacnetObject == null) vars.bacnetObject = vars.bacnetDevice;
        BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice,
                vars.bacnetObject, property, index, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
        vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
        return container.getBuffer();
    }

    private void doBACnetReadProp()
    {
        try
        {
            int property = BACnetDebug.fsPropName(nextStringArg("present-value"));
            int index = nextIntArg(-1);
            // The raw reply is dumped as hex without decoding, so any property type can be read.
            Buffer buffer = readProperty(property, index);
            hexDump(buffer.getData(), 0);
        }
        catch (CJException e)
        {
            stderr.println("BACnet service error: " + e);
        }
    }


    
 	/**
 	 * Prints the schedules of the working object through the schedule utility. It needs a working
 	 * device and an object string starting with "17" or "SCH".
 	 */
 	private void doBACnetReadSchedule()
 	{
        try
        {
            if (vars.bacnetDevice == null)
            {
                stdout.println("Bacnet device is invalid.  Use " +
                        "\"bacnet here\" or \"bacnet device\" to set the device or use the " +
                        "parameters as specified in the help.");
                return;
            }
 			
			if (vars.bacnetObject == null ||
				!(vars.bacnetObject.startsWith("17") || vars.bacnetObject.startsWith("SCH")))
			{
				stdout.println("Bacnet object is invalid.  Use \"bacnet object\" to set the object to a valid schedule object.");
				return;
			}

			String text = ReadScheduleUtility.readModuleSchedules(vars.connection, vars.bacnetDevice, vars.bacnetObject);

			stdout.println( "Module Schedules: \n" + text );
        }
        catch (CJException e)
        {
            stdout.println("readSchedule error: "+e);
        }
 	}

    /**
     * Chooses the read format from the next argument: "text", "access" or "bin". Any other next
     * argument, such as a bare offset, selects binary.
     */
    private void doBACnetReadFile()
            throws IOException
    {
        // default it to binary.
        if (nextStringArgIs("text"))
            doBACnetReadTextFile();
        else if (nextStringArgIs("access"))
            doBACnetReadAccessFile();
        else if (nextStringArgIs("bin"))
            doBACnetReadBinaryFile();
        else
            doBACnetReadBinaryFile();
    }

    /**
     * Reads a file range, with offset defaulting to 0 and size to -1. The hex dump is numbered
     * from that offset, so its addresses match positions in the file.
     */
    private void doBACnetReadBinaryFile()
    {
        try
        {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice,
                    vars.bacnetObject, offset, size);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
            hexDump(container.getBuffer().getData(), offset);
        }
        catch (CJException e)
        {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Prints 16 bytes per row: a 4-digit hex address of offset plus row*16, the hex bytes, then
     * printable characters. For example, 20 bytes at offset 0x100 give rows 0100 and 0110, the
     * second with 4 bytes and 12 blank slots. An empty array prints nothing.
     */
    private void hexDump(byte[] data, int offset)
    {
        StringBuffer line = new StringBuffer(80);
        for (int row = 0; row * 16 < data.length; row++)
        {
            line.setLength(0);
            line.append(toHex(offset + row * 16, 4) + ": ");
            for (int i = 0; i < 16; i++)
            {
                if (row * 16 + i < data.length)
                    line.append(toHex(data[row * 16 + i], 2) + " ");
                else
                    line.append("   ");
            }
            for (int i = 0; i < 16; i++)
            {
                if (row * 16 + i < data.length)
                {
                    byte b = data[row * 16 + i];
                    // The byte is signed, so values from 0x80 up are negative and print as '.'
                    // along with the control characters.
                    if (b >= 32 && b <= 126)
                        line.append((char) b);
                    else
                        line.append('.');
                }
            }
            stdout.println(line.toString());
        }
    }

    private void doBACnetReadTextFile()
            throws IOException
    {
        try
        {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice,
                    vars.bacnetObject, offset, size);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
            // ISO 8859-1 maps each byte to exactly one character, so the text shows the file bytes
            // one to one. The result is printed on stderr.
            stderr.println(new String(container.getBuffer().getData(), "8859_1"));
        }
        catch (CJException e)
        {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Walks an access file in 18-byte records from offset 0, fetching each with its own upload
     * request. Each record is decoded as big-endian fields: 2-byte mbid, then 4-byte pars, stat,
     * xdata and mbmem. Reading stops after a record whose mbid is 0xffff. The object must end in
     * "99908".
     */
    private void doBACnetReadAccessFile()
    {
        try
        {
            int offset = 0;
            int mbmem = 0;
            int size = 14;
            for (; ; )
            {
                if (!vars.bacnetObject.endsWith("99908"))
                {
                    stdout.println("Can not run access report. "
                            + "Either instance number is not '999' or file selected is not '08'.");
                    return;
                }

                size = 18;
                BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice,
                        vars.bacnetObject, offset, size);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
                vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
                byte[] data = container.getBuffer().getData();
                int mbid = binRead(data, 0, 2);
                int pars = binRead(data, 2, 4);
                int stat = binRead(data, 6, 4);
                int xdata = binRead(data, 10, 4);
                if (size > 14)
                    mbmem = binRead(data, 14, 4);
                // The mbid label is looked up as a core property "mbid.<number>" and falls back to
                // the number itself when no such property exists.
                stdout.println("mbid=" + Core.getProperty("mbid." + mbid, "" + mbid)
                        + " pars=" + pars
                        + " stat=" + stat
                        + " xdata=" + xdata
                        + " mbmem=" + mbmem);
                if (mbid == 0xffff)
                    return;
                // Advances by one record, so the second request starts at offset 18.
                offset += size;
            }
        }
        catch (CJException e)
        {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Joins size bytes starting at offset into a big-endian unsigned value, for example 01 02 into
     * 0x0102, which is 258. With size 4 a first byte of 0x80 or more gives a negative int.
     */
    private int binRead(byte[] data, int offset, int size)
    {
        int result = 0;
        for (int i = 0; i < size; i++)
        {
            result <<= 8;
            result |= (data[offset + i] & 0xFF);
        }
        return result;
    }

    /**
     * Picks the write format from the next argument: "text" selects the text writer, and anything
     * else selects binary.
     */
    private void doBACnetWriteFile()
    {
        // default it to binary.
        if (nextStringArgIs("text"))
            doBACnetWriteTextFile();
        else if (nextStringArgIs("bin"))
            doBACnetWriteBinaryFile();
        else
            doBACnetWriteBinaryFile();
    }

    private void doBACnetWriteTextFile()
    {
        stdout.println("not implemented yet!");
    }

    /**
     * Writes hex data at an offset in the working file object with a download-file request. The
     * offset is required, and -1 is used to mean it was not given.
     */
    private void doBACnetWriteBinaryFile()
    {
        try
        {
            int offset = nextIntArg(-1);
            if (offset == -1)
            {
                stdout.println("must specify offset");
                return;
            }
            String dataString = nextStringArg("");
            if (dataString.equals(""))
            {
                stdout.println("must specify data");
                return;
            }
            byte[] data = CoreOctetStringNode.stringToByteArray(dataString);
            // The byte count given to the container is exactly the length of the decoded data.
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice,
                    vars.bacnetObject, offset, data.length);
            container.setBuffer(new ASNBuffer(data));
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
            vars.getClientService().doSyncServiceRequest(request, vars.waitTime);
        }
        catch (CJException e)
        {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Runs a bind subcommand, defaulting to "show".
     */
    private void doBACnetBind()
    {
        try
        {
            String subcommand = nextStringArg("show").toLowerCase();
            if (subcommand.equals("device"))
                doBACnetBindDevice();
            else if (subcommand.equals("network"))
                doBACnetBindNetwork();
            else if (subcommand.equals("show"))
                doBACnetBindShow();
            else if (subcommand.equals("establish"))
                doBACnetBindEst();
            else if (subcommand.equals("clear"))
                doBACnetBindClear();
            else
                stdout.println("bind what?");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Empties both the device-address and the router-network binding tables of the protocol's
     * local device.
     */
    private void doBACnetBindClear()
    {
        ((BACnetClientService) vars.getClientService()).getProtocol().getDevice().resetAddressBindings();
        ((BACnetClientService) vars.getClientService()).getProtocol().getDevice().resetNetworkBindings();
        stdout.println("Bindings have been cleared.");

    }

    /**
     * Adds a static device binding from instance, network, media type and MAC. All four are
     * required, and the instance gets the "DEV:" prefix.
     */
    private void doBACnetBindDevice()
    {
        int instance = nextIntArg(-1);
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);

        if (instance == -1 || network == -1 || mediaType == null || macAddress == null)
        {
            stdout.println("Usage: bind device <instance> <network_number>" +
                    " <media_type> <mac_address>");
            return;
        }
        try
        {
            // The MAC string is parsed according to the media type, with single-letter aliases
            // accepted by fromString.
            byte[] mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));

            StaticBindingUtility.addDeviceBinding(vars.getConnection().getClientService(),
                   "DEV:"+instance, network, mac);
        }
        catch (Exception e)
        {
            stdout.println("failed: " + e);
        }
    }

    private void doBACnetBindShow()
    {
        try
        {
            // With no argument both tables are shown.
            String subcommand = nextStringArg("all").toLowerCase();
            if (subcommand.equals("device"))
                doBACnetBindShowDevices();
            else if (subcommand.equals("network"))
                doBACnetBindShowNetworks();
            else if (subcommand.equals("all"))
                doBACnetBindShowAll();
            else
                stdout.println("show what?");
        }
        catch (Exception e)
        {
            stderr.println("Error "+e.getMessage());
        }
    }

    private void doBACnetBindShowAll()
    {
        doBACnetBindShowDevices();
        doBACnetBindShowNetworks();
    }

    private void doBACnetBindShowNetworks()
    {
        printBACnetBindShowNetworks(vars.getClientService(), stdout);
    }

    /**
     * Static, so other code can print the router table for any BACnetClientService. Each entry is
     * printed as a network number and the router's MAC.
     */
    public static void printBACnetBindShowNetworks(CJService clientService, CoreWriter out)
    {
        List list = ((BACnetClientService) (clientService)).queryNetworkBindings();
        out.println("routers:");
        for (int i = 0; i < list.size(); i++)
        {
            BACnetRouterAddress binding = (BACnetRouterAddress) list.get(i);
            out.println("router to network "+binding.getNetwork()+" is at mac "+
                    CommUtility.createMacAddressString(binding.getMacAddress()));
        }
    }

    private void doBACnetBindShowDevices()
    {
        printBACnetBindShowDevices(vars.getClientService(), stdout);
    }

    /**
     * Static like the network listing. Each binding is printed as the instance part of its device
     * id, its network and its MAC.
     */
    public static void printBACnetBindShowDevices(CJService clientService, CoreWriter out)
    {
        List list = ((BACnetClientService) (clientService)).queryAddressBindings();
        out.println("devices:");
        for (int i = 0; i < list.size(); i++)
        {
            BACnetAddressBinding binding = (BACnetAddressBinding) list.get(i);
            out.println("device instance "+BACnet.getObjidInstance(binding.getDevid())+
                    " is on network "+binding.getAddress().getNetwork()+" mac "+
                    CommUtility.createMacAddressString(binding.getAddress().getMacAddress()));
        }
    }

    /**
     * Adds a static route telling which router MAC reaches a network; all three arguments are
     * required.
     */
    private void doBACnetBindNetwork()
    {
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);

        if (network == -1 || mediaType == null || macAddress == null)
        {
            stdout.println("Usage: bind network <network_number> <media_type> <mac_address>");
            return;
        }
        try
        {
            byte[] mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));
            StaticBindingUtility.addNetworkBinding(vars.getConnection().getClientService(),
                    network, mac);
        }
        catch (Exception e)
        {
            stderr.println("failed: " + e);
        }
    }

    /**
     * Prints the module status of a given address or device id, or of the working device when none
     * is given.
     */
    private void doBACnetModStat()
    {
        String parameter = nextStringArg(null);
        if(parameter == null && vars.bacnetDevice == null)
        {
             stdout.println("Parameter or Bacnet device is invalid.  Use " +
                "\"bacnet here\" or \"bacnet device\" to set the device or use the " +
                "parameters as specified in the help.");
            return;
        }
        else if(parameter == null)
            parameter = vars.bacnetDevice;

        try
        {
            String result = CommServiceUtility.getModuleStatus(vars.getConnection(), null, parameter);
            stdout.println(result);
        }
        catch (Exception e)
        {
            stdout.println("Module Status Exception: " + e);
        }
    }

    /**
     * Backs up a device into a directory under the system directory. Arguments are the device id
     * (default the working device), the directory (default "backuptest") and a password (default
     * empty). Exceptions other than these two propagate to builtinMain's catch.
     */
    private void doBACnetBackup()
    {
        try
        {
            String devid = nextStringArg(vars.bacnetDevice);
            String directoryName = nextStringArg("backuptest");
            String password = nextStringArg("");
            com.callazo.green.comm.bacnet.service.BACnetBackupRestore bbr =
                    new com.callazo.green.comm.bacnet.service.BACnetBackupRestore(com.callazo.green.comm.cmnet.service.CMnetServiceAdapter.asService(vars.getClientService()));
            File backupTo = new File(Core.getSystemDirectory(),directoryName);
            bbr.backup(devid, backupTo, password);
            stdout.println("Done with backup.");
        }
        catch (BackupRestoreException e)
        {
            stderr.println("Error during backup: "+e);
        }
        catch (IOException e)
        {
            stderr.println("Error during backup: "+e);
        }
    }

    /**
     * Restores a device from a directory under the system directory, with the same arguments and
     * defaults as backup.
     */
    private void doBACnetRestore()
    {
        try
        {
            String devid = nextStringArg(vars.bacnetDevice);
            String directoryName = nextStringArg("backuptest");
            String password = nextStringArg("");
            com.callazo.green.comm.bacnet.service.BACnetBackupRestore bbr =
                    new com.callazo.green.comm.bacnet.service.BACnetBackupRestore(com.callazo.green.comm.cmnet.service.CMnetServiceAdapter.asService(vars.getClientService()));
            File restoreFrom = new File(Core.getSystemDirectory(),directoryName);
            bbr.restore(devid, restoreFrom, password);
            stdout.println("Done with restore.");
        }
        catch (BackupRestoreException e)
        {
            stderr.println("Error during restore: "+e);
        }
        catch (IOException e)
        {
            stderr.println("Error during restore: "+e);
        }
    }

    /**
     * Builds the binding cache from the current connection, then prints the router table before
     * the device table.
     */
    private void doBACnetBindEst()
    {
        try
        {
            StaticBindingUtility.establishCacheAndBindings(vars.getConnection(), true, true);
            doBACnetBindShowNetworks();
            doBACnetBindShowDevices();

        } catch (Exception e)
        {
            stderr.println("failed: " + e);
        }
    }


    /**
     * Maps a media-type argument case-insensitively. The single letters a, b, m, e and c are
     * shortcuts, and any other string goes to MediaType.fromString in lowercase. A null type
     * throws NullPointerException, so the callers here check for null first.
     */
    private static MediaType fromString(String type)
    {
        type = type.toLowerCase();

        // allow a couple of aliases just to be nice
        if (type.equals("a")) return MediaType.ARCNET;
        if (type.equals("b")) return MediaType.BACNET_IP;
        if (type.equals("m")) return MediaType.MS_TP;
        if (type.equals("e")) return MediaType.ETHERNET;
        if (type.equals("c")) return MediaType.CMNET;

        return MediaType.fromString(type);
    }
}
