/*
 * Maps class loaders to extensions through registered managers, and pushes extension start and
 * stop events into provider lists keyed by XML element name. Each subclass also finds built-in and
 * add-on extensions of its own type on disk. The shared static state is read and changed through
 * synchronized static methods, so it is guarded by the class lock. A list created after some
 * extensions have started is filled from the started set, and every later start or stop reaches
 * all existing lists. Every list therefore sees the same extensions whatever the order of calls.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Extension loading functionality such that all types of loading are supported (addon, builtin).
 *
 */
public abstract class ExtensionManager {
    protected final String type;

    public static final File addOnsDir = new File(CJProduct.getBaseDir(), "addons");
    public static final File builtInsDir = new File(CJProduct.getBaseDir(), "bin/builtins");
    /**
     * Fallback returned by determineExtension when no registered manager claims a class loader.
     */
    private static final Extension systemExtension =
            ApplicationContextFactory.getBean(Extension.class, "system");

    /**
     * Each list is created once by getProviderList and is never removed from this map.
     */
    private static final Map<String, ExtensionProviderList> providerListMap = new HashMap<String, ExtensionProviderList>();
    private static final Set<ExtensionProviderClassFactory> startedExtensions = new HashSet<ExtensionProviderClassFactory>();

    private static final List<ExtensionManager> managers = new ArrayList<ExtensionManager>();

    /**
     * Keeps at most one manager per type: any earlier manager whose type equals the new one's is
     * dropped, and the new one is appended. determineExtension therefore asks managers in
     * registration order.
     */
    public static synchronized <T extends ExtensionManager> T registerManager(T newManager){
        Iterator<ExtensionManager> iterator = managers.iterator();
        while (iterator.hasNext()) {
            ExtensionManager manager = iterator.next();
            if (manager.type.equals(newManager.type))
                iterator.remove();
        }
        managers.add(newManager);
        return newManager;
    }

    public ExtensionManager(String type) {
        this.type = type;
    }

    public abstract Extension getExtension(ClassLoader classloader);       

    public static Extension determineCurrentExtension() {
        return determineExtension(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Asks each manager in turn and returns the first non-null answer, so when two managers claim
     * the same loader, the one registered earlier decides.
     */
    public static synchronized Extension determineExtension(ClassLoader classloader) {
        for (ExtensionManager manager : managers) {
            Extension extension = manager.getExtension(classloader);
            if (extension!=null)
                return extension;
        }

        // If we don't find anything specific, return the core services extension
        return systemExtension;
    }


    /**
     * Searches the started factories for a matching type and name, and returns null when none
     * matches.
     */
    public static synchronized Extension getStartedExtension(Extension.Type type, String name){
        for (ExtensionProviderClassFactory extensionRef : startedExtensions) {
            Extension extension = extensionRef.getExtension();
            if (extension.getType() == type && extension.getName().equals(name)) {
                return extension;
            }
        }
        return null;
    }

    public static Extension getSystemExtension() {
        return systemExtension;
    }

    /**
     * Returns the cached list for this element name. Otherwise it creates the list and replays
     * every already-started extension into it, so a caller asking late still gets providers from
     * extensions that started earlier.
     */
    public static synchronized <T> ExtensionProviderList<T> getProviderList(String xmlElementName, Class<T> providerClass) {
        @SuppressWarnings("unchecked")
        ExtensionProviderList<T> extensionProviderList = (ExtensionProviderList<T>) providerListMap.get(xmlElementName);
        if (extensionProviderList == null) {
            extensionProviderList = new ExtensionProviderList<T>(xmlElementName, providerClass);
            for (ExtensionProviderClassFactory startedExtension : startedExtensions) {
                // The providerClass is expected to be loadable from the same ClassLoader as the ClassLoaderFactory
                extensionProviderList.extensionStarted(startedExtension);
            }
            providerListMap.put(xmlElementName, extensionProviderList);
        }
        return extensionProviderList;
    }

    /**
     * The argument must be a proxy created by ContextClassLoaderProxyFactory. The loader stored in
     * its handler, which is the implementation's own loader, is then mapped to an extension like
     * any other loader.
     */
    public static Extension getProviderExtension(Object providerInstance) {
        InvocationHandler invocationHandler = Proxy.getInvocationHandler(providerInstance);
        ClassLoader classLoader = ((ContextClassLoaderProxyFactory.ContextClassLoaderInvocationHandler) invocationHandler).getClassLoader();
        return determineExtension(classLoader);
    }

    /**
     * Lists are fed before the factory is recorded. A list that already holds the factory ignores
     * it, so a repeated start adds no second provider.
     */
    public static synchronized void extensionStarted(ExtensionProviderClassFactory extensionClassFactory) {
        for (ExtensionProviderList<?> providerList : providerListMap.values()) {
            providerList.extensionStarted(extensionClassFactory);
        }
        startedExtensions.add(extensionClassFactory);
    }

    /**
     * Each list drops this factory's provider and notifies its listeners before the factory leaves
     * the started set.
     */
    public static synchronized void extensionStopping(ExtensionProviderClassFactory extensionClassFactory) {
        for (ExtensionProviderList<?> providerList : providerListMap.values()) {
            providerList.extensionStopping(extensionClassFactory);
        }
        startedExtensions.remove(extensionClassFactory);
    }

    /**
     * Unpacked built-in directories are considered only when CJProduct.isDeveloperIgnoreOverride()
     * is true, while .builtin files (suffix matched case-insensitively) always are. The TreeSet
     * orders results by Extension.compareTo, and entries that compare equal collapse into one.
     */
    public Set<Extension> findBuiltins(){
        Set<Extension> builtins = new TreeSet<Extension>();
        List<File> dirsAndFiles = new ArrayList<File>();

        if (CJProduct.isDeveloperIgnoreOverride()) {
            File[] dirs = builtInsDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            if (dirs != null)
                dirsAndFiles.addAll(Arrays.asList(dirs));
        }

        File[] builtinFiles = builtInsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".builtin");
            }
        });

        if (builtinFiles!=null)
            dirsAndFiles.addAll(Arrays.asList(builtinFiles));

        for (File file : dirsAndFiles) {
            String name = file.isDirectory() ? file.getName() : FileHelper.getFileNameMinusExtension(file.getName());
            if (supportsType(type, file))
                builtins.add(createBuiltIn(name, file));
        }

        return builtins;
    }

    /**
     * A null enabledAddons accepts every name; otherwise only the names listed in it are kept.
     * Each candidate must still support this manager's type.
     */
    public Set<Extension> findAddons(Collection<String> enabledAddons) {
        Set<Extension> addons = new TreeSet<Extension>();

        List<File> dirsAndFiles = new ArrayList<File>();

        File[] dirs = addOnsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (dirs != null)
            dirsAndFiles.addAll(Arrays.asList(dirs));

        File[] addonFiles = addOnsDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".addon");
            }
        });

        if (addonFiles!=null)
            dirsAndFiles.addAll(Arrays.asList(addonFiles));

        for (File file : dirsAndFiles) {
            String name = file.isDirectory() ? file.getName() : FileHelper.getFileNameMinusExtension(file.getName());
            // Consider only the enabled add-ons (all of them when no list is given).
            if ((enabledAddons == null || enabledAddons.contains(name)) && extensionSupportsType(file))
                addons.add(createAddOn(name, file, false));
        }
        return addons;
    }

    /**
     * Extensions are created as application-context beans, with the name and source passed as
     * arguments.
     */
    protected final Extension createBuiltIn(String name, File file) {
        return ApplicationContextFactory.getBean(Extension.class, "builtIn", name, file);
    }

    protected final Extension createAddOn(String name, File file, boolean legacyAddon) {
        return ApplicationContextFactory.getBean(Extension.class, "addOn", name, file, legacyAddon);
    }

    private boolean extensionSupportsType(final File fileOrDir) {
        return supportsType(this.type, fileOrDir);
    }

    /**
     * A directory qualifies when it has a child named after the type, and an archive when it has
     * an entry "type/". For type "web", that means foo/web or the entry web/. An archive that
     * cannot be read counts as unsupported, and it is closed on every path.
     */
    protected boolean supportsType(String type, File fileOrDir) {
        if (fileOrDir.isDirectory())
            return new File(fileOrDir, type).exists();
        else {
            ZippedFile zippedFile = null;
            try {
                zippedFile = new ZippedFile(fileOrDir);
                return zippedFile.getEntry(type + '/') != null;
            } catch (IOException e) {
                return false;
            } finally {
                FileHelper.closeQuiet(zippedFile);
            }
        }
    }

    /**
     * Classifies by parent directory only: a file directly in builtInsDir becomes a built-in, one
     * directly in addOnsDir becomes a non-legacy add-on, and anything else gives null. File.equals
     * compares paths, so the parent must be written the same way as these constants.
     */
    public Extension createExtension(File sourceFile) {
        String name = sourceFile.isDirectory() ? sourceFile.getName() : FileHelper.getFileNameMinusExtension(sourceFile.getName());
        if (sourceFile.getParentFile().equals(builtInsDir)) {
            return createBuiltIn(name, sourceFile);
        } else if (sourceFile.getParentFile().equals(addOnsDir)) {
            return createAddOn(name, sourceFile, false);
        }
        return null;
    }
}
