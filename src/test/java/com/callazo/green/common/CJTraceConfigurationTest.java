package com.callazo.green.common;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CJTraceConfigurationTest {
    private static final CJTrace tc = new CJTrace(CJTraceConfigurationTest.class);

    @Test
    public void savedTraceColorIsReadBackOnLoad() throws Exception {
        // trace.settings lives in the working directory, so its bytes are kept and written back.
        // It is deleted if it did not exist before.
        File file = new File("trace.settings");
        byte[] old = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        try {
            tc.setColor(new Color(0x33, 0x66, 0x99));
            CJTrace.saveConfiguration();
            // Black differs from the saved colour, so only the load can bring 0x336699 back.
            tc.setColor(Color.BLACK);
            CJTrace.loadConfiguration();
            assertEquals(new Color(0x33, 0x66, 0x99), tc.getColor());
        } finally {
            if (old != null)
                Files.write(file.toPath(), old);
            else
                file.delete();
        }
    }
}
