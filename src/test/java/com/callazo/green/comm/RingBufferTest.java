package com.callazo.green.comm;

import org.junit.Test;

import static org.junit.Assert.*;

public class RingBufferTest {

    @Test
    public void movingReadBackOverAFullBufferKeepsTheData() throws Exception {
        RingBuffer rb = new RingBuffer(8);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        rb.add(data, 8);
        // 4 of the 8 bytes are read, then the read location moves back by 4. The full buffer must
        // not look empty afterwards.
        rb.getData(4);
        // a frame that is not complete yet is put back
        rb.resetReadLocation(4);
        assertEquals(8, rb.numberBytesAvailable());
        assertArrayEquals(data, rb.getData(8));
    }
}
