package com.callazo.green.tomcat;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The example add-on web app run by the web server on 127.0.0.1: its login through the single
 * sign-on is refused with its reason, and a signed-in operator is served the system menu and a
 * location's pages with the add-on's entries and tab in the places it asked for (the tab's page
 * linked with its location), and is linked to its start location, until it signs out; the
 * add-on's links into the web UI name locations of the system's trees only, and a page category
 * only with an action.
 */
public class ExampleAddOnWebAppTest
{
	private static AddOnWebServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception
	{
		CoreTestInstalls.get();
		// A system named websys built from renewdb.xml on HSQL. system_directory names it before
		// openForServer, so the server opens this system.
		CoreDatabaseServer.createSystem("websys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
		CJProduct.setProperty("system_directory", "websys");
		CoreDatabaseServer.openForServer();
		CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
		try
		{
			// The operator the web logins use. The password is stored in CJIO.encrypt form, and
			// the start location is a path in the geographic tree.
			CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), "webber");
			operator.setAttribute(CoreNode.KEY, "webber");
			operator.createChild(NodeType.toNodeType("STRING"), "password").setValueString(CJIO.encrypt("Tulip-77", true));
			operator.createChild(NodeType.toNodeType("NODE"), "preferences").createChild(NodeType.toNodeType("STRING"), "startlocation").setValueString("/trees/geographic/site");
			// Committed before the web server starts, so its logins find the operator.
			session.commit();
		}
		finally
		{
			session.close();
		}

		// Port 0 lets the OS pick a free port, read back by getPort. Only floor1 resolves; any
		// other path throws, which the pages test expects as 404.
		server = new AddOnWebServer("127.0.0.1", 0, new AddOnWebServer.LocationResolver()
		{
			public Location resolve(com.callazo.green.addonsupport.web.UITree tree, String path) throws UnresolvableException
			{
				if (!path.equals("floor1"))
					throw new UnresolvableException("No location " + path);
				return new Location()
				{
					public String getDisplayName() { return "Floor 1"; }
					public String getReferenceName() { return "floor1"; }
					public int getSortOrder() { return 0; }
					public Location getParent() { return null; }
					public Node toNode() { throw new UnsupportedOperationException(); }
				};
			}
		});
		// Two levels up from WEB-INF/web.xml is the web app's root folder.
		server.addAddOn("example", new File(ExampleAddOnWebAppTest.class.getResource("/example-addon/WEB-INF/web.xml").toURI()).getParentFile().getParentFile());
		server.start();
		base = "http://127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// server is null if startServer failed before building it.
		if (server != null)
			server.stop();
		// Closes the database only if it was opened.
		if (CoreDatabaseServer.isDatabaseAvailable())
			CoreDatabaseServer.close();
	}

	/** Status, body and the session cookie of a request. */
	private static String[] request(String path, String cookie, String form) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
		if (cookie != null)
			http.setRequestProperty("Cookie", cookie);
		if (form != null)
		{
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request; the form is written before it.
		int status = http.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// From 400 up the body comes from getErrorStream, which can be null.
		try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream())
		{
			if (in != null)
				in.transferTo(body);
		}
		String setCookie = http.getHeaderField("Set-Cookie");
		// Keeps only name=value from Set-Cookie. With no new cookie the one sent is kept, so
		// requests can be chained.
		return new String[]{String.valueOf(status), body.toString("UTF-8"), setCookie == null ? cookie : setCookie.split(";")[0]};
	}

	private static String[] login(String pass) throws Exception
	{
		return request("/example/login", null, "user=webber&pass=" + URLEncoder.encode(pass, "UTF-8"));
	}

	@Test
	public void aLoginWithAWrongPasswordFails() throws Exception
	{
		// One character off the stored password.
		String[] refused = login("Tulip-78");
		assertEquals("403", refused[0]);
		assertTrue(refused[1], refused[1].startsWith("LOGIN_ERROR"));
		// The refused login's cookie gives no access to the main UI.
		assertEquals("401", request("/main/menu", refused[2], null)[0]);
	}

	@Test
	public void theMenuAndALocationPageCarryTheAddOnsItemsAndTheStartLocationIsLinkedUntilSignOut() throws Exception
	{
		String[] signedIn = login("Tulip-77");
		assertEquals(signedIn[1], "200", signedIn[0]);

		String[] menu = request("/main/menu", signedIn[2], null);
		assertEquals(menu[1], "200", menu[0]);
		String tools = menu[1].substring(menu[1].indexOf("id=\"tools\""));
		// Energy use must be the first entry in the tools list, with CTRL+E as its accelerator;
		// the + is escaped for the regex.
		assertTrue(menu[1], tools.matches("(?s)id=\"tools\"><ul>\\s*<li class=\"entry\" id=\"com.callazo.example.energy\" data-accelerator=\"CTRL\\+E\">Energy use</li>.*"));
		String addOns = menu[1].substring(menu[1].indexOf("id=\"addonGroup\""));
		assertTrue(menu[1], addOns.contains(">Example for webber</li>"));

		String[] pages = request("/main/geo/floor1", signedIn[2], null);
		assertEquals(pages[1], "200", pages[0]);
		String trends = pages[1].substring(pages[1].indexOf("<div class=\"action\" id=\"trends\">"));
		// The add-on's Energy tab comes before the view page tab, and its link carries the
		// location $geo/floor1 percent-encoded as loc.
		assertTrue(pages[1], trends.matches("(?s)<div class=\"action\" id=\"trends\">\\s*<a class=\"tab compatible\" id=\"default/default/energy\" href=\"/example/energy\\?loc=%24geo%2Ffloor1\">Energy</a>\\s*<a class=\"tab page\" id=\"default/default/view\".*"));
		assertEquals("404", request("/main/geo/floor2", signedIn[2], null)[0]);
		// The energy page answers with the chart link for the same location.
		assertEquals("/example/chart?loc=%24geo%2Ffloor1", request("/example/energy?loc=%24geo%2Ffloor1", signedIn[2], null)[1]);
		// Without loc the page refuses with 400.
		assertEquals("400", request("/example/energy", signedIn[2], null)[0]);

		// The stored start location /trees/geographic/site becomes the web UI address
		// base/main/geo/site.
		assertEquals(base + "/main/geo/site", request("/example/start", signedIn[2], null)[1]);

		// A GET of the login page with the session signs out. After it, the same cookie gets 401
		// in both the main UI and the add-on.
		assertEquals("200", request("/example/login", signedIn[2], null)[0]);
		assertEquals("401", request("/main/menu", signedIn[2], null)[0]);
		assertEquals("401", request("/example/start", signedIn[2], null)[0]);
	}

	@Test
	public void aLinkNamesAnExistingLocationsPage() throws Exception
	{
		// No cookie is sent, so building a link needs no sign-in.
		String[] link = request("/example/link?path=site&action=trends&tab=energy", null, null);
		assertEquals(link[1], "200", link[0]);
		assertEquals(base + "/main/geo/site/trends/default/default/energy", link[1]);
		assertEquals(base + "/main/geo/site", request("/example/link?path=site", null, null)[1]);
		assertEquals("404", request("/example/link?path=nowhere", null, null)[0]);
		// A category without an action is refused with 404, and the body gives the reason.
		String[] noAction = request("/example/link?path=site&category=alarms", null, null);
		assertEquals("404", noAction[0]);
		assertTrue(noAction[1], noAction[1].contains("needs an action"));
	}
}
