package com.callazo.green.core.comm.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.Core;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * The HTTP tunnel over BACnet on a new system: the FIELDCOMM subsystem runs (its BACnet/IP
 * connection started behind the licence check in the connection manager's place), an operator's
 * write of true to /trees/config/system/enable_httpproxy_tunnel starts the tunnel, and the client
 * tool's part, examples/HttpTunnelClient.java in a JVM of its own, carries a GET to the web server
 * the settings name (a listener on loopback) and back; false stops the tunnel, and so does the
 * subsystem's stop, as restartcomm stops it.
 */
public class HttpTunnelTest
{
    private static final int PORT = 47983;
    private static HttpServer web;
    private static Process client;

    @AfterClass
    public static void stopAll() throws Exception
    {
        if (client != null) client.destroy();
        if (web != null) web.stop(0);
        SimulatedBACnetSystem.close();
    }

    @Test(timeout = 180000)
    public void theSettingStartsAndStopsTheTunnel() throws Exception
    {
        byte[] page = new byte[5000];
        Arrays.fill(page, (byte) 'x');
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        CJProduct.setProperty("webserver.address", "127.0.0.1");
        CJProduct.setProperty("webserver.port", String.valueOf(web.getAddress().getPort()));

        SimulatedBACnetSystem.open("tunnelsys", PORT, new Properties());
        Core.startSubsystem("FIELDCOMM");
        SimulatedBACnetSystem.startInConnectionManager();
        assertNull(Core.findService("HttpProxyService", false));
        write("true");
        assertNotNull(Core.findService("HttpProxyService"));

        File classes = Files.createTempDirectory("tunnelclient").toFile();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), "examples/HttpTunnelClient.java"));
        File props = new File(classes, "client.properties");
        Files.write(props.toPath(), ("client.connection=bacnetip\nclient.bacnetip.clientaddress=127.0.0.73:" + (PORT + 1)
                + "\nclient.bacnetip.clientnetwork=" + SimulatedBACnetSystem.NETWORK + "\nclient.clientinstance=12345"
                + "\nclient.serveraddress=127.0.0.1:" + PORT + "\nclient.servernetwork=" + SimulatedBACnetSystem.NETWORK
                + "\nclient.serverinstance=249999\nclient.proxyport=" + (PORT + 1) + "\n").getBytes());
        client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + classes, Client.class.getName(), props.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target", "tunnelclient-out.txt")).start();
        URL url = new URL("http://127.0.0.1:" + (PORT + 1) + "/");
        byte[] got = null;
        for (int i = 0; got == null && i < 60; i++)
        {
            try (InputStream in = url.openStream())
            {
                got = in.readAllBytes();
            }
            catch (java.io.IOException e)
            {
                Thread.sleep(500);
            }
        }
        assertArrayEquals(page, got);

        write("false");
        assertNull(Core.findService("HttpProxyService", false));
        write("true");
        assertNotNull(Core.findService("HttpProxyService"));
        Core.stopSubsystem("FIELDCOMM");
        assertNull(Core.findService("HttpProxyService", false));
    }

    /** The operator's write on the system settings page (the business rules on). */
    private static void write(String value) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.setContext(CoreDataSession.CONTEXT_STANDARD);
            session.getExpectedNode("/trees/config/system/enable_httpproxy_tunnel").setValueString(value);
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * The client tool's tunnel client started by HttpProxyService.startForHttpProxy, whose BACnet
     * client service the licence check refuses, started behind that check under its name.
     */
    public static CJService startClientBehindLicence(HttpProxyService proxy, String connection) throws Exception
    {
        Field field = HttpProxyService.class.getDeclaredField("myClient");
        field.setAccessible(true);
        CJService service = (CJService) field.get(proxy);
        Core.registerService(connection + " Client", service);
        Core.startService(connection + " Client", connection + " Client", service);
        return service;
    }

    /** The client tool's JVM: the example, then its BACnet client behind the licence check. */
    public static class Client
    {
        public static void main(String[] args) throws Exception
        {
            Class.forName("HttpTunnelClient").getMethod("main", String[].class).invoke(null, (Object) args);
            startClientBehindLicence((HttpProxyService) Core.findService("HttpProxyService", false), "bacnetip");
        }
    }
}
