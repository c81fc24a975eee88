package com.callazo.green.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CJServerRevisionToolTest {
    @Test
    public void readsTheHighestRevisionAndMapsRevisionsToProductVersions() {
        // 11 is the highest known revision.
        assertEquals(11, CJServerRevision.getServerRevision());
        assertEquals(6.0f, CJServerRevision.getProductVersion(11), 0f);
        assertEquals(11, CJServerRevision.getServerVersion(6.0f));
        // A revision with no product version gives -1 rather than an exception.
        assertEquals(-1f, CJServerRevision.getProductVersion(12), 0f);
    }
}
