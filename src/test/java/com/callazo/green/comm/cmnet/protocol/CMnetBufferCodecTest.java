package com.callazo.green.comm.cmnet.protocol;

import org.junit.Test;

import static org.junit.Assert.*;

/** The CMnet buffer codec: ASCII hex digits, decimal digits and gateway numbers. */
public class CMnetBufferCodecTest {

    @Test
    public void hexDigitsRoundTrip() throws Exception {
        CMnetBuffer b = new CMnetBuffer(8);
        // Each byte becomes two upper-case ASCII hex digits, high nibble first. Four bytes give 8
        // characters, for example 0xac gives "AC".
        b.encodeHexDigits(new byte[]{0x01, 0x12, (byte) 0xac, (byte) 0xb4});
        assertEquals("0112ACB4", new String(b.getData(), "US-ASCII"));
        CMnetBuffer r = new CMnetBuffer(b.getData());
        assertArrayEquals(new byte[]{0x01, 0x12, (byte) 0xac, (byte) 0xb4}, r.decodeHexDigits(4));
    }

    @Test
    public void numbersAsDigits() throws Exception {
        CMnetBuffer b = new CMnetBuffer(8);
        b.encodeHexDigits(0xA25C, 4);
        assertEquals("A25C", new String(b.getData(), "US-ASCII"));
        b = new CMnetBuffer(8);
        // Decimal, not hex: 11 written as 2 digits gives "11", whereas encodeHexDigits would give
        // "0B".
        b.encodeDigitsAsASCII(11, 2);
        assertEquals("11", new String(b.getData(), "US-ASCII"));
    }
}
