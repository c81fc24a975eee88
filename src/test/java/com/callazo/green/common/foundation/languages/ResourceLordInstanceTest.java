package com.callazo.green.common.foundation.languages;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ResourceLordInstanceTest {
    @Test
    public void nothingIsLoadedBeforeALocaleIsLoaded() {
        assertFalse(new ResourceLordInstance().hasResourcesLoaded());
    }
}
