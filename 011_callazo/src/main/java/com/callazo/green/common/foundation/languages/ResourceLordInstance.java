/*
 * Keeps one key-to-object map per language code and fills it from an ordered list of resource
 * sources, so lookups by locale return text, keystrokes or images. The add methods register
 * sources, drop duplicates and immediately load each new source into every locale already loaded.
 * Loading a locale runs every source into that language's map, records the locale and notifies
 * observers. Lookups fall back to the default locale's map when a key is missing. A static flag
 * turns the printed missing-resource reports on or off for all instances.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.ObserverLord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class ResourceLordInstance implements ResourceLord {
    /**
     * Static, so one setting governs reporting for every instance; reportError reads it.
     */
    private static boolean reportMissingResources = true;


    /**
     * Called back after every locale load or reload, but not when a new source is loaded into
     * locales that are already loaded.
     */
    private ObserverLord<ResourceLoadedObserver> resourceLoadedObservableOverlord = new ObserverLord<ResourceLoadedObserver>();
    
    // Map has key of language string ("en", "fr", etc.) of the resource map 
    private Map<String, HashMap<String, Object>> resourceMap = new HashMap<String, HashMap<String, Object>>();
    /**
     * Lookups fall back to this locale's language map.
     */
    private Locale defaultLocale = Locale.ENGLISH;
    /**
     * Holds full Locale objects in load order; reload walks this list, and each new source is
     * loaded into every entry.
     */
    private List<Locale> loadedLocales = new ArrayList<Locale>();
    /**
     * Sources in registration order; every locale load runs them in this order into the same map.
     */
    private List<ResourceInformation> resources = new ArrayList<ResourceInformation>();

    // for storing font information based on locale
    private LanguagePackFontLord languagePackFontLord = new LanguagePackFontLord();

    /**
     * Registers the language pack directory but loads nothing yet, because no locale is loaded; a
     * failure is only printed, so construction still succeeds.
     */
    public ResourceLordInstance() {
        loadDefaults(CJProduct.getLangpacksDir(), defaultLocale);
    }

    private void loadDefaults(File languageResourceDirectory, Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
        try {
            addLanguagePackDirectory(languageResourceDirectory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addLanguagePackDirectory(File directory) throws Exception {
        // The pack source is handed the same font object that getLanguagePackFontLord returns.
        addAndLoadNewResourceInformation(new LanguagePackResourceInformation(directory, languagePackFontLord));
    }

    public void addAndLoadNewResourceInformation(ResourceInformation resourceInformation) throws Exception {
        // Duplicates are found with equals, so registering an equal source a second time is
        // ignored and loads nothing.
        if(isAlreadyAdded(resourceInformation)) {
            return;
        }
        resources.add(resourceInformation);

        // for each locale that has already been initialized don't forget to load into that resource information
        for (Locale locale: loadedLocales) {
            // For example, with English and French loaded, a new directory is loaded into the "en"
            // and "fr" maps at once.
            HashMap<String, Object> resourceMap = getLocaleMap(locale);
            resourceInformation.load(locale, resourceMap);
        }
    }

    private boolean isAlreadyAdded(ResourceInformation soughtResourceInformation) {
        Iterator<ResourceInformation> iterator = resources.iterator();
        boolean foundAMatch = false;
        while(iterator.hasNext() && !foundAMatch) {
            ResourceInformation addedResourceInformation = iterator.next();
            if(addedResourceInformation.equals(soughtResourceInformation)) {
                foundAMatch = true;
            }
        }
        return foundAMatch;
    }

    /**
     * Creates and stores an empty map on first use, keyed by getLanguage(), so Locale.FRANCE and
     * Locale.FRENCH share the "fr" map.
     */
    private HashMap<String, Object> getLocaleMap(Locale locale) {
        HashMap<String, Object> localeMap = resourceMap.get(locale.getLanguage());
        if(localeMap == null) {
            localeMap = new HashMap<String, Object>();
            resourceMap.put(locale.getLanguage(), localeMap);
        }
        return localeMap;
    }

    public void addResourceDirectory(File directory) throws Exception {
        addAndLoadNewResourceInformation(new DirectoryResourceInformation(directory));
    }

    public void addJarFileResource(File jarFile) throws Exception {
        addAndLoadNewResourceInformation(new JarFileResourceInformation(jarFile));
    }

    public void addArchiveResource(File archiveFile, String internalPath) throws Exception {
        addAndLoadNewResourceInformation(new ArchiveFileResourceInformation(archiveFile, internalPath));
    }

    public void addCompressedArchiveResource(File archiveFile, String internalPath) throws Exception {
        addAndLoadNewResourceInformation(new CompressedArchiveFileResourceInformation(archiveFile, internalPath));
    }

    /**
     * Forces every loaded locale to run all sources again into its existing map and notifies
     * observers once per locale.
     */
    public void reload() throws Exception {
        for(Locale locale: loadedLocales) {
            loadResourcesForLocale(locale, true);
        }
    }

    public void initialize() throws Exception {
        loadLocaleResources(defaultLocale);
    }

    public boolean loadLocaleResources(Locale locale) throws Exception {
        return loadResourcesForLocale(locale, false);
    }

    /**
     * Returns false without loading when the locale is already recorded and forceLoad is off. With
     * no sources the loop is skipped and no map is created, yet the locale is still recorded as
     * loaded.
     */
    private boolean loadResourcesForLocale(Locale locale, boolean forceLoad) throws Exception {
        boolean alreadyLoaded = loadedLocales.contains(locale);
        if(!forceLoad && alreadyLoaded) {
            return false;
        }
        for (ResourceInformation resourceInformation: resources) {
            HashMap<String, Object> localeMap = getLocaleMap(locale);
            resourceInformation.load(locale, localeMap);
        }
        // Keeps a forced reload from adding the same locale to the list twice.
        if(!alreadyLoaded) {
            loadedLocales.add(locale);
        }
        // Runs after the locale is recorded, so an observer calling hasResourcesLoaded(locale)
        // already sees true.
        resourceLoadedObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<ResourceLoadedObserver>() {
            public void notify(ResourceLoadedObserver observer) {
                observer.resourcesLoaded(ResourceLordInstance.this);
            }
        });
        return true;
    }

    /**
     * Looks in the map for the locale's language, then once in the default locale's map; the
     * recursion stops because the default's language equals itself. For example, French with a key
     * present only in "en" returns the English value.
     */
    private Object getResource(Locale locale, String resourceKey, String type, boolean reportIfNull) {
        if (resourceKey == null) return null;

        Object resource = null;
        HashMap<String, Object> localeResourceMap = resourceMap.get(locale.getLanguage());
        if(localeResourceMap != null) {
            resource = localeResourceMap.get(resourceKey);
        }
        if (resource == null && !locale.getLanguage().equals(defaultLocale.getLanguage())) {
            resource = getResource(defaultLocale, resourceKey, type, reportIfNull);
        }
        if (reportIfNull && resource==null) reportError(type, resourceKey);

        return resource;
    }

    /**
     * Prints the type and key, then a stack trace showing the caller, unless reporting was
     * switched off with setReportMissingResources(false).
     */
    protected static void reportError(String type, String key) {
        if (reportMissingResources) {
            System.out.println("Failed to locate " + type + " resource: '" + key + "'");
            Thread.dumpStack();
        }
    }

    public KeyStroke getKeyStroke(Locale locale, String resourceKey) {
        // A stored value that is not a KeyStroke makes this cast throw ClassCastException.
        return (KeyStroke) getResource(locale, resourceKey, "keystroke", true);
    }

    public String getText(Locale locale, String key) {
        try {
            // A value that is not a String has its key printed before the same exception is
            // rethrown.
            return (String) getResource(locale, key, "text", true);
        } catch (ClassCastException e) {
            System.out.println("ClassCastException for key '" + key + "'");
            throw e;
        }
    }

    public BufferedImage getBufferedImage(Locale locale, String resourceKey) {
        return (BufferedImage) getResource(locale, resourceKey, "image", true);
    }
    public ImageIcon getImageIcon(Locale locale, String resourceKey) {
        ImageIcon icon = null;
        try {
            // Passes false so a key absent from the maps is not reported before the classpath is
            // tried.
            Object resource = getResource(locale, resourceKey, "image", false);
            if(resource != null) {
                icon = new ImageIcon((BufferedImage)resource);
            }
            else {
                String classResourceKey = resourceKey;
                // Class.getResourceAsStream treats a leading slash as an absolute classpath path,
                // so "icons/a.png" becomes "/icons/a.png" instead of resolving against this
                // class's package.
                if(!resourceKey.startsWith("/")) {
                    classResourceKey = "/" + resourceKey;
                }
                InputStream inputStream = getClass().getResourceAsStream(classResourceKey);
                if(inputStream != null) {
                    BufferedImage image = ImageIO.read(inputStream);
                    icon = new ImageIcon(image);
                }
                else {
                    reportError("image", resourceKey);
                }
            }
        } catch (Exception e) {
            // Any failure lands here, including a null key reaching startsWith or a read error; it
            // is reported and icon stays null, so the method returns null instead of throwing.
            reportError("image", resourceKey);
        }
        return icon;
    }

    /**
     * Returns true only when some language map holds a resource; with no map yet nothing is loaded.
     */
    public boolean hasResourcesLoaded() {
        if(resourceMap.isEmpty()) {
            return false;
        }
        boolean foundSomething = false;
        Iterator<HashMap<String, Object>> iterator = resourceMap.values().iterator();
        while(iterator.hasNext() && !foundSomething) {
            HashMap<String, Object> localeResourceMap = iterator.next();
            if(!localeResourceMap.isEmpty()) {
                foundSomething = true;
            }
        }
        return foundSomething;
    }

    /**
     * Compares the full Locale, unlike the language-keyed maps: after loading Locale.FRENCH,
     * Locale.FRANCE reports false although the "fr" map is filled.
     */
    public boolean hasResourcesLoaded(Locale locale) {
        return loadedLocales.contains(locale);
    }

    /**
     * Goes through getLocaleMap, so visiting an unloaded language adds an empty map; an empty map
     * does not make hasResourcesLoaded() true.
     */
    public void visitResources(ResourceVisitor resourceVisitor, Locale locale) {
        HashMap<String, Object> localeMap = getLocaleMap(locale);
        for(String key: localeMap.keySet()) {
            Object resource = localeMap.get(key);
            resourceVisitor.visitResource(key, resource);
        }
    }

    public LanguagePackFontLord getLanguagePackFontLord() {
        return languagePackFontLord;
    }

    public void addResourceLoadedObserver(ResourceLoadedObserver resourceLoadedObserver, boolean inEventQueue) {
        resourceLoadedObservableOverlord.addObserver(resourceLoadedObserver, inEventQueue);
    }

    public void removeResourceLoadedObserver(ResourceLoadedObserver resourceLoadedObserver) {
        resourceLoadedObservableOverlord.removeObserver(resourceLoadedObserver);
    }

    public void clearAllObservers() {
        resourceLoadedObservableOverlord.removeAllObservers();
    }
    
    public static boolean getReportMissingResources() {
        return reportMissingResources;
    }

    public static void setReportMissingResources(boolean reportMissingResources) {
        ResourceLordInstance.reportMissingResources = reportMissingResources;
    }
}
