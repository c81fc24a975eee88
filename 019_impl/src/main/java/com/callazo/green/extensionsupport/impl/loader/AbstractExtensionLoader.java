/*
 * Base for loaders that turn one extension provider into a list of results. loadExtension records
 * the thread's context class loader and switches it to the class loader of the provider object's
 * class. It then asks the subclass's extractProvidedObjects for the results and restores the
 * original loader in every case. Any Exception or Error raised along the way is printed and yields
 * an empty list, so callers looping over several providers carry on past a failing one.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractExtensionLoader<ProviderType, ExtensionResult> {
    private ClassLoaderContextSwitcherFactory classLoaderContextSwitcherFactory;

    public AbstractExtensionLoader() {
        classLoaderContextSwitcherFactory = new ClassLoaderContextSwitcherFactory();
    }

    /**
     * This package-private constructor takes the switcher factory from the caller instead of
     * creating the default one.
     */
    AbstractExtensionLoader(ClassLoaderContextSwitcherFactory classLoaderContextSwitcherFactory) {
        this.classLoaderContextSwitcherFactory = classLoaderContextSwitcherFactory;
    }

    @NotNull
    public List<? extends ExtensionResult> loadExtension(ProviderType provider, ExtensionProviderList<ProviderType> extensionProviderList) {
        return executeProviderInSandboxedClassloader(provider, extensionProviderList);
    }

    @NotNull
    private List<? extends ExtensionResult> executeProviderInSandboxedClassloader(ProviderType provider, ExtensionProviderList<ProviderType> extensionProviderList) {
        final ClassLoaderContextSwitcher classLoaderContextSwitcher= classLoaderContextSwitcherFactory.create();
        classLoaderContextSwitcher.recordCurrentThreadClassLoader();
        try {
            // The switch happens inside the try, so the finally block restores the recorded loader
            // even if switching itself throws.
            classLoaderContextSwitcher.setNewThreadClassLoader(provider);
            return extractProvidedObjects(provider, extensionProviderList);
        }
        catch (Error | Exception e) {
            // swallow exceptions
            e.printStackTrace();
        }
        finally {
            classLoaderContextSwitcher.restoreOriginalThreadClassLoader();
        }
        return Collections.emptyList();
    }

    @NotNull
    protected abstract List<? extends ExtensionResult> extractProvidedObjects(ProviderType provider, ExtensionProviderList<ProviderType> extensionProviderList);
}
