package com.callazo.green.core.soap;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TestOperators;
import com.callazo.green.f1j.ReportingManager;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The server's SOAP services as the /_common web application deploys them (WEB-INF/web.xml and
 * server-config.wsdd under webroot/_common) in a servlet container on loopback: the report
 * designer signs in through EvalService, Eval answers a caller signed in over HTTP, the remote
 * data access privilege is required, and Alarm's operations are callable.
 */
public class SoapServicesTest
{
    /**
     * Started in openSystemAndServices and stopped in closeSystem; it stays null if setup fails
     * before the server is created.
     */
    private static Server server;
    private static String host;

    @BeforeClass
    public static void openSystemAndServices() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("soapsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // openForServer below opens the system this property names.
        CJProduct.setProperty("system_directory", "soapsys");
        CoreDatabaseServer.openForServer();
        // Only dave holds the remote data access privilege. erin's manual commands privilege does
        // not grant it, so erin is the refused caller in evalAnswersTheCallerSignedInOverHttp.
        TestOperators.add("dave", "Dave", "Maple-19", PrivilegeSet.FUNC_REMOTE_DATA_ACCESS);
        TestOperators.add("erin", "Erin", "Birch-23", PrivilegeSet.FUNC_MANUAL_COMMANDS);

        // Walks up from the web.xml resource to the web application's root:
        // webroot/_common/WEB-INF/web.xml becomes webroot/_common.
        File common = new File(SoapServicesTest.class.getClassLoader().getResource("webroot/_common/WEB-INF/web.xml").toURI())
                .getParentFile().getParentFile();
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, so runs don't clash. getLocalPort gives the
        // chosen port once the server has started.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(common.getPath(), "/_common");
        // Parent-first class loading makes classes on the test's class path load from there. The
        // services then share the static state this method set up, such as the open system and the
        // added operators.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        host = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        if (server != null)
            server.stop();
        // Closes only a system that is open, so a setup that failed early doesn't fail here again.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void reportDesignerSignsInThroughEvalService() throws Exception
    {
        ReportingManager.enableDeveloperMode(host, "/trees/geographic");
        ReportingManager.login("dave", "Maple-19");
        try
        {
            // The password differs from dave's in its last digit only, so the refusal comes from
            // the password and not the user name.
            ReportingManager.login("dave", "Maple-18");
            fail("a wrong password was taken");
        }
        catch (AxisFault expected)
        {
            assertTrue(expected.getFaultString(), expected.getFaultString().contains("Invalid password or username"));
        }
    }

    @Test
    public void evalAnswersTheCallerSignedInOverHttp() throws Exception
    {
        assertEquals("3", getValue("dave", "Maple-19", "/trees/config/system/uisettings/nodedisplaydepth"));
        try
        {
            getValue("erin", "Birch-23", "/trees/config/system/uisettings/nodedisplaydepth");
            fail("an operator without remote data access was answered");
        }
        catch (AxisFault expected)
        {
            assertTrue(expected.getFaultString(), expected.getFaultString().contains("Operator is not allowed remote access"));
        }
    }

    @Test
    public void alarmAnswersWithNoAlarmPending() throws Exception
    {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(host + "/_common/webservices/Alarm");
        call.setUsername("dave");
        call.setPassword("Maple-19");
        call.setOperationName(new QName("urn:alarm", "getOldestUnackedAlarm"));
        call.addParameter("locationPath", XMLType.XSD_STRING, ParameterMode.IN);
        // The category names go as a SOAP array. A plain Java String[] fills it at invoke.
        call.addParameter("alarmCatRefNames", XMLType.SOAP_ARRAY, ParameterMode.IN);
        // Maps the service's AlarmData XML type to the Java class. Without this mapping the reply
        // could not be deserialized.
        call.setReturnType(new QName("http://event.core.green.callazo.com", "AlarmData"), com.callazo.green.core.event.AlarmData.class);
        // A null reply means no unacknowledged alarm is pending under that location for the
        // category.
        assertNull(call.invoke(new Object[]{"/trees/geographic/site", new String[]{"general"}}));
    }

    /**
     * Axis sends the user and password as HTTP basic authentication. A refusal comes back as an
     * AxisFault, which the callers catch.
     */
    private static String getValue(String user, String password, String expression) throws Exception
    {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(host + "/_common/webservices/Eval");
        call.setUsername(user);
        call.setPassword(password);
        call.setOperationName(new QName("urn:eval", "getValue"));
        call.addParameter("expression", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        return (String) call.invoke(new Object[]{expression});
    }
}
