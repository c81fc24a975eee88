package com.callazo.green.common.foundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ClipboardAssistantTest {
    @Test
    public void bytesOfOneKindAreNotGivenForAnotherKind() {
        ClipboardAssistant.setClipboard(new byte[] { 1, 2, 3 }, new ClipboardAssistant.ByteArrayDataFlavor("Points"));
        assertNull(ClipboardAssistant.getByteArrayFromClipboard(new ClipboardAssistant.ByteArrayDataFlavor("Schedules")));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ClipboardAssistant.getByteArrayFromClipboard(new ClipboardAssistant.ByteArrayDataFlavor("Points")));
    }
}
