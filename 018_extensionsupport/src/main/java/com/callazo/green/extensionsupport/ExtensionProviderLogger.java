/*
 * Writes extension-related problems to one shared writer, created once through FileLogger, and
 * prefixes each message with the extension's type and name.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.FileLogger;

import java.io.PrintWriter;

public class ExtensionProviderLogger {
    private static final PrintWriter log = new PrintWriter(FileLogger.createDateStampOrSystemOutLogger("extension-provider"));

    private final Extension extension;

    private ExtensionProviderLogger(Extension extension) {
        this.extension = extension;
    }

    public static ExtensionProviderLogger getForExtension(Extension extension) {
        return new ExtensionProviderLogger(extension);
    }

    /**
     * The argument must be a provider proxy made by ContextClassLoaderProxyFactory, because the
     * extension is found through its handler.
     */
    public static ExtensionProviderLogger getForProvider(Object providerInstance) {
        return new ExtensionProviderLogger(ExtensionManager.getProviderExtension(providerInstance));
    }

    public void println(String msg) {
        log.println(getMessageStart() + msg);
    }

    /**
     * The prefix goes on its own line, followed by the stack trace.
     */
    public void println(Throwable throwable) {
        log.println(getMessageStart());
        throwable.printStackTrace(log);
    }

    public void println(String msg, Throwable throwable) {
        log.println(getMessageStart() + msg);
        throwable.printStackTrace(log);
    }

    /**
     * For an add-on named foo this yields "For add-on foo: ". A system extension gets no type
     * word, giving "For foo: ".
     */
    private String getMessageStart() {
        String prefix;
        switch (extension.getType()) {
            case addon:
                prefix = "add-on ";
                break;
            case builtin:
                prefix = "built-in ";
                break;
            default:
                prefix = "";
                break;
        }
        return "For " + prefix + extension.getName() + ": ";
    }

}
