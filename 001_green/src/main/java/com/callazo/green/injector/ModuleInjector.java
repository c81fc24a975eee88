/*
 * Runs a standalone injector that loads a clipping into a newly created internal database and
 * starts field communications over an Rnet connection. main may record a clipping file from the
 * command line, then starts the core; inject opens that clipping in the UI and builds it. go runs
 * its steps in a fixed order: create and open the database, apply defaults and the clipping, bind
 * the single top-level network to an Rnet connection, then start FIELDCOMM. close commits and
 * shuts the database down, and the static clipper is state shared by every step.
 */
package com.callazo.green.injector;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ModuleInjector {
    /**
     * Shared clipping state: inject checks its fragmentDoc, initDatabaseDefaults reads
     * unitaryObjectNames, and go applies it.
     */
    static ClippingHelper clipper = new ClippingHelper();
    /**
     * Set only by main when exactly one argument is given; otherwise it stays null and inject
     * opens nothing.
     */
    public static File cmdLineClipping = null;

    /**
     * One name serves the system and all four of its databases.
     */
    private static final String DBNAME = "injector";
    public static void main(String[] args) {
        // Any other argument count starts the core without a preselected clipping; a missing file
        // returns before the core starts.
        if(args.length == 1) {
            cmdLineClipping = new File(args[0]);
            if(!cmdLineClipping.exists()) {
                System.err.println("File \"" + args[0] + "\" does not exist");
                return;
            }
        }
        String[] coreArgs = {"INJECTOR"};
        Core.start(coreArgs, null);
    }

    public static void inject() {
        InjectorUI panel = new InjectorUI();
        // A command-line clipping is opened at once, and the build runs only when opening it read
        // the clipping's fragment (a zip without the sysfrag entry still leaves a library).
        if(cmdLineClipping != null) {
            panel.doFileopen(cmdLineClipping);
            if(clipper.fragmentDoc != null)
                panel.doBuild();
        }
    }

    /**
     * Returns true only when every step succeeds, and the order matters: defaults and clipping
     * need the open database, and setupRnet checks the networks and devices the clipping added.
     * Any caught exception is shown in the UI output and yields false, so FIELDCOMM is not
     * started.
     */
    public static boolean go() {
        try {
            InjectorUI.outputText("Creating internal database");
            createDatabase();
            initDatabaseDefaults();
            InjectorUI.outputText("Applying data");
            clipper.applyClipping();
            setupRnet();
            InjectorUI.outputText("Starting communications");
            Core.startSubsystem("FIELDCOMM");
            return true;
        } catch(CoreDatabaseException e) {
            InjectorUI.outputText(e.getMessage());
        } catch (LibraryInvalidException e) {
            InjectorUI.outputText(e.getMessage());
        } catch (PasteException e) {
            InjectorUI.outputText(e.getMessage());
        } catch (CoreExpressionException e) {
            InjectorUI.outputText(e.getMessage());
        } catch (CJException e) {
            InjectorUI.outputText(e.getMessage());
        }
        return false;
    }

    public static void close() {
        // Does nothing when no database is available, for example before go or after
        // createDatabase failed; communications stop before the final commit and close.
        if(CoreDatabaseServer.isDatabaseAvailable()) {
            Core.stopSubsystem("FIELDCOMM");
            CoreDataSession.getRootSession().commitRootToDB();
            CoreDatabaseServer.close();
        }
    }

    private static void createDatabase() throws CoreDatabaseException {
        DBInfo.Set dbSet = new DBInfo.Set();
        // The database type follows the OS: HSQL on Linux, Access elsewhere, where the
        // connection-string getters take an extra true argument.
        if(CJProduct.isOsLinux()) {
            // hardwired for hsqldb
            String newType = "HSQL";
            dbSet.coreDb = new DBInfo(newType, CoreDatabaseServer.getCoreDatabaseCS(newType), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
            dbSet.eventDb = new DBInfo(newType, CoreDatabaseServer.getEventDatabaseCS(newType), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
            dbSet.trendDb = new DBInfo(newType, CoreDatabaseServer.getTrendDatabaseCS(newType), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
            dbSet.auditDb = new DBInfo(newType, CoreDatabaseServer.getAuditDatabaseCS(newType), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
        } else {
            // hardwired for ACCESS
            String newType = "Access";
            dbSet.coreDb = new DBInfo(newType, CoreDatabaseServer.getCoreDatabaseCS(newType, true), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
            dbSet.eventDb = new DBInfo(newType, CoreDatabaseServer.getEventDatabaseCS(newType, true), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
            dbSet.trendDb = new DBInfo(newType, CoreDatabaseServer.getTrendDatabaseCS(newType, true), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
            dbSet.auditDb = new DBInfo(newType, CoreDatabaseServer.getAuditDatabaseCS(newType, true), CoreDatabaseServer.getDatabaseDriver(newType), DBNAME);
        }

        // The system is built from renewdb.xml in the product XML directory, and must be created
        // before it is opened in tools mode.
        CoreDatabaseServer.createSystem(DBNAME, new File(CJProduct.xmlfilesDir, "renewdb.xml"), true, dbSet, null);
        CoreDatabaseServer.open(DBNAME, true, true, CoreDatabaseServer.TOOLS_MODE);
    }

    private static void initDatabaseDefaults() throws CJException {
        CoreDataSession session =  null;
        try {
            // The finally block closes the session even when the lookup or commit throws.
            session = CoreDataSession.open(5);
            session.getExpectedNode("/trees/config/system/unitary_object_names").asBoolean().setValue(clipper.unitaryObjectNames);
            session.commit();
        } finally {
            if(session != null)
                session.close();
        }
    }


    /**
     * Throws CJException unless the clipping gave exactly one top-level network and exactly one
     * device, then binds that network to an Rnet connection. The root commit after the session
     * commit writes the change to the database.
     */
    private static void setupRnet() throws CJException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(5);
            // Time zones are set before the checks, so they are committed only if both checks
            // pass.
            setTimeZone(session);

            List topLevelNetworks = CoreNetwork.findTopLevelNetworks(session);
            if(topLevelNetworks.size() != 1)
                throw new CJException("Clipping must contain exactly one top level network for the Rnet connection");
            CoreNetwork topLevelNetwork = (CoreNetwork)topLevelNetworks.get(0);

            List devices = CoreHWDevice.getAllDevices(session);
            if(devices.size() != 1)
                throw new CJException("Clipping must containt exactly one device");

            setRnetConnection(topLevelNetwork);
            session.commit();
            CoreDataSession.getRootSession().commitRootToDB();
        } finally {
            if(session != null)
                session.close();
        }
    }

    private static void setTimeZone(CoreDataSession session) {
        // 105 is the site node type
        List sites = session.selectNodesByType((short) 105);
        Iterator iterator = sites.iterator();
        while(iterator.hasNext()) {
            CoreSiteNode siteNode = (CoreSiteNode)iterator.next();
            // Every site gets the same id, derived from the display name of the JVM default time
            // zone.
            siteNode.setTimeZone(CJTimeZone.getTZId(TimeZone.getDefault().getDisplayName()), false);
        }
    }

    /**
     * Reuses the first BACNET_RNET connection, or clones the definition under a unique reference
     * name and sets its KEY to its new path. The UI-selected port goes into portname and the
     * network's connection child targets it. A CJException here is logged rather than thrown, so
     * setupRnet still commits.
     */
    private static void setRnetConnection(CoreNetwork topLevelNetwork) {
        CoreDataSession session = topLevelNetwork.getSession();
        CoreNode tildeConn = topLevelNetwork.getExpectedChild(RefName.CONNECTION);
        // use an existing rnet connection, or clone one from the defs
        ConnectionType defaultType = ConnectionType.BACNET_RNET;
        try {
            CoreNode myConnNode = ConnectionManager.findFirstConnectionOfType(defaultType, session);
            if(myConnNode == null) {
                String clonePath = "/defs/core/connectionclones/bacnetrnet";
                CoreNode cloneSrc = session.getExpectedNode(clonePath);
                CoreNode parent = session.getExpectedNode("/trees/config/connections");
                myConnNode = cloneSrc.clone(parent, parent.makeUniqueRefName(cloneSrc.getReferenceName()));
                myConnNode.setAttribute(CoreNode.KEY, myConnNode.getPath());
            }
            String port = InjectorUI.getSelectedPort();
            myConnNode.getChild("portname").setValueString(port);
            tildeConn.setCoreNodeAttribute(CoreNode.TARGET, myConnNode);
        } catch(CJException e) {
            String msg = "Cannot init default connection for " + topLevelNetwork;
            CJProduct.logFault(msg, e);
        }
    }
}
