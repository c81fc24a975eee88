package com.callazo.green.update;

import org.jetbrains.annotations.NotNull;

/**
 * Factory to return the {@link com.callazo.green.update.UpdateManager} singleton.
 */
public class UpdateManagerFactory {

    private UpdateManagerFactory() { }// nothing to construct

    /**
     * Built once at class load. A failure there makes this class unusable for the rest of the
     * JVM's life.
     */
    private final static UpdateManager MANAGER = makeSingletonInstance();

    @NotNull
    public static UpdateManager getSingletonInstance() {
        return MANAGER;
    }

    @NotNull
    private static UpdateManager makeSingletonInstance() {
        try {
            // Loaded by name, so the implementation class need not be on the compile classpath; it
            // must have a public no-arg constructor.
            return (UpdateManager) Class.forName("com.callazo.green.update.UpdateManagerImpl").newInstance();
        }
        catch (Exception e) {  // wrap the exception rather than making developers catch it everywhere
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
