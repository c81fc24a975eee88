/*
 * Declares a locale-aware resource store. Callers register resource sources (directories, jar
 * files, archives, compressed archives), then load a locale's resources into it. They can then ask
 * whether anything is loaded and observe each load through callbacks. Font data comes from a
 * separate language pack object.
 */
package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.util.Locale;

public interface ResourceLord extends ResourceLookup {
    void initialize() throws Exception;
    boolean loadLocaleResources(Locale locale) throws Exception;
    boolean hasResourcesLoaded();
    boolean hasResourcesLoaded(Locale locale);

    void addResourceDirectory(File directory) throws Exception;
    void addJarFileResource(File jarFile) throws Exception;
    void addArchiveResource(File archiveFile, String internalPath) throws Exception;
    void addCompressedArchiveResource(File archiveFile, String internalPath) throws Exception;

    LanguagePackFontLord getLanguagePackFontLord();

    /**
     * The inEventQueue flag is passed to the observer mechanism unchanged.
     */
    void addResourceLoadedObserver(ResourceLoadedObserver resourceLoadedObserver, boolean inEventQueue);
    void removeResourceLoadedObserver(ResourceLoadedObserver resourceLoadedObserver);
    void clearAllObservers();
    public interface ResourceLoadedObserver {
        void resourcesLoaded(ResourceLord resourceLord);
    }
}
