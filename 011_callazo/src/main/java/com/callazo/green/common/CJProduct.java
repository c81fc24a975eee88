/*
 * Holds the process-wide product configuration as static state and answers queries about identity,
 * license, features, platform and install directories. An init overload loads plain property files
 * into the properties chain. It also loads signed family, product and license files into a second
 * chain, kept under Product.DEFAULT in securedPropertiesMap. Each loaded file takes the previously
 * loaded set as its defaults, so later files override earlier ones. Until an init call succeeds,
 * every getter reads the EMPTY_PROPERTIES sentinel, so string lookups fall back to their defaults
 * such as "???". Feature getters go to Feature, which initHelper seeds via
 * Feature.setProductFamily once the secured chain is loaded.
 */
package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.launcher.Configuration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings({"WeakerAccess"})
public class CJProduct {
    // Component names, one string per constant, exposed for callers.
    public final static String WEBSERVER = "webserver";
    public final static String FIELDASSISTANT = "fieldassistant";
    public final static String SERVER = "server";
    public final static String CORE = "core";
    public final static String VIEWBUILDER = "viewbuilder";
    public final static String LOGICBUILDER = "logicbuilder";
    public final static String BACVIEW = "bacview";
    public final static String POPUP = "popup";
    public final static String APP_LOADER = "apploader";

    // Supplies every directory getter below; replaced by the three-argument init before any
    // property file is read, so getPropertiesDir follows the supplied layout.
    private static CJDirectory directories = new StandardCJDirectory();

    // Working directory at class load, canonicalized in the static block below. The list-based
    // init reads its files from here, while initHelper reads from getPropertiesDir(), which may
    // point elsewhere.
    public static File baseDir = new File(System.getProperty("user.dir"));

    private static final String WEBROOT_DIR = "webroot";
    private static final String XMLFILES_DIR = "xmlfiles";
    private static final String LOGS_DIR = "logs";

    // Derived once from baseDir when the class loads; assigning baseDir later does not update
    // these three.
    public static File webrootDir;
    public static File xmlfilesDir;
    public static File logsDir;

    // Canonicalizes each directory; when getCanonicalFile throws, the field keeps its plain,
    // non-canonical path instead of failing class loading.
    static
    {
        try
        {
            baseDir = baseDir.getCanonicalFile();
        }
        catch (IOException e)
        {
            // Ignore
        }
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

    protected static File canonicalize(File parent, String path){
        File file = new File(parent, path);
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file;
        }
    }

    // Writes a timestamped message and a stack trace to the fault log, and also to standard error
    // for developers or when the log cannot be written.
    public static void logFault(String msg, Throwable t){
        // With no throwable given, a fresh Throwable records the caller's own stack, so
        // logFault(msg) still shows where the fault was reported.
        final String stack = CJIO.traceToString(t == null ? new Throwable() : t);

        // developers also get faults on the console
        boolean writeToConsole = isInited() && isDeveloper();
        // isInited is checked first so that isDeveloper is only asked about a loaded license; the
        // developer override flag still counts after init.
        try {
            // The fault logger is created on first use and reused afterwards.
            if (faultLog == null)
                faultLog = FileLogger.getLogger(FileLogger.FAULT);

            faultLog.println(new Date() + " " + msg);
            faultLog.println(stack);
            // A fault is often the last thing written before the process exits, so it goes out at once.
            faultLog.flush();
        } catch (IOException e) {
            // When the log cannot be opened or written, console output is forced so the fault is
            // not lost.
            writeToConsole = true;

            System.err.println("\nSYSTEM WARNING - Cannot log fault:"+e.getMessage()+"\n");
        }

        if (writeToConsole){
            System.err.println("FAULT: "+new Date()+" " + msg);
            System.err.println(stack);
        }

    }

    // Same as logFault(msg, null), so the trace shows the caller's stack.
    public static void logFault(String msg){
        logFault(msg, null);
    }

    public static String getOS() {
        return CJProductShared.getOS();
    }

    public static String getArchitectureType() {
        return System.getProperty("os.arch");
    }
    // Substring test on os.arch: "amd64" and "x86_64" both contain "64" and return true, "x86"
    // returns false.
    public static boolean isOS64bit() {
        String architectureType = getArchitectureType();
        return (architectureType.indexOf("64") != -1);
    }

    // Compares against the exact name returned by CJProductShared.getOS, so the spelling must
    // match that method's output.
    public static boolean isOsWindows() {
        return getOS().equals("Windows"); //$NON-NLS-1$
    }

    public static boolean isOsSolaris() {
        return getOS().equals("Solaris"); //$NON-NLS-1$
    }

    public static boolean isOsLinux() {
        return getOS().equals("Linux"); //$NON-NLS-1$
    }
    
    public static boolean isOsMacOSX() {
        return getOS().equals("Mac OS X"); //$NON-NLS-1$
    }

    // True for Linux, Solaris or Mac OS X as named by getOS; any other value, including Windows,
    // gives false.
    public static boolean isOsUnixBased() {
        return (isOsLinux() || isOsSolaris() || isOsMacOSX());
    }

    // Falls back to DEFAULT_HOSTNAME when the local host cannot be resolved.
    private static String determineFullHostName(){
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return DEFAULT_HOSTNAME;
        }
    }

    private static String determineHostName(){
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return DEFAULT_HOSTNAME;
        }
    }

    // Resolved once at class load and never refreshed.
    public static String getHostName(){
        return hostname;
    }
    // Synchronized, so the lookup runs at most once; the first result, including the "localhost"
    // fallback, is cached for the life of the process.
    public static synchronized String getFullHostName(){
        if(fullhostname == null){
            fullhostname = determineFullHostName();
        }
        return fullhostname;
    }

    private static final String DEFAULT_HOSTNAME = "localhost";
    // Initialized during class loading; DEFAULT_HOSTNAME is a compile-time constant, so its use
    // here does not depend on field order.
    private final static String hostname = determineHostName();
    private static String fullhostname;
    private static FileLogger faultLog;

    // Sentinel for "nothing loaded", wrapping the system properties. isInited and
    // resolveSecuredProperties compare against it by identity, so it must stay the same instance.
    protected static CJProperties EMPTY_PROPERTIES = new CJProperties(System.getProperties());
    // Plain, unsigned settings; replaced by the head of a new chain on each load, and reset to the
    // sentinel when a load fails.
    protected static CJProperties properties = EMPTY_PROPERTIES;
    // Signed settings per product. Only Product.DEFAULT is written in this class, and all
    // unqualified secured getters read that entry.
    protected static Map<Product, CJProperties> securedPropertiesMap = new HashMap<Product, CJProperties>();

    static {
        // Seeds the DEFAULT entry so secured getters work before init, returning their defaults.
        securedPropertiesMap.put(Product.DEFAULT, EMPTY_PROPERTIES);
    }

    // Set through setDeveloper; honored by isDeveloper but not by isDeveloperIgnoreOverride or
    // verifySupportedOS.
    private static boolean isDeveloperOverrideEnabled = false;

    // Delegates to the two-argument init.
    public static void init(final String baseName, final boolean loadLicense, final String signaturePword) throws IOException {
        CJProduct.init(baseName, loadLicense);
    }

    // Uses the standard directory layout.
    public static void init(final String baseName, final boolean loadLicense) throws IOException {
        CJProduct.init(baseName, loadLicense, new StandardCJDirectory());
    }

    // Loads baseName.properties, the signed family and product files and, if asked, the license,
    // all from getPropertiesDir(), then insists that a requested license was loaded.
    public static void init(final String baseName, final boolean loadLicense, CJDirectory directories) throws IOException {
        // A second call after a successful load returns at once and keeps the first directory
        // layout.
        if (isInited())
            return;
        // Assigned before the callback runs so that getPropertiesDir inside initHelper uses the
        // supplied layout.
        CJProduct.directories = directories;
        
        // The loading happens inside the callback, which receives a context string from CJHelp;
        // initHelper passes that string on as the signature password.
        CJHelp.initHelpContext(new CJHelp.Context() {
            @Override
            public void setContext(Object context) {
                CJProduct.initHelper(baseName, loadLicense, (String) context);
            }
        });

        // A failed load leaves the sentinel in place, so isLicenseLoaded is false and this throws
        // whenever a license was requested.
        if (loadLicense && !isLicenseLoaded()) throw new IOException("License file does not exist or is corrupt.");
    }

    // Same flow as init, but uses the product's name as the file base, and the early-return check
    // looks at the product's map entry.
    public static void initProduct(final Product product, final boolean loadLicense) throws IOException {
        // Product.DEFAULT is always present in the map, so initProduct(Product.DEFAULT, ...)
        // returns immediately.
        if (isInited(product))
            return;

        CJHelp.initHelpContext(new CJHelp.Context() {
            @Override
            public void setContext(Object context) {
                CJProduct.initHelper(product.getName(), loadLicense, (String) context);
            }
        });

        if (loadLicense && !isLicenseLoaded()) throw new IOException("License file does not exist or is corrupt.");
    }

    // Reports whether a signed file loads and verifies with the given signature base name, without
    // changing any stored state.
    public static boolean verifySecuredPropertiesFile(final File file, final String _signatureBaseName){
        // Local callback that keeps the outcome in a field, because setContext cannot return a
        // value.
        class MyHelpContext implements CJHelp.Context{
            boolean result;
            @Override
            public void setContext(Object context) {
                try {
                    // The file's own directory is the load location; with no defaults, only the
                    // file and any "default" file it names are loaded.
                    loadPropertiesFile(file.getParentFile(), file.getName(), null, _signatureBaseName, (String) context);
                    result = true;
                } catch (Exception e) {
                    // Any failure, whether a missing signature, a bad signature or a read error,
                    // counts as false.
                    result = false;
                }
            }
        }
        final MyHelpContext context = new MyHelpContext();
        CJHelp.initHelpContext(context);

        // The field starts false, so the answer is false unless setContext ran and the load
        // succeeded.
        return context.result;
    }

    // Builds both chains for a base name. In the secured chain family comes first, then the
    // product file, then the license, each file layered over the last. For example, if
    // family.properties and baseName-product.properties both set product.version, the product
    // file's value wins.
    private static void initHelper(String baseName, boolean loadLicense, String context){
        // Starts from whatever is already stored so that repeated loads layer on top; it is the
        // sentinel on the first call.
        CJProperties securedProperties = securedPropertiesMap.get(Product.DEFAULT);
        if (securedProperties == null)
            securedProperties = EMPTY_PROPERTIES;

        try {
            // Unsigned: no signature base name and no password.
            properties = loadPropertiesFile(getPropertiesDir(), baseName + ".properties", properties, null, null);
            securedProperties = loadPropertiesFile(getPropertiesDir(), "family.properties", securedProperties, "family.signature", context);
            securedProperties = loadPropertiesFile(getPropertiesDir(), baseName + "-product.properties", securedProperties, "product.signature", context);
            if (loadLicense)
                securedProperties = loadPropertiesFile(getPropertiesDir(), "license.properties", securedProperties, "license.signature", context);
            // Stored before Feature is configured, because getFamily and getProduct read this map
            // entry.
            securedPropertiesMap.put(Product.DEFAULT, securedProperties);
            // Feature answers every doesX query from here on. An unknown family.key makes
            // getFamily throw IllegalArgumentException, which the IOException handler below does
            // not catch.
            Feature.setProductFamily(CJProduct.getFamily(), CJProduct.getProduct(), securedProperties);
        } catch (IOException e) {
            properties = EMPTY_PROPERTIES;
            securedProperties = EMPTY_PROPERTIES;
            securedPropertiesMap.put(Product.DEFAULT, securedProperties);
        }
    }

    // Arrays.asList wraps the given array, so the reversal in the list overload also reorders the
    // caller's array.
    public static void init(String[] propFileBases,
                            boolean loadLicense,
                            String preset)
            throws IOException
    {
        init(Arrays.asList(propFileBases), loadLicense, preset);
    }

    // Loads named base files from the static baseDir, then the product and license files named by
    // the cjproduct and cjlicense settings. Earlier names win: bases ["a","b"] are reversed to
    // ["b","a"], so b.properties loads first and a.properties layers over it. The list passed in
    // is reversed in place.
    public static void init(List<String> propFileBases,
                            boolean loadLicense,
                            String preset)
            throws IOException
    {
        // Return if already inited
        if (isInited()) return;

        // Starts from the stored secured chain, which is the sentinel unless something loaded it
        // earlier.
        CJProperties securedProperties = securedPropertiesMap.get(Product.DEFAULT);
        try
        {
            // Core properties
            // Reverse order so that earlier param files override later ones
            Collections.reverse(propFileBases);
            // A base whose file does not exist is skipped, because loadPropertiesFile then returns
            // the chain unchanged.
            for (String fileBase : propFileBases)
            {
                String coreProd = fileBase + ".properties";
                properties = loadPropertiesFile(baseDir, coreProd, properties, null, null);
            }

            //Featured product Properties
            List<String> prefixes = Arrays.asList(properties.getProperty("cjproduct", "").split(",", -1));
            // Reverse so that earlier prefixes override later ones
            Collections.reverse(prefixes);
            // split with limit -1 keeps empty entries: cjproduct="x," gives ["x",""], reversed to
            // ["","x"], so product.properties loads first and x-product.properties overrides it. A
            // missing setting gives [""], which loads product.properties alone.
            for (String prefix : prefixes)
            {
                String prodName = "product.properties";
                // An empty prefix means the unprefixed file name.
                if (prefix.length() != 0) prodName = prefix + "-" + prodName;

                // The preset string is the signature password for every signed file.
                securedProperties = loadPropertiesFile(baseDir, prodName, securedProperties, "product.signature", preset);
            }

            // Featured license Properties
            if (loadLicense)
            {
                // Same prefix rules as cjproduct, producing license.properties or
                // prefix-license.properties.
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
            // Any failure resets both chains to the sentinel, so isInited stays false and no
            // half-loaded state is kept.
            properties = EMPTY_PROPERTIES;
            securedProperties = EMPTY_PROPERTIES;
        }
        // Written on both the success and the failure path.
        securedPropertiesMap.put(Product.DEFAULT, securedProperties);

        // if license has been specified, make sure it has actually been loaded
        if (loadLicense) {
            // A license counts as loaded only if license.signature.hash is present in the secured
            // chain.
            if (!isLicenseLoaded()) {
                throw new IOException("License file does not exist or is corrupt.");
            }
        }
    }

    // True once either chain differs from the sentinel. If none of the named files exist, nothing
    // changes and this stays false.
    public static boolean isInited(){
        return properties != EMPTY_PROPERTIES || securedPropertiesMap.get(Product.DEFAULT) != EMPTY_PROPERTIES;
    }

    // True for any product with a map entry, including the sentinel entry that DEFAULT always has.
    public static boolean isInited(Product product){
        return securedPropertiesMap.get(product) != null;
    }

    public static void setDeveloper(boolean enabled){
        isDeveloperOverrideEnabled = enabled;
    }

    // Delegates to CJServerRevision.
    public static int getServerRevision(){
        return CJServerRevision.getServerRevision();
    }

    // Comma-separated, sorted and translated into lang; see translateAndSortPropList.
    public static String getEnabledFeatures(String lang) {
        return translateAndSortPropList(lang, "product.config.features_enabled");
    }

    public static String getAvailableFeatures(String lang) {
        return translateAndSortPropList(lang, "product.config.features_available");
    }

    // Read from Feature rather than from the property chain.
    public static int getMaxHWDevices(){
        return Feature.MaxHWDevice.intValue();
    }

    /**
     * Returns the maximum integration value allowed by this product.
     */
    public static int getMaxIntegration()
    {
        // Zero when the key is missing or nothing is loaded.
        return getSecuredIntProperty("product.config.maxintegration", 0);
    }

    public static int getPointLimit(){
        return Feature.PointLimit.intValue();
    }

    // "???" before a family file is loaded.
    public static String getFamilyKey(){
        return getSecuredProperty("family.key", "???");
    }

    // Throws IllegalArgumentException when the key matches no Family constant, including the "???"
    // default.
    public static Family getFamily(){
        return Family.valueOfKey(getFamilyKey());
    }

    // "???" when product.name is absent.
    public static String getDistName(){
        return getSecuredProperty("product.name", "???");
    }

    // Joins the distribution name and product name with a space; before init this yields "???
    // ???".
    public static String getDistProductName(){
        return getDistName() + ' ' + getName();
    }

    public static String getDistProductNameWithVer(){
        return getDistName() + ' ' + getName() + ' ' + getVersion();
    }

    // Joined with a colon; "???:???" when neither value is set.
    public static String getDistInstallPair(){
        return getSecuredProperty("family.dist", "???") + ":" + getSecuredProperty("family.inst", "???");
    }

    // Also drives the isProductX checks, which compare it with the key constants below.
    public static String getKey(){
        return getSecuredProperty("product.key", "???");
    }

    // Before init the key is "???", which maps to NOT_FEATURE_DEPENDENT rather than throwing.
    public static Product getProduct(){
        return Product.valueOfKey(getKey());
    }

    // Reads product.productName, not product.name, which getDistName uses.
    public static String getName(){
        return getSecuredProperty("product.productName", "???");
    }

    public static String getNameWithVersion(){
        return getName() + ' ' + getVersion();
    }

    // "???" until a product file supplies product.version.
    public static String getVersion(){
        return getSecuredProperty("product.version", "???");
    }

    public static String getBuildVersion(){
        return getSecuredProperty("product.build", "???");
    }

    public static String getBuildDescription(){
        return getSecuredProperty("product.build.desc", "???");
    }

    public static String getBuildMilestone(){
        return getSecuredProperty("product.build.milestone", "???");        
    }

    public static String getCopyright(){
        return getSecuredProperty("product.copyright", "???");
    }

    // Tries a language-specific key first; see the three-argument getSecuredProperty.
    public static String getVendorName(String language){
        return getSecuredProperty("product.vendor.name", "???", language);
    }

    // Returns the built-in string when the key is absent.
    public static String getVendorEnterprise(){
        return getSecuredProperty("product.vendor.enterprise", "1.3.6.1.4.1.7061");
    }

    // Empty string when unset; getSupportedChannels uses it as its default.
    public static String getVendorKey() {
        return getSecuredProperty("product.vendor.key", "");
    }

    // Reads the DEFAULT entry directly and returns the built-in number when the key is absent or
    // nothing is loaded.
    public static int getVendorId() {
        CJProperties prop = securedPropertiesMap.get(Product.DEFAULT);
        return prop.getIntProperty("product.vendor.identifier", 24);
    }

    // Falls back to the vendor key alone, giving a one-element list when
    // product.supported.channels is absent.
    public static List<String> getSupportedChannels() {
        List<String> supportedChannels = getSecuredProperties("product.supported.channels", CJProduct.getVendorKey());
        return supportedChannels;
    }


    // Exact, case-sensitive comparison; a missing key gives "" and so false.
    public static boolean isRegistered(){
        return getSecuredProperty("license.state", "").equals("registered");
    }

    public static boolean isEndUser(){
        return getSecuredProperty("license.owner.type", "").equals("enduser");
    }

    // Also true whenever setDeveloper(true) was called, whatever the license says.
    public static boolean isDeveloper(){
        return getSecuredProperty("license.owner.type", "").equals("developer") || isDeveloperOverrideEnabled;
    }

    // License-only check that ignores setDeveloper; used by verifySupportedOS.
    public static boolean isDeveloperIgnoreOverride(){
        return getSecuredProperty("license.owner.type", "").equals("developer");
    }

    public static boolean isDealer(){
        return getSecuredProperty("license.owner.type", "").equals("dealer");
    }

    public static boolean isOEM(){
        return getSecuredProperty("license.owner.type", "").equals("oem");
    }

    // The presence of license.signature.hash is the marker; init overloads and verifyLicense both
    // rely on it.
    public static boolean isLicenseLoaded(){
        return getSecuredProperty("license.signature.hash", null) != null;
    }

    // Null when the key is missing, since no default is given.
    public static String getPermissionsId(){
        return getSecuredProperty("license.permissions.id");
    }

    public static String getSerialNumber(){
        return getSecuredProperty("license.serialnumber", "???");
    }

    public static String getIssueNumber(){
        return getSecuredProperty("license.issuenumber", "???");
    }

    public static String getLicenseClassification(){
        return getSecuredProperty("license.classifications", "???");
    }

    // Delegates to CJProductShared.
    public static Date getExpirationDate(){
        return CJProductShared.getExpirationDate();
    }

    // Language lookup falls back as described at the three-argument getSecuredProperty.
    public static String getOwnerName(String language){
        return getSecuredProperty("license.owner.name", "???", language);
    }

    public static String getOwnerAffiliation(String language){
        return getSecuredProperty("license.owner.affiliation", "", language);
    }

    public static String getOwnerAddress1(String language){
        return getSecuredProperty("license.owner.address.1", "", language);
    }

    public static String getOwnerAddress2(String language){
        return getSecuredProperty("license.owner.address.2", "", language);
    }

    public static String getOwnerAddress3(String language){
        return getSecuredProperty("license.owner.address.3", "", language);
    }

    public static String getLocationName(String language){
        return getSecuredProperty("license.location.name", "???", language);
    }

    public static String getLocationAddress1(String language){
        return getSecuredProperty("license.location.address.1", "", language);
    }

    public static String getLocationAddress2(String language){
        return getSecuredProperty("license.location.address.2", "", language);
    }

    public static String getLocationAddress3(String language){
        return getSecuredProperty("license.location.address.3", "", language);
    }

    public static String getInstallerName(String language){
        return getSecuredProperty("license.installer.name", "???", language);
    }

    public static String getInstallerAddress1(String language){
        return getSecuredProperty("license.installer.address.1", "", language);
    }

    public static String getInstallerAddress2(String language){
        return getSecuredProperty("license.installer.address.2", "", language);
    }

    public static String getInstallerAddress3(String language){
        return getSecuredProperty("license.installer.address.3", "", language);
    }

    public static String getSupportName(String language){
        return getSecuredProperty("license.support.name", "???", language);
    }

    public static String getSupportAddress1(String language){
        return getSecuredProperty("license.support.address.1", "", language);
    }

    public static String getSupportAddress2(String language){
        return getSecuredProperty("license.support.address.2", "", language);
    }

    public static String getSupportAddress3(String language){
        return getSecuredProperty("license.support.address.3", "", language);
    }

    public static String getRegistrationName(String language){
        return getSecuredProperty("license.registration.name", "???", language);
    }

    public static String getRegistrationPhone(){
        return getSecuredProperty("license.registration.phone", "");
    }

    public static String getRegistrationEmail(){
        return getSecuredProperty("license.registration.email", "");
    }

    // Each doesX method below asks Feature whether one named capability is supported, and Feature
    // answers from the family and secured properties set during init.
    public  static boolean doesBACnetProtocol(){
        return Feature.BACnetProtocol.isSupported();
    }

    public  static boolean doesCMnetProtocol(){
        return Feature.CMnetProtocol.isSupported();
    }

    public  static boolean doesCcnProtocol(){
        return Feature.CcnProtocol.isSupported();
    }

    public  static boolean doesBACnetEvents(){
        return Feature.BACnetEvents.isSupported();
    }

    public  static boolean doesCMnetEvents(){
        return Feature.CMnetEvents.isSupported();
    }

    public  static boolean doesDriverBasedProtocolMapping(){
        return Feature.DriverBasedProtocolMapping.isSupported();
    }

    public  static boolean doesPreserveControlPrograms(){
        return Feature.PreserveControlPrograms.isSupported();
    }

    public  static boolean doesAlcIcons(){
        return Feature.AlcIcons.isSupported();
    }

    public  static boolean doesCrIcons(){
        return Feature.CrIcons.isSupported();
    }

    public  static boolean doesRemoteShutdown(){
        return Feature.RemoteShutdown.isSupported();
    }

    public  static boolean doesShowPointLimits(){
        return Feature.ShowPointLimits.isSupported();
    }

    public  static boolean doesRestrictInputDuringDownload(){
        return Feature.RestrictInputDuringDownload.isSupported();
    }

    public  static boolean doesLiveGFB(){
        return Feature.LiveGFB.isSupported();
    }

    public  static boolean doesHierSchedules(){
        return Feature.HierSchedules.isSupported();
    }

    public  static boolean doesHierServers(){
        return Feature.HierServers.isSupported();
    }

    public  static boolean doesSourceTrees(){
        return Feature.SourceTrees.isSupported();
    }

    public  static boolean doesALCAirflowTool(){
        return Feature.ALCAirflowTool.isSupported();
    }

    public  static boolean doesALCPhysicalIO(){
        return Feature.ALCPhysicalIO.isSupported();
    }

    public  static boolean doesALCLocks(){
        return Feature.ALCLocks.isSupported();
    }

    public  static boolean doesAlarmStoreForward(){
        return Feature.AlarmStoreForward.isSupported();
    }

    public  static boolean doesAlarmPrefixDetail(){
        return Feature.AlarmPrefixDetail.isSupported();
    }

    public  static boolean doesModuleVisibleTrending(){
        return Feature.ModuleVisibleTrending.isSupported();
    }

    public  static boolean doesDemandControl() {
        return Feature.DemandControl.isSupported();
    }

    public  static boolean doesOptionsDialog() {
        return Feature.OptionsDialog.isSupported();
    }

    public  static boolean doesConfigOptionsDialog() {
        return Feature.ConfigOptionsDialog.isSupported();
    }

    public  static boolean doesShowOtherAppsFacet() {
        return Feature.ShowOtherAppsFacet.isSupported();
    }

    public  static boolean hasOperators(){
        return Feature.Operators.isSupported();
    }

    public  static boolean doesRnetListening(){
        return Feature.RnetListening.isSupported();
    }

    public  static boolean doesGlobalModify(){
        return Feature.GlobalModify.isSupported();
    }

    public  static boolean doesFindMicroblock(){
        return Feature.FindMicroblock.isSupported();
    }

    public  static boolean doesHaveVisibleDownloads(){
        return Feature.HaveVisibleDownloads.isSupported();
    }

    public  static boolean doesLimitAlarms(){
        return Feature.LimitAlarms.isSupported();
    }

    // Backed by Feature.PointCounting, a differently named feature.
    public  static boolean doesCheckElements(){
        return Feature.PointCounting.isSupported();
    }

    // Backed by Feature.DeviceCounting.
    public  static boolean doesNagWhenDeviceLimitExceeded(){
        return Feature.DeviceCounting.isSupported();
    }

    public  static boolean doesGeoTree(){
        return Feature.GeoTree.isSupported();
    }

    public  static boolean doesNetTree(){
        return Feature.NetTree.isSupported();
    }

    public  static boolean doesGroupTree(){
        return Feature.GroupTree.isSupported();
    }

    public  static boolean doesConfigTree(){
        return Feature.ConfigTree.isSupported();
    }

    public  static boolean doesDiscoveryTreeNames(){
        return Feature.DiscoveryTreeNames.isSupported();
    }

    public  static boolean doesMultiplePrivilegeSets() {return Feature.MultiplePrivilegeSets.isSupported();}

    public  static boolean doesMultipleScheduleCategories() {return Feature.MultipleScheduleCategories.isSupported();}

    public  static boolean doesDeleteControlDevice(){return Feature.DeleteControlDevice.isSupported();}

    public  static boolean doesSingleViewAssignment(){return Feature.SingleViewAssignment.isSupported();}

    public  static boolean doesExportCredentials(){return Feature.ExportCredentials.isSupported();}

    public  static boolean doesRightMenu(){return Feature.RightMenu.isSupported();}

    public  static boolean doesAutoLogin(){return Feature.AutoLogin.isSupported();}

    public  static boolean doesAutoLogout(){return Feature.AutoLogout.isSupported();}

    public  static boolean doesAutoDownload(){return Feature.AutoDownload.isSupported();}

    public  static boolean doesSystemStartup(){return Feature.SystemStartup.isSupported();}

    public  static boolean doesAuditLogConfig(){return Feature.AuditLogConfig.isSupported();}

    public  static boolean doesShowLicenseInfo(){return Feature.ShowLicenseInfo.isSupported();}

    public  static boolean doesShowEULA() {return Feature.ShowEULA.isSupported();}

    public  static boolean doesLimitLogs() {return Feature.LimitLogs.isSupported();}

    public  static boolean doesMarqueeFiles() {return Feature.MarqueeFiles.isSupported();}

    public static boolean doesViewAssignment() {return Feature.ViewAssignment.isSupported();}

    public static boolean doesLogicFileAssignment() {return Feature.LogicFileAssignment.isSupported();}

    public static boolean doesLogicFileUpDownload() {return Feature.LogicFileUpDownload.isSupported();}

    public static boolean doesLvl5ViewFileUpDownload() {return Feature.Lvl5ViewFileUpDownload.isSupported();}

    public static boolean doesReferenceNameEditing() {return Feature.ReferenceNameEditing.isSupported();}

    public static boolean doesShowNextRefreshSubscription() {return Feature.ShowNextRefreshSubscription.isSupported();}

    public static boolean doesShowTestOption() {return Feature.ShowTestOption.isSupported();}

    public static boolean doesAddEquipment() {return Feature.AddEquipment.isSupported();}

    public static boolean doesAutoExpandDevices() {return Feature.AutoExpandDevices.isSupported();}

    public static boolean doesAlarms() {return Feature.Alarms.isSupported();}

    public static boolean doesTools() {return Feature.Tools.isSupported();}

    public static boolean hasInstallerReportPrivileges() {return Feature.InstallerReportPrivileges.isSupported();}

    public static boolean allowsDevice(String _vendor, String _deviceExp) {
        return isDeviceAllowed(_vendor, _deviceExp) && !isDeviceExcluded(_vendor, _deviceExp);
    }

    // An exclusion entry is the allow form prefixed with "!".
    private static boolean isDeviceExcluded(String _vendor, String _deviceExp) {
        return Feature.Devices.strValue().contains("!" + _vendor + "/" + _deviceExp);
    }

    private static boolean isDeviceAllowed(String _vendor, String _deviceExp) {
        return (Feature.Devices.strValue().contains(_vendor + "/*") || Feature.Devices.strValue().contains(_vendor + "/" + _deviceExp));
    }

    // Decided by the product key, not by a Feature.
    public static boolean doesSupportAreaAndEquipmentIcons()
    {
        return !isProductCvu();
    }

    // Key-based; doesAlwaysDownloadParamMismatch below asks Feature instead, and the two can
    // disagree.
    public static boolean alwaysDownloadParamMismatch()
    {
        return isProductCvu();
    }

    //---------------------------------------------------------------------
    //  Special Queries to Test Product Identity
    //---------------------------------------------------------------------

    /**
     * Who are we?
     */
    public static final String CARRIER_IVU_KEY = "IV";
    // Compared with product.key by the isProductX methods.
    public static final String CARRIER_CVU_KEY = "CV";
    private static final String WEBCTRL_KEY = "WC";
    private static final String SITESCAN_KEY = "SS";

    // The product-key checks use equals on the constant, so a missing key (which gives "???")
    // returns false.
    public static boolean isProductWebCTRL()
    {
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

    //---------------------------------------------------------------------
    //  Special Queries to Test Embedded Product Identity
    //---------------------------------------------------------------------

    protected static String getEmbeddedStorageType()
    {
        return getSecuredProperty("product.config.embedded_storage", "");
    }

    // Needs both the matching product key and a non-empty product.config.embedded_storage.
    public static boolean isEmbeddedCvu()
    {
        return isProductCvu() && !getEmbeddedStorageType().equals("");
    }

    public static boolean doesAlwaysDownloadParamMismatch() {
        return Feature.AlwaysDownloadParamMismatch.isSupported();
    }

    public static boolean askCcnStuffOnNewDatabase() {
        return Feature.CcnOptionsForNewDb.isSupported();
    }

    public static boolean doesAutoFDRegistration() {
        return Feature.AutoConfigFD.isSupported();
    }

    public static boolean doesUploadSchedules() {
        return Feature.UploadSchedules.isSupported();
    }

    public static boolean doesAutoTimesyncs() {
        return Feature.AutoTimeSyncs.isSupported();
    }

    public static boolean doesInstanceOverrides() {
        return Feature.InstanceOverrides.isSupported();
    }

    // Lowercases the name and searches for it as a substring of the Platforms feature string; for
    // example, "Linux" becomes "linux".
    public static boolean supportsOS(String os) {
        return (Feature.Platforms.strValue().indexOf(os.toLowerCase()) != -1); //$NON-NLS-1$
    }

    // Plain-chain getters: values come from the last loaded file, then its defaults; before init
    // the chain is only the sentinel.
    public static String getProperty(String name) {
        return properties.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public static int getIntProperty(String key) {
        return properties.getIntProperty(key);
    }

    public static int getIntProperty(String key, int defaultValue) {
        return properties.getIntProperty(key, defaultValue);
    }

    public static long getLongProperty(String key) {
        return properties.getLongProperty(key);
    }

    public static long getLongProperty(String key, long defaultValue) {
        return properties.getLongProperty(key, defaultValue);
    }

    // The boxed default is unboxed, so a null default throws NullPointerException.
    public static long getLongProperty(String name, Long defaultValue, long enforcedMinValue){
        return properties.getLongProperty(name, defaultValue.longValue(), enforcedMinValue);
    }

    public static float getFloatProperty(String key) {
        return properties.getFloatProperty(key);
    }

    public static float getFloatProperty(String key, float defaultValue) {
        return properties.getFloatProperty(key, defaultValue);
    }

    public static boolean getBooleanProperty(String key) {
        return properties.getBooleanProperty(key);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        return properties.getBooleanProperty(key, defaultValue);
    }

    // Changes only the in-memory head of the chain; no file is written.
    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    // Returns the live chain, not a copy; use getPropertiesCopy for a detached one.
    public static CJProperties getProperties() {
        return properties;
    }

    // Replacing the chain with anything other than the sentinel makes isInited return true.
    public static void setProperties(CJProperties newProps) {
        properties = newProps;
    }

    // Unqualified secured getters always read the DEFAULT entry.
    public static String getSecuredProperty(String name){
        return securedPropertiesMap.get(Product.DEFAULT).getProperty(name);
    }

    public static String getSecuredProperty(String name, String defaultValue){
        return securedPropertiesMap.get(Product.DEFAULT).getProperty(name, defaultValue);
    }

    public static int getSecuredIntProperty(String name){
        return securedPropertiesMap.get(Product.DEFAULT).getIntProperty(name);
    }

    public static int getSecuredIntProperty(String name, int defaultValue){
        return securedPropertiesMap.get(Product.DEFAULT).getIntProperty(name, defaultValue);
    }

    public static long getSecuredLongProperty(String name){
        return securedPropertiesMap.get(Product.DEFAULT).getLongProperty(name);
    }

    public static long getSecuredLongProperty(String name, long defaultValue){
        return securedPropertiesMap.get(Product.DEFAULT).getLongProperty(name, defaultValue);
    }

    public static float getSecuredFloatProperty(String name){
        return securedPropertiesMap.get(Product.DEFAULT).getFloatProperty(name);
    }

    public static float getSecuredFloatProperty(String name, float defaultValue){
        return securedPropertiesMap.get(Product.DEFAULT).getFloatProperty(name, defaultValue);
    }

    public static boolean getSecuredBooleanProperty(String name){
        return securedPropertiesMap.get(Product.DEFAULT).getBooleanProperty(name);
    }

    public static boolean getSecuredBooleanProperty(String name, boolean defaultValue){
        return securedPropertiesMap.get(Product.DEFAULT).getBooleanProperty(name, defaultValue);
    }

    // Product-qualified getters fall back to the DEFAULT entry; see resolveSecuredProperties.
    public static String getSecuredProperty(Product product, String name){
        return resolveSecuredProperties(product).getProperty(name);
    }

    public static String getSecuredProperty(Product product, String name, String defaultValue){
        return resolveSecuredProperties(product).getProperty(name, defaultValue);
    }

    public static int getSecuredIntProperty(Product product, String name){
        return resolveSecuredProperties(product).getIntProperty(name);
    }

    public static int getSecuredIntProperty(Product product, String name, int defaultValue){
        return resolveSecuredProperties(product).getIntProperty(name, defaultValue);
    }

    public static long getSecuredLongProperty(Product product, String name){
        return resolveSecuredProperties(product).getLongProperty(name);
    }

    public static long getSecuredLongProperty(Product product, String name, long defaultValue){
        return resolveSecuredProperties(product).getLongProperty(name, defaultValue);
    }

    public static float getSecuredFloatProperty(Product product, String name){
        return resolveSecuredProperties(product).getFloatProperty(name);
    }

    public static float getSecuredFloatProperty(Product product, String name, float defaultValue){
        return resolveSecuredProperties(product).getFloatProperty(name, defaultValue);
    }

    public static boolean getSecuredBooleanProperty(Product product, String name){
        return resolveSecuredProperties(product).getBooleanProperty(name);
    }

    public static boolean getSecuredBooleanProperty(Product product, String name, boolean defaultValue){
        return resolveSecuredProperties(product).getBooleanProperty(name, defaultValue);
    }

    // Returns the product's own entry when present and loaded.
    private static CJProperties resolveSecuredProperties(Product product){
        CJProperties properties = securedPropertiesMap.get(product);
        // A missing entry or the sentinel both mean "not loaded for this product", so the shared
        // DEFAULT chain answers instead.
        if (properties == null || properties == EMPTY_PROPERTIES){
            properties = securedPropertiesMap.get(Product.DEFAULT);
        }
        return properties;
    }

    // Deep-copies the DEFAULT secured chain so callers can change the copy without touching shared
    // state.
    public static CJProperties getSecurePropertiesCopy() {
        return (CJProperties) getPropertiesCopy(CJProduct.securedPropertiesMap.get(Product.DEFAULT));
    }

    // Returns null for null input. CJProperties keeps its whole defaults chain and source file; a
    // plain Properties gets only its own entries, without defaults.
    public static Properties getPropertiesCopy(Properties props) {
        if (props == null) return null;
        Properties resultProps;
        // putAll copies only a table's own entries, so the defaults chain must be copied
        // separately to keep lookups the same.
        if (props instanceof CJProperties) {
            CJProperties cjProps = (CJProperties) props;
            // Recursion copies one level per defaults link, ending when getDefaults returns null.
            CJProperties newProps = new CJProperties(getPropertiesCopy(cjProps.getDefaults()));
            newProps.setSourceFile(cjProps.getSourceFile());
            resultProps = newProps;
        } else {
            resultProps = new Properties();
        }
        resultProps.putAll(props);
        return resultProps;
    }

    // Only takes effect if the file was loaded into the plain chain; otherwise nothing happens.
    public static void setPropertyForFile(String fileName, String property, String value) {
        CJProperties props = findProperties(new File(getPropertiesDir(), fileName));
        if (props != null)
            props.setProperty(property, value);
    }

    // Walks from the head of the plain chain through each defaults link until it finds the set
    // loaded from the given file.
    private static CJProperties findProperties(File sourceToFind){
        CJProperties p = getProperties();
        File source = p.getSourceFile();
        // File.equals compares paths, so the path must match the one used when loading, which is
        // getPropertiesDir() plus the name.
        while (!sourceToFind.equals(source)) {
            Properties defaults = p.getDefaults();
            // The search ends without a match at the end of the chain or at a defaults object that
            // is not a CJProperties.
            if (defaults == null || !(defaults instanceof CJProperties))
                return null;
            p = (CJProperties) defaults;
            source = p.getSourceFile();
        }
        return source != null ? p : null;
    }
    
    // Comes from the current CJDirectory, which can differ from the static baseDir field.
    public static File getBaseDir() {
        return CJProduct.directories.getBaseDir();
    }

    public static File getAddonsDir() {
        return CJProduct.directories.getAddonsDir();
    }

    public static File getLogsDir() {
        return  CJProduct.directories.getLogsDir();
    }

    public static File getWebrootDir() {
        return CJProduct.directories.getWebrootDir();
    }

    public static File getBinDir() {
        return CJProduct.directories.getBinDir();
    }

    public static File getLaunchersDir() {
        return CJProduct.directories.getLaunchersDir();
    }

    public static File getLaunchConfigDir() {
        return CJProduct.directories.getLaunchConfigDir();
    }

    public static File getResourcesDir() {
        return CJProduct.directories.getResourcesDir();
    }

    public static File getPropertiesDir() {
        return CJProduct.directories.getPropertiesDir();
    }

    // An instance method, yet it changes the shared static directory object, so it affects every
    // caller.
    protected void setPropertiesDir(final File _properties) {
        CJProduct.directories.setPropertiesDir(_properties)
        ;
    }

    public static File getXmlfilesDir() {
        return CJProduct.directories.getXmlfilesDir();
    }

    public static File getLangpacksDir() {
        return CJProduct.directories.getLangpacksDir();
    }
    
    public static File getExtrasDir() {
        return CJProduct.directories.getExtrasDir();
    }

    public static File getFactoryApplicationsDir() {
        return CJProduct.directories.getFactoryApplicationsDir();
    }

    public static File getDiagDir() {
        return CJProduct.directories.getDiagDir();
    }

    
    // Maps the two-letter family.key values to constants.
    public enum Family {
        IVU_BASIC("CV"),IVU_PLUS("PV"),IVU_PRO("IV"),IVU_FIELDASSISTANT("FA"),
        OEMCTRL("OE"),WEBCTRL("WC"),SITESCAN("SS"),
        APPLOADER("AP"),IVU_FDT("ID"),OEM_FDT("OD"), EIKON_FOR_EDUCATORS("EE");

        String key;
        Family(String key){
            this.key = key;
        }

        public String getKey(){
            return key;
        }

        /**
         * Linear search over the constants; an unknown key throws IllegalArgumentException instead
         * of returning null.
         */
        public static Family valueOfKey(String value){
            for (Family f : values()){
                if (f.key.equals(value))
                    return f;
            }
            throw new IllegalArgumentException("No enum const class "+Family.class+" with key of "+value);
        }
    }

    // The key matches product.key; the name is the file base that initProduct uses.
    public enum Product{
        DEFAULT("DEFAULT", "default"), APPLOADER("AL", "apploader"), ALARM_POPUP("AN", "popup"), VIEWBUILDER("VB", "viewbuilder"), BACVIEW("BV", "bacview"), LOGICBUILDER("LB", "logicbuilder"),
        EQUIPMENTBUILDER("EB", "equipmentbuilder"), FACTORYDOWNLOADTOOL("FD", "factorydonwloadtool"),TESTNBALANCE("TB", "test&balance"),
        FIELDASSISTANT("FA", "fieldassistant"), WEBSERVER("WS", "webserver"), SERVER("SV", "server"), CORE("CR", "core"),
        NOT_FEATURE_DEPENDENT("???", "none");

        String key;
        String name;
        Product(String key, String name){
            this.key = key;
            this.name = name;
        }

        public String getKey(){
            return key;

        }

        public String getName() { return name; }

        /**
         * Unknown keys throw; "???" matches NOT_FEATURE_DEPENDENT, which is what getProduct yields
         * before init.
         */
        public static Product valueOfKey(String value){
            for (Product f : values()){
                if (f.key.equals(value))
                    return f;
            }
            throw new IllegalArgumentException("No enum const class "+Product.class+" with key of "+value);
        }
    }

    // All three must hold: the Embedding feature, a Linux OS and a marker file in the base
    // directory.
    public static boolean isAOpen() {
        if(!Feature.Embedding.isSupported()) {
            return false;
        }
        if(!isOsLinux()) {
            return false;
        }
        // Resolved against getBaseDir(), the CJDirectory base, not the static baseDir field.
        File openMarkerFile = new File(getBaseDir(), "aopen.marker");
        //If this file exists then we are on and aopen, otherwise we are not.
        return openMarkerFile.exists();
    }

    // Turns a comma list from the secured chain into translated names joined by commas, sorted by
    // their raw keys.
    private static String translateAndSortPropList(String lang, String fullConfigFeatureKey){
        String propVal = getSecuredProperty(fullConfigFeatureKey, "");
        // A blank value yields the localized "None" text from the StaticText resource.
        if (propVal.trim().length() == 0){
            PropertyResource staticPr = new PropertyResource(LanguageManager.createLocaleFromString(lang), "StaticText");
            return staticPr.lookup("None");
        }
        PropertyResource pr = new PropertyResource(LanguageManager.createLocaleFromString(lang), "main");
        // Parts keep their spaces at this point, which matters for the sort.
        List<String> parts = Arrays.asList(propVal.split(","));
        String translatedFeatures = "";
        // Sorting happens before trimming: for "b, a" the parts are "b" and " a", and the leading
        // space sorts " a" first, so the output is the translation of a, then of b.
        Collections.sort(parts);
        for(int i = 0; i < parts.size(); i++){
            if (i != 0){
                translatedFeatures += ",";
            }
            // Trimmed so that "b, a" looks up "a" rather than " a".
            String part = parts.get(i).trim();
            translatedFeatures += pr.lookup(part);
        }
        return translatedFeatures;
    }

    // Returns a new, mutable ArrayList. An empty value gives a list holding one empty string, not
    // an empty list.
    public static List<String> getSecuredProperties(String name, String defaultValue){
        String allEntries = getSecuredProperty(name, defaultValue);
        String[] entries = allEntries.split(",");

        List<String> result = new ArrayList<String>(Arrays.asList(entries));
        return result;
    }


    // Only a license of owner type developer bypasses the platform check; setDeveloper(true) does
    // not.
    public static void verifySupportedOS() throws CJException {
        if (!CJProduct.supportsOS(CJProduct.getOS()) && !CJProduct.isDeveloperIgnoreOverride()){
            throw new CJException("Product does not support this platform.  Current platform is " + CJProduct.getOS()
                        + ", but supported platform(s) are " + CJProduct.getSecuredProperty("product.config.platforms", "<none>"));
        }
    }

    // Checks the DEFAULT chain against itself.
    public static void verifyLicense() throws CJException {
        verifyLicense(securedPropertiesMap.get(Product.DEFAULT));
    }

    // Passes the DEFAULT chain and the vendor set to CJProductShared.verifyLicense.
    public static void verifyLicense(CJProperties vendorProperties) throws CJException{
        // With no license loaded there is nothing to check, so this returns without error.
        if (!isLicenseLoaded())
            return;
        try {
            CJProductShared.verifyLicense(securedPropertiesMap.get(Product.DEFAULT), vendorProperties);
        } catch (Exception e) {
            // Only the message is kept; the original exception and its stack are not attached.
            throw new CJException(e.getMessage());
        }
    }
    // Loads one file as a new layer over defaults and returns the new head, or returns defaults
    // unchanged if the file does not exist. A null signature base name means a plain load;
    // otherwise the file is checked with the base name and password.
    private static CJProperties loadPropertiesFile(File location, String fileName, CJProperties defaults, String _signatureBaseName, String _pword) throws IOException {
        File file = new File(fileName);
        // An absolute name is used as given; a relative one is resolved against location.
        if (!file.isAbsolute())
            file = new File(location, fileName);
        // Returning defaults lets callers call this unconditionally, since a missing file simply
        // adds no layer.
        if (!file.exists())
            return defaults;
        // Lookups that miss in this file continue into defaults.
        CJProperties properties = new CJProperties(defaults);
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));

            if (_signatureBaseName == null) {
                properties.load(inputStream);
            } else {
                properties.load(inputStream, _signatureBaseName, _pword);
            }
            // Recorded so findProperties and getPropertiesCopy can identify this layer by its
            // file.
            properties.setSourceFile(file);

            // A "default" key names another file to place between this one and the old defaults.
            // For example, if a.properties sets default=b.properties, lookups go a, then b, then
            // the original chain.
            String defaultFileName = properties.getProperty("default");
            // Skipped when the file names itself, which would otherwise recurse forever.
            if (defaultFileName != null && !defaultFileName.equals(fileName)) {
                properties.remove("default");
                // The named file always loads unsigned, even when this file is signed.
                properties.setDefaults(loadPropertiesFile(location, defaultFileName, defaults, null, null));
            }
        } catch (Exception e) {
            // Every failure, including a bad signature or a failed nested default, becomes an
            // IOException naming the absolute path.
            throw new IOException("Error loading properties file \"" + file.getAbsolutePath() + "\": " + e.getMessage());
        } finally {
            // Runs on every path, including a failure before the stream was opened.
            FileHelper.closeQuiet(inputStream);
        }
        return properties;
    }

    // Tries name_language, then name_ plus the system locale, then the bare name. For example,
    // with name "license.owner.name", language "fr" and default "???", the lookups are
    // "license.owner.name_fr", then the system-locale key, then "license.owner.name".
    private static String getSecuredProperty(String name, String defaultValue, String language){
        String prop_text = getSecuredProperty(name + '_' + language, defaultValue);
        // A value that equals the default text counts as missing, so a stored "???" also falls
        // through.
        if (prop_text.equals(defaultValue)){
            String sys_lang = LanguageManager.getSystemLocale().toString();
            prop_text = getSecuredProperty(name + '_' + sys_lang, defaultValue);
            if (prop_text.equals(defaultValue)){
                prop_text = getSecuredProperty(name, defaultValue);
            }

        }
        return prop_text;
    }

    // Protected, so subclasses can exist, though all state and queries are static.
    protected CJProduct(){
    }

    // Caches reflected methods by name so repeated hasFeature calls skip the lookup.
    private static Map featureMap = new HashMap();

    // Calls the public no-argument method of this class with the given name and returns its
    // boolean result; for example, hasFeature("doesAlarms") returns doesAlarms(). An unknown name
    // throws CJParameterException.
    @SuppressWarnings({"NonThreadSafeLazyInitialization"})
    public static boolean hasFeature(String name) throws CJParameterException {
        // A missing cache entry triggers a reflective lookup that also fills the cache.
        Method method = (Method) featureMap.get(name);
        if(method == null) {
            try {
                method = addFeature(name);
            } catch (NoSuchMethodException e) {
                throw new CJParameterException("Unknow feature requested, '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        try {
            // A null target works because the feature methods are static.
            return (Boolean) method.invoke(null);
        } catch (IllegalAccessException e) {
            throw new CJParameterException("Bad feature requested (security problem), '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (InvocationTargetException e) {
            throw new CJParameterException("Bad feature requested (wrong type), '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    // getMethod finds only public methods with no parameters.
    private static Method addFeature(String name) throws NoSuchMethodException {
        Method method = CJProduct.class.getMethod(name);
        featureMap.put(name, method);
        return method;
    }

    public static boolean doesWebDav() {
        return Feature.WebDav.isSupported();
    }

    public static boolean doesSupportViewBuilderImageAssociations() {
        return Feature.ViewBuilderImageAssociations.isSupported();
    }

    public static boolean doesSupportViewBuilderBacviewViews() {
        return Feature.BacviewViews.isSupported();
    }

    public static boolean doesSupportViewBuilderGraphicViews() {
        return Feature.GraphicViews.isSupported();
    }

    public static boolean doesSupportViewBuilderExpressViews() {
        return Feature.ExpressViews.isSupported();
    }

    public static boolean doesSupportViewBuilderTouchview() {
        return Feature.Touchview.isSupported();
    }

    public static boolean doesPrivlegeAndLogicPages() {
        return Feature.PrivlegeAndLogicPages.isSupported();
    }

    public static boolean doesWebroot() {
        return Feature.Webroot.isSupported();
    }

    public static boolean doesUsedStandardLibraries() {
        return Feature.UsedStandardLibraries.isSupported();
    }

    public static boolean doesColorMapControl() {
        return Feature.ColorMapControl.isSupported();
    }

    public static boolean doesSupportEditingPermissions() {
        return Feature.CanEditPermissions.isSupported();
    }

    public static boolean hasPermissions() {
        return Feature.HasPermissions.isSupported();
    }

    // The logo checksum getters return -1 when the property is absent.
    public static long getChecksumLogo() {
        return CJProduct.getSecuredLongProperty("product.img.logo",  -1);
    }

    public static long getChecksumSmallLogo() {
        return CJProduct.getSecuredLongProperty("product.img.smalllogo",  -1);
    }

    public static long getChecksumAboutLogo() {
        return CJProduct.getSecuredLongProperty("product.img.aboutlogo",  -1);
    }

    public static long getChecksumMainLogo() {
        return CJProduct.getSecuredLongProperty("product.img.mainlogo",  -1);
    }

    // Joins the server revision, a literal "0" and the milestone; for example, revision 8 with no
    // milestone set gives "8.0.000".
    public static String getSystemViewVersion() {
        return getServerRevision() + ".0." + getMilestone();
    }

    // Read from the plain chain, not the secured one; "000" when unset.
    public static String getMilestone() {
        return getProperty("core.build.milestone", "000");
    }

    // True only when the launcher configuration has remoteDebug and reports it enabled; a
    // configuration that cannot be read counts as disabled.
    public static boolean isRemoteDebuggingEnabled() {
        try {
            Configuration configuration = MonitoredLauncher.loadConfiguration();
            return configuration.hasProperty("remoteDebug") && configuration.isEnabled("remoteDebug");
        } catch (IOException e) {
            return false;
        }
    }
}
