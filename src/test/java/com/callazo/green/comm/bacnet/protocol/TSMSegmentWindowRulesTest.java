package com.callazo.green.comm.bacnet.protocol;

import org.junit.Test;

import static org.junit.Assert.*;

/** The transaction state machine's segment window: in-window and duplicate checks, with the 0..255 wrap. */
public class TSMSegmentWindowRulesTest {

    @Test
    public void aSegmentIsInTheWindowModulo256() {
        TSM_Worker tsm = new TSM_WorkerClient();
        tsm.ActualWindowSize = 4;
        // A window of 4 from segment 0 covers 0..3, so 4 is outside.
        assertTrue(tsm.InWindow(3, 0));
        assertFalse(tsm.InWindow(4, 0));
        assertFalse("behind the window", tsm.InWindow(4, 5));
        // (0 - 255) mod 256 = 1, which lies inside a window of 4.
        assertTrue("wraps past 255", tsm.InWindow(0, 255));
    }

    @Test
    public void duplicatesAreThoseAlreadyReceivedInTheWindow() {
        TSM_Worker tsm = new TSM_WorkerClient();
        tsm.ActualWindowSize = 4;
        assertTrue(tsm.DuplicateInWindow(1, 0, 1));
        assertFalse(tsm.DuplicateInWindow(2, 0, 1));
        // The received span 254..1 wraps through 255, so 255 counts as received.
        assertTrue("wrapped: first 254, last 1", tsm.DuplicateInWindow(255, 254, 1));
        // 0..6 spans 7 segments, more than the window of 4.
        assertFalse("a span wider than the window holds no duplicates", tsm.DuplicateInWindow(1, 0, 6));
    }
}
