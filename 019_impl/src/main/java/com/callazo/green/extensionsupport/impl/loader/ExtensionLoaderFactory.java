/*
 * Creates the loader that BasicExtensionLord uses for each loading pass.
 */
package com.callazo.green.extensionsupport.impl.loader;

public interface ExtensionLoaderFactory<ProviderType, ExtensionResult> {
    AbstractExtensionLoader<ProviderType, ExtensionResult> create();
}
