/*
 * Implements a developer shell command whose first argument picks a subcommand that discovers
 * devices or tables over a connection, prints the rows of a table node, or runs one-off checks
 * against the data tree. builtinMain reads arguments in order with nextStringArg and nextIntArg
 * and dispatches to a private method, which reads any further arguments of its own, so the order
 * of words on the command line matters. Table discovery and extraction over a subtree use local
 * TreeWalker subclasses that descend only through a fixed chain of node type codes. Device
 * discovery reports through DeviceObserver and table discovery through TableDiscoveryObserver,
 * both printing to the shell's stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.core.ccn.AddressRange;
import com.callazo.green.core.ccn.CVuDiscovery;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnFormat;
import com.callazo.green.core.ccn.CcnPropertiesQuery;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.ccn.CcnUtility;
import com.callazo.green.core.ccn.CvuDiscoveryUtility;
import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.ccn.Discovery;
import com.callazo.green.core.ccn.TableDiscovery;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs as a built-in on a CoreProcess thread; stdout, stderr, currentNode, sigint and sigquit are
 * not declared here, so they come from CoreBuiltinBase and are shared by all the handlers below.
 */
public class ccn extends CoreBuiltinBase
{
    /**
     * Single static descriptor filled once by the static block; getProcInfo hands out this same
     * instance.
     */
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        // Limits the command to developer users and to holders of the advanced manual field
        // command privilege.
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "ccn - executes carrier discovery or table commands via connection.";
        info.usage =
                "ccn discover devices <bus> <startaddr> <endaddr> .. discovers devices for range\r\n" +
                        "ccn discover tables ..................... discovers tables under current driver\r\n" +
                        "ccn discover extables ................... discovers tables under current driver\r\n" +
                        "ccn discover mtables ...... ............. discovers tables under current driver\r\n" +
                        "ccn table [format | list].................. displays info for the current table\r\n" +
                        "ccn ivu ............................................. finds all ivu integrators\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Holds no fields; one instance is stored per process under the key ccn.vars by getCCNVars.
     */
    public static class CCNVars
    {
    }

    /**
     * Looks up the object variable ccn.vars on the current CoreProcess and creates and stores a
     * new CCNVars when none is found. The current thread is cast to CoreProcess, so calling this
     * from any other kind of thread throws ClassCastException.
     */
    public static CCNVars getCCNVars()
    {
        //noinspection CastToConcreteClass
        final CoreProcess process = (CoreProcess) Thread.currentThread();
        // get persistent object var

        CCNVars vars = (CCNVars) process.getObjectVar("ccn.vars", null);
        // The lookup passes null as its default, so a missing entry shows up here and the first
        // call in a process creates the holder, while later calls reuse it.
        if (vars == null)
        {
            vars = new CCNVars();
            // The new holder is stored with setLocalObjectVar although it is read with
            // getObjectVar.
            process.setLocalObjectVar("ccn.vars", vars);
        }

        return vars;
    }

    private CCNVars vars;
    /**
     * Session in which findOrMakeNetworkNode and findOrMakeDeviceNode create, change and commit
     * network and device nodes.
     */
    private CoreDataSession noFDSSession;
    /**
     * Receives one detail line for each network or device node that those methods add.
     */
    private AuditLog auditLog;

    /**
     * Reads the subcommand and, for discover, a second word that defaults to devices, then calls
     * the matching handler. Any Exception a handler lets through is caught and its trace printed
     * to stdout, and the method still returns EXEC_OK; only an unknown discover word returns
     * EXEC_ERROR. Handlers from ivu onward fall through to the final return, and an unknown
     * subcommand prints to stderr but also returns EXEC_OK.
     */
    public int builtinMain()
    {

        // Makes sure the per-process holder exists before any subcommand runs.
        vars = getCCNVars();

        try
        {
            // The empty default means a missing subcommand matches no branch and is reported as an
            // unknown command.
            final String subcommand = nextStringArg("");

            if (subcommand.equals("discover"))
            {
                // With no second word discover runs device discovery, so 'ccn discover' alone
                // calls testCViewDeviceDiscovery.
                final String type = nextStringArg("devices");
                if (type.equals("devices")) {
                    // Device discovery uses the fixed address ranges inside
                    // testCViewDeviceDiscovery; no bus or address arguments are read on this path.
                    testCViewDeviceDiscovery();
                    return CoreProcess.EXEC_OK;
                }
                else if (type.equals("extables")) {
                    doCCNDiscoverExtraTables();
                    return CoreProcess.EXEC_OK;
                } else if (type.equals("mtables")) {
                    doCCNDiscoverMenuTables();
                    return CoreProcess.EXEC_OK;
                } else if (type.equals("tables")) {
                    doCCNDiscoverTables();
                    return CoreProcess.EXEC_OK;
                } else if (type.equals("here")) { // Discover tables below the current node
                    // Runs ordinary, extra and menu table discovery at every type 603 node the
                    // walk reaches below the current node.
                    doCCNDiscoverTablesFromHere();
                    return CoreProcess.EXEC_OK;
                }
                else
                {
                    stderr.println("Discover what? Use either 'device', 'tables', or 'extables'.");
                    return CoreProcess.EXEC_ERROR;
                }
            }
            else if (subcommand.equals("extract"))
            {
                doTableExtract();
                return CoreProcess.EXEC_OK;
            }
            else if (subcommand.equals("table"))
            {
                doCCNTable();
                return CoreProcess.EXEC_OK;
            }
            else if (subcommand.equals("ivu"))
            {
                // From here down the handlers do not return themselves and reach the shared
                // EXEC_OK at the end of the method.
                getIntegrators();
            }
            else if (subcommand.equals("devs"))
            {
                findAssignedDevices();
            }
            else if (subcommand.equals("delete"))
            {
                deleteDeviceInTree();
            }
            else if (subcommand.equals("generic"))
            {
                createGenericEquipment();
            }
            else if (subcommand.equals("unique"))
            {
                testUniqueAddress();
            }
            else if (subcommand.equals("test"))
            {
                testChangeAddress();
            }
            else if (subcommand.equals("graphics"))
            {
                testCanUserAssignGraphics();
            }
            else if (subcommand.equals("decision")) {
                testGetDecisionPoints();
            }
            else
            {
                stderr.println("Unknown command: " + subcommand);
            }
        }
        catch (Exception e)
        {
            // Exceptions that a handler does not catch itself, such as a CJException from
            // doCCNTable or doTableExtract, end up here and are printed with their full trace to
            // stdout, not stderr.
            stdout.println(CJIO.traceToString(e));
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * Queries property definitions for the type string given as the next argument and prints one
     * line of table name and point name per result.
     */
    private void testGetDecisionPoints()
    {
        // The default 35---2 is used when no type string follows the subcommand.
        String PICtype = nextStringArg("35---2");

        try {
            CcnPropertiesQuery query = new CcnPropertiesQuery();
            // Any failure in the query or the loop prints only the exception message to stderr,
            // with no trace.
            List<CcnProperties> props = query.getCcnProperties(PICtype);
            for (CcnProperties myProperty : props ) {
                    stdout.println("Table Name: "+myProperty.getTableName() +" Point Name: " + myProperty.getPointName());
            }
        } catch (Exception e)
        {
            stderr.println(e.getMessage());
        }
    }
    /**
     * Checks that the current node has type code 207, which the message calls equipment, then
     * casts it and prints whether the user may assign graphics to it.
     */
    private void testCanUserAssignGraphics()
    {
        CoreNode curNode = getCurrentNode();
        // The type check guards the cast below; a node of any other type only gets the message.
        if (curNode.getNodeType() != 207)
            stdout.println("Current node should be equipment (BEQU)");
        else
        {
            try
            {
                boolean canAssignGraphics = ((CoreEquipmentNode)curNode).canUserAssignGraphics();
                stdout.println("User can assign graphics to equipment " + curNode.getDisplayName() + " is " + canAssignGraphics);

            } catch (CJException e)
            {
                stderr.println(e.getMessage());
            }
        }
    }

    /**
     * Opens a session with the mode value 9, takes that session's copy of the current node, and
     * assigns it to address 7,1 with its own definition name before committing.
     */
    private void testChangeAddress()
    {
        CoreDataSession session = null;

        try
        {
            // The session is opened before the type check, so the early return still passes
            // through the finally block and the session is closed.
            session = CoreDataSession.open(9);
            CoreNode curNode = getCurrentNode();
            if (curNode.getNodeType() != 207)
            {
                stdout.println("Current node should be equipment (BEQU)");
                return;
            }
            // getCorrespondingCoreNode gives the node as held by this session, so the assignment
            // is part of what session.commit writes.
            CoreEquipmentNode eq = (CoreEquipmentNode)session.getCorrespondingCoreNode(curNode);
            // The definition name passed is the one the equipment already has, so only the address
            // is meant to change here.
            CcnUtility.assignToCcnDevice(eq, 7, 1, eq.getDefinitionName());
            session.commit();

        } catch (CJException e)
        {
            stderr.println(e.getMessage());
        } finally
        {
            // Closes the session whether the commit ran, failed, or was skipped by the early
            // return.
            if (session != null)
                session.close();
        }
    }
    /**
     * Calls isUniqueCcnBusAndElement four times on the current node's session, for addresses 0,145
     * and 0,212 first with both flags false and then with both true, and prints each result beside
     * the value the message expects.
     */
    private void testUniqueAddress()
    {
        try
        {
            // The printed text pairs false,false with 'excluded' and an expected true, and
            // true,true with 'included' and an expected false.
            boolean isGatewayUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 145, false, false);
            stdout.println("Gateway 0,145 is excluded. Unique = " + isGatewayUnique + " Expected true");

            boolean isWSUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 212, false, false);
            stdout.println("Workstation 0,212 is excluded. Unique = " + isWSUnique + " Expected true");

            isGatewayUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 145, true, true);
            stdout.println("Gateway 0,145 is included. Unique = " + isGatewayUnique + " Expected false");

            isWSUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 212, true, true);
            stdout.println("Workstation 0,212 is included. Unique = " + isWSUnique + " Expected false");
        } catch (CJException e)
        {
            stderr.println(e.getMessage());
        }
    }

    /**
     * Creates generic equipment under /trees/geographic in a writable session and commits, then
     * assigns it to address 11,7 with a fixed control program name and commits again.
     */
    private void createGenericEquipment()
    {
        CoreDataSession session = null;
        try{
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
            CoreNode geoRoot = session.getExpectedNode("/trees/geographic");
            // The first commit stores the new equipment before the assignment, so a failure in
            // assignToCcnDevice still leaves the created equipment committed.
            CoreEquipmentNode newEq = CcnUtility.createGenericEquipment(geoRoot);
            session.commit();
            stdout.println("Created new equipment " + newEq.getDisplayName());
            // The control program is given by definition name; the message below prints it with an
            // .equipment suffix.
            CcnUtility.assignToCcnDevice(newEq, 11, 7, "equipment_2006_01_20_14_25_12_792");
            session.commit();
            stdout.println("Set address to 11,7 and control program to equipment_2006_01_20_14_25_12_792.equipment");
        } catch (CJException e) {
            stderr.println(e.getMessage());
            e.printStackTrace();
            // The return inside catch still runs the finally block, so the session is closed on
            // every path.
            return;

        }finally{
            if (session!=null)
                session.close();
            }
    }

    private void doCCNDiscover()
    {
        final int network = nextIntArg(0);
        final int startDeviceNum = nextIntArg(1);
        final int endDeviceNum = nextIntArg(240);

        stdout.println("NOT IMPLEMENTED");
    }
    /**
     * Walks the tree from the current node through a fixed chain of node types and runs full table
     * discovery, with all three flags true, at each type 603 node. Exceptions from the walk print
     * their message to stderr, while doCcnDiscoverTable catches its own failures, so one failing
     * node does not end the walk.
     */
    private void doCCNDiscoverTablesFromHere()
    {
        // Local walker whose process method picks, for each visited node, which children to visit
        // next; any node type not listed is a dead end.
        class MyTreeWalker extends TreeWalker {
            protected void process( CoreNode node ) throws Exception{

                // A 603 node is handled only as the start node or when it is among the category
                // 1048576 children of a 601 or 602 node, e.g. along 105, 600, 601, 603.
                switch (node.getNodeType()) {
                    // From a 105 node only the children of type 600 are visited.
                    case 105:
                        walkChildrenList(node.getChildrenByType((short) 600));
                        break;
                    case 600:
                        final short[] deviceTypes = {
                                601,
                                602
                        };
                        walkChildrenList(node.getChildrenByType(deviceTypes));
                        break;
                    case 601:
                    case 602:
                        walkChildrenList(node.getChildrenByCategory(1048576));
                        // Only 601 nodes also descend into nested 600 children, so 600, 601, 600
                        // chains are followed to any depth while a 602 node stops after its
                        // category children.
                        if (node.getNodeType() == 601){
                            walkChildrenList(node.getChildrenByType((short) 600));
                        }
                        break;
                    case 603:
                        // Each 603 node found runs its own discovery, one after another, each
                        // printing its own timing line.
                        doCcnDiscoverTable(node, true, true, true);
                        break;
                    default:
                        break;
                }
            }
        }

        try {
            MyTreeWalker walker = new MyTreeWalker();
            CoreNode node = getCurrentNode();
            // The start path is printed first so the discovery output that follows can be tied to
            // the subtree it covers.
            String baseNodePath = node.getFullPath();
            stdout.println(baseNodePath);
            stdout.println();
            // start visits the current node itself, so the walk works when started at any level of
            // the chain, down to a 603 node.
            walker.start(node);
        } catch (Exception ex) {
            stderr.println(ex.getMessage());
        }
    }
    /**
     * Runs TableDiscovery for the node, with the three flags choosing ordinary, extra and menu
     * tables, and prints how long it took. A node that is not a CoreEquipmentNode only gets an
     * error line. Any Throwable, Errors included, is caught and its trace printed to stderr, so a
     * caller walking many nodes goes on after a failure.
     */
    private void doCcnDiscoverTable(CoreNode testdriver, boolean table, boolean extra, boolean menu)  {
        if (!(testdriver instanceof CoreEquipmentNode)) {
            stderr.println("Current node must be a driver to create tables.");
            return;
        }
        try {
            UserSession userSession = testdriver.getSession().getUserSession();
            // Discovery is addressed by the node's full path and runs under the user session of
            // the node's own session, not with the node object itself.
            TableDiscovery discovery = new TableDiscovery(userSession, testdriver.getFullPath());
            final DiscoveryObserver observer = new TableDiscoveryObserver();

            // The timer starts just before discover, so the printed time covers the discovery
            // alone.
            CJTimer timer = new CJTimer();
            discovery.discover(observer, table, extra, menu);
            stdout.println("Time to discover all tables " + timer.elapsed());
        }
        catch (Throwable e) {
            stderr.println("Exception occurred while discovering tables");
            e.printStackTrace(stderr);
        }
    }
    /**
     * Discovers only ordinary tables for the current node.
     */
    private void doCCNDiscoverTables()
    {
        final CoreNode testdriver = getCurrentNode();
        doCcnDiscoverTable(testdriver, true, false, false);
    }

    /**
     * Discovers only the extra tables for the current node.
     */
    private void doCCNDiscoverExtraTables()
    {
        final CoreNode testdriver = getCurrentNode();
        doCcnDiscoverTable(testdriver, false, true, false);
    }

    /**
     * Discovers only the menu tables for the current node.
     */
    private void doCCNDiscoverMenuTables()
    {
        final CoreNode testdriver = getCurrentNode();
        doCcnDiscoverTable(testdriver, false, false, true);
    }
    /**
     * Walks from the current node like doCCNDiscoverTablesFromHere, but from each 603 node goes on
     * into children of types 604, 618 and 617 and prints each 604 or 618 node with extractData. A
     * 617 node is searched again for the same three types, so nested 617 levels are followed to
     * any depth.
     */
    private void doTableExtract() throws CJException {
        class MyTreeWalker extends TreeWalker {
            protected void process( CoreNode node ) throws Exception{

                // The cases for 105, 600, 601 and 602 repeat the descent used for table discovery,
                // so both commands reach the same 603 nodes from the same start.
                switch (node.getNodeType()) {
                    case 105:
                        walkChildrenList(node.getChildrenByType((short) 600));
                        break;
                    case 600:
                        final short[] deviceTypes = {
                                601,
                                602
                        };
                        walkChildrenList(node.getChildrenByType(deviceTypes));
                        break;
                    case 601:
                    case 602:
                        walkChildrenList(node.getChildrenByCategory(1048576));
                        if (node.getNodeType() == 601) {
                            walkChildrenList(node.getChildrenByType((short) 600));
                        }
                        break;
                    case 603:
                        // Children of a 603 node are visited in the order getChildrenByType
                        // returns them for these three types.
                        final short[] containerTypes =  {
                                604,
                                618,
                                617
                        };
                        walkChildrenList(node.getChildrenByType(containerTypes));
                        break;
                    // 604 and 618 nodes are the leaves that get printed; their children are not
                    // visited.
                    case 604:
                    case 618:
                        extractData(node);
                        break;
                    case 617:
                        // A 617 node is not printed itself; only the 604 and 618 nodes beneath it
                        // are.
                        final short[] alarmTypes =  {
                                604,
                                618,
                                617
                        };
                        walkChildrenList(node.getChildrenByType(alarmTypes));
                        break;
                    default:
                        break;
                }
            }
        }

        try {
            MyTreeWalker walker = new MyTreeWalker();
            CoreNode node = getCurrentNode();
            String baseNodePath = node.getFullPath();
            stdout.println(baseNodePath);
            stdout.println();
            walker.start(node);
        } catch (Exception ex) {
            stderr.println(ex.getMessage());
        }
    }
    /**
     * Loads the table for a node and prints a header block of name, type, instance and number,
     * then, unless it is an alarm table, one line per row of value, data type, units, limits and
     * name. Alarm tables print the header block only. A CJException from getTable reaches the
     * walker and ends the whole extraction.
     */
    private void extractData(CoreNode node) throws CJException{

        // The node is resolved to its table on each call, so every printed node gets its own
        // header block.
        CcnTable table = CcnTable.getTable(node);
        stdout.println("Name      Type Instance Number");
        stdout.println("--------- ---- -------- ------");
        stdout.println();

        stdout.print(CJIO.formatToLength(table.getName(), 9, false));
        stdout.print(' ');
        stdout.print(CJIO.formatToLength(table.getType(), 5, false));
        stdout.print(' ');
        stdout.print(CJIO.formatToLength(table.getInstance(), 8, false));
        stdout.print(' ');
        stdout.print(CJIO.formatToLength(table.getNumber(), 5, false));
        stdout.println();

        List rows = table.getRows();

        // Alarm rows carry different columns, so this layout is only used for ordinary tables.
        if(!table.isAlarmTable())
        {
            stdout.println("Value     Type Units Low    High   Name");
            stdout.println("--------- ---- ----- ------ ------ ----------");
            stdout.println();

            for(int i = 0; i < rows.size(); i++ )
            {
                CcnRow row = (CcnRow)rows.get(i);
                stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE), 9, false));
                stdout.print(' ');
                // The data type is numeric and is turned into text by concatenation with an empty
                // string before it is formatted.
                stdout.print(CJIO.formatToLength("" + row.getFormat().getDataType(), 5, true));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.get(CcnColumn.UNITS), 5, true));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.getLowLimit(), 6, false));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.getHighLimit(), 6, false));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.get(CcnColumn.NAME), 10, true));
                stdout.println();
            }
        }
    }
    
    /**
     * Prints the current node's table: a block of name, type, instance and number, then rows in
     * one of three layouts chosen by the optional next argument. With no argument it prints value
     * rows or alarm rows depending on isAlarmTable; 'format' prints each row's format details and
     * 'list' prints the list source or value list with the dependency; any other word prints an
     * error line. A CJException from getTable goes up to builtinMain.
     */
    private void doCCNTable() throws CJException
    {
        // The null default tells no argument apart from an argument, so the plain layout is chosen
        // only when nothing follows 'table'.
        String type = nextStringArg(null);

        CcnTable table = CcnTable.getTable(currentNode);

        stdout.println("Name     : " + table.getName());
        stdout.println("Type     : " + table.getType());
        stdout.println("Instance : " + table.getInstance());
        stdout.println("Number   : " + table.getNumber());
        stdout.println();

        // Rows are read once and used by whichever layout is chosen; an empty list prints only the
        // headers.
        List rows = table.getRows();
        

        if (type == null)
        {
            // Ordinary rows show description, value, units, status, force level, limits and name,
            // each cut to its column width.
            if(!table.isAlarmTable())
            {
                stdout.println("Description              Value     Units Status     F Low    High   Name");
                stdout.println("------------------------ --------- ----- ---------- - ------ ------ ----------");
                stdout.println();

                for(int i = 0; i < rows.size(); i++ )
                {
                    CcnRow row = (CcnRow)rows.get(i);
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.DESCRIPTION), 24, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE), 9, false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.UNITS), 5, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.STATUS), 10, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.FORCE_LEVEL), 1, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.getLowLimit(), 6, false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.getHighLimit(), 6, false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.NAME), 10, true));
                    stdout.println();
                }
            }
            else
            {
                // Alarm rows show the source device address, alarm type, source, level, time, date
                // and a text column.
                stdout.println("Device   Bus Elm Type  Source   Lvl       Time  Date       Text");
                stdout.println("-------- --- --- ----- -------- --------- ----- ---------- ------------------------------");
                stdout.println();

                for(int i = 0; i < rows.size(); i++ )
                {
                    CcnRow row = (CcnRow)rows.get(i);
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.DEVICE_NAME), 8, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.BUS), 3, false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.ELEMENT), 3, false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.TYPE), 5, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.SOURCE), 9, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.LEVEL), 9, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.TIME), 5, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.DATE), 10, true));
                    stdout.print(' ');
// Indexed text is also an option
                    String text = row.get(CcnColumn.CUSTOM_TEXT);
                    // The text is the first non-null of custom text, indexed text, and a built
                    // line of alarm variable, the format's set definition path and the alarm value
                    // in brackets; variable X, path P and value 5 give 'X P (5)'.
                    if(text == null)
                    {
                        text = row.get(CcnColumn.INDEXED_TEXT);
                    }
                    if(text == null)
                    {                                                                                      
                        text = row.get(CcnColumn.ALARM_VARIABLE) + " " + row.getFormat().getSetDefPath() + " (" + row.get(CcnColumn.ALARM_VALUE) + ")";
                    }
                    stdout.print(CJIO.formatToLength(text, 28, true));
                    stdout.println();
                }
            }
        }
        else
        {
            // Option words are matched ignoring case, so FORMAT and Format select the same layout.
            if (type.equalsIgnoreCase("format"))
            {
                stdout.println("Value     Type  Magnitude Precision Size  GQL Exp  / list                  ");
                stdout.println("--------- ----- --------- --------- ----- ---------------------------------");
                stdout.println();

                for(int i = 0; i < rows.size(); i++ )
                {
                    CcnRow row = (CcnRow)rows.get(i);
                    // Each row's format supplies data type, magnitude, precision, length and the
                    // list details used below.
                    CcnFormat format = row.getFormat();

                    // Alarm tables show the alarm value in the first column, other tables the
                    // point value.
                    if(table.isAlarmTable())
                        {
                        stdout.print(CJIO.formatToLength(row.get(CcnColumn.ALARM_VALUE), 9, false));
                    } else
                    {
                        stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE), 9, false));
                    }
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(Short.toString(format.getDataType()), 5, true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(Integer.toString(format.getMagnitude()), 9, false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(Integer.toString(format.getPrecision()), 9, false));
                    stdout.print(' ');
                    // Alarm tables print N/A in place of the format's length.
                    if(table.isAlarmTable())                                                                     
                    {
                        stdout.print(CJIO.formatToLength("N/A", 5, false));
                    } else
                    {                        
                        stdout.print(CJIO.formatToLength(Integer.toString(format.getLength()), 5, false));
                    }                    
                    stdout.print(' ');
                    // The last column shows the set definition path for discrete formats, a
                    // bracketed list of the definition map for data type 14, and na otherwise;
                    // discrete is tested first, so a discrete format of type 14 shows the path.
                    if(format.isDiscrete())
                    {
                        stdout.print(CJIO.formatToLength(format.getSetDefPath(), 33, true));
                    } else if (format.getDataType() == 14 )
                    {
                        // Builds '<(k1) v1,(k2) v2>' from the map in its iteration order; the
                        // closing bracket is only added after the last entry, so an empty map
                        // gives just '<'.
                        Map defList = format.getDefMap();
                        StringBuffer lst = new StringBuffer();
                        lst.append("<");
                        for(Iterator iter = defList.keySet().iterator(); iter.hasNext();)
                        {
                            String key = (String)iter.next();
                            String value = (String)defList.get(key);
                            lst.append("(" + key + ") ");
                            lst.append(value);
                            if(iter.hasNext())
                        {
                                lst.append(",");
                            }
                            else
                            {
                                lst.append(">");
                            }
                        }
                        stdout.print(CJIO.formatToLength(lst.toString(), 33, true));
                    } else
                    {
                        stdout.print(CJIO.formatToLength("na", 33, true));
                    }
                    stdout.println();
                }
            }
            else if (type.equalsIgnoreCase("list"))
            {
                // The list layout shows each row's value, the number of list entries, the list
                // itself or its source path, and the dependency.
                stdout.println("          List                                                             ");
                stdout.println("Value     Size List  or List Source                                    Dep ");
                stdout.println("--------- ---- ------------------------------------------------------ -----");
                stdout.println();
                                                                                     
                for(int i = 0; i < rows.size(); i++ )
                {
                    CcnRow row = (CcnRow)rows.get(i);
                    CcnFormat format = row.getFormat();

                    if(table.isAlarmTable())
                    {
                        stdout.print(CJIO.formatToLength(row.get(CcnColumn.ALARM_VALUE), 9, false));
                    } else
                    {
                        stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE), 9, false));
                    }
                    stdout.print(' ');

                    // The size column is 0 for discrete and non-list formats and the map's entry
                    // count for data type 14.
                    if(format.isDiscrete())
                    {
                        stdout.print(CJIO.formatToLength("0", 4, true));
                        stdout.print(' ');                                                                                                                                     
                        stdout.print(CJIO.formatToLength(format.getSetDefPath(), 55, true));
                    } else if (format.getDataType() == 14)
                        {
                        // The bracketed text is built the same way as in the format layout above.
                        Map defList = format.getDefMap();
                        stdout.print(CJIO.formatToLength("" + defList.size(), 4, true));
                        stdout.print(' ');
                        StringBuffer lst = new StringBuffer();
                        lst.append("<");
                        for(Iterator iter = defList.keySet().iterator(); iter.hasNext();)
                        {
                            String key = (String)iter.next();
                            String value = (String)defList.get(key);
                            lst.append("(" + key + ") ");
                            lst.append(value);
                            if(iter.hasNext())
                            {
                                lst.append(",");
                            }
                            else
                            {
                                lst.append(">");
                            }
                        }
                        // The list text is printed in pieces starting every 55 characters through
                        // formatToLength at width 55: for a 120-character list, length/55 is 2, so
                        // j runs 0 to 2 and the pieces start at 0, 55 and 110. Each piece runs to
                        // the end of the text, and a piece longer than 55 is followed by a new
                        // line indented by 15 spaces.
                        String org = lst.toString();
                        int length = org.length();
                        for(int j = 0; j <= length/55; j++)
                        {
                            String tmp = org.substring(j * 55, length);
                            stdout.print(CJIO.formatToLength(tmp, 55, true));
                            if(tmp.length()>55)
                            {
                                stdout.println();
                                stdout.print(CJIO.formatToLength("", 15 , true));
                            }
                        }
                    } else
                    {
                        stdout.print(CJIO.formatToLength("0", 4, true));
                        stdout.print(' ');
                        stdout.print(CJIO.formatToLength("na", 55, true));
                    }
                    stdout.print(' ');
                    // The dependency is turned into text by concatenation with an empty string.
                    stdout.print(CJIO.formatToLength("" + format.getDependency(), 4, true));
                    stdout.println();
                }
            }
            else
            {
                stdout.println(type + " is not a valid table type option.");
            }
        }
        // A blank line ends every layout, including the invalid-option message.
        stdout.println();
    }

    /**
     * Returns the child named network<number> of the current node's site as seen in noFDSSession,
     * creating it from the new_network prototype when absent; networkNumber 3 looks for network3.
     * A new node gets display name 'Network 3' and its network number attribute, is recorded in
     * the audit log and committed; an existing node is returned with no commit.
     */
    private CoreNode findOrMakeNetworkNode(int networkNumber) throws CJException
    {
        final CoreNode site = noFDSSession.getCorrespondingCoreNode(currentNode.findMySite());
        
        if(site.hasChild("network" + networkNumber))
        {
            // The node is reached through an expression on the same name that hasChild tested.
            final CoreNode network = site.evalToNode("network" + networkNumber);
            return network;
        }
        
        final CoreNode network = makeNode(site, "/defs/master/carrier/new_network", "network" + networkNumber, "Network " + networkNumber);

        // The attribute holds the number as decimal text.
        network.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(networkNumber));

        auditLog.addDetail(network.getFullPath() + " added");

        // Committing here stores the new network before any device is created under it.
        noFDSSession.commit();
        return network;
    }
    
    /**
     * Finds or creates device<deviceNumber> under the network from findOrMakeNetworkNode, which
     * may itself create and commit the network. A new device is cloned from the router prototype
     * when type is 1 and from the plain device prototype otherwise, then gets its instance number,
     * MAC address text and driver definition. noFDSSession is committed in both cases, and the
     * current node's session is then given the device and committed too.
     */
    private CoreNode findOrMakeDeviceNode(int networkNumber, int deviceNumber, byte[] macAddress, int type) throws CJException
    {
        final CoreNode network = findOrMakeNetworkNode(networkNumber);
        
        final CoreNode device;
        if(network.hasChild("device" + deviceNumber))
        {
            device = network.evalToNode("device" + deviceNumber);
        }
        else
        {
            if(type == 1)
            {
                device = makeNode(network, "/defs/master/carrier/new_device_router", "device" + deviceNumber, "Device " + deviceNumber);
            }
            else
            {
                device = makeNode(network, "/defs/master/carrier/new_device", "device" + deviceNumber, "Device " + deviceNumber);
            }
            // The instance number is stored as decimal text and the MAC address bytes as the
            // string form from CoreOctetStringNode.
            device.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(deviceNumber));
            device.setAttribute(CoreNode.MAC_ADDRESS, CoreOctetStringNode.byteArrayToString(macAddress));

            // The driver child is switched to the latest driver definition named by the device,
            // with audit on the root session disabled around that call and enabled again
            // afterwards.
            String realDriverName = ((CoreHWDevice)device).getLatestDriverDefinition();
            CoreBACnetEquipmentNode driver = (CoreBACnetEquipmentNode)device.getChild("driver");
            CoreDataSession.getRootSession().setAuditEnabled(false);
            driver.setDefinition(realDriverName);
            CoreDataSession.getRootSession().setAuditEnabled(true);

            // Only newly created devices are recorded in the audit log; an existing device adds no
            // detail.
            auditLog.addDetail(device.getFullPath() + " added");
        }

        noFDSSession.commit();

        getCurrentNode().getSession().getCorrespondingCoreNode(device);
        getCurrentNode().getSession().commit();

        return device;
    }
    
    /**
     * Resolves a path expression relative to a node; tryToGetNode wraps it.
     */
    private CoreNode getNode(CoreNode relativeTo, String path) throws CoreExpressionException
    {
        return relativeTo.evalToNode(path);
    }
    
    /**
     * Returns null in place of a CJException from the lookup, so callers test for null instead of
     * catching.
     */
    private CoreNode tryToGetNode(CoreNode relativeTo, String path)
    {
        try
        {
            return getNode(relativeTo, path);
        }
        catch(CJException ex)
        {
            return null;
        }
    }
    
    /**
     * Clones the prototype found at prototypePath, resolved from parent, as a child of parent
     * named referenceName, and sets its display name unless displayName is null.
     */
    private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName, String displayName) throws CoreExpressionException, CJDataValueException
    {
        final CoreNode prototype = parent.evalToNode(prototypePath);
        final CoreNode child = prototype.clone(parent, referenceName);
        if(displayName != null)
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        return child;
    }

    /**
     * Builds a Discovery from four integer arguments, each defaulting as shown, with the site's
     * network connection, and prints the reference path, display name and display path of each
     * integrator in the returned map. Lookup and connection failures print their trace with
     * printStackTrace, which writes to the JVM's standard error, not the shell's stderr.
     */
    private void getIntegrators() {
        try {
            Connection conn = getConnection();

            // Java evaluates the arguments left to right, so the first number typed becomes the
            // first constructor argument.
            Discovery d = new Discovery(nextIntArg(75),nextIntArg(75),nextIntArg(1),nextIntArg(3),conn,getCurrentNode().getSession().getUserSession(),false);
            Map integrators = d.getIvuIntegrators();
            Iterator it = integrators.keySet().iterator();
            while(it.hasNext()) {
                String refPath = (String) it.next();
                // Each map value is a DisplayNameInfo keyed by the integrator's reference path.
                Discovery.DisplayNameInfo dInfo = (Discovery.DisplayNameInfo)integrators.get(refPath);
                stdout.println("RefPath: " + refPath + ", Display Name: " + dInfo.displayName + ", Display Path: " + dInfo.displayNamePath);

            }
        } catch(CoreNotFoundException e) {
           e.printStackTrace();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Finds the child of type 600 under the current node's site and asks ConnectionManager for its
     * connection; getIntegrators, findAssignedDevices and testCViewDeviceDiscovery all connect
     * this way.
     */
    private Connection getConnection() throws CoreNotFoundException, ConnectionException {
            CoreNode site = getCurrentNode().findMySite();
            CoreNode crNetwork = site.getChildByType((short) 600);
            Connection conn = ConnectionManager.getConnection(crNetwork);
        return conn;
    }
    /**
     * Builds a CVuDiscovery over two fixed address ranges without keeping it, then prints the
     * address of each device returned by CvuDiscoveryUtility.findAssigned.
     */
    private void findAssignedDevices() {
        try {
           Connection conn = getConnection();
            List<AddressRange> addresses = new ArrayList<>();
            // The two ranges are the same as in testCViewDeviceDiscovery, so both commands cover
            // the same addresses.
            AddressRange range1 = new AddressRange(75, 77, 1, 2);
            AddressRange range2 = new AddressRange(76, 76, 91, 92);
            addresses.add(range1);
            addresses.add(range2);
            new CVuDiscovery(addresses, conn, getCurrentNode().getSession().getUserSession(), -1L, true);
            List<DiscoveredDevice> assignedDevices = CvuDiscoveryUtility.findAssigned();
            for(DiscoveredDevice bean: assignedDevices ) {
                stdout.println("Found assigned CCN device with address " + bean.addressToString());
            }
        } catch (CJException e) {
           e.printStackTrace();
        }
    }
    /**
     * Runs device discovery over two fixed address ranges with a DeviceObserver, starting the
     * equipment builder before and shutting it down after, even when discover throws. With
     * autoCreateNew fixed to true only the second branch runs and prints the state of each
     * collected device. The first branch shows how applyChanges turns existing integrator devices
     * into table-only devices, existing table devices into deletions, and new devices into table
     * or integrator devices.
     */
    private void testCViewDeviceDiscovery() {
        try {
            Connection conn = getConnection();
           boolean autoCreateNew = true;
           List<AddressRange> addresses = new ArrayList<>();
           AddressRange range1 = new AddressRange(75, 77, 1, 2);
           AddressRange range2 = new AddressRange(76, 76, 91, 92);
            addresses.add(range1);
            addresses.add(range2);
            // The discovery runs under the user session of the current node's session and is given
            // -1L and true as its last two settings.
            CVuDiscovery discovery = new CVuDiscovery(addresses, conn, getCurrentNode().getSession().getUserSession(), -1L, true);
            final DiscoveryObserver observer = new DeviceObserver();
            observer.skipElement(75, 2);
            // the Equipment Builder makes each controller's equipment: started and shut down
            // around discovery, as the discovery page would while it is open
            CVuDiscovery.startUpEquipmentBuilder();
            try {
                discovery.discover(observer);
            } finally {
                CVuDiscovery.shutdownEquipmentBuilder();
            }
            // The cast holds because the observer was created as a DeviceObserver above; the list
            // holds each DiscoveredDevice passed to update, in arrival order.
            List myBeans = ((DeviceObserver) observer).getBeans();
            if (!autoCreateNew) {
                Iterator it = myBeans.iterator();
                while (it.hasNext()) {
                    DiscoveredDevice bean = (DiscoveredDevice)it.next();
                    // state 1 = existing, usage 1 = integrator, 0 = tables, 2 = none
                    if (bean.getState() == DiscoveredDevice.EXISTING) {
                        if (bean.getUsage() == DiscoveredDevice.USE_FOR_INTEGRATOR) {
                            stdout.println("Changing bean " + bean.addressToString() + "from use_integrator to use_tables.");
                            // The usage is changed on the bean first and then pushed through
                            // applyChanges, which reports back to the same observer.
                            bean.setUsage(DiscoveredDevice.USE_FOR_TABLES);
                            discovery.applyChanges(bean, observer);
                            stdout.println("Device " + bean.addressToString() + " should be changed to have tables only");
                        } else if (bean.getUsage() == DiscoveredDevice.USE_FOR_TABLES) {
                            stdout.println("Changing bean " + bean.addressToString() + " from use_tables for delete.");
                            bean.setUsage(DiscoveredDevice.USE_DELETE);
                            discovery.applyChanges(bean, observer);
                            stdout.println("Device " + bean.addressToString() + " should be deleted from database");
                        }
                    } else if (bean.getState() == DiscoveredDevice.NEW)  {
                        // An empty default equipment definition means the new device is created
                        // for tables only; any other value creates it with equipment under the
                        // geographic tree and the #ivuintegrator integrator.
                        if (bean.getDefaultEquDef().equals(""))  {
                            stdout.println("Setting bean " + bean.addressToString() + " for create for_tables.");
                            bean.setUsage(DiscoveredDevice.USE_FOR_TABLES);
                            discovery.applyChanges(bean, observer);
                            stdout.println("Device " + bean.addressToString() + " should be created without equipment");
                        } else {
                            stdout.println("Setting bean " + bean.addressToString() + " to create for_integrator");
                            bean.setGeoGqlLoc("/trees/geographic");
                            bean.setEquDef(bean.getEquDef());
                            bean.setIvuIntegrator("#ivuintegrator");
                            bean.setUsage(DiscoveredDevice.USE_FOR_INTEGRATOR);
                            discovery.applyChanges(bean, observer);
                            stdout.println("Device " + bean.addressToString() + " should be created with equipment");
                        }

                    }
                }
            } else {
                Iterator it = myBeans.iterator();
                while (it.hasNext()) {
                    DiscoveredDevice bean = (DiscoveredDevice)it.next();
                    if (bean.getState() == DiscoveredDevice.EXISTING) {
                        stdout.println("Device " + bean.addressToString() + " is in state EXISTING");
                    } else if (bean.getState() == DiscoveredDevice.MISMATCH ) {
                        stdout.println("Device " + bean.addressToString() + " is in state MODEL_MISMATCH");
                    } else if (bean.getState() == DiscoveredDevice.NO_COMM) {
                        stdout.println("Device " + bean.addressToString() + " is in state NO_COMM");
                    } else {
                        stdout.println("Oops - state of device " + bean.addressToString() + " is UNPLANNED");
                    }
                }
            }
        } catch (CJException e) {
                 e.printStackTrace();
            stdout.println(e.getMessage());
        }
       }
    /**
     * Deletes the device behind the current node through CcnUtility.deleteDevice when its type
     * code is 207; any other node only gets a message.
     */
    private void deleteDeviceInTree(){
        if (currentNode.getNodeType() == 207) {
            try {
                CcnUtility.deleteDevice((CoreEquipmentNode)currentNode);
            } catch (CJException e) {
                stderr.println(e.getMessage());
            }
        } else {
            stdout.println("Location node has to be Bacnet equipment");
        }
    }
    /**
     * Observer for device discovery that prints each event and keeps every found DiscoveredDevice
     * for the caller. absTime sets lastRegisteredTime at start, and each relativeTime call returns
     * the milliseconds since the previous call and resets it, so the printed numbers are gaps
     * between events, not totals.
     */
    private class DeviceObserver implements DiscoveryObserver {
        /**
         * Set in start; complete measures the whole run from it.
         */
        long startTime = 0L;
        long lastRegisteredTime;
        /**
         * Counts attempts, not found devices, so the number printed by complete includes attempts
         * that failed.
         */
        int beanCount = 0;

        /**
         * Filled only by update and handed out whole by getBeans.
         */
        private List beans = new ArrayList<>();

        public void start() {
            this.startTime = System.currentTimeMillis();
            stdout.println("Started discovering devices at " + absTime());
        }

        public void attempt(Object status) {
            beanCount++;
            // The gap is thrown away here; the call only moves lastRegisteredTime so the next
            // update or failure reports the time since this attempt.
            relativeTime();
            stdout.println("Attempting to discover device " + status);
        }

        public void update(Object changedSubject) throws CJException {
            // The subject is cast to DiscoveredDevice, so any other type passed in throws
            // ClassCastException.
            DiscoveredDevice bean = (DiscoveredDevice) changedSubject;
            stdout.println("Found device " + bean.addressToString() + " after " + relativeTime() + " ms.");
            this.beans.add(bean);
        }

        public void updateOnApplyChanges(String msg, Object changedSubject) throws CJException {}

        /**
         * Prints the time since the last event and the message, but not the address that failed.
         */
        public void failed(Object address, String message) {
            stdout.println("Failed after: " + relativeTime() + " ms. " + message);
        }

        /**
         * Total time is measured from startTime, not from the last event.
         */
        public void complete() {
            stdout.println("Completed discovering devices. Spent " + (System.currentTimeMillis() - startTime) + " ms discovering " + beanCount + " devices.");
        }

        public void notifyUser(String msg, Object[] args, boolean isKey) {}

        public void notifyOfReachingLimit(CcnAddress addr, SystemLimitsCheckResult limitsResults) {
            stdout.println("Limit reached at device " + addr);
        }

        public void reportProgress(int total, int complete) {
            stdout.println("Total to discover: " + total + " Discovered: " + complete);
        }

        /**
         * Table discovery started for a device reports through a fresh TableDiscoveryObserver, so
         * its lines mix into the device output.
         */
        public DiscoveryObserver startTableDiscovery(Object device) {
            return new TableDiscoveryObserver();
        }

        public void skipBus(int busNumber) {
        }

        public void skipElement(int busNumber, int elementNumber) {
        }

        public void skippedDevice(Object address) {
        }

        public int getEntireBus() {
            return -1;
        }

        public int[] getDeviceAddress() {
            return new int[0];
        }

        /**
         * Cancellation follows the shell's interrupt and quit flags, so either signal stops
         * discovery wherever it polls this method.
         */
        public boolean hasCancelled() {
            return (sigint || sigquit);
        }

        public void operationHasBeenCanceled() {

            stdout.println("Operation has been cancelled by user");
        }

        /**
         * Besides returning the wall-clock text, this sets lastRegisteredTime, so the first
         * relativeTime call measures from the start of discovery.
         */
        private String absTime() {
            lastRegisteredTime = System.currentTimeMillis();
            return new Date().toString();
        }

        private long relativeTime() {
            final long curTime = System.currentTimeMillis();
            final long delta = curTime - lastRegisteredTime;
            lastRegisteredTime = curTime;
            return delta;
        }
        public List getBeans() {
            return this.beans;
        }
    }
    /**
     * Observer for table discovery that prints its start, each attempt, each table found and
     * completion; failures, limits, progress and skip calls are ignored, and startTableDiscovery
     * returns null, so it never starts a nested observer.
     */
    private class TableDiscoveryObserver implements DiscoveryObserver {
        public void start() {
            stdout.println("Started discovering tables");
        }

       public void attempt(Object status) {
           stdout.println("Attempting to discover table " + status);
        }

        public void update(Object changedSubject) throws CJException {
            stdout.println("Found table " + changedSubject);
        }

        public void updateOnApplyChanges(String msg, Object changedSubject) throws CJException {

        }

        public void failed(Object address, String message) {
        }

        public void complete() {
            stdout.println("Completed discovering tables");
        }

        public void notifyUser(String msg, Object[] args, boolean isKey) {}

        public void notifyOfReachingLimit(CcnAddress addr, SystemLimitsCheckResult limitsResults) {}

        public void reportProgress(int total, int complete) {}

        public DiscoveryObserver startTableDiscovery(Object device) {
            return null;
        }

        public void skipBus(int busNumber) {
        }

        public void skipElement(int busNumber, int elementNumber) {
        }

        public void skippedDevice(Object address) {
        }

        public int getEntireBus() {
            return -1;
        }

        public int[] getDeviceAddress() {
            return new int[0];
        }

        /**
         * Uses the same interrupt and quit flags as DeviceObserver, so one signal stops device and
         * table discovery alike.
         */
        public boolean hasCancelled() {
            return (sigint || sigquit);
        }

        public void operationHasBeenCanceled() {

            stdout.println("Operation has been cancelled by user");
        }
    }
}
