package com.callazo.green.core.soap;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.hierserv.Message;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A child hierarchical server's HSOperator service, deployed by the /_common web application:
 * the parent's YOU-ARE message, built and signed in as SyncMessageManager does, tells the child
 * its parent and the address the parent knows it by; the parent's OPERATOR-ADD gives the child the
 * operator; a message with another password is refused.
 */
public class HSOperatorChildTest
{
    private static final String SETTINGS = "/trees/config/system/hierarchical_servers";

    private static Server server;
    private static String endpoint;

    @BeforeClass
    public static void openChildSystem() throws Exception
    {
        // The child system is created and opened as ServiceTestSystems does, calling openForServer
        // directly.
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("hschildsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "hschildsys");
        CoreDatabaseServer.openForServer();

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // the values the hierarchical servers settings write
            HSUtil.setEnabled(session, true);
            // The setting is stored encoded. The messages carry the plain password that send is
            // given.
            HSUtil.setPassword(session, CJIO.encode("hs-Poplar-8"));
            // a child's geographic tree is a hierarchical-server tree; its area is the system location
            HSUtil.setGeoTreeNodeType(session, (short) 66);
            session.commit();
            // The service handles the messages as a child, so setup stops here if the settings did
            // not make this system one.
            assertTrue(HSUtil.isChildHS(session));
        }
        finally
        {
            session.close();
        }

        // The web app root is located from web.xml on the class path. Two getParentFile steps
        // climb from WEB-INF/web.xml to the _common folder.
        File common = new File(HSOperatorChildTest.class.getClassLoader().getResource("webroot/_common/WEB-INF/web.xml").toURI())
                .getParentFile().getParentFile();
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port. getLocalPort reads it back after start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(common.getPath(), "/_common");
        // The parent class loader comes first, so the web app shares this JVM's classes and their
        // static state, including the open database.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        // The endpoint is built only after start, when the chosen port is known.
        endpoint = "http://127.0.0.1:" + connector.getLocalPort() + "/_common/webservices/HSOperator";
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        // The server is null if setup failed before it was created.
        if (server != null)
            server.stop();
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void youAreTellsTheChildItsParentAndItsAddress() throws Exception
    {
        // YOU-ARE carries the address by which the parent knows the child.
        List reply = send(new Message(Message.YOU_ARE, "127.0.0.1:4431"), "hs-Poplar-8");
        assertEquals(1, reply.size());
        SOAPBodyElement answer = (SOAPBodyElement) reply.get(0);
        assertEquals("REPLY-U-R", answer.getName());
        assertEquals("false", answer.getAttribute("value"));

        CoreDataSession session = CoreDataSession.open();
        try
        {
            assertEquals("127.0.0.1:4431", session.getExpectedNode(SETTINGS + "/hs_who_am_i_to_parent").getValueString());
            // The call comes from this host, so the parent's address is expected to be the local
            // host's address.
            assertEquals(InetAddress.getLocalHost().getHostAddress(), session.getExpectedNode(SETTINGS + "/hs_parent_addr").getValueString());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void operatorAddGivesTheChildTheParentsOperator() throws Exception
    {
        // the parent's operator, made as the operators page makes one, copied into the message
        Message msg;
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode("/defs/core/operatorlist/operator")
                    .clone(session.getExpectedNode(Operator.DBPATH_OPERATORLIST), "gina");
            operator.setAttribute(CoreNode.KEY, "gina");
            operator.setAttribute(CoreNode.DISPLAY_NAME, "Gina");
            // The password is stored encrypted, as the operators page stores it, so a login with
            // the plain value can succeed on the child.
            operator.getChild("password").setValueString(CJIO.encrypt("Cedar-57", true));
            operator.getChild("email").setValueString("gina@example.invalid");
            session.commit();
            // The message is built from the committed operator before it is deleted, so it carries
            // her children.
            msg = new Message(operator, Message.OPERATOR_ADD);
            // this system plays the child, which does not have her yet
            operator.delete();
            session.commit();
        }
        finally
        {
            session.close();
        }

        send(msg, "hs-Poplar-8");

        session = CoreDataSession.open();
        try
        {
            // The operator is found by her KEY, the login the message carried.
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).getChildByAttribute(CoreNode.KEY, "gina");
            assertEquals("gina@example.invalid", operator.getChild("email").getValueString());
        }
        finally
        {
            session.close();
        }
        // A login with the plain password on the child shows the password came across too.
        assertEquals("gina", Operator.getOperator("gina", "Cedar-57", true, true, null).getLoginName());
    }

    @Test
    public void anotherPasswordIsRefused() throws Exception
    {
        try
        {
            // This password differs from the one set in setup, so the service answers with an
            // AxisFault.
            send(new Message(Message.YOU_ARE, "127.0.0.1:4432"), "hs-Poplar-9");
            fail("a message with another password was taken");
        }
        catch (AxisFault expected)
        {
            assertTrue(expected.getFaultString(), expected.getFaultString().contains("Invalid authentication credentials"));
        }
    }

    /** The call as SyncMessageManager makes it: the root operator's login and the servers' password. */
    private static List send(Message msg, String password) throws Exception
    {
        Call call = (Call) new Service().createCall();
        // The user name is the root operator's login. Only the password is checked against the
        // servers' setting.
        call.setUsername(Operator.getRootOperator().getLoginName());
        call.setPassword(password);
        call.setTargetEndpointAddress(endpoint);
        // The message's root element goes as a single body element. The reply is a list of body
        // elements.
        return (List) call.invoke(new SOAPBodyElement[]{new SOAPBodyElement(msg.getW3cRootElement())});
    }
}
