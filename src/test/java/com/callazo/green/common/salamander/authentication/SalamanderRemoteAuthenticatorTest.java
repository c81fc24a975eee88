package com.callazo.green.common.salamander.authentication;

import com.callazo.green.common.foundation.RemoteAuthentication;

import org.apache.axis.AxisFault;
import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The remote authenticator asks the authentication web service that alc/ssl.properties (under the
 * working folder) names, here an Axis SOAP service in a servlet container on loopback, answering
 * validateUserPrivilege as the outside service does: a valid user's reply (a result element with
 * its four attributes) gives that user's authorizations, and a wrong password the service's refusal.
 */
public class SalamanderRemoteAuthenticatorTest
{
    private static Server server;
    private static String workingFolder;

    /**
     * The outside authentication service, deployed by the server-config.wsdd written below (no
     * string concatenation here: Axis reads the class file for the parameter names, and knows no
     * invokedynamic).
     */
    public static class AuthenticationService
    {
        public String validateUserPrivilege(String userName, String password, String authenticationType) throws Exception
        {
            // Only this user, password and type pass; anything else throws, and Axis sends the
            // message back as the fault string checked in the test.
            if (!"ann".equals(userName) || !"Larch-31".equals(password) || !"ldap".equals(authenticationType))
                throw new Exception("Invalid password or username");
            // The reply is XML text, so the ampersand is escaped here; the authenticator hands it
            // back as a plain &.
            return "<result username=\"ann\" authentication_type=\"ldap\""
                    + " private_authorization=\"site.admin\" public_authorization=\"reports &amp; trends\"/>";
        }
    }

    @BeforeClass
    public static void startService() throws Exception
    {
        File root = Files.createTempDirectory("authservice").toFile();
        File webInf = new File(root, "WEB-INF");
        webInf.mkdirs();
        // Axis reads its deployment from WEB-INF/server-config.wsdd under the resource base;
        // URLMapper maps /services/Salamander to the service of that name.
        Files.write(new File(webInf, "server-config.wsdd").toPath(), ("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
                + " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
                + "<handler type=\"java:org.apache.axis.handlers.http.URLMapper\" name=\"URLMapper\"/>"
                + "<service name=\"Salamander\" provider=\"java:RPC\">"
                + "<parameter name=\"className\" value=\"" + AuthenticationService.class.getName() + "\"/>"
                + "<parameter name=\"allowedMethods\" value=\"validateUserPrivilege\"/></service>"
                + "<transport name=\"http\"><requestFlow><handler type=\"URLMapper\"/></requestFlow></transport>"
                + "</deployment>").getBytes(StandardCharsets.UTF_8));
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 takes any free port; getLocalPort gives it only once the server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(root.getPath());
        context.addServlet(new ServletHolder(new AxisServlet()), "/services/*");
        server.setHandler(context);
        server.start();

        // the install folder the authenticator runs in, with its alc/ssl.properties
        File install = Files.createTempDirectory("authinstall").toFile();
        new File(install, "alc").mkdirs();
        Files.write(new File(install, "alc/ssl.properties").toPath(),
                ("webservice=http://127.0.0.1:" + connector.getLocalPort() + "/services/Salamander\n").getBytes(StandardCharsets.ISO_8859_1));
        // The working folder is switched to the install folder so the authenticator finds
        // alc/ssl.properties there; stopService puts it back.
        workingFolder = System.getProperty("user.dir");
        System.setProperty("user.dir", install.getPath());
    }

    @AfterClass
    public static void stopService() throws Exception
    {
        System.setProperty("user.dir", workingFolder);
        // server stays null when setup failed before it was made.
        if (server != null)
            server.stop();
    }

    @Test
    public void aValidUserGetsAuthorizationsAndAWrongPasswordTheRefusal() throws Exception
    {
        SalamanderRemoteAuthenticator authenticator = new SalamanderRemoteAuthenticator();
        RemoteAuthentication.Result result = authenticator.authenticate("ann", "Larch-31", "ldap");
        assertEquals("ann", result.getUserName());
        assertEquals("ldap", result.getAuthenticationType());
        assertEquals("site.admin", result.getPrivateAuthorization());
        assertEquals("reports & trends", result.getPublicAuthorization());
        try
        {
            authenticator.authenticate("ann", "Larch-30", "ldap");
            fail("a wrong password was authenticated");
        }
        catch (AxisFault expected)
        {
            // The service's exception reaches the caller as an AxisFault.
            assertTrue(expected.getFaultString(), expected.getFaultString().contains("Invalid password or username"));
        }
    }
}
