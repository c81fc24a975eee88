package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.services.RunmodeItems;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.message.SOAPBodyElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A parent hierarchical server (this JVM) and its child (a JVM of its own) on loopback, each
 * serving the other over HTTPS: the parent's start-up sync (Core's WEBSERVER start, behind the
 * licence check) tells the child the address the parent knows it by and gives it the parent's
 * roles and operators, and an operator of the parent calls a SOAP service on the child with the
 * role it arrives with; an operator the parent changes reaches the child (the operators page's
 * synchronize stays behind the product's hierarchical-servers feature, so its per-operator send
 * runs directly), and so does one it deletes, and a role it changes or deletes; the parent's schedule download to the child's
 * server link gives the child the schedules above it and those of its groups, and the child
 * refuses schedules sent with another password; a child nobody answers at is reported as not
 * knowing its address.
 */
public class HSSyncClientLoopbackTest
{
    /**
     * One parent and child pair serves every test, and data persists between them. Each test
     * therefore uses its own logins and roles, since JUnit's order is unspecified.
     */
    private static HSServers.Peer child;

    @BeforeClass
    public static void startParentAndChild() throws Exception
    {
        // The keystore comes first, so this JVM trusts it before any HTTPS call and its path can
        // be handed to the peer.
        File keystore = HSServers.keystore();
        // The child starts first, because the parent needs its address to link it.
        child = new HSServers.Peer("hssyncchild", "child", keystore);
        HSServers.openSystem("hssyncparent", "parent");
        String parent = HSServers.serve(keystore);
        // The link name "north" is the path the schedule download uses.
        HSServers.linkChild("north", child.address);
        // The parent is already serving when the child is given its address.
        assertEquals("OK", child.ask("parent " + parent));
    }

    @AfterClass
    public static void stopParentAndChild() throws Exception
    {
        if (child != null)
            child.stop();
        HSServers.stop();
    }

    @Test
    public void parentStartUpGivesTheChildItsAddressRolesAndOperators() throws Exception
    {
        HSServers.addOperator("hana", "hana@example.invalid", true);

        new HSSyncClient().syncChildrenWhenParentStartsUp();

        assertEquals(child.address, child.ask("value /trees/config/system/hierarchical_servers/hs_who_am_i_to_parent"));
        assertEquals("true", child.ask("value /trees/config/roles/hana_role/privilegelist/func_remote_data_access"));
        assertEquals("hana@example.invalid", child.ask("operator hana email"));
    }

    @Test
    public void parentsOperatorCallsASoapServiceOnTheChildWithItsRole() throws Exception
    {
        HSServers.addOperator("lena", "lena@example.invalid", true);

        new HSSyncClient().syncChildrenWhenParentStartsUp();

        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress("https://" + child.address + "/_common/webservices/Eval");
        call.setUsername("lena");
        call.setPassword("Aspen-31");
        call.setOperationName(new QName("urn:eval", "getValue"));
        call.addParameter("expression", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        assertEquals("3", call.invoke(new Object[]{"/trees/config/system/uisettings/nodedisplaydepth"}));
    }

    @Test
    public void operatorChangedOnTheParentReachesTheChild() throws Exception
    {
        HSServers.addOperator("ivan", "ivan@example.invalid", false);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST + "/ivan");
            operator.getChild("email").setValueString("ivan@north.example.invalid");
            HSSyncClient client = new HSSyncClient();
            // Without the product feature, synchronize sends nothing. changeOperator below sends
            // the operator as this session sees it, before the commit.
            client.synchronize(session, HSSyncClient.DO_OPERATORS);
            assertEquals("without the product's hierarchical servers feature nothing is sent",
                         "MISSING", child.ask("operator ivan email"));
            client.changeOperator(operator);
            session.commit();
        }
        finally
        {
            session.close();
        }
        assertEquals("ivan@north.example.invalid", child.ask("operator ivan email"));
    }

    @Test
    public void operatorDeletedOnTheParentIsDeletedOnTheChild() throws Exception
    {
        HSServers.addOperator("jon", "jon@example.invalid", false);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            HSSyncClient client = new HSSyncClient();
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST + "/jon");
            // Jon is pushed first so the delete has something to remove on the child; the
            // assertion confirms it arrived.
            client.changeOperator(operator);
            assertEquals("jon@example.invalid", child.ask("operator jon email"));
            // deleteOperator is given the node before it is deleted.
            client.deleteOperator(operator);
            operator.delete();
            session.commit();
        }
        finally
        {
            session.close();
        }
        assertEquals("MISSING", child.ask("operator jon email"));
    }

    @Test
    public void roleChangedAndDeletedOnTheParentIsChangedAndDeletedOnTheChild() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            HSSyncClient client = new HSSyncClient();
            CoreNode role = HSServers.addRole(session, "kim_role");
            session.commit();
            client.changeRole(role);
            assertEquals("true", child.ask("value /trees/config/roles/kim_role/privilegelist/func_remote_data_access"));
            client.deleteRole(role);
            role.delete();
            session.commit();
        }
        finally
        {
            session.close();
        }
        assertEquals("MISSING", child.ask("value /trees/config/roles/kim_role/privilegelist/func_remote_data_access"));
    }

    @Test
    public void scheduleDownloadGivesTheChildTheSchedulesAboveItAndOfItsGroups() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        CoreNode link;
        try
        {
            // The holiday sits above the link and the shutdown on the link itself. The child holds
            // the first under /trees/geographic and the second under /trees/geographic/area.
            addDateSchedule(session.getExpectedNode("/trees/geographic"), "holiday", "2027-01-01");
            link = session.getExpectedNode("/trees/geographic/north");
            addDateSchedule(link, "shutdown", "2027-02-03");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // a schedule group of the parent, holding the server link
        HSServers.addScheduleGroup("fairs", "/trees/geographic/north");
        // addScheduleGroup commits in its own session, so the group is read in a new session.
        session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            addDateSchedule(session.getExpectedNode("/trees/groups/schedulegroups/fairs"), "fair", "2027-03-04");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // the field communication subsystem's start items: the connections, then the download service
        RunmodeItems.runStatic("static.connections", true);
        // Both items are undone in reverse order in finally, so later tests do not find them
        // running.
        assertNotNull(RunmodeItems.startService("service.download"));
        try
        {
            session = CoreDataSession.open();
            DownloadService.startDownloadThisNode(session.getExpectedNode("/trees/geographic/north"), "S", null, true, false);
            session.close();
        }
        finally
        {
            RunmodeItems.stopService("service.download");
            RunmodeItems.runStatic("static.connections", false);
        }

        // Both sides are formatted through day(), so the comparison does not depend on date
        // formatting.
        assertEquals(day("2027-02-03").toString(), child.ask("value /trees/geographic/area/~schedules/shutdown/date"));
        assertEquals(day("2027-01-01").toString(), child.ask("value /trees/geographic/~schedules/holiday/date"));
        // the child holds the parent's group as a hierarchical server schedule group
        assertEquals(day("2027-03-04").toString(), child.ask("value /trees/groups/schedulegroups/fairs/~schedules/fair/date"));
        assertEquals("SCHEDULE-GROUP-REF fairs", child.ask("name /trees/groups/schedulegroups/fairs"));
    }

    @Test
    public void schedulesSentWithAnotherPasswordAreRefused() throws Exception
    {
        org.w3c.dom.Document doc = HSScheduleUtility.converJDOMToW3C(new org.jdom.Document(new org.jdom.Element("SCHEDULE")));
        org.w3c.dom.Element body = doc.createElementNS("urn:CJ-SCHEDULE", "SCHEDULE");
        body.appendChild(doc.getDocumentElement());
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress("https://" + child.address + "/_common/webservices/Schedule");
        call.setUsername(Operator.getRootOperator().getLoginName());
        // This differs from HSServers.PASSWORD, which the child holds.
        call.setPassword("hs-Linden-5");
        try
        {
            call.invoke(new SOAPBodyElement[]{new SOAPBodyElement(body)});
            fail("schedules with another password were taken");
        }
        catch (AxisFault expected)
        {
            assertTrue(expected.getFaultString(), expected.getFaultString().contains("Invalid authentication credentials"));
        }
    }

    private static CJDateContent day(String date)
    {
        Calendar day = Calendar.getInstance();
        // java.sql.Date.valueOf takes yyyy-mm-dd and gives local midnight; other formats throw
        // IllegalArgumentException.
        day.setTime(java.sql.Date.valueOf(date));
        return CJDateContent.fromCalendar(day);
    }

    private static void addDateSchedule(CoreNode location, String name, String date) throws Exception
    {
        CoreScheduleDateNode schedule = (CoreScheduleDateNode) ScheduleUtility.getSchedulesNode(location, true)
                .createChild(NodeType.toNodeType("SCHEDULE-DATE"), name);
        schedule.setAttribute(CoreNode.DEFINITION, RefName.SCHEDULE_CATEGORIES + "/occupancy");
        schedule.setDisplayName(name);
        schedule.createChild(NodeType.toNodeType("DATE"), "date");
        schedule.setDate(day(date));
    }

    @Test
    public void childNobodyAnswersAtIsReportedAsNotKnowingItsAddress() throws Exception
    {
        int closedPort;
        // The port is taken from a socket that is closed at once, so nothing listens there when
        // the child is called.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            closedPort = socket.getLocalPort();
        }
        CoreDataSession session = CoreDataSession.open();
        try
        {
            assertFalse(new HSSyncClient().sendYouAreMsgToChild(session, "127.0.0.1:" + closedPort));
        }
        finally
        {
            session.close();
        }
    }
}
