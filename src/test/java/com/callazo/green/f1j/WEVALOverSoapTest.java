package com.callazo.green.f1j;

import static org.junit.Assert.assertEquals;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TestOperators;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Sheet;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report designer as CJDesignerLauncher runs it: developer mode at a server's URL and location,
 * signed in, then a WEVAL formula in a designer book fetches its value from the server's
 * EvalService (the /_common web application on loopback).
 */
public class WEVALOverSoapTest
{
    private static Server server;
    private static String host;

    @BeforeClass
    public static void openSystemAndServices() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("wevalsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "wevalsys");
        CoreDatabaseServer.openForServer();
        // The operator signed in below, with remote data access privilege.
        TestOperators.add("dora", "Dora", "Aspen-57", PrivilegeSet.FUNC_REMOTE_DATA_ACCESS);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The value WEVAL must fetch, committed so the web service can read it.
            session.getExpectedNode("$geo/site").createChild(NodeType.toNodeType("STRING"), "note").setValueString("north wing");
            session.commit();
        }
        finally
        {
            session.close();
        }

        // The web application folder is found through its web.xml resource, two parents up.
        File common = new File(WEVALOverSoapTest.class.getClassLoader().getResource("webroot/_common/WEB-INF/web.xml").toURI())
                .getParentFile().getParentFile();
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getLocalPort gives the real port after start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(common.getPath(), "/_common");
        // Parent-first loading lets the web application use the test class path's classes,
        // including the database opened above.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        host = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        // The server is stopped before the database it reads is closed.
        if (server != null)
            server.stop();
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void wevalFetchesTheValueFromTheServer() throws Exception
    {
        // host includes the port chosen at startup.
        ReportingManager.enableDeveloperMode(host, "/trees/geographic");
        ReportingManager.login("dora", "Aspen-57");

        Book book = new BookImpl();
        Sheet sheet = book.getSheet(0);
        // relative to the location given at sign-in
        sheet.setEntry(0, 0, "=WEVAL(\"site/note\")");
        // The formula is evaluated when the entry is set, so the text can be read at once.
        assertEquals("north wing", sheet.getText(0, 0));
    }
}
