package com.callazo.green.security.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;

/**
 * The jar signature check refuses jars whose signature is missing or not valid. The authorities'
 * certificates are absent, and no signer is made here.
 */
public class SecuritySupportImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The manifest carries a digest entry for info.xml. With signature files it also gets a
     * signature file and a block of random bytes, so the jar looks signed but the signature cannot
     * verify.
     */
    private File jar(String name, boolean withSignatureFiles) throws Exception {
        File file = folder.newFile(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes entry = new Attributes();
        entry.putValue("SHA-256-Digest", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        manifest.getEntries().put("info.xml", entry);
        // The constructor writes the manifest first, ahead of the signature files and info.xml.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            if (withSignatureFiles) {
                out.putNextEntry(new JarEntry("META-INF/SIGNER.SF"));
                out.write("Signature-Version: 1.0\r\nSHA-256-Digest-Manifest: AAAA\r\n\r\n".getBytes("UTF-8"));
                out.putNextEntry(new JarEntry("META-INF/SIGNER.RSA"));
                byte[] junk = new byte[256];
                // A fixed seed gives the same junk every run, so a failure reproduces.
                new Random(1).nextBytes(junk);
                out.write(junk);
            }
            out.putNextEntry(new JarEntry("info.xml"));
            out.write("<extension/>".getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void refusesJarWithBadSignature() throws Exception {
        File file = jar("bad-signature.builtin", true);
        // Checked under both authorities, since a bad signature must pass under neither.
        assertFalse(SecuritySupport.getInstance().verifyAuthorized(Authority.BUILTIN, file));
        assertFalse(SecuritySupport.getInstance().verifyAuthorized(Authority.ADDON, file));
    }

    @Test
    public void refusesUnsignedJar() throws Exception {
        // With no signature files, nothing in the jar is signed.
        assertFalse(SecuritySupport.getInstance().verifyAuthorized(Authority.BUILTIN, jar("unsigned.builtin", false)));
    }
}
