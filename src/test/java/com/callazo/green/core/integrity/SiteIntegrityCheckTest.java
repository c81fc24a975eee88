package com.callazo.green.core.integrity;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The site integrity check over a system's network tree: two sites with one site number are
 * reported, distinct numbers pass.
 */
public class SiteIntegrityCheckTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("integsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // The new system is selected before openForServer opens it.
        CJProduct.setProperty("system_directory", "integsys");
        CoreDatabaseServer.openForServer();
    }

    @AfterClass
    public static void closeSystem()
    {
        // Closing only when the database is available keeps a failed @BeforeClass from throwing a
        // second time here.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void sharedSiteNumberIsReported() throws Exception
    {
        setSites(7, 8);
        final List<String> errors = new ArrayList<String>();
        IntegrityProgressReporter reporter = new IntegrityProgressReporter()
        {
            public void reportError(int errCode, String errText, boolean verbose)
            {
                errors.add(errText);
            }

            public void reportAddition(CoreNode node)
            {
            }
        };
        // With distinct numbers the check passes. Any reported errors appear in the message.
        assertTrue(errors.toString(), new SiteIntegrityCheck().doCheck(reporter));

        setSites(7, 7);
        assertFalse(new SiteIntegrityCheck().doCheck(reporter));
        // The same reporter collects both runs. A count of 1 means the first run reported nothing
        // and the second exactly one error.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Site number 7 has been assigned to multiple sites"));
    }

    private static void setSites(int first, int second) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode network = session.getExpectedNode("$net");
            setSite(network, "north", first);
            setSite(network, "south", second);
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    private static void setSite(CoreNode network, String name, int number) throws Exception
    {
        // Existing sites are reused, so the second setSites changes the numbers instead of adding
        // two more sites.
        CoreNode site = network.hasChild(name) ? network.getChild(name) : network.createChild((short) 105, name);
        site.setIntAttribute(CoreNode.SITE_NUMBER, number);
    }
}
