package com.callazo.green.extensionsupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Connection for "jarjar:" URLs, which name a jar nested inside another archive:
 * "jarjar:file:/x.addon^/common/lib/a.jar" is entry "common/lib/a.jar" of "file:/x.addon". Wrapped
 * in a "jar:" URL ("jar:jarjar:...^/common/lib/a.jar!/") the nested jar's classes can be loaded.
 */
public class JarJarURLConnection extends URLConnection {
    public static final String PROTOCOL = "jarjar";
    private static final String SEPARATOR = "^/";

    private static boolean registered;

    private InputStream inputStream;

    JarJarURLConnection(URL url) {
        super(url);
    }

    /**
     * Makes the "jarjar" protocol known to java.net.URL; later calls do nothing.
     */
    public static synchronized void register() {
        // setURLStreamHandlerFactory may be called only once per JVM; this flag keeps repeated
        // calls from here from reaching it twice.
        if (registered)
            return;
        registered = true;
        final URLStreamHandler handler = new Handler();
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Null for other protocols lets URL fall back to its built-in handlers.
                return PROTOCOL.equals(protocol) ? handler : null;
            }
        });
    }

    @Override
    public void connect() throws IOException {
        if (connected)
            return;
        // This strips "jarjar:" and leaves "file:/x.addon^/common/lib/a.jar".
        String spec = url.toString().substring(PROTOCOL.length() + 1);
        // With lastIndexOf the outer URL may itself contain "^/"; the entry may not.
        int separator = spec.lastIndexOf(SEPARATOR);
        if (separator < 0)
            throw new IOException("No nested entry in " + url);
        String outer = spec.substring(0, separator);
        String entry = spec.substring(separator + SEPARATOR.length());
        // For the example this opens "jar:file:/x.addon!/common/lib/a.jar".
        URLConnection outerConnection = new URL("jar:" + outer + "!/" + entry).openConnection();
        // The caller's cache choice is passed on to the outer jar connection.
        outerConnection.setUseCaches(getUseCaches());
        inputStream = outerConnection.getInputStream();
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        // Repeated calls return the same stream opened by the first connect.
        return inputStream;
    }

    /**
     * Stream handler for the "jarjar" protocol.
     */
    public static class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new JarJarURLConnection(u);
        }
    }
}
