package com.callazo.green.core.xml;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Database XML of an HSQLDB system: a branch written out as the shell's export does it and read in
 * again under a new name as its create does it; an import file that is not well-formed is refused
 * and leaves the database alone.
 */
public class CoreXmlRoundTripTest
{
    /**
     * The install folder; both XML files are written there.
     */
    private static File dir;

    @BeforeClass
    public static void openSystem() throws Exception
    {
        dir = CoreTestInstalls.get();
        // Creates and opens "xmlsys" the same way the other core tests open their systems.
        CoreDatabaseServer.createSystem("xmlsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "xmlsys");
        CoreDatabaseServer.openForServer();
    }

    @AfterClass
    public static void closeSystem()
    {
        // Closes only an open database, so a failed setup is not followed by a second error.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void exportThenImportBranch() throws Exception
    {
        File export = new File(dir, "floor1.xml");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // floor1 is an AREA with one STRING child. Its display name and value are what the
            // import must reproduce.
            CoreNode floor = session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("AREA"), "floor1");
            floor.setDisplayName("Floor One");
            floor.createChild(NodeType.toNodeType("STRING"), "note").setValueString("east wing");
            session.commit();
            CoreXml.writeCoreXml(export, session.getExpectedNode("$geo/site/floor1"), false);

            // Raw HashMap, as readXMLAlternateRoot takes it. OPTION_ROOT_NAME renames the imported
            // root to floor9, so it does not clash with floor1 under the same parent.
            HashMap options = new HashMap();
            options.put(CoreXml.OPTION_ROOT_NAME, "floor9");
            CoreXml.readXMLAlternateRoot(export, session, session.getExpectedNode("$geo/site"), options);
            // The import is committed so that the separate session opened below can see it.
            session.commit();
        }
        finally
        {
            session.close();
        }

        // A new session opened with the default mode, so the checks see only committed data.
        session = CoreDataSession.open();
        try
        {
            assertEquals("east wing", session.getExpectedNode("$geo/site/floor9/note").getValueString());
            assertEquals("Floor One", session.getExpectedNode("$geo/site/floor9").getDisplayName());
            // The original branch is still there, so the import added a copy instead of replacing
            // it.
            assertEquals("east wing", session.getExpectedNode("$geo/site/floor1/note").getValueString());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void malformedImportIsRefused() throws Exception
    {
        File broken = new File(dir, "broken.xml");
        try (OutputStream out = new FileOutputStream(broken))
        {
            // The file ends inside the open AREA element, with no closing tags.
            out.write("<DATABASE type=\"core\"><ROOT reference-name=\"root\"><AREA reference-name=\"half\">".getBytes("UTF-8"));
        }
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The form without options; the root keeps the name given in the file.
            CoreXml.readXMLAlternateRoot(broken, session, session.getExpectedNode("$geo/site"));
            fail("a file that is not well-formed was read");
        }
        catch (CoreXmlParsingException expected)
        {
        }
        finally
        {
            session.close();
        }
        // A fresh session confirms that the partly read "half" area was not left in the database.
        session = CoreDataSession.open();
        try
        {
            assertFalse(session.getExpectedNode("$geo/site").hasChild("half"));
        }
        finally
        {
            session.close();
        }
    }
}
