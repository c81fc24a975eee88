/*
 * Loads an authority's X.509 certificate from a resource named relative to this class, for
 * CertificateAuthority to cache and compare against.
 */
package com.callazo.green.security.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class SimpleCertificateAuthority extends CertificateAuthority
{
	private final String cerFilename;
	
	public SimpleCertificateAuthority(final String cerFilename) {
		this.cerFilename = cerFilename;
	}

	public Certificate loadCertificate() throws IOException, CertificateException {

		// A relative name resolves against this class's package; a missing resource yields null.
		InputStream resourceStream = getClass().getResourceAsStream(cerFilename);
		if (resourceStream != null) {
			InputStream inStream = new BufferedInputStream(resourceStream);
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				return cf.generateCertificate(inStream);
			} finally {
				// Closed even when parsing throws.
				inStream.close();
			}
		}
		// Null makes isAuthorized reject everything and makes LicenseProcessorImpl refuse to
		// decode.
		return null;
	}

}
