package com.callazo.green.comm.bacnet.protocol;

import org.junit.Test;

import static org.junit.Assert.*;

/** Address binding: local-network addresses, replacing or keeping a binding on a conflict, lookups. */
public class AddressBindingTableRulesTest {
    static final int DEV = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 44);

    static BACnetAddress ip(int last) {
        // Network 1, with a six-byte BACnet/IP MAC: four IPv4 bytes, then port 0xBAC0 (47808).
        return new BACnetAddress(1, new byte[]{127, 0, 0, (byte) last, (byte) 0xba, (byte) 0xc0});
    }

    @Test
    public void aLocalNetworkBindingIsFoundByDeviceAndByAddress() {
        // The table's own network is 1, so ip() addresses count as local and are stored under
        // network 0.
        AddressBindingTable t = new AddressBindingTable(1, null);
        t.addAddressBinding(new BACnetAddressBinding(DEV, ip(5)), false);
        assertEquals(DEV, t.getAddressBinding(DEV, 0).getDevid());
        // stored as network 0, the local network
        assertEquals(0, t.getAddressBinding(DEV, 0).getAddress().getNetwork());
        // A lookup by address must use network 0 with the same MAC bytes.
        assertEquals(DEV, t.getAddressBinding(new BACnetAddress(0, ip(5).getMacAddress())).getDevid());
        // An unbound device gives null, not an exception.
        assertNull(t.getAddressBinding(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 45), 0));
    }

    @Test
    public void aConflictReplacesOnlyWhenReplacingIsOn() {
        AddressBindingTable keep = new AddressBindingTable(1, null);
        // With replacing off, the first binding for a device wins and later conflicting ones are
        // ignored.
        keep.setReplaceBindings(false);
        keep.addAddressBinding(new BACnetAddressBinding(DEV, ip(5)), true);
        keep.addAddressBinding(new BACnetAddressBinding(DEV, ip(6)), true);
        assertArrayEquals(ip(5).getMacAddress(), keep.getAddressBinding(DEV, 0).getAddress().getMacAddress());

        AddressBindingTable replace = new AddressBindingTable(1, null);
        replace.setReplaceBindings(true);
        replace.addAddressBinding(new BACnetAddressBinding(DEV, ip(5)), true);
        replace.addAddressBinding(new BACnetAddressBinding(DEV, ip(6)), true);
        assertArrayEquals(ip(6).getMacAddress(), replace.getAddressBinding(DEV, 0).getAddress().getMacAddress());
    }
}
