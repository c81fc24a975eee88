package com.callazo.green.common;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

  /**
   * A LanguageManager is an object that performs various functions related to
   * the language. In particular, a LanguageManager knows about the available
   * language packs and other language-related resources, can switch
   * the system locales, and can return information about a particular language.
   */
public class LanguageManager
{
    /**
     * LangInfo objects contain three pieces of information about a particular
     * language: the file extension of the language (for example, &quot;en_int&quot;),
     * the corresponding Locale object {@link Locale} and the text encoding
     * for that language (for example, &quot;ISO-8859-1&quot;).
     */
    public static class LangInfo
    {
        /**
         * This is built with the same helper as the constructor, so toString always asks for names
         * in plain "en".
         */
        private static final Locale EN_LOCALE = LanguageManager.createLocaleFromString("en");
        private String langExt;
        private Locale langLocale;
        private String langKey;
        private String encoding;

        /**
         * Create a LangInfo object from its string and encoding formats.
         *  
         * @param langExt the language code
         * @param encoding the text encoding
         */
        public LangInfo(String langExt, String encoding)
        {
            this.langExt = langExt;
            this.langLocale = LanguageManager.createLocaleFromString(langExt);
            this.langKey = "langname_" + langExt;
            this.encoding = encoding;
        }

        /**
         * Get the language extension.
         * @return the extension
         */
        public String getLangExt()
        {
            return langExt;
        }

        /**
         * Get a Locale object for this language.
         * @return the corresponding Locale object
         */
        public Locale getLangLocale()
        {
            return langLocale;
        }

        /**
         * Get the text encoding (charset) for this language.
         * @return the text encoding string
         */
        public String getEncoding()
        {
            return encoding;
        }

        /**
         * Get the name of this language in the specified language. Use this
         * method in order to display the cryptic language codes in a human-readable
         * format.
         * @param locale the locale to localize the name to
         * @return the name of this locale spelled in the language of locale
         */
        public String getDisplayName(Locale locale)
        {
            // The display name comes from the "langname_" + extension key in the given locale's
            // resource. An unloadable pack for that locale throws CJRuntimeException.
            return LanguageManager.getLanguageManager().lookupKey(locale, langKey);
        }

        /**
         * Same as calling {@link #getDisplayName(Locale)} with the {@link Locale}
         * for English.
         * @see #getDisplayName(Locale)
         * @return the English name of this language
         */
        public String toString()
        {
            return getDisplayName(EN_LOCALE);
        }

        /**
         * Compare this object to another LangInfo object for equality. Two
         * LangInfo objects are equal if they have the same extension (for
         * example, &quot;en_us&quot; or &quot;en_int&quot;.
         *
         * @param o the object to compare against
         * @return true if o is a LangInfo object with the same langExt as
         * this one, false otherwise.
         */
        public boolean equals(Object o)
        {
            // Equality and hashCode depend only on the extension. Two packs whose extensions map
            // to the same Locale, such as "en_int" and "en_gb", stay distinct here.
            if (!(o instanceof LangInfo))
                return false;
            LangInfo info = (LangInfo)o;
            return this.langExt.equals(info.langExt);
        }

        /**
         * Return a hashcode for this type. The hashcode returned is the hashcode
         * of the String that is the language file's extension.
         *
         * @see String#hashCode()
         * @return a hashcode of the language file's extension
         */
        public int hashCode()
        {
            return langExt.hashCode();
        }

    }

    public static final LangInfo ENGLISH_LANG_INFO = new LangInfo("en", "ISO-8859-1");

    private static LanguageManager singleton = new LanguageManager();
    public static LanguageManager getLanguageManager()
    {
        return singleton;
    }

    /**
     * Replacing the singleton does not carry over the static system language or date format. Those
     * remain shared across instances.
     */
    protected static void setLanguageManager(LanguageManager man)
    {
        singleton = man;
    }

    /**
     * These are static while the resources are per instance. After setLanguageManager, a new
     * manager starts with an empty resource map but the existing system language.
     */
    protected static LangInfo systemLangInfo = ENGLISH_LANG_INFO;
    protected static DateFormat systemDateFormat = null;

    /**
     * This starts as null and is loaded lazily on the first lookup for the system locale.
     */
    protected PropertyResource sysLangResource = null;
    protected Map<Locale, PropertyResource> otherLangResources = new HashMap<Locale, PropertyResource>(10);

    protected List<LangInfo> availableLanguagesCache;



    /**
     * Return the {@link LanguageManager.LangInfo} object corresponding
     * to the language extension langExt, or <b>null</b> if there is
     * no language pack to support that extension.
     *
     * @param langExt the language extension, for example, "es_mx".
     * @return the corresponding {@link LanguageManager.LangInfo} object or <b>null</b>
     *   if there is no corresponding language file
     */
    public LangInfo findLangInfo(String langExt)
    {
        for(LangInfo availInfo : getAvailableLanguages())
        {
            if (availInfo.getLangExt().equals(langExt))
                return availInfo;
        }
        return null;
    }

    /**
     * Return the {@link LanguageManager.LangInfo} object that corresponds
     * to {@link Locale} locale.
     *
     * @param locale the locale
     * @return the associated {@link LanguageManager.LangInfo} object
     *   (or <b>null</b> if there isn't one)
     */
    public LangInfo findLangInfoForLocale(Locale locale)
    {
        for(LangInfo availInfo : getAvailableLanguages())
        {
            // Several extensions can map to one Locale. In that case the first match in
            // directory-listing order wins.
            if (availInfo.langLocale.equals(locale))
                return availInfo;
        }
        return null;
    }

    public static Locale getSystemLocale()
    {
        return systemLangInfo.getLangLocale();
    }

    public static LangInfo getSystemLangInfo()
    {
        return systemLangInfo;
    }

    public static DateFormat getSystemDateFormat()
    {
        return systemDateFormat;
    }

    /**
     * Change the language pack to the value corresponding to newLoc (the
     * extension for the new pack).
     *
     * @param newLoc the new language extension
     * @throws CJException generic exception if there is no {@link LangInfo}
     *   associated with the language extension newLoc
     * @see #findLangInfo(String)
     * @see #findLangInfoForLocale(java.util.Locale)
     */
    public void setSystemLocale(String newLoc) throws CJException
    {
        LangInfo newSystemLangInfo = findLangInfo(newLoc);
        if (newSystemLangInfo == null)
        {
            throw new CJException("Cannot find language info for \"" + newLoc + "\"");
        }

        // This is an identity check, not equals. It only short-circuits when the same cached
        // instance is passed back. ENGLISH_LANG_INFO is never in the cache, so the first switch to
        // an "en" pack always goes through the full swap.
        if (newSystemLangInfo == systemLangInfo)
        {
            // Trying to make current language the system language? That's easy!
            return;
        }

        // Keep the old system resource under the old system locale
        otherLangResources.put(systemLangInfo.getLangLocale(), sysLangResource);
        systemLangInfo = newSystemLangInfo;
        sysLangResource = otherLangResources.remove(systemLangInfo.getLangLocale());
        // The date format is only rebuilt on an actual switch. Until the first successful call,
        // getSystemDateFormat returns null.
        systemDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());
    }

    public List<LangInfo> getKnownLanguages()
    {
        return getAvailableLanguages();
    }

    public synchronized List<LangInfo> getAvailableLanguages()
    {
        // The list is built once and reused until resetAvailableLanguagesCache clears it. Both
        // methods lock the manager instance, so a reset cannot interleave with a rebuild.
        if (availableLanguagesCache == null)
        {
            // List files in root directory of pack location
            File[] packFiles = LangPackClassLoader.langPacks.listFiles(new FileFilter()
            {
                public boolean accept(File file)
                {
                    return !file.isDirectory() && file.getName().endsWith(".pack");
                }
            });

            // listFiles returns null when the pack directory is missing or unreadable. That case
            // yields an empty, unmodifiable list rather than null.
            if (packFiles == null)
            {
                availableLanguagesCache = Collections.emptyList();
            }
            else
            {
                // For each file, read and add its language info
                List<LangInfo> availLangs = new ArrayList<LangInfo>(packFiles.length);
                for (File packFile : packFiles)
                {
                    try
                    {
                        // One unreadable pack is logged and skipped, so the remaining packs stay
                        // available. A manifest without an "extension" attribute fails here too,
                        // because createLocaleFromString receives null.
                        availLangs.add(readManifest(packFile));
                    }
                    catch (Exception e)
                    {
                        CJProduct.logFault("Error reading language pack file " + packFile, e);
                    }
                }

                // Callers share this list and cannot modify it.
                availableLanguagesCache = Collections.unmodifiableList(availLangs);
            }
        }

        return availableLanguagesCache;
    }

    public static void resetAvailableLanguagesCache()
    {
        // This locks whichever manager is current at the time of the call. The same lock is held
        // by getAvailableLanguages on that instance.
        LanguageManager langMan = LanguageManager.getLanguageManager();
        synchronized(langMan)
        {
            langMan.availableLanguagesCache = null;
        }
    }


    private LangInfo readManifest(File packFile) throws JDOMException, IOException
    {
        ZippedFile zfile = null;
        try
        {
            zfile = new ZippedFile(packFile.getPath());
            InputStream manifestIS = zfile.getInputStream("manifest.xml");
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs from the manifest
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(manifestIS);
            String langExt = doc.getRootElement().getAttributeValue("extension");
            // The encoding is null when the manifest has no "encoding" child.
            String encoding = doc.getRootElement().getChildTextTrim("encoding");
            return new LangInfo(langExt, encoding);
        }
        finally
        {
            // The zip is closed whether parsing succeeds or throws. zfile may still be null if
            // opening failed.
            FileHelper.closeQuiet(zfile);
        }
    }

    /**
     * Look up a language-specific resource for a specific language and
     * a specific key. Throws a {@link CJRuntimeException} if the pack
     * for this locale cannot be loaded.
     *
     * @param locale the locale to get a language pack for
     * @param key the key (e.g. "database.datalogger.name")
     * @throws CJRuntimeException if there is an error while
     *   retrieving the resource
     * @return the value of the specified key for the specified locale.
     */
    public String lookupKey(Locale locale, String key) throws CJRuntimeException
    {
        PropertyResource useLangResource = null;
        // The system locale uses sysLangResource, and every other locale uses the map. A resource
        // is cached even when its bundle failed to load, so every later lookup for that locale
        // logs and throws again.
        if (locale.equals(systemLangInfo.getLangLocale()))
        {
            if (sysLangResource == null)
                sysLangResource = new PropertyResource(locale, "database");
            useLangResource = sysLangResource;
        }
        else
        {
            PropertyResource otherLangResource = otherLangResources.get(locale);
            if (otherLangResource == null)
            {
                otherLangResource = new PropertyResource(locale, "database");
                otherLangResources.put(locale, otherLangResource);
            }
            useLangResource = otherLangResource;
        }
        // Creating a PropertyResource does not fail on a missing pack; the absence only shows up
        // through hasBundle.
        if (!useLangResource.hasBundle())
        {
            String msg = "Cannot load database resource values for locale " + locale;
            CJProduct.logFault(msg);
            throw new CJRuntimeException(msg);
        }

        return useLangResource.lookup(key);
    }

    /**
     * "en_int" is special-cased to Locale.UK. Otherwise the text before the first underscore
     * becomes the first Locale argument and the rest becomes the second. For example, "es_mx"
     * gives new Locale("es", "mx") and "fr" gives new Locale("fr"). A null argument throws
     * NullPointerException.
     */
    public static Locale createLocaleFromString(String strLoc)
    {
        if (strLoc.equalsIgnoreCase("en_int"))
            return Locale.UK;
        int sepPos = strLoc.indexOf("_");
        if (sepPos < 0)
            return new Locale(strLoc);
        String country = strLoc.substring(0, sepPos);
        String language = strLoc.substring(sepPos + 1);
        return new Locale(country, language);
    }

    protected LanguageManager()
    {
    }
}
