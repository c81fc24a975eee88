/*
 * Drives the extension lifecycle for one kind of provider. The constructor registers a
 * SimpleExtensionManager, fetches the provider list for the given info XML element name and
 * provider class, and initializes security support for the add-ons directory. initialize then
 * starts authorized built-ins followed by enabled extensions. After that it runs each provider
 * through a loader from the factory, collecting the results into loadedAddOns. The
 * ExtensionEnabler supplies the enabled set and performs enabling, and status reporting pairs
 * every add-on with whether it is enabled.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.SimpleExtensionManager;
import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BasicExtensionLord<ProviderType, ExtensionResult> {
    /**
     * The reference is final, so loadAddOns clears and refills this same list and anyone holding
     * it sees each reload.
     */
    protected final List<? extends ExtensionResult> loadedAddOns;
    protected final SimpleExtensionManager extensionManager;
    protected final ExtensionProviderList<ProviderType> extensionProviderList;

    private ExtensionLoaderFactory extensionLoaderFactory;
    private final ExtensionEnabler extensionEnabler;

    public BasicExtensionLord(String classesDirectoryNameInsideAddOn,
                              Class<ProviderType> providerClass,
                              String InfoXmlElementNameThatSpecifiesProviderClasspath,
                              ExtensionLoaderFactory<ProviderType, ExtensionResult> extensionLoaderFactory,
                              ExtensionEnabler extensionEnabler) {

        loadedAddOns = new ArrayList<ExtensionResult>();

        this.extensionLoaderFactory = extensionLoaderFactory;
        this.extensionEnabler = extensionEnabler;
        // The registered manager is kept so that starting, stopping and lookups all go through the
        // same instance.
        extensionManager = ExtensionManager.registerManager(new SimpleExtensionManager(classesDirectoryNameInsideAddOn));
        extensionProviderList = ExtensionManager.getProviderList(InfoXmlElementNameThatSpecifiesProviderClasspath, providerClass);

        initializeAddonPermissions();
    }

    private void initializeAddonPermissions() {
        SecuritySupport.getInstance().init(ExtensionManager.addOnsDir, null);
    }

    /**
     * Extensions are started first and add-on objects are loaded only afterwards, so loading runs
     * against extensions that are already started.
     */
    public void initialize() {
        startAllExtensions();
        loadAddOns();
    }

    private void startAllExtensions() {
        // Built-ins start before enabled add-ons, and unauthorized built-ins have already been
        // filtered out by getLegalBuiltIns.
        extensionManager.startExtensions(getLegalBuiltIns());
        extensionManager.startExtensions(getEnabledExtensions());
    }

    private void loadAddOns() {
        loadedAddOns.clear();
        loadedAddOns.addAll(instantiateAddOnObjects());
    }

    /**
     * One loader is created per call and reused for every provider. A failing provider contributes
     * an empty list, so the result holds only successful outputs, in provider order.
     */
    protected List instantiateAddOnObjects() {
        final AbstractExtensionLoader<ProviderType,ExtensionResult> extensionLoader = extensionLoaderFactory.create();

        List extensionResults = new ArrayList();

        for(ProviderType provider : extensionProviderList) {
            List results = extensionLoader.loadExtension(provider, extensionProviderList);
            extensionResults.addAll(results);
        }

        return extensionResults;
    }

    public void stopAllExtensions() {
        // Only the extensions this manager reports as started by it are stopped.
        extensionManager.stopExtensions(extensionManager.getMyStartedExtensions());
    }

    /**
     * Names starting with an underscore count as built-in: "_core" gives "Built-in '_core'", while
     * "core" gives "Add-on 'core'".
     */
    public String getDescriptionAndExtensionName(String name) {
        if (isABuiltInAddOnName(name)) {
            return "Built-in '" + name + "'";
        } else {
           return "Add-on '" + name + "'";
        }
    }

    private boolean isABuiltInAddOnName(String name) {
        return name.startsWith("_");
    }

    public Set<Extension> getEnabledExtensions() {
        return extensionEnabler.getEnabledExtensions(extensionManager);
    }

    public void enableExtensions(Set<Extension> extensions) {
        extensionEnabler.enableExtensions(extensions);
    }



    /**
     * Each add-on returned by findAddons(null) is paired with whether it appears in the enabled
     * set, and the result is an unordered HashSet.
     */
    public Set<ExtensionStatus> findEnabledAndDisabledExtensions() {
        Set<ExtensionStatus> info = new HashSet<ExtensionStatus>();

        Set<Extension> allAddons = extensionManager.findAddons(null);
        Set<Extension> enabledAddOns = getEnabledExtensions();

        for (Extension extension : allAddons) {
            boolean isEnabled = enabledAddOns.contains(extension);
            info.add(new ExtensionStatus(extension, isEnabled));
        }
        return info;
    }




    /**
     * LinkedHashSet keeps the authorized built-ins in the order findBuiltins iterated them.
     */
    private Set<Extension> getLegalBuiltIns() {
        final Set<Extension> allBuiltins = extensionManager.findBuiltins();
        final Set<Extension> signedBuiltIns = new LinkedHashSet<Extension>();
        for(Extension builtin : allBuiltins)
            if(isBuiltinAuthorized(builtin))
                signedBuiltIns.add(builtin);
        return signedBuiltIns;
    }

    /**
     * Authorization is granted without verification under the developer override, and also for a
     * source that is not a regular file, such as a directory. Otherwise the file is verified
     * against the BUILTIN authority, and a failed or unreadable check logs a fault and excludes
     * the built-in.
     */
    private boolean isBuiltinAuthorized(Extension builtIn) {
        if (CJProduct.isDeveloperIgnoreOverride())
            return true;

        File sourceFile = builtIn.getSourceFile();
        if (!sourceFile.isFile())
            return true;        // this allows for 'exploded' builtins...

        try {
            if (SecuritySupport.getInstance().verifyAuthorized(Authority.BUILTIN, sourceFile))
                return true;
            CJProduct.logFault("Builtin (" + sourceFile + ") not authorized");
            return false;
        } catch (IOException e) {
            CJProduct.logFault("Builtin (" + sourceFile + ") not authorized");
            return false;
        }
    }
}
