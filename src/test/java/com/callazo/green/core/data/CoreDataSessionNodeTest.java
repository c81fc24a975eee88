package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJProduct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Nodes of a new HSQLDB system through CoreDataSession/CoreNode: written in one session and read in
 * the next, created and deleted, and the trees walked.
 */
public class CoreDataSessionNodeTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("nodesys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "nodesys");
        CoreDatabaseServer.openForServer();
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void createWriteReadDelete() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode site = session.getExpectedNode("$geo/site");
            CoreNode area = site.createChild(NodeType.toNodeType("AREA"), "floor1");
            CoreNode note = area.createChild(NodeType.toNodeType("STRING"), "note");
            note.setValueString("first floor");
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode note = session.getExpectedNode("$geo/site/floor1/note");
            assertEquals("first floor", note.getValueString());
            assertEquals("floor1", note.getParent().getReferenceName());
            note.setValueString("ground floor");
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            assertEquals("ground floor", session.getExpectedNode("$geo/site/floor1/note").getValueString());
            session.getExpectedNode("$geo/site/floor1").delete();
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open();
        try
        {
            assertFalse(session.getExpectedNode("$geo/site").hasChild("floor1"));
            try
            {
                session.getExpectedNode("$geo/site/floor1/note");
                fail("a deleted node was found");
            }
            catch (CoreIntegrityException expected)
            {
            }
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void renamingAnAreaTakesTheLinksInsideItAlong() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode wing = session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("AREA"), "wing");
            CoreNode note = wing.createChild(NodeType.toNodeType("STRING"), "note");
            wing.createChild(NodeType.toNodeType("REFERENCE"), "ref").setAttribute(CoreNode.TARGET, note.getPath());
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode wing = session.getExpectedNode("$geo/site/wing");
            wing.setReferenceName("hall");
            // the old name is taken by a new area, which is dropped again
            session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("AREA"), "wing").delete();
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open();
        try
        {
            assertEquals(session.getExpectedNode("$geo/site/hall/note").getPath(),
                    session.getExpectedNode("$geo/site/hall/ref").getAttribute(CoreNode.TARGET));
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void anUnsignedValueOutsideThirtyTwoBitsIsRefused() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreUnsignedNode count = (CoreUnsignedNode) session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("UNSIGNED"), "count");
            count.setDisplayValueString("4294967295");
            assertEquals("4294967295", count.getCanonicalValueString());
            try
            {
                count.setDisplayValueString("4294967296");
                fail("a value above 4294967295 was taken and reads as " + count.getCanonicalValueString());
            }
            catch (CJDataValueRangeException expected)
            {
            }
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void anEnumeratedValueThatIsNoNumberIsRefused() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreEnumeratedNode mode = (CoreEnumeratedNode) session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("ENUMERATED"), "mode");
            mode.setValueFromString("3");
            try
            {
                mode.setValueFromString("three");
                fail("a value that is no number was taken and reads as " + mode.getValue());
            }
            catch (CJDataValueException expected)
            {
            }
            assertEquals(3, mode.getValue());
            mode.setValueFromString(new String(""));
            assertEquals(0, mode.getValue());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void doubleTakesAsManyDecimalPlacesAsItsPrecision() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode area = session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("AREA"), "floor2");
            CoreDoubleNode ratio = (CoreDoubleNode) area.createChild(NodeType.toNodeType("DOUBLE"), "ratio");
            ratio.setPrecision(2);
            area.evalAndSet("ratio", "1.1");
            assertEquals("1.1", ratio.getValueString());
            try
            {
                area.evalAndSet("ratio", "1.125");
                fail("a value with three decimal places was taken");
            }
            catch (CJDataValueRangeException expected)
            {
            }
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void walkTrees() throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            final List<String> seen = new ArrayList<String>();
            new TreeWalker()
            {
                protected void process(CoreNode node) throws Exception
                {
                    seen.add(node.getReferenceName());
                    walkChildrenList(node.getChildren());
                }
            }.start(session.getExpectedNode("/trees"));
            assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("geographic", "network", "config", "site")));
            assertEquals("config", session.getExpectedNode("$cfg").getReferenceName());
            assertEquals("network", session.getExpectedNode("$net").getReferenceName());
        }
        finally
        {
            session.close();
        }
    }
}
