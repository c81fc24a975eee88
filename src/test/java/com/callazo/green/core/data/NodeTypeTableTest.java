package com.callazo.green.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NodeTypeTableTest
{
    @Test
    public void namesAndTypesRoundTripIgnoringCase() throws Exception
    {
        // The cast selects the short overload; the int overload is exercised with 999 below.
        assertEquals("BEQU", NodeType.toString((short) 207));
        // Names are looked up regardless of case.
        assertEquals(207, NodeType.toNodeType("bequ"));
        assertEquals(20, NodeType.toNodeType("SCHEDULE-WEEKLY"));
        // A number with no name comes back as its decimal digits.
        assertEquals("999", NodeType.toString(999));
    }

    @Test(expected = NodeType.NodeTypeException.class)
    public void unknownNameIsRefused() throws Exception
    {
        NodeType.toNodeType("NO-SUCH-TYPE");
    }

    @Test
    public void categoryTestNeedsAllBitsOfTheMask()
    {
        // 207 is a BACnet equipment instance: equipment (8192) and instance (2097152)
        assertTrue(NodeType.isInCategory(207, 2105344));
        // 205 is a definition, not an instance
        assertFalse(NodeType.isInCategory(205, 2105344));
        // 4202496 is 8192 + 4194304, the equipment bit with one other.
        assertTrue(NodeType.isInCategory(205, 4202496));
        // A type with no protocol, such as 105, gives 0.
        assertEquals(256, NodeType.getProtocol(205));
        assertEquals(524288, NodeType.getProtocol(300));
        assertEquals(134217728, NodeType.getProtocol(600));
        assertEquals(0, NodeType.getProtocol(105));
    }

    @Test
    public void treeWalksStartAtTheTreeRoots()
    {
        // the walks from $geo and $net descend through the roots' GEO (16) and NET (32) children
        assertTrue(NodeType.isInCategory(5, 16) && NodeType.isInCategory(5, 32));
        // a geographic type is walked in the geographic tree (2), not in the network tree (4)
        assertTrue(NodeType.isInCategory(105, 2));
        assertFalse(NodeType.isInCategory(105, 4));
        assertTrue(NodeType.isInCategory(201, 4));
    }

    @Test
    public void categoryNamesAndTypeLists() throws Exception
    {
        assertEquals(32768, NodeType.toCategory("network"));
        short[] networks = NodeType.getNodeTypes(32768);
        for (short t : networks)
            assertTrue(NodeType.isInCategory(t, 32768));
        // The count must change if a network type is added.
        assertEquals(4, networks.length); // 201, 202, 300, 600
        try
        {
            NodeType.toCategory("nonsense");
            fail();
        }
        catch (NodeType.CategoryTypeException expected)
        {
        }
    }

    @Test
    public void valueTypesOfOneClassShareAMergeFamily()
    {
        assertEquals(NodeType.getMergeFamily(401), NodeType.getMergeFamily(320));
        assertTrue(NodeType.getMergeFamily(401) != NodeType.getMergeFamily(404));
    }
}
