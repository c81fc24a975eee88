package com.callazo.green.security.license;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.Authority;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Writes and reads signed (and optionally encrypted) licence files. The implementation is the
 * "licenseProcessor" bean of this package's context.
 */
public abstract class LicenseProcessor {
    /**
     * Filled on the first getInstance call and then kept for the life of the process.
     */
    private static final AtomicReference<LicenseProcessor> delegateRef = new AtomicReference<LicenseProcessor>();

    public static LicenseProcessor getInstance() {
        LicenseProcessor delegate = delegateRef.get();
        if (delegate != null)
            return delegate;
        // If two threads race, compareAndSet keeps the first bean stored, and every caller gets
        // that same instance.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(LicenseProcessor.class, "licenseProcessor"));
        return delegateRef.get();
    }

    public abstract byte[] encode(byte[] inputData, short version, short profileId, PrivateKey privateKey) throws GeneralSecurityException;

    public abstract byte[] decode(byte[] inputData, int supportedVersion, int supportedProfileId, PublicKey publicKey) throws GeneralSecurityException;

    /**
     * Decodes a licence file, verifying it with the public key of the authority's certificate.
     */
    public abstract InputStream decode(File licenseFile, int supportedVersion, int supportedProfileId, Authority authority) throws IOException, GeneralSecurityException;
}
