package com.callazo.green.comm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferWriteAtTest {
    @Test
    public void overwritingWrittenBytesKeepsTheDataLength() throws Exception {
        Buffer b = new Buffer(10);
        b.writeBytes_fast(new byte[] {1, 2, 3, 4}, 0, 4);
        // Two bytes are written at offset 0, inside the four already written, so the size stays 4,
        // not 6.
        b.writeBytes_fast(new byte[] {9, 9}, 0, 2, 0);
        assertEquals(4, b.getBufferSize());
    }
}
