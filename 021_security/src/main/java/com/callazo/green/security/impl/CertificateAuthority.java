package com.callazo.green.security.impl;

import com.callazo.green.security.Authority;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Holds one trusted certificate, loaded lazily, and decides whether a signer's certificate matches
 * it or was signed by its key.
 */
public abstract class CertificateAuthority {

    private boolean certLoaded;
    private Certificate cert;

    /**
     * Each call builds a new instance, so the certificate is loaded again per instance; unknown
     * authorities get an empty resource name.
     */
    public static CertificateAuthority get(Authority authority) {
        switch (authority) {
            case ADDON:
                return new SimpleCertificateAuthority("addon.cer");
            case ADDON_LICENSE:
            	return new SimpleCertificateAuthority("addon-license.cer");
            case BUILTIN:
                return new SimpleCertificateAuthority("builtin.cer");
            default:
                return new SimpleCertificateAuthority("");
        }
    }

    public synchronized Certificate getCertificate() {
        if (!certLoaded) {
            // Set before loading so a failed load is not retried; the certificate then stays null
            // for the life of this instance.
            certLoaded = true;

            try {
                cert =  loadCertificate();
            } catch (IOException|CertificateException e) {
                // ignore
            }
        }

        return cert;
    }

    public abstract Certificate loadCertificate() throws IOException, CertificateException;

    /**
     * Determine if the specified certificate matches or is issued by the
     * authorized certificate.
     *
     * @param certToCheck the certificate of the artifact to be authorized
     * @param authorizedCert the certificate of this authority, may be null
     * @return true if it matches the certificate or certificate authority key
     */
    private boolean isAuthorizedInternal(Certificate certToCheck, Certificate authorizedCert) {
        // With no certificate loaded nothing is authorized.
        if (authorizedCert == null) {
            return false;
        }
        // see if it matches the cert
        if (certToCheck.equals(authorizedCert)) {
            return true;
        }
        // see if it was signed by the authorized key
        try {
            // verify throws when the signature does not check out under the key; any exception is
            // treated as not authorized.
            certToCheck.verify(authorizedCert.getPublicKey());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Determine if the specified certificate matches or is issued by the
     * certificate that this authority is assigned.
     *
     * @param certToCheck the certificate of the artifact to be authorized
     * @return true if it matches the certificate or certificate authority key
     */
    public boolean isAuthorized(Certificate certToCheck) {
        return isAuthorizedInternal(certToCheck, getCertificate());
    }

    /**
     * Determine if a signer's certificate, or a certificate of its chain that verifiably
     * issued it, matches or is issued by the certificate that this authority is assigned.
     *
     * @param certsToCheck the certificates of the artifact to be authorized, each signer's
     *                     chain in turn, the signer's own certificate first
     * @return true if one so linked matches the certificate or certificate authority key
     */
    public boolean isAuthorized(Certificate[] certsToCheck) {
        Certificate authorizedCert = getCertificate();
        // An empty array authorizes nothing. A certificate whose subject is not the issuer of the
        // one before it starts the next signer's chain.
        boolean linked = false;
        for (int i = 0; i < certsToCheck.length; i++) {
            if (i == 0 || !isIssuerName(certsToCheck[i], certsToCheck[i - 1]))
                linked = true;
            else
                linked = linked && isAuthorizedInternal(certsToCheck[i - 1], certsToCheck[i]);
            if (linked && isAuthorizedInternal(certsToCheck[i], authorizedCert)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isIssuerName(Certificate issuer, Certificate cert) {
        return issuer instanceof X509Certificate && cert instanceof X509Certificate
                && ((X509Certificate) issuer).getSubjectX500Principal().equals(((X509Certificate) cert).getIssuerX500Principal());
    }
}
