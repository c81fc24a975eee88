package com.callazo.green.addonsupport;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Package-private: obtained only through CJInjector under the name "IAddOnInfoFactoryImpl", which
 * the static create methods in AddOnInfo use.
 */
interface IAddOnInfoFactory {
    /**
     * Create a new <code>AddOnInfo</code> by searching the module for embedded attributes.
     * @return the new instance
     */
    @NotNull
    AddOnInfo newAddOnInfo();

    /**
     * Create a new <code>AddOnInfo</code> which explicitly references the given module.
     * @param module the file or directory containing the module
     * @return the new instance
     */
    @NotNull
    AddOnInfo newAddOnInfo(File module);

    /**
     * Create a new <code>AddOnInfo</code> which explicitly references the given module.
     * @param name the name of the module
     * @return the new instance
     */
    @NotNull
    AddOnInfo newAddOnInfo(String name);

}
