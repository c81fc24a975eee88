package com.callazo.green.core.tools;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The AutoBuilder's command line behind the licence check: a system exported to a zip library
 * (.autolib) and a new system built from it, with the system's network tree site and its BACnet
 * network (made from the templates new systems carry, as discovery and the copy and paste make
 * them), and a library that is no zip refused.
 */
public class AutoBuilderLibraryTest
{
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
            CoreNode floor = session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("AREA"), "floor1");
            floor.setDisplayName("Floor One");
            floor.createChild(NodeType.toNodeType("AREA"), "room1");
            CoreNode net = session.getExpectedNode("$net");
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(net, "plant");
            site.setDisplayName("Plant");
            site.setTimeZone("Europe/Berlin", false);
            site.getChild("enable_timesync").setValueString("false");
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "7");
            session.commit();
        }
        finally
        {
            session.close();
            CoreDatabaseServer.close();
        }
    }

    @After
    public void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void exportThenBuildNewSystem() throws Exception
    {
        File library = new File(dir, "autosrc.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:autosrc", "-autolib:" + library}));
        assertTrue(library.length() > 0);

        assertTrue(AutoBuilderLibraries.buildWithDbprop(library, "autodst"));

        CJProduct.setProperty("system_directory", "autodst");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open();
        try
        {
            // the new system has renewdb's own site; the library's site is pasted beside it
            List<String> found = new ArrayList<String>();
            for (Object site : session.getExpectedNode("$geo").getChildren())
                if (((CoreNode) site).hasChild("floor1"))
                {
                    CoreNode floor = ((CoreNode) site).getChild("floor1");
                    found.add(floor.getDisplayName() + "/" + floor.hasChild("room1"));
                }
            assertEquals("[Floor One/true]", found.toString());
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

    @Test
    public void libraryThatIsNoZipIsRefused() throws Exception
    {
        File library = new File(dir, "broken.autolib");
        try (OutputStream out = new FileOutputStream(library))
        {
            out.write("not a zip library".getBytes("ISO-8859-1"));
        }
        assertFalse(AutoBuilder.doWork(new String[]{"-system:brokendst", "-autolib:" + library, "-dbtype:HSQL"}));
    }
}
