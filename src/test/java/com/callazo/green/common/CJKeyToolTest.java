package com.callazo.green.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CJKeyToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsASelfSignedKeyWithOneCommonNamePerNameGivenSkippingEmptyOnes() throws Exception {
        File keyFile = new File(folder.getRoot(), "certkeys");

        // The null and empty names are dropped. The organisation's comma is passed already
        // escaped.
        CJKeyTool.createKey("secret123", "site", keyFile, new String[]{"a.example.com", null, "", "10.0.0.5"},
                            "Facilities", "Acme\\, Inc.", "Springfield", "IL", "US");

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keyFile)) {
            ks.load(in, "secret123".toCharArray());
        }
        String subject = ((X509Certificate) ks.getCertificateChain("site")[0]).getSubjectX500Principal().getName();
        // Only the prefix is checked: one CN per name in the order given, then OU, O, L, ST and C.
        assertTrue(subject, subject.startsWith("CN=a.example.com,CN=10.0.0.5,OU=Facilities,O=Acme\\, Inc.,L=Springfield,ST=IL,C=US"));
    }
}
