/*
 * Holds process-wide product, license and directory settings as static state, so no instance is
 * ever needed. The static block resolves the working, webroot, xmlfiles and logs directories when
 * the class loads. An init overload must succeed before the getters return loaded values: it
 * builds one defaults chain of plain core properties, then a second chain of signed product and
 * license files whose prefixes are listed in the core properties. Until then, every getter returns
 * its fallback. The capability, identity and license checks all read these two chains, and
 * hasFeature calls any of the public no-argument methods by name through a reflection cache.
 */
package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class CJProduct
{
    /**
     * The JVM working directory at class load; the static block then replaces it with its
     * canonical form, and the three subdirectories are derived from that value once, so
     * reassigning this field later does not move them.
     */
    public static File baseDir = new File(System.getProperty("user.dir"));

    private static final String WEBROOT_DIR = "webroot";
    private static final String XMLFILES_DIR = "xmlfiles";
    private static final String LOGS_DIR = "logs";

    public static File webrootDir;
    public static File xmlfilesDir;
    public static File logsDir;

    static
    {
        // A failed canonicalization keeps the plain path already assigned, so none of these fields
        // is ever null; the directories are neither created nor checked for existence.
        try
        {
            baseDir = baseDir.getCanonicalFile();
        }
        catch (IOException e)
        {
            // Ignore
        }
        // Built from the already canonical baseDir, so the webroot, xmlfiles and logs paths sit
        // under the resolved working directory.
        webrootDir = new File(baseDir, WEBROOT_DIR);
        try
        {
            webrootDir = webrootDir.getCanonicalFile();
        }
        catch (IOException e)
        {
            // Ignore
        }
        xmlfilesDir = new File(baseDir, XMLFILES_DIR);
        try
        {
            xmlfilesDir = xmlfilesDir.getCanonicalFile();
        }
        catch (IOException e)
        {
            // Ignore
        }
        logsDir = new File(baseDir, LOGS_DIR);
        try
        {
            logsDir = logsDir.getCanonicalFile();
        }
        catch (IOException e)
        {
            // Ignore
        }
    }

    //---------------------------------------------------------------------
    // Faults
    //---------------------------------------------------------------------

    private static FileLogger faultLog = null;

    public static void logFault(String msg, Throwable t)
    {
        // With no throwable given, a fresh Throwable is made here, so the trace shows logFault and
        // the code that called it.
        String stack = CJIO.traceToString(t != null ? t : new Throwable());
        // Console echo is decided before the file write: only after a successful init and with a
        // developer license or override; a failed write forces it on below.
        boolean writeToConsole = isInited() && isDeveloper();
        // The fault logger is opened lazily on the first fault; if opening throws, the field stays
        // null and the next fault tries again.
        try
        {
            // Open fault file if needed
            if (faultLog == null)
                faultLog = FileLogger.getLogger("fault");

            // Write the stack trace to file
            faultLog.println(new Date() + " " + msg);
            faultLog.println(stack);
        }
        catch (IOException e)
        {
            // Cannot write to file. Write to the console instead.
            writeToConsole = true;
            // Only the logger's message is shown; the fault itself is still echoed below because
            // writeToConsole is now true.
            System.err.println("\nSYSTEM WARNING - Cannot log fault:" + e.getMessage() + "\n");
        }

        // Write to console if appropriate
        if (writeToConsole)
        {
            System.err.println("FAULT: " + new Date() + " " + msg);
            System.err.println(stack);
        }
    }

    public static void logFault(String msg)
    {
        // Logs with a trace of the current call stack, since the null throwable is replaced inside
        // the two-argument overload.
        logFault(msg, null);
    }

    //---------------------------------------------------------------------
    //  OS Information
    //---------------------------------------------------------------------

    public static String getOS()
    {
        // Substring checks in this order, so any name containing "indows" matches whether or not
        // its first letter is capitalised; a name matching none of the three gives "Unknown".
        String logicalOsName = System.getProperty("os.name");
        if (logicalOsName.indexOf("indows") >= 0) return "Windows";
        if (logicalOsName.indexOf("SunOS") >= 0) return "Solaris";
        if (logicalOsName.indexOf("inux") >= 0) return "Linux";
        return "Unknown";
    }

    public static boolean isOsWindows()
    {
        return getOS().equals("Windows");
    }

    public static boolean isOsSolaris()
    {
        return getOS().equals("Solaris");
    }

    public static boolean isOsLinux()
    {
        return getOS().equals("Linux");
    }

    //---------------------------------------------------------------------
    //  Initialization
    //---------------------------------------------------------------------

    public static void init(String propFileBase,
                            boolean loadLicense,
                            String preset)
            throws IOException
    {
        // A one-element list; each base name is given without the ".properties" suffix, which the
        // List overload appends.
        init(Collections.singletonList(propFileBase), loadLicense, preset);
    }

    public static void init(String[] propFileBases,
                            boolean loadLicense,
                            String preset)
            throws IOException
    {
        // Wraps the array as a list for the List overload; earlier names in the array take
        // precedence over later ones.
        init(Arrays.asList(propFileBases), loadLicense, preset);
    }

    /**
     * Does nothing once isInited is true, so only the first successful call has any effect; a
     * failed call leaves the state empty and can be retried.
     */
    public static void init(List<String> propFileBases,
                            boolean loadLicense,
                            String preset)
            throws IOException
    {
        // Return if already inited
        if (isInited()) return;

        // Any IOException from any file lands in the single catch below, so a failure part way
        // through discards everything already loaded.
        try
        {
            // Core properties
            // Reverse order so that earlier param files override later ones
            Collections.reverse(propFileBases);
            // Each file becomes the defaults of the next one loaded, and the last one loaded is
            // searched first: for bases ["a","b"], b.properties loads first and a.properties wraps
            // it, so a's values win.
            for (String fileBase : propFileBases)
            {
                String coreProd = fileBase + ".properties";
                // On the first pass properties is still EMPTY_PROPERTIES, so loadPropertiesFile
                // places the system properties at the bottom of the chain.
                properties = loadPropertiesFile(baseDir, coreProd, properties, null, null);
            }

            //Featured product Properties
            List<String> prefixes = Arrays.asList(properties.getProperty("cjproduct", "").split(",", -1));
            // Reverse so that earlier prefixes override later ones
            Collections.reverse(prefixes);
            // The prefixes come from the "cjproduct" core property, split on commas without
            // trimming; "x,y" loads y-product.properties and then x-product.properties, so x wins,
            // while an absent property gives [""], which loads plain product.properties.
            for (String prefix : prefixes)
            {
                String prodName = "product.properties";
                // An empty prefix, from a missing property or a trailing comma as in "x,", means
                // the unprefixed file name.
                if (prefix.length() != 0) prodName = prefix + "-" + prodName;

                // Signed files go through the signature-aware load with the given signature base
                // name and preset; the first one loaded again has the system properties as its
                // defaults.
                securedProperties = loadPropertiesFile(baseDir, prodName, securedProperties, "product.signature", preset);
            }

            // Featured license Properties
            if (loadLicense)
            {
                // License prefixes come from "cjlicense" and follow the same reversal and
                // empty-prefix rules as the product files, stacked on top of the product chain.
                prefixes = Arrays.asList(properties.getProperty("cjlicense", "").split(",", -1));
                // Reverse so that earlier prefixes override later ones
                Collections.reverse(prefixes);
                for (String prefix : prefixes)
                {
                    String licName = "license.properties";
                    if (prefix.length() != 0) licName = prefix + "-" + licName;

                    securedProperties = loadPropertiesFile(baseDir, licName, securedProperties, "license.signature", preset);
                }
            }
        }
        catch (IOException e)
        {
            // Resetting both chains makes isInited false again, so every getter falls back to its
            // default and a later init call retries from scratch.
            properties = EMPTY_PROPERTIES;
            securedProperties = EMPTY_PROPERTIES;
        }

        // if license has been specified, make sure it has actually been loaded
        if (loadLicense) {
            // The license counts as loaded only if "license.signature.hash" resolves in the
            // secured chain; if loading failed and loadLicense is false, init returns normally
            // with nothing loaded.
            if (!isLicenseLoaded()) {
                throw new IOException("License file does not exist or is corrupt.");
            }
        }
    }

    public static boolean isInited()
    {
        // An identity comparison: a chain that loaded but holds no keys still counts as
        // initialised.
        return properties != EMPTY_PROPERTIES
                && securedProperties != EMPTY_PROPERTIES;
    }

    //---------------------------------------------------------------------
    //  Special developer features
    //---------------------------------------------------------------------

    static protected boolean isDeveloperOverrideEnabled = false;

    // Turns an end-user or dealer version of a product
    // into a developer version.
    public static void setDeveloper(boolean enabled)
    {
        // Read only by isDeveloper; isDeveloperIgnoreOverride skips it, and logFault's console
        // echo depends on it.
        isDeveloperOverrideEnabled = enabled;
    }

    //---------------------------------------------------------------------
    //  Server revision
    //---------------------------------------------------------------------

    public static int getServerRevision()
    {
        // The revision is appended to the product key in verifyLicense and leads the version
        // string built by getSystemViewVersion.
        return CJServerRevision.getServerRevision();
    }

    //---------------------------------------------------------------------
    //  Features
    //---------------------------------------------------------------------

    /**
     * Returns a comma-separated list of translated names of features that are enabled.
     */
    public static String getEnabledFeatures(final String lang)
    {
        // The secured value is a comma list of keys, each translated through the "main" resource
        // for the language.
        return translateProperty(lang, "product.config.features_enabled");
    }

    /**
     * Returns the set of features available in the product, regardless
     * of what is enabled.
     */
    public static String getAvailableFeatures(final String lang)
    {
        return translateProperty(lang, "product.config.features_available");
    }

    /**
     * Returns the maximum integration value allowed by this product.
     */
    public static int getMaxIntegration()
    {
        // Zero when the key is missing or before init.
        return securedProperties.getIntProperty("product.config.maxintegration", 0);
    }

    /**
     * Returns the maximum number of points the product can handle.
     *
     * @return the maximum number of points, or -1 if unlimited.
     */
    public static int getPointLimit()
    {
        // Any value containing "unlimited" gives -1; "2000" gives 2000, and a missing key gives
        // "500", which passes this test and then yields 500 from the integer lookup.
        if (securedProperties.getProperty("product.config.limit", "500").indexOf("unlimited") != -1)
            return -1;

        return securedProperties.getIntProperty("product.config.limit", 500);
    }

    //---------------------------------------------------------------------
    //  Product Identifiers
    //---------------------------------------------------------------------

    public static String getKey()
    {
        // The product key drives every isProduct check below, and "???" before init makes all of
        // them false.
        return getSecuredProperty("product.key", "???");
    }

    public static String getName()
    {
        return getSecuredProperty("product.name", "???");
    }

    public static String getVersion()
    {
        return getProperty("core.version", "???");
    }

    public static String getBuildVersion()
    {
        return getProperty("core.build", "???");
    }

    public static String getBuildDescription()
    {
        return getProperty("core.build.desc", "???");
    }

    public static String getCopyright()
    {
        return getSecuredProperty("product.copyright", "???");
    }

    public static String getVendorName(final String language)
    {
        return getSecuredProperty("product.vendor.name", "???", language);
    }

    public static String getVendorEnterprise()
    {
        return getSecuredProperty("product.vendor.enterprise", "1.3.6.1.4.1.7061");
    }

    public static String getVendorKey()
    {
        return getSecuredProperty("product.vendor.key", "");
    }

    public static int getVendorId()
    {
        // The value 24 is the fallback when the key is absent.
        return securedProperties.getIntProperty("product.vendor.identifier", 24);
    }

    //---------------------------------------------------------------------
    //  License Information
    //---------------------------------------------------------------------

    public static boolean isRegistered()
    {
        // Exact, case-sensitive match against the "license.state" value; a missing key gives ""
        // and so false.
        return getSecuredProperty("license.state", "").equals("registered");
    }

    public static boolean isEndUser()
    {
        return getSecuredProperty("license.owner.type", "").equals("enduser");
    }

    public static boolean isDeveloper()
    {
        // True for a developer license or when setDeveloper(true) was called.
        return getSecuredProperty("license.owner.type", "").equals("developer")
                || isDeveloperOverrideEnabled;
    }

    public static boolean isDeveloperIgnoreOverride()
    {
        // License type alone, ignoring setDeveloper.
        return getSecuredProperty("license.owner.type", "").equals("developer");
    }

    public static boolean isDealer()
    {
        return getSecuredProperty("license.owner.type", "").equals("dealer");
    }

    public static boolean isOEM()
    {
        return getSecuredProperty("license.owner.type", "").equals("oem");
    }

    public static boolean isLicenseLoaded()
    {
        // The null default lets a missing key be told apart from any present value.
        return getSecuredProperty("license.signature.hash", null) != null;
    }

    public static String getSerialNumber()
    {
        return getSecuredProperty("license.serialnumber", "???");
    }

    public static String getIssueNumber()
    {
        return getSecuredProperty("license.issuenumber", "???");
    }

    public static String getOwnerName(final String lang)
    {
        // Resolved through the language fallback in the private three-argument getSecuredProperty
        // near the end of the class.
        return getSecuredProperty("license.owner.name", "???", lang);
    }

    public static String getOwnerAffiliation(final String lang)
    {
        return getSecuredProperty("license.owner.affiliation", "", lang);
    }

    public static String getOwnerAddress1(final String lang)
    {
        return getSecuredProperty("license.owner.address.1", "", lang);
    }

    public static String getOwnerAddress2(final String lang)
    {
        return getSecuredProperty("license.owner.address.2", "", lang);
    }

    public static String getOwnerAddress3(final String lang)
    {
        return getSecuredProperty("license.owner.address.3", "", lang);
    }

    public static String getLocationName(final String lang)
    {
        return getSecuredProperty("license.location.name", "???", lang);
    }

    public static String getLocationAddress1(final String lang)
    {
        return getSecuredProperty("license.location.address.1", "", lang);
    }

    public static String getLocationAddress2(final String lang)
    {
        return getSecuredProperty("license.location.address.2", "", lang);
    }

    public static String getLocationAddress3(final String lang)
    {
        return getSecuredProperty("license.location.address.3", "", lang);
    }

    public static String getInstallerName(final String lang)
    {
        return getSecuredProperty("license.installer.name", "???", lang);
    }

    public static String getInstallerAddress1(final String lang)
    {
        return getSecuredProperty("license.installer.address.1", "", lang);
    }

    public static String getInstallerAddress2(final String lang)
    {
        return getSecuredProperty("license.installer.address.2", "", lang);
    }

    public static String getInstallerAddress3(final String lang)
    {
        return getSecuredProperty("license.installer.address.3", "", lang);
    }

    public static String getInstallerPhone()
    {
        return getSecuredProperty("license.installer.phone", "");
    }

    public static String getInstallerFax()
    {
        return getSecuredProperty("license.installer.fax", "");
    }

    public static String getInstallerEmail()
    {
        return getSecuredProperty("license.installer.email", "");
    }

    public static String getInstallerWeb()
    {
        return getSecuredProperty("license.installer.web", "");
    }

    public static String getSupportName(final String lang)
    {
        return getSecuredProperty("license.support.name", "???", lang);
    }

    public static String getSupportAddress1(final String lang)
    {
        return getSecuredProperty("license.support.address.1", "", lang);
    }

    public static String getSupportAddress2(final String lang)
    {
        return getSecuredProperty("license.support.address.2", "", lang);
    }

    public static String getSupportAddress3(final String lang)
    {
        return getSecuredProperty("license.support.address.3", "", lang);
    }

    public static String getSupportPhone()
    {
        return getSecuredProperty("license.support.phone", "");
    }

    public static String getSupportFax()
    {
        return getSecuredProperty("license.support.fax", "");
    }

    public static String getSupportEmail()
    {
        return getSecuredProperty("license.support.email", "");
    }

    public static String getSupportWeb()
    {
        return getSecuredProperty("license.support.web", "");
    }

    public static String getSupportAutoEmail()
    {
        return getSecuredProperty("license.support.auto", "");
    }

    public static String getRegistrationName(final String lang)
    {
        return getSecuredProperty("license.registration.name", "???", lang);
    }

    public static String getRegistrationPhone()
    {
        return getSecuredProperty("license.registration.phone", "");
    }

    public static String getRegistrationEmail()
    {
        return getSecuredProperty("license.registration.email", "");
    }

    //---------------------------------------------------------------------
    //  Product capabilities of interest
    //---------------------------------------------------------------------

    public static boolean doesBACnetProtocol()
    {
        // A substring test on the protocol list, so "bacnet,cmnet" enables both, and any value
        // merely containing "bacnet" also counts.
        return getSecuredProperty("product.config.protocols", "").indexOf("bacnet") != -1;
    }

    public static boolean doesCMnetProtocol()
    {
        return getSecuredProperty("product.config.protocols", "").indexOf("cmnet") != -1;
    }

    public static boolean doesCcnProtocol()
    {
        // A substring test like the others, so a longer token containing "ccn" also enables it.
        return getSecuredProperty("product.config.protocols", "").indexOf("ccn") != -1;
    }

    public static boolean doesBACnetEvents()
    {
        return getSecuredProperty("product.config.events", "").indexOf("bacnet") != -1;
    }

    public static boolean doesCMnetEvents()
    {
        return getSecuredProperty("product.config.events", "").indexOf("cmnet") != -1;
    }

    public static boolean doesAlcIcons()
    {
        // Alc and Cr icons exclude each other: exactly one of the two checks is true.
        return !doesCcnProtocol();
    }

    public static boolean doesCrIcons()
    {
        return doesCcnProtocol();
    }

    public static boolean doesSupportAreaAndEquipmentIcons()
    {
        // Only the product key decides this; "CV" products have no area or equipment icons.
        return !isProductCvu();
    }

    public static boolean doesRemoteShutdown()
    {
        // False only for a "CV" product with a non-empty embedded storage type.
        return !isEmbeddedCvu();
    }

    public static boolean doesShowPointLimits()
    {
        // Only the "WC" and "SS" product keys show point limits.
        return isProductWebCTRL() || isProductSiteScan();
    }

    // Download restrictions
    public static boolean doesRestrictInputDuringDownload()
    {
        // True for the "IV" and "CV" product keys.
        return isProductIvu() || isProductCvu();
    }

    public static boolean allowsDevice(String deviceExp)
    {
        // A substring test, so deviceExp matches anywhere inside the comma list, including inside
        // a longer name.
        return getSecuredProperty("product.config.devices", "").indexOf(deviceExp) != -1;
    }

    public static boolean alwaysDownloadParamMismatch()
    {
        return isProductCvu();
    }

    public static boolean doesLiveGFB()
    {
        // False for the two product keys and their two alarm-notification-client keys, true for
        // every other key, including "???" before init.
        return !isProductCvu() && !isProductIvu() && !isProductCvuAlarmNotificationClient() && !isProductIvuAlarmNotificationClient();
    }


    //---------------------------------------------------------------------
    //  'properties'
    //---------------------------------------------------------------------

    // Fixed list of empty properties. Used for error handling.
    private static CJProperties EMPTY_PROPERTIES = new CJProperties();

    // Regular properties. These can be changed by the product.
    protected static CJProperties properties = EMPTY_PROPERTIES;

    // Secured properties, loaded from the signed product and license files.
    protected static CJProperties securedProperties = EMPTY_PROPERTIES;

    public static String getProperty(String name)
    {
        // Lookups fall through the defaults chain, so the outermost, first-listed file wins.
        return properties.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue)
    {
        return properties.getProperty(name, defaultValue);
    }

    public static int getIntProperty(String name)
    {
        return properties.getIntProperty(name);
    }

    public static int getIntProperty(String name, int defaultValue)
    {
        return properties.getIntProperty(name, defaultValue);
    }

    public static long getLongProperty(String name)
    {
        return properties.getLongProperty(name);
    }

    public static long getLongProperty(String name, long defaultValue)
    {
        return properties.getLongProperty(name, defaultValue);
    }

    public static float getFloatProperty(String name)
    {
        return properties.getFloatProperty(name);
    }

    public static float getFloatProperty(String name, float defaultValue)
    {
        return properties.getFloatProperty(name, defaultValue);
    }

    public static boolean getBooleanProperty(String name)
    {
        return properties.getBooleanProperty(name);
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        return properties.getBooleanProperty(name, defaultValue);
    }

    public static void setProperty(String name, String value)
    {
        // The value goes into the outermost set, where it shadows the same key in any file further
        // down the chain; setPropertyForFile targets one file.
        properties.setProperty(name, value);
    }

    public static CJProperties getProperties()
    {
        return properties;
    }

    public static void setProperties(CJProperties newProps)
    {
        // Replaces the whole chain; setPropertyForFile then searches the new chain.
        properties = newProps;
    }

    //---------------------------------------------------------------------
    //  'securedProperties'
    //---------------------------------------------------------------------

    public static String getSecuredProperty(String name)
    {
        // Reads the signed product and license chain, which setProperty and setProperties never
        // touch.
        return securedProperties.getProperty(name);
    }

    public static String getSecuredProperty(String name, String defaultValue)
    {
        return securedProperties.getProperty(name, defaultValue);
    }

    public static int getSecuredIntProperty(String name)
    {
        return securedProperties.getIntProperty(name);
    }

    public static int getSecuredIntProperty(String name, int defaultValue)
    {
        return securedProperties.getIntProperty(name, defaultValue);
    }

    public static long getSecuredLongProperty(String name)
    {
        return securedProperties.getLongProperty(name);
    }

    public static long getSecuredLongProperty(String name, long defaultValue)
    {
        return securedProperties.getLongProperty(name, defaultValue);
    }

    public static float getSecuredFloatProperty(String name)
    {
        return securedProperties.getFloatProperty(name);
    }

    public static float getSecuredFloatProperty(String name, float defaultValue)
    {
        return securedProperties.getFloatProperty(name, defaultValue);
    }

    public static boolean getSecuredBooleanProperty(String name)
    {
        return securedProperties.getBooleanProperty(name);
    }

    public static boolean getSecuredBooleanProperty(String name, boolean defaultValue)
    {
        return securedProperties.getBooleanProperty(name, defaultValue);
    }

    public static void setPropertyForFile(String fileName, String propertyName, String propertyValue)
    {
        // The name is resolved against baseDir the same way loadPropertiesFile resolves relative
        // names, so the paths compare equal; if no file matches, nothing is written.
        CJProperties props = findProperties(new File(baseDir, fileName));
        if (props != null)
            props.setProperty(propertyName, propertyValue);
    }

    private static CJProperties findProperties(File sourceToFind)
    {
        // Walks down the regular chain only, comparing each level's source file with the one
        // sought.
        CJProperties p = getProperties();
        File source = p.getSourceFile();
        while (!sourceToFind.equals(source))
        {
            Properties defaults = p.getDefaults();
            // The chain ends at a default that is not CJProperties, such as the system properties,
            // or at null; reaching it means the file is not in the chain.
            if (defaults == null || !(defaults instanceof CJProperties))
                return null;
            p = (CJProperties) defaults;
            source = p.getSourceFile();
        }
        return source == null ? null : p;
    }

    //---------------------------------------------------------------------
    //  Special Queries to Test Product Identity
    //---------------------------------------------------------------------

    /**
     * Who are we?
     */
    public static final String CARRIER_IVU_KEY = "IV";
    /**
     * Product keys are compared with the secured "product.key" value by exact, case-sensitive
     * equals.
     */
    public static final String CARRIER_CVU_KEY = "CV";
    private static final String WEBCTRL_KEY = "WC";
    private static final String SITESCAN_KEY = "SS";

    private static final String CARRIER_IVU_ANC_KEY = "IVAN";
    private static final String CARRIER_CVU_ANC_KEY = "CVAN";

    public static boolean isProductWebCTRL()
    {
        // Calling equals on the constant also handles a null key.
        return WEBCTRL_KEY.equals(getKey());
    }

    public static boolean isProductSiteScan()
    {
        return SITESCAN_KEY.equals(getKey());
    }

    public static boolean isProductIvu()
    {
        return CARRIER_IVU_KEY.equals(getKey());
    }

    public static boolean isProductCvu()
    {
        return CARRIER_CVU_KEY.equals(getKey());
    }

    public static boolean isProductCvuAlarmNotificationClient()
    {
        return CARRIER_CVU_ANC_KEY.equals(getKey());
    }

    public static boolean isProductIvuAlarmNotificationClient()
    {
        return CARRIER_IVU_ANC_KEY.equals(getKey());
    }


    //---------------------------------------------------------------------
    //  Special Queries to Test Embedded Product Identity
    //---------------------------------------------------------------------

    protected static String getEmbeddedStorageType()
    {
        // An empty string means no embedded storage is configured.
        return getSecuredProperty("product.config.embedded_storage", "");
    }

    public static boolean isEmbeddedCvu()
    {
        // A "CV" product counts as embedded when any non-empty storage type is set.
        return isProductCvu() && !getEmbeddedStorageType().equals("");
    }

    //---------------------------------------------------------------------
    //  Property Access Helpers
    //---------------------------------------------------------------------

    /**
     * Returns a comma-separated list of property values
     * in the specified language.
     *
     * @param lang     the desired language
     * @param property the property key
     * @return a comma separated string
     */
    private static String translateProperty(final String lang, final String property)
    {
        // A missing property yields the single token "???", which is looked up like any other key.
        final StringTokenizer tokens = new StringTokenizer(CJProduct.getSecuredProperty(property, "???"), ",");
        // The language string is turned into a locale for the "main" resource bundle.
        PropertyResource pr = new PropertyResource(LanguageManager.createLocaleFromString(lang), "main");
        String translatedFeatures = "";
        while (tokens.hasMoreTokens())
        {
            final String featureKey = tokens.nextToken().trim();
            // Each trimmed key is translated and prefixed with a comma, so keys "a, b" produce
            // ",A,B", where A and B stand for the translated names.
            translatedFeatures += "," + pr.lookup(featureKey);
        }

        // The leading comma is stripped only when the result is longer than three characters;
        // ",A,B" becomes "A,B", while a single translation of two or fewer characters yields "".
        if (translatedFeatures.length() > 3)
            return translatedFeatures.substring(1);
        else
            return "";
    }

    //---------------------------------------------------------------------
    //  License Verification
    //---------------------------------------------------------------------

    public static void verifyLicense()
            throws CJException
    {
        // Checks the secured chain that init loaded.
        verifyLicense(securedProperties);
    }

    public static void verifyLicense(CJProperties license)
            throws CJException
    {
        // Return if no license is loaded
        if (!isLicenseLoaded()) return;

        // Verify product name
        String licensedProduct = license.getProperty("license.product", "<none>");
        // The licensed product must equal the product key followed by the server revision: key
        // "WC" with revision 7 needs license.product "WC7".
        String actualProduct = securedProperties.getProperty("product.key", "<none>") + getServerRevision();
        if (!licensedProduct.equals(actualProduct))
            throw new CJException("License is for a product with ID \"" + licensedProduct
                    + "\", but actual product has ID \"" + actualProduct + "\"");

        String licenseExpiration = license.getProperty("license.expiration", "<never>");
        // A missing expiration defaults to "<never>", which skips the date check.
        if (!licenseExpiration.equals("<never>"))
        {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into the next period instead of failing to parse.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try
            {
                Date expDate = sdf.parse(licenseExpiration);
                Date today = new Date();
                // The parsed date is midnight at the start of that day, so the stated day itself
                // already counts as expired.
                if (expDate.compareTo(today) < 0)
                {
                    throw new CJException("License expired on " + licenseExpiration);
                }
            }
            catch (ParseException e)
            {
                // The parse error is reported without the offending text.
                throw new CJException("License expiration date is invalid");
            }
        }
    }

    //---------------------------------------------------------------------
    //  File Helpers
    //---------------------------------------------------------------------

    private static CJProperties loadPropertiesFile(
            File location,
            String fileName,
            CJProperties defaults,
            String signatureBaseName,
            String preset)
            throws IOException
    {
        // Load the new properties
        CJProperties properties = new CJProperties();
        // Chains onto the previous set; with nothing loaded yet, the system properties become the
        // bottom layer.
        properties.setDefaults(defaults != EMPTY_PROPERTIES ? defaults : System.getProperties());
        File file = new File(fileName);
        // An absolute name is used as given; a relative one resolves under location.
        if (!file.isAbsolute()) file = new File(location, fileName);
        // Thrown before the try block, so this message is not rewrapped below.
        if (!file.exists())
            throw new IOException("Properties file \"" + file.getAbsolutePath() + "\" does not exist.");
        InputStream inputStream = null;
        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            // With no signature base name, a plain load is used; otherwise the signature-aware
            // overload gets the base name and preset.
            if (signatureBaseName == null)
                properties.load(inputStream);
            else
                properties.load(inputStream, signatureBaseName, preset);
            // The source file recorded here is what findProperties compares against.
            properties.setSourceFile(file);
            // Load default properties if any
            String defaultFileName = properties.getProperty("default");
            // A "default" key names another file that is inserted between this file and the
            // previous chain.
            if (defaultFileName != null)
            {
                properties.remove("default");
                // The key is removed before the recursive load so it never appears as a property;
                // the inserted file is loaded unsigned, keeps the same bottom defaults, and may
                // itself name another default file.
                properties.setDefaults(loadPropertiesFile(location, defaultFileName, defaults, null, null));
            }
        }
        catch (Exception e)
        {
            // Any failure, including a nested default file's IOException, is rewrapped with this
            // file's name; the original stack trace is not kept.
            throw new IOException(
                    "Error loading properties file \"" + fileName + "\": " + e.getMessage());
        }
        finally
        {
            // Closes the stream on every exit, including when opening it failed and it is still
            // null.
            FileHelper.closeQuiet(inputStream);
        }

        return properties;
    }

    private static String getSecuredProperty(String name, String defaultValue, final String lang)
    {
        // For "license.owner.name" and lang "fr", the lookups tried are "license.owner.name_fr",
        // then the system locale form such as "license.owner.name_en_US", then
        // "license.owner.name".
        String propText = getSecuredProperty(name + "_" + lang, defaultValue);

        // If no translation for the language specified, use the system default
        if (propText.equals(defaultValue))
        {
            // A missing translation is detected by comparing with the default, so a translation
            // whose value equals the default also falls through to the next lookup.
            String sysLang = LanguageManager.getSystemLocale().toString();
            propText = getSecuredProperty(name + "_" + sysLang, defaultValue);

            // If no translation for the system default, use the original property
            if (propText.equals(defaultValue))
                propText = getSecuredProperty(name, defaultValue);
        }

        return propText;
    }

    /**
     * Non-instantiable
     */
    protected CJProduct()
    {
    }

    /**
     * Call a static method of the CJProduct class that has a name which matches the
     * given argument, test the result for truth and return that result.
     *
     * @param name - the name of the 'feature' that will be tested.
     * @return true if the feature is a valid feature that returns true and false otherwise
     * @throws CJParameterException
     *          if the feature is unknown or if there is a security related problem calling the method.
     */
    public static boolean hasFeature(String name) throws CJParameterException
    {
        // The cache holds only names that resolved; unknown names are looked up again on every
        // call.
        Method method = featureMap.get(name);

        // Not cached yet, so look the method up and cache it
        if (method == null)
        {
            try
            {
                method = addFeature(name);
            }
            catch (NoSuchMethodException e)
            {
                // The NoSuchMethodException becomes a parameter error naming the requested
                // feature.
                throw new CJParameterException("Unknow feature requested, '" + name + "'");
            }
        }
        // at this point, we can invoke the method and deal with the bad types and security related problems.
        try
        {
            // Invoked with a null receiver, so only static methods are meant; the result is
            // unboxed to boolean.
            return (Boolean) method.invoke(null);
        }

        catch (IllegalAccessException e)
        {
            throw new CJParameterException("Bad feature requested (security problem), '" + name + "'");
        }
        catch (InvocationTargetException e)
        {
            // Any exception thrown inside the called method arrives here and is reported as a
            // wrong-type feature.
            throw new CJParameterException("Bad feature requested (wrong type), '" + name + "'");
        }
    }

    /**
     * Add the method to the feature map (if it exists in this class) and return it.
     *
     * @param name - the name of the feature that will be tested.
     * @return the method for the feature
     * @throws java.lang.NoSuchMethodException
     *          if the name is unknown.
     */
    private static Method addFeature(final String name) throws NoSuchMethodException
    {
        // A null parameter array asks for the method with no parameters.
        final Class[] argTypes = null;
        // getMethod sees public methods only, so hasFeature("doesBACnetProtocol") resolves while
        // private helpers such as translateProperty do not.
        Method method = CJProduct.class.getMethod(name, argTypes);
        featureMap.put(name, method);
        return method;
    }

    /**
     * Cache for known product features so that we don't do a lot of
     * repetative and ultimately meaningless work.
     */
    private static Map<String, Method> featureMap = new HashMap<String, Method>();

    public static boolean doesSupportWebDav()
    {
        // False for a "CV" product and true for every other key.
        return isProductCvu() ? false : true;
    }

    public static boolean doesSupportViewBuilderImageAssociations()
    {
        // The default equals the searched token, so an absent property means supported; a present
        // value must contain "image_associations".
        return getSecuredProperty("product.config.viewbuilder", "image_associations").indexOf("image_associations") != -1;
    }

    public static boolean doesSupportViewBuilderBacviewViews()
    {
        return getSecuredProperty("product.config.viewbuilder", "bacview").indexOf("bacview") != -1;
    }

    public static boolean doesSupportViewBuilderGraphicViews()
    {
        return getSecuredProperty("product.config.viewbuilder", "graphic").indexOf("graphic") != -1;
    }

    public static boolean doesSupportViewBuilderExpressViews()
    {
        return getSecuredProperty("product.config.viewbuilder", "express").indexOf("express") != -1;
    }

    public static boolean doesSupportPrivlegeAndLogicPages()
    {
        return !isProductIvu() && !isProductCvu();
    }

    public static boolean doesSupportWebroot()
    {
        return !isProductIvu() && !isProductCvu();
    }

    public static boolean doesUsedStandardLibraries()
    {
        return !isProductIvu() && !isProductCvu();
    }

    public static boolean doesSupportColorMapControl()
    {
        return !isProductIvu() && !isProductCvu();
    }

    /**
     * Get the checksum for the html logo gif
     *
     * @return returns -1 if checksum could not be found
     */
    public static long getChecksumLogo()
    {
        // -1 is returned when the key is missing or before init.
        return getSecuredLongProperty("product.gif.logo", -1);
    }

    /**
     * Get the checksum for the html small logo gif
     *
     * @return returns -1 if checksum could not be found
     */
    public static long getChecksumSmallLogo()
    {
        return getSecuredLongProperty("product.gif.smalllogo", -1);
    }

    /**
     * Get the checksum for the html about logo gif
     *
     * @return returns -1 if checksum could not be found
     */
    public static long getChecksumAboutLogo()
    {
        return getSecuredLongProperty("product.gif.aboutlogo", -1);
    }

    /**
     * Get the checksum for the sectiona2 .gif
     *
     * @return returns -1 if checksum could not be found
     */
    public static long getChecksumSectiona2Gif()
    {
        return getSecuredLongProperty("product.gif.sectiona2", -1);
    }

    /**
     * Get the checksum for the sectiona2 animation
     *
     * @return returns -1 if checksum could not be found
     */
    public static long getChecksumSectiona2ani()
    {
        return getSecuredLongProperty("product.gif.sectiona2ani", -1);
    }

    /**
     * Get the checksum for the sectiona2 .png
     *
     * @return returns -1 if checksum could not be found
     */
    public static long getChecksumSectiona2Png()
    {
        return getSecuredLongProperty("product.png.sectiona2", -1);
    }

    public static String getSystemViewVersion()
    {
        // A revision of 6 and the default milestone give "6.0.000".
        return getServerRevision() + ".0." + getMilestone();
    }

    public static String getMilestone()
    {
        // Read from the regular chain, unlike most identity values, which come from the secured
        // chain.
        return getProperty("core.build.milestone", "000");
    }
}
