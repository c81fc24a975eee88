/*
 * Installs a process-wide policy that separates code from the add-on and webapp directories from
 * other code, and checks that add-on files are signed under an authority's certificate.
 */
package com.callazo.green.security.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.IOException;
import java.security.Policy;

/**
 * Installs the add-on security policy and verifies signed add-on files.
 */
public class SecuritySupportImpl extends SecuritySupport {
    private CJPolicy policy;

    @Override
    public synchronized void init(File addonsDir, File webappsDir) {
        policy = new CJPolicy(addonsDir, webappsDir);
        // Replaces the JVM-wide Policy, so later permission checks go through CJPolicy.
        Policy.setPolicy(policy);
    }

    @Override
    public boolean verifyAuthorized(Authority authority, File file) throws IOException {
        final JarVerifier verifier = new JarVerifier();
    	// A new authority each call, so its certificate is loaded afresh every time.
    	final CertificateAuthority ca = CertificateAuthority.get(authority);
        return verifier.verifyAuthorized(file, ca);
    }
}
