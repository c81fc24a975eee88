package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.tools.AutoBuilder;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A connection of every kind of ConnectionType but the built-in No Connect, each cloned from the
 * template new systems carry (as a network's default connection is, CoreNetwork), and a modem
 * cloned from the modem template (as ProxyModem's paste does), are copied to an AutoBuilder library
 * with the system and pasted into a new system, where each comes back from its template with the
 * values it was given, and the modem manager finds the modem.
 */
public class ConnectionKindsLibraryTest
{
    /**
     * There are twelve kinds, every ConnectionType except No Connect. The index of each kind also
     * seeds its tuning values below.
     */
    static final ConnectionType[] KINDS = {ConnectionType.BACNET_IP, ConnectionType.BACNET_ARCNET, ConnectionType.BACNET_EXTERNAL_DIALOUT,
            ConnectionType.BACNET_RNET, ConnectionType.BACNET_SERIAL, ConnectionType.BACNET_INTERNAL_DIALOUT, ConnectionType.BACNET_INTERNAL_DIALIN,
            ConnectionType.CMNET_IP, ConnectionType.CMNET_SERIAL, ConnectionType.CMNET_INTERNAL_DIALOUT, ConnectionType.CMNET_INTERNAL_DIALIN,
            ConnectionType.CCN_IP};

    @After
    public void closeSystem()
    {
        // The modem manager is shut down even if the test fails, before the database is closed.
        ModemManager.shutdown();
        // The database may already be closed, either by the test's own finally or because opening
        // it failed.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void everyKindAndAModemGoThroughALibraryIntoANewSystem() throws Exception
    {
        File dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("connsrc", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // The system_directory property decides which system openForServer opens: connsrc here,
        // conndst later.
        CJProduct.setProperty("system_directory", "connsrc");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode connections = session.getExpectedNode("/trees/config/connections");
            for (int i = 0; i < KINDS.length; i++)
            {
                CoreNode template = session.getExpectedNode(KINDS[i].getCloneSource());
                // The clone is later read back under "/trees/config/connections/" plus the kind,
                // so the unique name must come out as that.
                CoreNode conn = template.clone(connections, connections.makeUniqueRefName(template.getReferenceName()));
                conn.setAttribute(CoreNode.KEY, conn.getFullPath());
                conn.setDisplayName("Conn " + i);
                // each tuning parameter a value of its own, which the copy carries for every kind
                for (CoreNode tuning : conn.getChild("tuningparams").getChildren())
                    tuning.setValueString(Integer.toString(1000 * i + tuning.getSort()));
            }
            CoreNode modems = session.getExpectedNode("/trees/config/modemconfiguration");
            CoreNode modem = session.getExpectedNode("/defs/core/modemclone/modem").clone(modems, "modem1");
            modem.setDisplayName("Office modem");
            modem.getChild("portname").setValueString("/dev/ttyS1");
            modem.getChild("dialprefix").setValueString("ATDP");
            modem.getChild("resetstring").setValueString("AT&F");
            session.commit();
        }
        finally
        {
            session.close();
            // The source system is closed before AutoBuilder exports it.
            CoreDatabaseServer.close();
        }

        File library = new File(dir, "connsrc.autolib");
        // The first call exports connsrc to the library; the second builds conndst from it on
        // HSQL.
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:connsrc", "-autolib:" + library}));
        assertTrue(AutoBuilder.doWork(new String[]{"-system:conndst", "-autolib:" + library, "-dbtype:HSQL"}));

        CJProduct.setProperty("system_directory", "conndst");
        CoreDatabaseServer.openForServer();
        // This session is opened without OPEN_WRITABLE because it only reads.
        session = CoreDataSession.open();
        try
        {
            for (int i = 0; i < KINDS.length; i++)
            {
                CoreNode conn = session.getExpectedNode("/trees/config/connections/" + KINDS[i]);
                // DEFINITION must still name the kind's template after the paste.
                assertEquals(KINDS[i].getCloneSource(), conn.getAttribute(CoreNode.DEFINITION));
                assertEquals("Conn " + i, conn.getDisplayName());
                for (CoreNode tuning : conn.getChild("tuningparams").getChildren())
                    assertEquals(KINDS[i] + " " + tuning.getReferenceName(), Integer.toString(1000 * i + tuning.getSort()), tuning.getValueString());
            }
        }
        finally
        {
            session.close();
        }
        // The modem manager is initialized only after conndst is open, so it reads the pasted
        // modem1.
        ModemManager.initialize();
        Iterator modems = ModemManager.getAllModems();
        assertTrue(modems.hasNext());
        // Every field is compared in one exact string, so any change to the toString format fails
        // here.
        assertEquals("Modem parameters are : Description = Office modem, Serial Port Name = /dev/ttyS1, Reset String = AT&F, Dial Prefix = ATDP, DialIn Only = false, In Use = false",
                modems.next().toString());
    }
}
