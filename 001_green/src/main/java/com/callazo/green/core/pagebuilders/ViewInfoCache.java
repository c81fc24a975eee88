package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyHash;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;

import java.beans.BeanInfo;
import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * There is one shared instance behind static methods, holding parsed view info in memory and as
 * XML files under the cache directory.
 */
public class ViewInfoCache
{
	private final static CJTrace trace = new CJTrace(ViewInfoCache.class);
    private File cacheDir;
    private final static String CURRENT_TRANSFORMATIONS = "current.transformation";
    private final static String LEGACY_TRANSFORMATIONS = "legacy.transformation";
    private final static String CURRENT_VERSION = "current.version";
    private final static String LEGACY_VERSION = "legacy.version";
    private final static String[] TRANSFORMATION_TYPES = {CURRENT_TRANSFORMATIONS, LEGACY_TRANSFORMATIONS};
    private final static String VIEW_EXTENSION = ".view";
    private final static String CACHED_VIEW_EXTENSION = ".cv";
    private final static File propertyFile = new File(CJProduct.baseDir, "xmlfiles" + File.separator + "xsl" + File.separator + "cjvtransformations.properties");
    private long transformationPropertiesTime;
    private PropertyHash cjvTransformersHash;
    static Integer currentVersion;
    static Integer legacyVersion;

    private static ViewInfoCache _instance = new ViewInfoCache();

    /**
     * Keys are canonical paths of the view files; a Hashtable keeps single reads and writes
     * synchronized.
     */
    private Map<String, CachedViewWrapper> cache = new Hashtable<>();
    private final List<ViewStructureChangeListener> listeners = new ArrayList<>();
    private static final File[] NO_FILES = new File[0];

    /*
     * This constructor is only accible to subclasses
     */
    protected ViewInfoCache() {
    }

    protected Map getCache() {
        return cache;
    }

    /*
     * This method will store any CachedViewWrapper instances that were not already
     * stored in the cache or obtained from the cache.
     */
    protected synchronized void store(final String canonicalPath, final CachedViewWrapper wrapper) {
        // The XML file is only rewritten when the wrapper put in is a different object from the
        // one already stored.
        Object formerValue = getCache().put(canonicalPath, wrapper);
        // No need to overwrite already serialized data...
        if (formerValue == null || formerValue != wrapper) {
            File file = getCacheStorageFile(wrapper);
            encodeView(wrapper, file);
        }
    }

    protected void encodeView(CachedViewWrapper wrapper, File file) {
        XMLEncoder encoder = null;
        boolean markForDelete = false;
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            // Once encoding has started, any failure deletes the partly written file so a later
            // load will not read a truncated entry.
            encoder = createEncoder(file);
            // The absolute path information is only changed during serialization.
            wrapper.setPath(removeAbsolutePathInformation(wrapper.getPath()));
            encoder.writeObject(wrapper);
        } catch (Throwable t) {
            if (trace.on) trace.error("Error when encoding view file " + file + " for caching.", t);
            markForDelete = true;
        } finally {
            if (encoder != null) {
                encoder.close();
            }
            if (markForDelete) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    protected XMLEncoder createEncoder(File output) throws IOException {
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(output)));
        encoder.setExceptionListener(new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                CJProduct.logFault(e.getMessage(), e);
                if (trace.verbose) {
                    trace.error(e.getMessage(), e);
                }
            }
        });
        return encoder;
    }

    protected XMLDecoder createDecoder(File input) throws IOException {
        return new XMLDecoder(new BufferedInputStream(new FileInputStream(input)));
    }

    /**
     * Only paths under the system directory and then "views" are accepted; anything else throws,
     * which makes encodeView drop the file.
     */
    protected String removeAbsolutePathInformation(String path) throws CJException, NullPointerException {
        try {
            String basePath = Core.getSystemDirectory().getCanonicalPath() + File.separator;
            if (path.startsWith(basePath)) {
                // For base "/sys/" and path "/sys/views/a.view" this returns "views/a.view";
                // "/sys/other/a.view" throws.
                if (path.substring(basePath.length()).indexOf("views" + File.separator) == 0) {
                    return path.substring(basePath.length());
                }
            }
        } catch (IOException e) {
            if (trace.verbose) {
                trace.error(e.getMessage(), e);
            }
        }
        throw new CJException(path + " could not be resolved.");
    }

    protected File getCacheStorageFile(CachedViewWrapper wrapper) {
        return getCacheStorageFile(wrapper.getPath());
    }

    protected File getCacheStorageFile(String path) {
        // The cache file mirrors the view's relative name with ".cv" added, so "views/a.view" maps
        // to "<cacheDir>/views/a.view.cv".
        return new File(cacheDir, ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(new File(path)) + CACHED_VIEW_EXTENSION);
    }

    /*
     * Looks up the wrapper in memory, falling back to the cached file on disk.
     * Returns null if nothing is cached or the cached entry is older than lastModified.
     */
    protected CachedViewWrapper retrieve(String canonicalPath, long lastModified) {
        CachedViewWrapper wrapper = (CachedViewWrapper) getCache().get(canonicalPath);
        if (wrapper == null) {
            // On a miss the disk copy is loaded into the map, and the map is then checked again.
            findCachedFile(getCacheStorageFile(canonicalPath));
            wrapper = (CachedViewWrapper) getCache().get(canonicalPath);
        }

        if (wrapper == null) {
            return null;
        }

        // A cached entry older than the view file is removed from memory and treated as missing.
        if (wrapper.getLastModified() < lastModified) {
            getCache().remove(wrapper.getPath());
            return null;
        }
        return wrapper;
    }

    protected void findCachedFile(File file) {
        XMLDecoder decoder = null;
        boolean markedForDelete = false;
        if (file.exists()) {
            try {
                decoder = createDecoder(file);
                // Any decode failure is only traced, and the file on disk is kept.
                CachedViewWrapper wrapper = (CachedViewWrapper) decoder.readObject();
                // - The wrapper is taken from the cached cjv file
                // on disk. The view file information is then corrected
                // to reflect the current location of the '.view' file.
                // - Second, the real path is stored for possible later use
                File viewFile = fixDeserializedWrapperForInMemoryPersistance(wrapper);
                String path = wrapper.getPath();
                // The disk copy is only trusted if the view still exists and has not changed since
                // caching; otherwise the file is deleted.
                if (viewFile.exists() && wrapper.getLastModified() >= viewFile.lastModified()) {
                    getCache().put(path, wrapper);
                } else {
                    markedForDelete = true;
                    getCache().remove(path);
                }
            } catch (Throwable t) {
                if (trace.on) trace.error("Error when decoding cached view file " + file, t);
            } finally {
                if (decoder != null) {
                    decoder.close();
                }
                if (markedForDelete) {
                    file.delete();
                }
            }
        }
    }

    /*
     * The deserialized wrapper holds a path relative to the system directory.
     * This method resolves it against the current system directory, points
     * every action info at the view file and stores the canonical path.
     */
    protected File fixDeserializedWrapperForInMemoryPersistance(CachedViewWrapper deserializedWrapper) throws IOException {
        String path = deserializedWrapper.getPath();
        // The stored relative path is resolved against the current system directory, so a moved
        // system directory still finds its views.
        File viewFile = new File(Core.getSystemDirectory(), path);
        Iterator iterator = deserializedWrapper.getInfo().iterator();
        while (iterator.hasNext()) {
            CjvActionInfo actionInfo = (CjvActionInfo) iterator.next();
            // - The ActionInfo is taken from the cached cjv file
            //   on disk. The view file information is then corrected
            //   to reflect the current location of the '.view' file.
            actionInfo.setViewFile(viewFile);
        }
        // - The file is taken from the cached cjv file
        //   on disk. The view file information is then corrected
        //   to reflect the current location of the '.view' file.
        path = viewFile.getCanonicalPath();
        deserializedWrapper.setPath(path);
        return viewFile;
    }

    /*
     * Gives the location of the .version file written next to the files
     * generated for the given ui type in the system language.
     */
    protected File getVersionFile(String uiType, CjvActionInfo info) {
        File systemLangGeneratedFile = new File(CJProduct.webrootDir, info.getRelativeUri(uiType, LanguageManager.getSystemLocale().toString()));
        return new File(systemLangGeneratedFile.getParentFile(), ".version");
    }

    protected boolean areFilesGenerated(List cjvActionInfos) {
        boolean result = true;
        Iterator iterator = cjvActionInfos.iterator();
        // The loop stops at the first failing ui type and returns false; an empty list returns
        // true.
        while (result && iterator.hasNext()) {
            CjvActionInfo cjvActionInfo = (CjvActionInfo) iterator.next();
            Iterator uiTypeIterator = cjvActionInfo.getUiTypes().iterator();
            while (result && uiTypeIterator.hasNext()) {
                String uiType = (String) uiTypeIterator.next();
                File versionFile = getVersionFile(uiType, cjvActionInfo);
                result &= versionFile.exists();
                if (result) {
                    // Output is stale if the view file changed after the version file was written.
                    result &= versionFile.lastModified() >= cjvActionInfo.getViewFile().lastModified();
                    if (result) {
                        // We know that all the transformations have been written if
                        // there is a greater recorded version number than that which
                        // is expected, regardless of the transformation.
                        if (uiType.equals("lvl5")) {
                            result &= verifyLvl5Generation(cjvActionInfo, versionFile);
                        }
                    }
                }
            }
        }
        return result;
    }

    protected Integer readVersion(File versionFile) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(versionFile));
            return (Integer) ois.readObject();
        } catch (IOException e) {
            if (trace.verbose) {
                trace.error(e.getMessage(), e);
            }
        } catch (ClassNotFoundException e) {
            if (trace.verbose) {
                trace.error(e.getMessage(), e);
            }
        } catch (ClassCastException e) {
            if (trace.verbose) {
                trace.error(e.getMessage(), e);
            }
        } finally {
            FileHelper.closeQuiet(ois);
        }
        // Any read failure gives MIN_VALUE, which is lower than every real version, so generation
        // is treated as out of date.
        return new Integer(Integer.MIN_VALUE);
    }

    protected boolean verifyLvl5Generation(CjvActionInfo info, File versionFile) {
        boolean result = true;
        Collection transformations = getTransformationFiles(info.getVersionId());
        Iterator iterator = transformations.iterator();
        while (result && iterator.hasNext()) {
            File transformFile = (File) iterator.next();
            // Level-5 output is also stale if any transformation file changed after the version
            // file.
            result &= versionFile.lastModified() >= transformFile.lastModified();
        }

        if (result) {
            Integer serializedVersion = readVersion(versionFile);
            // A version id of 1 selects the current version and any other id selects the legacy
            // one, matching getTransformationFiles.
            Integer version = info.getVersionId() == 1 ? currentVersion.intValue() : legacyVersion.intValue();
            if (serializedVersion == null || serializedVersion.intValue() < version.intValue()) {
                result = false;
            }
        }
        return result;
    }

    protected Collection getTransformationFiles(int versionId) {
        // The property file is reread whenever it has changed since the last load, so edits apply
        // without a restart.
        if (propertyFile.lastModified() > transformationPropertiesTime) {
            refreshTransformationList();
        }
        Map table;
        if (versionId == 1) {
            table = cjvTransformersHash.getHash(CURRENT_TRANSFORMATIONS);
        } else {
            table = cjvTransformersHash.getHash(LEGACY_TRANSFORMATIONS);
        }
        return table.values();
    }

    public static void put(final String canonicalPath, final CachedViewWrapper wrapper) {
        _instance.store(canonicalPath, wrapper);
    }

    public static CachedViewWrapper get(String canonicalPath, long lastModified) {
        return _instance.retrieve(canonicalPath, lastModified);
    }

    public static void registerViewStructureChangeListener(ViewStructureChangeListener listener) {
        _instance.registerListener(listener);
    }

    private void registerListener(ViewStructureChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void unregisterViewStructureChangeListener(ViewStructureChangeListener listener) {
        _instance.unregisterListener(listener);
    }

    private void unregisterListener(ViewStructureChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void tickleViewStructure() {
        _instance.fireViewStructureChanged();
    }

    private void fireViewStructureChanged() {
        // Listeners are called while holding the list lock, so a listener that registers or
        // unregisters on another thread will wait.
        synchronized (listeners) {
            for (ViewStructureChangeListener listener : listeners) {
                listener.viewStructureChanged(new ViewStructureChangeEvent());
            }
        }
    }

    /**
     * If the database is not yet open, init waits for the open event; a close replaces the
     * instance with an empty one, so maps and listeners are dropped.
     */
    public static void start() {
        if (CoreDatabaseServer.isDatabaseAvailable()) {
            _instance.init();
        } else {
            CoreDatabaseServer.addListener(new CoreDatabaseListener() {
                public void databaseOpen() {
                    _instance.init();
                }

                public void databaseClose() {
                    _instance = new ViewInfoCache();
                }
            });
        }
    }

    /**
     * This method must come after the database open event.
     */
    public void init() {
        cacheDir = new File(Core.getSystemDirectory(), "WEB-INF" + File.separator + "cjv" + File.separator + "cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        try {
            // Marking these properties transient keeps the action instance and view file out of
            // the saved XML; fixDeserializedWrapperForInMemoryPersistance sets the view file
            // again.
            BeanInfo info = Introspector.getBeanInfo(CjvActionInfo.class);
            PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();
            for (int i = 0; i < propertyDescriptors.length; i++) {
                PropertyDescriptor pd = propertyDescriptors[i];
                if (pd.getName().equals("actionInstance")) {
                    pd.setValue("transient", Boolean.TRUE);
                } else if (pd.getName().equals("viewFile")) {
                    pd.setValue("transient", Boolean.TRUE);
                }
            }
        } catch (IntrospectionException e) {
            if (trace.verbose) {
                trace.error(e.getMessage(), e);
            }
        }

        // Versions must be loaded before any lvl5 check, since verifyLvl5Generation unboxes
        // currentVersion and legacyVersion.
        refreshTransformationList();

        Thread cacheLoader = new Thread() {
            public void run() {
                // block until the system is running.
                Core.getStateObservable().waitForValue(Core.RUNNING, 120000);
                List cachedInfoFiles = FileHelper.getRecursiveFileList(cacheDir, new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() || pathname.getName().endsWith(CACHED_VIEW_EXTENSION);
                    }
                }, false);
                Iterator iterator = cachedInfoFiles.iterator();
                while (iterator.hasNext()) {
                    File file = (File) iterator.next();
                    // Cached files are loaded first, so only views with no valid disk entry are
                    // parsed again below.
                    _instance.findCachedFile(file);
                }

                File[] systemFiles = getAvailableSystemFiles("views", new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.getName().toLowerCase().endsWith(VIEW_EXTENSION);
                    }
                }, true);
                for (int i = 0; i < systemFiles.length; i++) {
                    File systemFile = systemFiles[i];
                    try {
                        String viewCanonicalPath = systemFile.getCanonicalPath();
                        ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(systemFile);
                        if (!_instance.getCache().containsKey(viewCanonicalPath)) {
                            CachedViewWrapper wrapper = new CachedViewWrapper(viewCanonicalPath, systemFile.lastModified(), fileInfo.getActionInfo());
                            ViewInfoCache.put(viewCanonicalPath, wrapper);
                        }
                    } catch (IOException e) {
                        if (trace.verbose) {
                            trace.error(e.getMessage(), e);
                        }
                    } catch (CJInvalidFileException e) {
                        if (trace.verbose) {
                            trace.error(e.getMessage(), e);
                        }
                    }
                }
            }
        };
        // Low priority keeps the warm-up from competing with startup work.
        cacheLoader.setPriority(Thread.MIN_PRIORITY);
        cacheLoader.start();
    }

    /**
     * This method provides a way of requesting the set of files that
     * exist in the given directory below the system directory. It also
     * provides a filename filter and will return only the set
     * of files matching the specified filter.
     *
     * @param directory the directory, relative to the system directory
     * @param filter    a FileFilter instance that selects the files to return
     * @return an array of file objects. If no files were found
     *         a zero element array is returned.
     */
    public static File[] getAvailableSystemFiles(String directory, FileFilter filter) {
        File programDirectory = new File(Core.getSystemDirectory(), directory);
        File[] results = null;
        if (programDirectory.exists()) {
            results = programDirectory.listFiles(filter);
        }
        if (results == null) {
            results = NO_FILES;
        }
        return results;
    }

    /**
     * This method provides a way of requesting the set of files that
     * exist in the given directory below the system directory. It also
     * provides a filename filter and will return only the set
     * of files matching the specified filter.
     *
     * @param directory       the directory, relative to the system directory
     * @param recursiveSearch if true, all sub-directories will be searched.
     * If false, only the top level directory will be searched
     * @param filter          a FileFilter instance that provides a list of file objects
     * @return an array of file objects. If no files were found
     *         a zero element array is returned.
     */
    public static File[] getAvailableSystemFiles(String directory, final FileFilter filter, boolean recursiveSearch) {
        File[] results = null;
        if (!recursiveSearch) {
            results = getAvailableSystemFiles(directory, filter);
        } else {
            File programDirectory = new File(Core.getSystemDirectory(), directory);
            if (programDirectory.exists()) {
                FileFilter augmentedFilter = new FileFilter() {
                    public boolean accept(File pathname) {
                        // Directories are let through so the recursive listing can descend into
                        // them.
                        return filter.accept(pathname) || pathname.isDirectory();
                    }
                };
                List list = FileHelper.getRecursiveFileList(programDirectory, augmentedFilter, false);
                if (!list.isEmpty()) {
                    int size = list.size();
                    results = new File[size];
                    for (int i = 0; i < size; i++) {
                        results[i] = (File) list.get(i);
                    }
                }
            }
        }
        if (results == null) {
            results = NO_FILES;
        }
        return results;
    }

    public static boolean verifyFilesGenerated(List cjvActionInfos) {
        return _instance.areFilesGenerated(cjvActionInfos);
    }

    private void refreshTransformationList() {
        cjvTransformersHash = new PropertyHash();
        try {
            FileInputStream inFile = new FileInputStream(propertyFile);
            transformationPropertiesTime = propertyFile.lastModified();

            // The ".version" keys must hold integers; a missing or bad value throws outside the
            // IOException catch.
            cjvTransformersHash.load(inFile);
            currentVersion = new Integer(Integer.parseInt((String) cjvTransformersHash.get(CURRENT_VERSION)));
            legacyVersion = new Integer(Integer.parseInt((String) cjvTransformersHash.get(LEGACY_VERSION)));
            for (int i = 0; i < TRANSFORMATION_TYPES.length; i++) {
                String transformationType = TRANSFORMATION_TYPES[i];
                Hashtable transformationTable = cjvTransformersHash.getHash(transformationType);
                Iterator iterator = transformationTable.keySet().iterator();
                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    String transformationName = (String) transformationTable.get(key);
                    // Transformation names are turned into Files relative to the property file's
                    // directory.
                    transformationTable.put(key, new File(propertyFile.getParentFile(), transformationName));
                }
            }
            inFile.close();
        } catch (IOException ex) {
        }
    }
}
