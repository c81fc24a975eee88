package com.callazo.green.comm.ccn;

import org.junit.Test;

import static org.junit.Assert.*;

/** The CCN buffer codec: integers, floats, strings and the flag-byte types its self-test main uses. */
public class CcnBufferCodecTest {

    @Test
    public void valuesRoundTrip() throws Exception {
        // The reader is built over the writer's array with its full length, so the values are
        // decoded from the same bytes, in the order they were written.
        CcnBuffer b = new CcnBuffer(new byte[32], 32);
        b.resetWritePointers(0, 0);
        b.encodeInteger(0x1234, 2);
        b.encodeFloat(68.5f);
        b.encodeCharString("AHU1", 8);
        b.encodeByte((byte) 7);
        CcnBuffer r = new CcnBuffer(b.getData(), b.getData().length);
        assertEquals(0x1234, r.decodeInteger(2));
        assertEquals(68.5f, r.decodeFloat(), 0f);
        // The string field is 8 bytes wide but holds 4 characters, so the decoded field is trimmed
        // before it is compared.
        assertEquals("AHU1", r.decodeCharString(8).trim());
        assertEquals(7, r.decodeByte());
    }

    @Test
    public void flagBytesByTypeAsTheSelfTestShows() throws Exception {
        // Each byte is read with the size code in the same position of sizes. Writing the expected
        // strings back with those codes must give the same five bytes.
        byte[] bytes = {(byte) 0x80, 0x10, 0x01, 0x08, 0x33};
        byte[] sizes = {(byte) 0x80, 80, 16, 64, 96};
        String[] expected = {"10000000", "00010000", "00000001", "00001000", "00110011"};
        CcnBuffer r = new CcnBuffer(bytes, 5);
        for (int i = 0; i < 5; i++)
            assertEquals(expected[i], r.decodeByType(0, sizes[i]));
        CcnBuffer w = new CcnBuffer(new byte[5], 5);
        w.resetWritePointers(0, 0);
        for (int i = 0; i < 5; i++)
            w.encodeByType(0, sizes[i], expected[i]);
        assertArrayEquals(bytes, w.getData());
    }
}
