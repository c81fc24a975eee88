package com.callazo.green.common.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client command and the monitor's transport listener meet on the port of the transportPort
 * setting; a stand-in core connects the way the server does.
 */
public class TransportCommandTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MonitoredLauncher.CoreTransportThread listener;

    @After
    public void stop()
    {
        if (listener != null)
            listener.stopThread();
        // Set by one test; cleared so no later test reads a settings file in a deleted folder.
        System.clearProperty("cjgreen.properties.file.path");
    }

    private int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void uploadTrendsReachesTheCoreAndTheClientGetsOk() throws Exception
    {
        int port = freePort();
        File settings = new File(folder.newFolder("launchers"), "test.properties");
        try (FileWriter writer = new FileWriter(settings)) {
            writer.write("cjgreen.monitoredapp.transportPort=" + port + "\n");
        }
        // sendCommand takes no port; it reads transportPort from the settings file this property
        // names.
        System.setProperty("cjgreen.properties.file.path", settings.getAbsolutePath());

        // CoreTransportThread is an inner class, so it needs an enclosing MonitoredLauncher.
        listener = new MonitoredLauncher().new CoreTransportThread(port, null);
        listener.start();

        // the core reports itself started and keeps the connection, as Core.start does
        Transport core = new TransportConnector(port).connect();
        // The core must report started before commands are relayed to it.
        TransportMessageCoreStart.sendStarted(core);

        assertEquals("OK", new TransportMessageCoreStart().sendCommand());
        // Upload trends is answered OK and arrives at the core's connection as its next message.
        assertEquals("OK", new TransportMessageUploadTrends().sendCommand());
        assertEquals(TransportMessageUploadTrends.TRANSPORT_CORE_UPLOAD_TRENDS, core.readMessage());
        core.close();
    }

    @Test(timeout = 30000)
    public void stopAskedWhileTheCoreStartsReachesItOnceStartedAndTheClientGetsOk() throws Exception
    {
        int port = freePort();
        listener = new MonitoredLauncher().new CoreTransportThread(port, null);
        listener.start();

        // the stop command comes in before the core has reported itself started
        Transport client = new TransportConnector(port).connect();
        // The stop waits at the listener until a core reports started, then goes to that core.
        client.sendMessage(TransportMessageCoreStop.TRANSPORT_CORE_SHUTDOWN);
        Transport core = new TransportConnector(port).connect();
        TransportMessageCoreStart.sendStarted(core);

        assertEquals(TransportMessageCoreStop.TRANSPORT_CORE_SHUTDOWN, core.readMessage());
        // the client is answered once the core has gone and the listener stops
        core.close();
        listener.stopThread();
        // Nulled so the @After method does not stop the listener a second time.
        listener = null;
        assertEquals("OK", client.readMessage());
        client.close();
    }

    @Test(timeout = 30000)
    public void stopAskedWhileTheCoreRestartsReachesTheRestartedCore() throws Exception
    {
        int port = freePort();
        listener = new MonitoredLauncher().new CoreTransportThread(port, null);
        listener.start();

        Transport core = new TransportConnector(port).connect();
        TransportMessageCoreStart.sendStarted(core);
        // the core reports its restart on a connection of its own, as Core.shutdown does
        Transport restarting = new TransportConnector(port).connect();
        // true marks this shutdown as a restart, so a later stop must wait for the restarted core
        // instead of being answered at once.
        TransportMessageCoreStop.sendShutdown(restarting, true);
        restarting.close();
        core.close();

        Transport client = new TransportConnector(port).connect();
        client.sendMessage(TransportMessageCoreStop.TRANSPORT_CORE_SHUTDOWN);
        Transport restarted = new TransportConnector(port).connect();
        TransportMessageCoreStart.sendStarted(restarted);

        assertEquals(TransportMessageCoreStop.TRANSPORT_CORE_SHUTDOWN, restarted.readMessage());
        restarted.close();
        client.close();
    }
}
