/*
 * Strategy that reports which extensions a manager has enabled and records a new set to enable,
 * used by BasicExtensionLord.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.util.Set;

public interface ExtensionEnabler {
   public  Set<Extension> getEnabledExtensions(ExtensionManager extensionManager);

    public void enableExtensions(Set<Extension> extensionsToEnable);
}
