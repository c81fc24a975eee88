package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.serviceframework.ServiceManager;
import org.junit.Test;

import static org.junit.Assert.*;

/** A virtual BACnet connection: its stack on a virtual data link, with its client and server services. */
public class BACnetVirtualConnectionTest {

    @Test(timeout = 30000)
    public void aConnectedVirtualConnectionGivesItsClientHelper() throws Exception {
        BACnetVirtualConnection conn = new BACnetVirtualConnection(new BACnetVirtualConnection.VirtualConnectionParameters(5, new byte[]{3}));
        conn.connect();
        try {
            assertNotNull("the client service", conn.getClient());
            BACnetClientHelper helper = conn.getHelper();
            assertNotNull(helper);
            assertTrue("the server service the stack was started with", ServiceManager.isServiceRunning(conn.getName() + " Server"));
        } finally {
            conn.disconnect();
        }
        assertNull("disconnect stops the client service", conn.getClient());
    }
}
