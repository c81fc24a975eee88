package com.callazo.green.core.proxy;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSOperatorUtility;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import org.jdom.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Subtrees of an HSQLDB system through ProxyManager: an area copied and pasted under another name
 * (as DuplicateNodeHelper does it), and the operators synchronised from a clipping of them, as a
 * parent server's full sync does it.
 */
public class ProxyManagerSubtreeTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("proxysys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "proxysys");
        CoreDatabaseServer.openForServer();
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void copyAndPasteSubtree() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode site = session.getExpectedNode("$geo/site");
            CoreNode floor = site.createChild(NodeType.toNodeType("AREA"), "floor1");
            floor.setDisplayName("Floor 1");
            floor.createChild(NodeType.toNodeType("AREA"), "room1").createChild(NodeType.toNodeType("AREA"), "desk1");
            session.commit();

            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(floor);
            helper.executeCopy(site, "Floor 2", "floor2", null);
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open();
        try
        {
            CoreNode copy = session.getExpectedNode("$geo/site/floor2");
            assertEquals("Floor 2", copy.getDisplayName());
            assertEquals("desk1", session.getExpectedNode("$geo/site/floor2/room1/desk1").getReferenceName());
            assertEquals("Floor 1", session.getExpectedNode("$geo/site/floor1").getDisplayName());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void syncAllDeletesOperatorsTheClippingLacks() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            addOperator(session, "carol");
            session.commit();
        }
        finally
        {
            session.close();
        }
        Document clipping = HSOperatorUtility.copyAllToJDom();

        session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            addOperator(session, "dave");
            session.commit();

            SyncRules rules = new SyncRules();
            rules.addRolesRule();
            rules.addOperatorsRule();
            rules.addOperatorGroupsRule();
            ProxyManager.syncAll(session, (SyncContextImpl) ProxyManager.createSyncContext(clipping, rules, null, null));
            session.commit();
        }
        finally
        {
            session.close();
        }

        session = CoreDataSession.open();
        try
        {
            List<String> logins = new ArrayList<String>();
            for (Object operator : session.getExpectedNode(Operator.DBPATH_OPERATORLIST).getChildren())
                logins.add(((CoreNode) operator).getAttribute(CoreNode.KEY));
            assertEquals("[carol]", logins.toString());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void failedPasteOfServerTreeLeavesTheGeographicTreeAsItWas() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // a child server's geographic tree, linked to its parent's entry
            CoreNode geo = session.getExpectedNode("/trees/geographic");
            CoreNode entry = session.getExpectedNode("/trees/config/serverlist").createNewChild("parent");
            entry.getChild("address").setValueString("10.0.0.7");
            HSUtil.setGeoTreeNodeType(session, (short) 66);
            geo.setCoreNodeAttribute(CoreNode.HSVALUE, entry);
            CopyRules rules = new CopyRules();
            rules.addTopLevelNode(geo, null);
            ProxyHandle handle = ProxyManager.copy(ProxyManager.createCopyContext(rules, null, null), session);

            // pasted where the server list has no entry at that address
            entry.getChild("address").setValueString("10.0.0.8");
            HSUtil.setGeoTreeNodeType(session, (short) 5);
            try
            {
                ProxyManager.create(ProxyManager.createPasteContext(handle, new PasteRules(), null, null), session.getRoot());
                fail("pasted without a server entry");
            }
            catch (PasteException expected)
            {
            }
            assertEquals(5, geo.getNodeType());
        }
        finally
        {
            session.close();
        }
    }

    private static void addOperator(CoreDataSession session, String login) throws Exception
    {
        CoreNode operator = session.getExpectedNode("/defs/core/operatorlist/operator")
                .clone(session.getExpectedNode(Operator.DBPATH_OPERATORLIST), login);
        operator.setAttribute(CoreNode.KEY, login);
        operator.getChild("password").setValueString(CJIO.encrypt("Tulip-77", true));
    }
}
