/*
 * Each instance obtains its bundle once, at construction, and the lookup methods then read from
 * it. Bundles are stored in a static table shared by all instances and keyed by generateKey, so a
 * second instance for the same name, locale and loader directory reuses the bundle. On a cache
 * miss the bundle comes from one of three places: a help-links file, a generated translation file
 * for names containing ".view", or ResourceBundle.getBundle with the given loader or a shared
 * LangPackClassLoader. Lookups that fail return a placeholder instead of throwing, and the static
 * clear methods drop entries from the cache so that later constructions reload them.
 */
package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class provides a wrapper around Java's ResourceBundle class.  The main
 * difference is that it maintains its own cache of ResourceBundles keyed by
 * name and locale.  This allows a caller to either clear the cache for a
 * single bundle or the entire set.
 */
public class PropertyResourceImpl extends PropertyResource {
    private static final CJTrace trace = new CJTrace(PropertyResourceImpl.class);
    /**
     * Maps generateKey strings to ResourceBundle objects. Only successful loads are stored, so a
     * failed load is retried by the next instance with the same key.
     */
    static Hashtable hash = new Hashtable();
    private java.util.Locale currentLocale = null;
    private String propertyFilename = null;
    ResourceBundle res = null;
    private boolean def = false;
    private PropertyClassLoader loader = null;
    /**
     * Filled on the first call to getKeysByOrderInFile that finds keys, and then reused by later
     * calls on this instance.
     */
    private Vector sortedKeyList = new Vector();
    /**
     * Shared by every instance constructed without a PropertyClassLoader, and used both for
     * loading and for clearing the JDK bundle cache.
     */
    private static LangPackClassLoader myLoader = new LangPackClassLoader();

    protected PropertyResourceImpl() {
    }
    public PropertyResourceImpl(Locale currentLocale, String propertyFilename) {
        this(currentLocale, propertyFilename, null);
    }

    public PropertyResourceImpl(Locale currentLocale, String propertyFilename,
                            PropertyClassLoader loader) {
        this(currentLocale, propertyFilename, loader, false);
    }

    public PropertyResourceImpl(Locale currentLocale, String propertyFilename,
                            PropertyClassLoader loader, boolean removeIt) {
        this.currentLocale = currentLocale;
        this.propertyFilename = propertyFilename;
        this.loader = loader;
        getBundle(removeIt);
    }

    /**
     * The removal flag clears only the JDK's cache for the loader, and only when this class's own
     * table has no entry for the key. A bundle already held in the table is returned unchanged
     * even when removal was requested.
     */
    private void getBundle(boolean removeBeforeGet) {

        try {
            String key = generateKey();

            res = (ResourceBundle) hash.get(key);

            if (res == null) {
                Locale useLocale = currentLocale;

                // Locale.UK is loaded as en_INT, matching the substitution in generateKey so that
                // the cache key names the locale actually loaded.
                if (currentLocale.equals(Locale.UK)) {
                    useLocale = new Locale("en", "INT");
                }

                if (loader == null) {

                    if (propertyFilename.equals("helplinks")) {         // load it as a stream
                        InputStream stream = null;
                        try {
                            // For locale en_INT this tries helplinks_en_INT.properties first and
                            // falls back to the unsuffixed helplinks.properties in the same
                            // directory.
                            File helpProperties = new File(HelpUtility.helpPropertiesDir, "helplinks_" + useLocale + ".properties");
                            if (!helpProperties.exists()) {
                                helpProperties = new File(HelpUtility.helpPropertiesDir, "helplinks.properties");
                            }
                            stream = FileHelper.getStreamFromFile(helpProperties);
                            res = new PropertyResourceBundle(stream);
                        } catch (IOException e) {
                            throw new MissingResourceException("Could not find help links",
                                    "helplinks.properties",
                                    null);
                        } finally {
                            FileHelper.closeQuiet(stream);
                        }
                    } else if (propertyFilename.contains(".view")) {
                        // This branch uses currentLocale without the en_INT substitution, so
                        // Locale.UK reads translation_en_GB.properties.
                        String langFilename = "translation_" + currentLocale + ".properties";
                        InputStream stream = null;
                        try {
                            trace.info("loading " + langFilename + " for " + propertyFilename);
                        	String systemDirectory = CJProduct.getProperties().getSourceFile().getParent();
                        	File langFile = new File(systemDirectory + File.separator + "generated" + File.separator
                                    + "graphics" + File.separator + propertyFilename + File.separator + "lvl5" + File.separator + "languages" + File.separator,
                                                      langFilename);

                            stream = FileHelper.getStreamFromFile(langFile);

                            res = new PropertyResourceBundle(stream);

                        } catch (IOException e) {
                            if (trace.general) {
                                trace.error(e.getMessage(), e);
                            }

                            throw new MissingResourceException("Could not find property file",
                                    langFilename + " for " + propertyFilename,
                                    null);
                        } finally {
                            FileHelper.closeQuiet(stream);
                        }
                    } else {
                        // Remove the bundle before getting the new one.
                        if (removeBeforeGet) {
                            ResourceBundle.clearCache(myLoader);
                        }

                        res = ResourceBundle.getBundle(propertyFilename, useLocale, myLoader);
                    }
                } else {
                    if (removeBeforeGet) {
                        ResourceBundle.clearCache(loader);
                    }

                    res = ResourceBundle.getBundle(propertyFilename, useLocale,
                            loader);
                }

                hash.put(key, res);
            }
        } catch (MissingResourceException e) {
            trace.error("The property file "+propertyFilename+
                        " is missing");

        }
    }

    /**
     * Returns false both when the key is absent and when no bundle was loaded, in which case res
     * is null and getString throws NullPointerException.
     */
    public boolean hasKey(String key) {
        try {
            res.getString(key);

            return true;
        } catch (MissingResourceException e) {
            return false;
        } catch (NullPointerException e) {
        }

        return false;
    }

    @Override
    public String lookup(String key) {
        try {
            if (res != null)
                return res.getString(key);

            trace.error("The property file keyed " +
                        "to " + generateKey() + " is missing ");

        } catch (MissingResourceException e) {
            trace.error("The key:- " + key + " was not found in the property file \"" + generateKey() + "\"");
        }

        // The placeholder wraps the key, for example "title" becomes "**title**" for helplinks and
        // "??title??" for any other file.
        if (propertyFilename.equals("helplinks")) {
            return ("**" + key + "**");
        }
        return ("??" + key + "??");
    }

    public String lookup(String key, Object param) {
        // Wraps the single value in a one-element array so the formatting overload can handle it.
        Object[] params = new Object[1];

        params[0] = param;

        return lookup(key, params);
    }

    @Override
    public String lookup(String key, Object[] params) {
        try {
            // MessageFormat fills numbered slots, for example "Saved {0} files" with params [3]
            // gives "Saved 3 files". Single quotes in the stored text are treated as quoting
            // characters by MessageFormat.
            return MessageFormat.format(res.getString(key), params);
        } catch (MissingResourceException e) {
            trace.error("The key:- " + key + " was not found in the property file \"" + generateKey() + "\"");
        } catch (NullPointerException e) {
            trace.error("The property file keyed " +
                        "to " + generateKey() + " is missing ");

        }
        if (propertyFilename.equals("helplinks")) {
            return ("**" + key + "**");
        }
        return ("??" + key + "??");
    }

    public boolean isDefault() {
        return def;
    }

    public String getName() {
        return propertyFilename;
    }

    public String getCountry() {
        return currentLocale.getCountry();
    }

    public String getLanguage() {
        return currentLocale.getLanguage();
    }

    @Override
    public java.util.Locale getLocale() {
        return currentLocale;
    }

    public Enumeration getKeys() {
        if (res == null) {
            return (new java.util.Vector()).elements();
        }
        return res.getKeys();
    }

    /**
     * Reads the properties file directly to recover key order, since a ResourceBundle does not
     * keep it. If the file yields no keys the list stays empty, and the file is read again on the
     * next call.
     */
    public Enumeration getKeysByOrderInFile() {
        if (res == null || !sortedKeyList.isEmpty()) {
            return sortedKeyList.elements();
        } else {
            StringBuffer fileName = new StringBuffer(propertyFilename);
            // Uses the locale of the bundle actually loaded. For a de bundle named SmallText the
            // file is SmallText_de.properties, and for the root locale the suffix is empty, giving
            // SmallText.properties.
            String localeSuffix = String.valueOf(res.getLocale());
            if (localeSuffix.length() > 0) {
                fileName.append("_");
                fileName.append(localeSuffix);
            }
            fileName.append(".properties");
            BufferedReader reader = null;
            File resFile;

            if (loader == null) {
                // Without a loader, the path is the product base directory plus the
                // languageresources.dir property, or the given default, followed by the file name.
                final String classesFolder = CJProduct.getProperties().getProperty("languageresources.dir", "webroot\\WEB-INF\\classes\\");
                resFile = new File(CJProduct.getBaseDir(), classesFolder + fileName.toString());
            } else {
                resFile = new File(loader.getResourceDirectory(), fileName.toString());
            }

            try {
                reader = new BufferedReader(new FileReader(resFile));

                String line = reader.readLine();

                while (line != null) {
                    // Only lines with an '=' are recorded, and the key is the text before the
                    // first '='. Empty lines and lines starting with '#' are skipped, while other
                    // lines are taken exactly as written.
                    if ((line.length() > 0) && (line.charAt(0) != '#')) {
                        int index = line.indexOf('=');

                        if (index != -1) {
                            String key = line.substring(0, index);

                            sortedKeyList.add(key);
                        }
                    }

                    line = reader.readLine();
                }
            } catch (IOException ioex) {
                trace.error("Problem creating sorted key list", ioex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // swallow
                    }
                }
            }

            return sortedKeyList.elements();
        }
    }

    public boolean hasBundle() {
        return (res != null);
    }

    /**
     * For name Msg, Locale.UK and a loader whose directory is /res this yields "/res" + separator
     * + "Msg_en_INT". Without a loader or directory it yields "Msg_en_INT".
     */
    private String generateKey() {
        Locale useLocale = currentLocale;

        if (currentLocale.equals(Locale.UK)) {
            useLocale = new Locale("en", "INT");
        }

        if ((loader != null) && (loader.getResourceDirectory() != null)) {
             return loader.getResourceDirectory() + File.separator +
                 propertyFilename + "_" + useLocale.toString();
        } else {
            return propertyFilename + "_" + useLocale.toString();
        }
    }

    /**
     * This will flush the cache for ALL ResourceBundle's known to the system,
     * as well as this class's own cache.
     */
    public static void clearAllBundles() {
        // clear ResourceBundle's internal cache through reflection
        try {
            // Reads the JDK's private cacheList field by reflection. Any Throwable here is only
            // logged, and this class's own table is cleared regardless.
            Field cacheListField = ResourceBundle.class.getDeclaredField("cacheList");
            cacheListField.setAccessible(true);
            Map cacheList = (Map)cacheListField.get(null);
            cacheList.clear();
        } catch (Throwable ex) {
            trace.error("Error clearing all bundles from PropertyResource");
        }
        // clear our cache too
        hash.clear();
    }

    /**
     * Removes from this class's cache every bundle whose key starts with the
     * given prefix.
     *
     * @param bundleName - the bundle name or key prefix of the bundles to remove
     */
    public static void clearBundle(String bundleName) {
         // Matching is by prefix, so "Msg" also removes "MsgExtra_de". Keys built with a loader
         // directory start with that directory, so a bundle name alone does not match them. The
         // JDK's own cache is left intact.
         Enumeration keys = hash.keys();
         String key = "";
         while (keys.hasMoreElements()) {
             key = (String)keys.nextElement();
             if (key.startsWith(bundleName)) {
                 hash.remove(key);
                 trace.info("removing bundle - " + key + " from PropertyResource");
             }
         }
     }

    public static String lookupSmallText(Locale locale, String key) {
        // Constructs a new instance on each call. After the first load the bundle comes from the
        // shared table.
        PropertyResourceImpl pr = new PropertyResourceImpl(locale, "SmallText");

        try {
            return pr.res.getString(key);

        } catch (MissingResourceException e) {
            trace.error("The key:- " + key + " was not found in the property file \"" + pr.generateKey() + "\"");
        } catch (NullPointerException e) {
            trace.error("The property file keyed " +
                        "to " + pr.generateKey() + " is missing ");

        }
        // On a missing key or missing bundle, the result of CJIO.html applied to the key is
        // returned instead of a placeholder.
        return CJIO.html(key);
    }

    /**
     * These instance methods forward to the static methods of the same names, so callers holding a
     * PropertyResource can reach them.
     */
    protected void clearAllBundles_() {
        clearAllBundles();
    }

    protected void clearBundle_(String bundleName){
        clearBundle(bundleName);
    }

    protected String lookupSmallText_(Locale locale, String key){
        return lookupSmallText(locale, key);
    }

}
