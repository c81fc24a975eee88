package com.callazo.green.comm.bacnet.protocol;

import org.junit.Test;

import static org.junit.Assert.*;

/** ASN.1 (BACnet) encode/decode of each primitive, application- and context-tagged. */
public class ASNBufferPrimitiveCodecTest {

    @Test
    public void everyPrimitiveRoundTrips() throws Exception {
        ASNBuffer b = new ASNBuffer(200);
        // -1 selects an application tag. A value of 0 or more is a context tag number.
        b.encodeNull(-1);
        b.encodeBoolean(-1, true);
        // 70000 needs three value bytes, so this covers a multi-byte length.
        b.encodeUnsigned(-1, 70000);
        b.encodeInteger(-1, -300);
        b.encodeReal(-1, 72.25f);
        b.encodeOctetString(-1, new byte[]{1, 2, 3}, 3);
        b.encodeCharacterString(-1, "Zone Temp", (byte) 0);
        b.encodeBitString(-1, new boolean[]{true, false, true});
        b.encodeEnumerated(-1, 5);
        // BACnet date bytes: year minus 1900, month, day, day of week.
        b.encodeDate(-1, new byte[]{126, 12, 12, 6}, 4);
        // BACnet time bytes: hour, minute, second, hundredths.
        b.encodeTime(-1, new byte[]{14, 30, 0, 0}, 4);
        b.encodeObjectId(-1, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE, 7));
        b.encodeUnsigned(3, 9);
        b.encodeOpen(4);
        b.encodeCharacterString(-1, "in", (byte) 0);
        b.encodeClose(4);

        // Decoding must follow the encode order. Each decode checks its tag and consumes it.
        b.decodeNull(-1);
        assertTrue(b.decodeBoolean(-1));
        assertEquals(70000, b.decodeUnsigned(-1));
        assertEquals(-300, b.decodeInteger(-1));
        assertEquals(72.25f, b.decodeReal(-1), 0f);
        assertArrayEquals(new byte[]{1, 2, 3}, b.decodeOctetString(-1));
        assertEquals("Zone Temp", b.decodeCharacterString(-1));
        boolean[] bits = b.decodeBitStringAsBoolArray(-1);
        assertTrue(bits[0]);
        assertFalse(bits[1]);
        assertTrue(bits[2]);
        assertEquals(5, b.decodeEnumerated(-1));
        assertArrayEquals(new byte[]{126, 12, 12, 6}, b.decodeDate(-1));
        assertArrayEquals(new byte[]{14, 30, 0, 0}, b.decodeTime(-1));
        int objid = b.decodeObjectId(-1);
        assertEquals(BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE, BACnet.getObjidType(objid));
        assertEquals(7, BACnet.getObjidInstance(objid));
        assertTrue(b.isContext(3));
        assertEquals(9, b.decodeUnsigned(3));
        b.decodeOpen(4);
        assertEquals("in", b.decodeCharacterString(-1));
        b.decodeClose(4);
        // No bytes left, so every encoded value was read exactly once.
        assertFalse(b.hasMore());
    }

    @Test
    public void fourByteValuesWithTheTopBitSetKeepTheirLowByte() throws Exception {
        ASNBuffer b = new ASNBuffer(20);
        b.encodeUnsignedAsLong(-1, 0xC0A80164L);
        b.encodeEnumeratedAsLong(2, 0x80000001L);
        // 0xC0A80164 does not fit a positive int. The int literal has the same 32 bits, so
        // equality means no bit was lost.
        assertEquals(0xC0A80164, b.decodeUnsigned(-1));
        assertEquals(0x80000001, b.decodeEnumerated(2));
    }

    @Test
    public void tagBytesFollowTheStandard() throws Exception {
        ASNBuffer b = new ASNBuffer(20);
        b.encodeUnsigned(-1, 1);      // application tag 2, length 1
        b.encodeEnumerated(1, 131);   // context tag 1, length 1
        b.encodeOpen(3);
        b.encodeClose(3);
        // 0x21: application tag 2, length 1. 0x19: context tag 1 (class bit 0x08), length 1. 0x3e
        // and 0x3f: opening and closing tag 3.
        assertArrayEquals(new byte[]{0x21, 0x01, 0x19, (byte) 0x83, 0x3e, 0x3f}, b.getData());
    }

    @Test
    public void wrongTagIsRejected() throws Exception {
        ASNBuffer b = new ASNBuffer(10);
        b.encodeUnsigned(-1, 1);
        try {
            b.decodeCharacterString(-1);
            fail("an unsigned is no character string");
        } catch (BACnetRejectException expected) {
        }
    }
}
