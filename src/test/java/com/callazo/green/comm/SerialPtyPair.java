package com.callazo.green.comm;

import java.io.File;
import java.nio.file.Files;

/**
 * A socat pty pair for the serial-link tests: the program opens {@link #app} through gnu.io (the
 * path is set as gnu.io.rxtx.SerialPorts), a stand-in device opens {@link #device}. Needs socat.
 */
public class SerialPtyPair {
    public final String app, device;
    private final Process socat;

    public SerialPtyPair(String name) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        File a = new File(dir, "app"), d = new File(dir, "dev");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + d).redirectErrorStream(true).start();
        // Waits up to 50 × 100 ms = 5 s for socat to create both links.
        for (int i = 0; i < 50 && !(a.exists() && d.exists()); i++) Thread.sleep(100);
        if (!(a.exists() && d.exists())) throw new IllegalStateException("socat made no pty pair");
        // The app side gets the resolved pty path, the name set as the port list property. The
        // device side keeps the link path.
        app = a.getCanonicalPath();
        device = d.getPath();
        System.setProperty("gnu.io.rxtx.SerialPorts", app);
    }

    public void close() {
        socat.destroy();
    }
}
