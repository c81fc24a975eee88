/*
 * Validates a license against the product's secured properties. license.product holds
 * comma-separated six-character codes: characters 0-2 give the family, 2-4 the product and 4-6 the
 * version. For example, "ABCD12,ABEF12" yields family "AB", products {"CD","EF"} and version "12".
 * The File overload loads both files, and the two-argument Properties overload checks against the
 * current time through the date overload. Checks run as family, product, version, then expiration,
 * and the first failure throws.
 */
package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LicenseValidationCommonImpl implements ILicenseValidationCommon {

	private Date EXPIRATION_DATE;
	private String osName;

	/**
	 * Loads a properties file from the given path.
	 *
	 * @param file
	 * 		the file to load the properties from.
	 * @return the loaded properties
	 * @throws IOException
	 * 		if the file cannot be read
	 */
	@Override
    public Properties loadProperties(File file) throws IOException {
		// The stream is closed in finally whether or not load succeeds, and a close failure is
		// swallowed so it cannot replace the result or the load's own exception.
		Properties p = new Properties();
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			p.load(is);
			return p;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException ioe) {
				//throw away
			}
		}
	}

	@Override
    public void verifyLicense(File propertiesFile, File licenseFile, int serverRevision) throws Exception {
		if (propertiesFile == null || !propertiesFile.exists()) {
			throw new Exception("Could not verify license. Missing properties file.");
		}

		if (licenseFile == null || !licenseFile.exists()) {
			throw new Exception("Could not verify license. Missing license file.");
		}

		Properties p;
		Properties license;
		try {
			p = loadProperties(propertiesFile);
			license = loadProperties(licenseFile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("Could not verify license. Failed to load properties.");
		}

		verifyLicense(p, license, serverRevision);
	}

	@Override
    public void verifyLicense(Properties securedProperties, Properties license, int serverRevision) throws Exception {
		verifyLicense(securedProperties, license, serverRevision, new Date());
	}

	@Override
    public void verifyLicense(Properties securedProperties, Properties license, int serverRevision, Date validationDate) throws Exception {
		String licenseString = license.getProperty("license.product", "<none>");

		// extractFamily throws unless every code shares one family, which must then equal
		// family.key exactly.
		String licensedFamily = extractFamily(licenseString);
		String currentFamily = securedProperties.getProperty("family.key", "");
		if (!currentFamily.equals(licensedFamily)) {
			throw new Exception("License is for a product(s) with ID \"" + licenseString + "\", but actual product has family \"" + currentFamily + "\"");
		}

		Set<String> licensedProducts = extractProducts(licenseString);
		String currentProduct = securedProperties.getProperty("product.key", "");
		// "**" is a wildcard on either side: in the licensed set it admits any product, and as
		// product.key it accepts any license.
		if (!licensedProducts.contains("**") && !licensedProducts.contains(currentProduct) && !"**".equals(currentProduct)) {
			throw new Exception("License is for a product(s) with ID\"" + licenseString + "\", but actual product has ID \"" + currentFamily + currentProduct + serverRevision + "\"");
		}

		// The version passes if it is in family.licenseSupportsServerRevisions or equals the
		// revision in decimal, e.g. revision 12 matches a code ending in "12"; an empty property
		// splits to [""], which never equals a two-character version.
		String licensedVersion = extractVersion(licenseString);
		List<String> validVersions = new ArrayList<>();
		validVersions.addAll(Arrays.asList(securedProperties.getProperty("family.licenseSupportsServerRevisions", "").split(",")));
		validVersions.add(String.valueOf(serverRevision));

		if (!validVersions.contains(licensedVersion)) {
			throw new Exception("License is for a product(s) with ID\"" + licenseString + "\", but actual product has ID \"" + currentFamily + currentProduct + serverRevision + "\"");
		}

		String licenseExpiration = license.getProperty("license.expiration", null);
		if (licenseExpiration != null) {
			// The pattern yields the midnight starting that day, so a validation time later that
			// day already counts as expired; the field is set before the comparison, so it holds
			// the date even when expiry throws.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			try {
				this.EXPIRATION_DATE = sdf.parse(licenseExpiration);
				if (EXPIRATION_DATE.compareTo(validationDate) < 0) {
					// This is not a ParseException, so it passes the catch below unchanged.
					throw new Exception("License expired on " + licenseExpiration);
				}
			} catch (ParseException e) {
				throw new Exception("License expiration date is invalid");
			}
		}
	}

	@Override
    public Date getExpirationDate() {
		return this.EXPIRATION_DATE;
	}

	@Override
    public String getOS() {
		// The mapping runs once, on the first call, and is cached in osName.
		if (this.osName == null) {
			String osn = System.getProperty("os.name");
			if (osn.contains("indows")) {
				osName = "Windows";
			} else if (osn.contains("SunOS")) {
				osName = "Solaris";
			} else if (osn.contains("inux")) {
				osName = "Linux";
			} else if (osn.contains("Mac OS X")) {
				osName = "Mac OS X";
			} else {
				osName = "Unknown";
			}
		}
		return osName;
	}

	private String extractFamily(@NotNull String licenseString) throws Exception {
		Set<String> families = extractBits(licenseString,0,2);
		if (families.size() == 1) {
			return families.iterator().next();
		}
		throw new Exception("License " + licenseString + " is invalid. Family is incorrect");
	}

	private Set<String> extractProducts(@NotNull String licenseString) throws Exception {
		return extractBits(licenseString,2,4);
	}

	/**
	 * Each code contributes its characters start to end to a set, so duplicates collapse; any code
	 * whose trimmed length is not six rejects the whole license.
	 */
	private Set<String> extractBits(@NotNull String licenseString, int start, int end) throws Exception {
		HashSet<String> pieces = new HashSet<>();
		String[] licenses = licenseString.split(",");
		for(String l : licenses) {
			if(l.trim().length() != 6) {
				throw new Exception("Invalid license \"" + l + "\" found in \"" + licenseString + "\"");
			}
			pieces.add(l.substring(start, end));
		}
		return pieces;
	}

	private String extractVersion(@NotNull String licenseString) throws Exception {
		Set<String> versions = extractBits(licenseString,4,6);
		if (versions.size() == 1) {
			return versions.iterator().next();
		}
		throw new Exception("License " + licenseString + " is invalid. Versions are incorrect");
	}
}
