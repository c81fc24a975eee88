/*
 * Checks a product license against the running product: verifyLicense(File, File) loads both
 * property files, the two-argument overload adds the current server revision and date, and the
 * four-argument overload checks family, product, version and expiration in that order, throwing an
 * Exception at the first mismatch. The license.product value is a comma-separated list of
 * six-character entries. extractBits splits each entry into a two-character family, product and
 * version field. The last parsed expiration date is kept in a static field for getExpirationDate,
 * and getOS maps the os.name system property to a short platform label.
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

public class CJProductShared
{
    /**
     * Shared by all calls and overwritten only when a license.expiration value parses, so after a
     * license without one it still holds the previous date, or null if none was ever parsed.
     */
    private static Date EXPIRATION_DATE = null;

    /**
     * Verify a license from the properties file and the license file
     */
    public static void verifyLicense(File propertiesFile, File licenseFile) throws Exception {
        // Missing files are rejected before any reading; load failures below become the same plain
        // Exception.
        if (propertiesFile == null || !propertiesFile.exists())
            throw new Exception("Could not verify license. Missing properties file.");
        if (licenseFile == null || !licenseFile.exists())
            throw new Exception("Could not verify license. Missing license file.");

        // Load properties
        Properties securedProperties;
        Properties licenseProperties;
        try
        {
            securedProperties = loadProperties(propertiesFile);
            licenseProperties = loadProperties(licenseFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new Exception("Could not verify license. Failed to load properties.");
        }

        // Verify license
        verifyLicense(securedProperties, licenseProperties);
    }

    /**
     * Loads the properties stored in the specified file
     */
    public static Properties loadProperties(File file) throws IOException
    {
        InputStream in = null;
        Properties licenseProperties = new Properties();
        try
        {
            in = new BufferedInputStream(new FileInputStream(file));
            // Read errors propagate to the caller; only a failure while closing in the finally
            // block is swallowed.
            licenseProperties.load(in);
            return licenseProperties;
        } finally
        {
            try
            {
                if (in != null)
                    in.close();
            } catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * verify license for the current server revision.
     */
    public static void verifyLicense(Properties securedProperties, Properties license) throws Exception
    {
        int serverRevision = CJServerRevision.getServerRevision();
        verifyLicense(securedProperties, license, serverRevision, new Date());
    }

    /**
     *
     * @param securedProperties - properties from secured/license file.
     * @param license - properties from server license file.
     * @param serverRevision - current server revision.
     * @param validationDate - date the license expiration is checked against.
     * @throws Exception
     */
    /*package*/ static void verifyLicense(Properties securedProperties, Properties license, int serverRevision, Date validationDate) throws Exception
    {
        // Verify family
        String licenseString = license.getProperty("license.product", "<none>");

        String licensedFamily = extractFamily(licenseString);
        String currentFamily = securedProperties.getProperty("family.key", "");
        if (!currentFamily.equals(licensedFamily))
            throw new Exception("License is for a product(s) with ID \"" + licenseString + "\", but actual product has family \"" + currentFamily + "\"");

        // Verify product
        Set<String> licensedProducts = extractProducts(licenseString);
        String currentProduct = securedProperties.getProperty("product.key", "");
        // A "**" entry in the license or a "**" product key acts as a wildcard; otherwise the
        // product key must equal one licensed product code.
        if (!licensedProducts.contains("**") && !licensedProducts.contains(currentProduct) && !"**".equals(currentProduct))
            throw new Exception("License is for a product(s) with ID\"" + licenseString + "\", but actual product has ID \"" + currentFamily + currentProduct + serverRevision + "\"");

        // Look for current versions
        String licensedVersion = extractVersion(licenseString);
        List<String> validVersions = new ArrayList<String>();
        // Accepted versions are the comma list in family.licenseSupportsServerRevisions plus the
        // current revision as text, compared as strings with the two-character version field; for
        // example, revision 42 accepts entries ending in 42.
        validVersions.addAll(Arrays.asList(securedProperties.getProperty("family.licenseSupportsServerRevisions", "").split(",")));
        validVersions.add(String.valueOf(serverRevision));
        if (!validVersions.contains(licensedVersion))
            throw new Exception("License is for a product(s) with ID\"" + licenseString + "\", but actual product has ID \"" + currentFamily + currentProduct + serverRevision + "\"");

        // Verify license has not expired
        String licenseExpiration = license.getProperty("license.expiration", null);
        if (licenseExpiration != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try
            {
               // Parsing gives the start of the named day and is lenient, so out-of-range months
               // or days roll over instead of failing, and a check later on the expiry day already
               // counts as expired.
               EXPIRATION_DATE = sdf.parse(licenseExpiration);
                if (EXPIRATION_DATE.compareTo(validationDate) < 0)
                    throw new Exception("License expired on " + licenseExpiration);
            }
            catch (ParseException e)
            {
                throw new Exception("License expiration date is invalid");
            }
        }
    }

    private static String extractFamily(@NotNull String licenseString) throws Exception
    {
        Set<String> families = extractBits(licenseString, 0, 2);
        // Every entry must share one family because duplicates collapse in the set; "AB01XY,
        // AB02XY" gives family AB, products 01 and 02, and version XY.
        if (families.size() !=1 )
            throw new Exception("License " + licenseString + " is invalid. Family is incorrect");

        return families.iterator().next();
    }

    private static Set<String> extractProducts(@NotNull String licenseString) throws Exception
    {
        return extractBits(licenseString, 2, 4);
    }

    private static String extractVersion(@NotNull String licenseString) throws Exception
    {
        Set<String> versions = extractBits(licenseString, 4, 6);
        if (versions.size() != 1)
            throw new Exception("License " + licenseString + " is invalid. Versions are incorrect");

        return versions.iterator().next();
    }

    private static Set<String> extractBits(@NotNull String licenseString, int start, int end) throws Exception
    {
        HashSet<String> pieces = new HashSet<String>();
        String[] licenses = licenseString.split(",");

        for (String l : licenses)
        {
            String trimmed = l.trim();
            // Each comma-separated entry, after trimming, must be exactly six characters; an empty
            // license string splits into one empty entry and fails here.
            if (trimmed.length() != 6)
                throw new Exception("Invalid license \"" + l + "\" found in \"" + licenseString + "\"");
            pieces.add(trimmed.substring(start, end));
        }

        return pieces;
    }

    public static Date getExpirationDate()
    {
        return EXPIRATION_DATE;
    }

    public static String getOS()
    {
        String osName = System.getProperty("os.name");
        // Matches by substring in this order, so any os.name containing "indows" maps to Windows;
        // names that match none of the four checks return Unknown.
        if(osName.indexOf("indows") >= 0)
            return "Windows";
        if(osName.indexOf("SunOS") >= 0)
            return "Solaris";
        if(osName.indexOf("inux") >= 0)
            return "Linux";
        if (osName.indexOf("Mac OS X") >= 0)
            return "Mac OS X";
        return "Unknown";
    }
}
