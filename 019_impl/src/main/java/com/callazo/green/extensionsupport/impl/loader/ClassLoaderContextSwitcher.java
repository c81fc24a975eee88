/*
 * Holds the thread context class loader across a temporary switch: the caller records it, replaces
 * it with the loader that defined a given object's class, then restores it.
 */
package com.callazo.green.extensionsupport.impl.loader;

public class ClassLoaderContextSwitcher {
    private ClassLoader originalClassLoader;

    public void recordCurrentThreadClassLoader() {
        originalClassLoader = Thread.currentThread().getContextClassLoader();
    }

    public void setNewThreadClassLoader(Object useClassLoaderFromThisObject) {
        Thread.currentThread().setContextClassLoader(useClassLoaderFromThisObject.getClass().getClassLoader());
    }

    public void restoreOriginalThreadClassLoader() {
        Thread.currentThread().setContextClassLoader(originalClassLoader);
        // The field is cleared so no loader stays referenced after restoring, and record must be
        // called again before the next restore.
        originalClassLoader = null;
    }
}
