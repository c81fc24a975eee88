package com.callazo.green.core.tools;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.hierserv.HSServers;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The AutoBuilder's command line behind the licence check: a system exported to a zip library
 * (.autolib) and a new system built from it, with the system's network tree site and its BACnet
 * network (made from the templates new systems carry, as discovery and the copy and paste make
 * them), a child hierarchical server's library, and a library that is no zip refused.
 */
public class AutoBuilderLibraryTest
{
    /**
     * The test install directory. It is shared by every test here and holds the exported
     * libraries.
     */
    private static File dir;

    @BeforeClass
    public static void makeSystem() throws Exception
    {
        dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("autosrc", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "autosrc");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // A nested, renamed area, so the build must keep both the display name and the child.
            CoreNode floor = session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("AREA"), "floor1");
            floor.setDisplayName("Floor One");
            floor.createChild(NodeType.toNodeType("AREA"), "room1");
            CoreNode net = session.getExpectedNode("$net");
            // The site is cloned from the discovery template under $net, as discovery makes one.
            // Its display name, time zone and time sync setting are all checked in the built
            // system.
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(net, "plant");
            site.setDisplayName("Plant");
            site.setTimeZone("Europe/Berlin", false);
            site.getChild("enable_timesync").setValueString("false");
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            // Network number 7 is read back from the built system's ipnet.
            network.setAttribute(CoreNode.NETWORK_NUMBER, "7");
            session.commit();
        }
        finally
        {
            session.close();
            // Closed even on failure, so each test's export runs against a closed autosrc.
            CoreDatabaseServer.close();
        }
    }

    @After
    public void closeSystem()
    {
        // Closes whatever a test left open, including after a failed assertion, so the next test
        // can open another system.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void exportThenBuildNewSystem() throws Exception
    {
        File library = new File(dir, "autosrc.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:autosrc", "-autolib:" + library}));
        // A zero-length library would mean the export wrote nothing.
        assertTrue(library.length() > 0);

        assertTrue(AutoBuilderLibraries.buildWithDbprop(library, "autodst"));

        // Selects the built system for openForServer.
        CJProduct.setProperty("system_directory", "autodst");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode floor = session.getExpectedNode("$geo/site/floor1");
            // Both facts are joined into one string, so a failure shows them together.
            assertEquals("Floor One/true", floor.getDisplayName() + "/" + floor.hasChild("room1"));
            // the library's network site, with its time zone, time sync setting and network
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("$net/plant");
            assertEquals("Plant Europe/Berlin false", site.getDisplayName() + " " + site.getTimeZone() + " "
                    + site.getChild("enable_timesync").getValueString());
            assertEquals("7", site.getChild("ipnet").getAttribute(CoreNode.NETWORK_NUMBER));
        }
        finally
        {
            session.close();
        }
    }

    /**
     * A child hierarchical server's library (its geographic tree a hierarchical server tree whose
     * one area is the system location, with a navigation link to its parent) builds a new system
     * that is a child again, and the link arrives.
     */
    @Test
    public void childServersLibraryKeepsItsNavigationLinks() throws Exception
    {
        HSServers.openSystem("childsrc", "child");
        // Sets the parent server's address. The navigation link below points at the server list's
        // parent entry.
        HSServers.setParent("127.0.0.1:9443");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.getExpectedNode("/defs/core/new_nav").clone(session.getSystemLocation(), "up")
                    .setCoreNodeAttribute(CoreNode.HSVALUE, session.getExpectedNode("/trees/config/serverlist/parent"));
            session.commit();
        }
        finally
        {
            session.close();
        }
        // Closes childsrc before it is exported.
        ServiceTestSystems.close();

        File library = new File(dir, "childsrc.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:childsrc", "-autolib:" + library}));
        assertTrue(AutoBuilderLibraries.buildWithDbprop(library, "childdst"));
        CJProduct.setProperty("system_directory", "childdst");
        CoreDatabaseServer.openForServer();
        session = CoreDataSession.open();
        try
        {
            assertTrue(HSUtil.isChildHS(session));
            CoreNode link = session.getSystemLocation().getChild("up");
            assertEquals("HS-NAVIGATION-LINK 127.0.0.1:9443", NodeType.toString(link.getNodeType()) + " "
                    + link.getCoreNodeAttribute(CoreNode.HSVALUE).getChild("address").getValueString());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void libraryThatIsNoZipIsRefused() throws Exception
    {
        File library = new File(dir, "broken.autolib");
        try (OutputStream out = new FileOutputStream(library))
        {
            out.write("not a zip library".getBytes("ISO-8859-1"));
        }
        // Uses -dbtype: in place of a -dbprop: file. The refusal shows as doWork returning false,
        // not as an exception.
        assertFalse(AutoBuilder.doWork(new String[]{"-system:brokendst", "-autolib:" + library, "-dbtype:HSQL"}));
    }
}
