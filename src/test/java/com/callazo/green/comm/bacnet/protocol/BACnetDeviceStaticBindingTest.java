package com.callazo.green.comm.bacnet.protocol;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/**
 * The server core's binding calls on BACnetDevice: with static bindings a router binding given by
 * the user is not replaced by one learned from the field; without them it is.
 */
public class BACnetDeviceStaticBindingTest {

    static BACnetDevice device(boolean useStatic) {
        AddressBindingTable table = new AddressBindingTable(1, null);
        // Static bindings means replacing is off, which getStaticBindingSetting reports.
        table.setReplaceBindings(!useStatic);
        return new BACnetDeviceSpec(1001, "Client1001", 24, table);
    }

    static byte[] router(int host) {
        return new byte[]{127, 0, 0, (byte) host, (byte) 0xBA, (byte) 0xC0};
    }

    @Test
    public void learnedRouterDoesNotReplaceAStaticOne() {
        BACnetDevice device = device(true);
        assertTrue(device.getStaticBindingSetting());
        // The flag is false for the binding the user gives and true for the learned one.
        device.addNetBinding(new BACnetAddress(5, router(41)), false);
        device.addNetBinding(new BACnetRouterAddress(5, router(42), 0, 0), true);

        List<BACnetRouterAddress> nets = device.getNetworkBindings();
        // One entry per network: the learned router for network 5 did not add a second one.
        assertEquals(1, nets.size());
        assertArrayEquals(router(41), nets.get(0).getMacAddress());
    }

    @Test
    public void learnedRouterReplacesWithoutStaticBindings() {
        BACnetDevice device = device(false);
        assertFalse(device.getStaticBindingSetting());
        device.addNetBinding(new BACnetAddress(5, router(41)), false);
        device.addNetBinding(new BACnetRouterAddress(5, router(42), 0, 0), true);

        assertArrayEquals(router(42), device.getNetworkBindings().get(0).getMacAddress());
        // Removal is by network number and leaves the list empty.
        device.removeNetBinding(5);
        assertTrue(device.getNetworkBindings().isEmpty());
    }
}
