package com.callazo.salamander.api.client;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Salamander web service client calls a service method by name on a SOAP service on loopback
 * (answering here as the outside service would), the way the remote authenticator asks for
 * validateUserPrivilege; a service slower than the call's timeout fails the call.
 */
public class SalamanderWebServiceClientSoapTest {
    private HttpServer server;
    /**
     * The handler runs on the server's thread and the test reads this on its own thread, so it is
     * volatile.
     */
    private volatile String request;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port, which connect() then reads back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/Salamander", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The 1500 ms sleep is far longer than the 300 ms timeout the slow test passes, and
            // longer than the 1200 ms it allows the call.
            if (request.contains("slowMethod"))
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            // The same reply comes back whatever the method. The returned string is entity-escaped
            // inside the envelope, so the client must hand it back unescaped.
            byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "<soapenv:Body><validateUserPrivilegeResponse"
                    + " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<validateUserPrivilegeReturn xsi:type=\"xsd:string\">&lt;result username=&quot;ann&quot;/&gt;</validateUserPrivilegeReturn>"
                    + "</validateUserPrivilegeResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopService() {
        server.stop(0);
    }

    private SalamanderWebServiceClient connect() throws Exception {
        SalamanderWebServiceClient client = new SalamanderWebServiceClient(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Salamander", null);
        client.initializeConnection();
        client.makeConnection();
        return client;
    }

    @Test
    public void callsTheMethodByNameWithItsArguments() throws Exception {
        Object result = connect().callServiceMethod("validateUserPrivilege", new Object[]{"ann", "secret", "ldap"}, 10000);
        assertEquals("<result username=\"ann\"/>", result);
        // All three positions must be above 0, which also means each was found (indexOf gives -1
        // if not), and they must rise in order, so the arguments go out in the order given.
        int user = request.indexOf(">ann<"), password = request.indexOf(">secret<"), type = request.indexOf(">ldap<");
        assertTrue(request, request.contains("validateUserPrivilege") && 0 < user && user < password && password < type);
    }

    @Test
    public void aServiceSlowerThanTheTimeoutFailsTheCall() throws Exception {
        long start = System.currentTimeMillis();
        // fail throws an AssertionError, which is an Error, so the catch of Exception below does
        // not swallow it.
        try {
            connect().callServiceMethod("slowMethod", new Object[0], 300);
            fail("the call outlived its timeout");
        } catch (Exception expected) {
            // Staying under 1200 ms, below the 1500 ms sleep, shows the call was cut off by its
            // timeout rather than by the reply arriving late.
            assertTrue(System.currentTimeMillis() - start < 1200);
        }
    }
}
