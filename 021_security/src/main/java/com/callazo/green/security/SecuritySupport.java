package com.callazo.green.security;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Installs the add-on security policy and checks that a file is signed by an authority. The
 * implementation is the "securitySupport" bean of this package's context.
 */
public abstract class SecuritySupport {
    /**
     * Filled on the first getInstance call and never changed after that.
     */
    private static final AtomicReference<SecuritySupport> delegateRef = new AtomicReference<SecuritySupport>();

    public static SecuritySupport getInstance() {
        SecuritySupport delegate = delegateRef.get();
        if (delegate != null)
            return delegate;
        // Two threads may both fetch the bean. compareAndSet keeps whichever was stored first, and
        // both callers return that one.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(SecuritySupport.class, "securitySupport"));
        return delegateRef.get();
    }

    /**
     * Code loaded from either directory is add-on code; webappsDir may be null.
     */
    public abstract void init(File addonsDir, File webappsDir);

    /**
     * @return true if every entry of the jar file is signed by the authority's certificate or a
     * certificate it issued
     */
    public abstract boolean verifyAuthorized(Authority authority, File file) throws IOException;
}
