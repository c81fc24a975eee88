/*
 * Pairs an extension with its class loader and resolves the provider classes named in the
 * extension's configuration through that loader.
 */
package com.callazo.green.extensionsupport;

import org.jdom.Element;

/**
 * Simple implementation of extension class factory to avoid much duplicated code.
 *
 */
public class SimpleExtension implements ExtensionProviderClassFactory {
    private final Extension extension;
    private final ClassLoader classLoader;

    public SimpleExtension(Extension extension, ClassLoader classLoader) throws Exception {
        this.extension = extension;
        this.classLoader = classLoader;
    }

    /**
     * Reads the trimmed element text as a class name and loads and initialises that class.
     * Meanwhile the context loader is set to the extension's loader and is restored afterwards.
     * Returns null when the element is absent.
     */
    public Class getProviderClass(String key) throws ClassNotFoundException {
        Element provider = extension.getElement(key);
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClassLoader());
    	    return provider == null ? null : Class.forName(provider.getTextTrim(), true, getClassLoader());
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    public Extension getExtension() {
        return extension;
    }

    public ClassLoader getClassLoader(){
        return classLoader;
    }
}
