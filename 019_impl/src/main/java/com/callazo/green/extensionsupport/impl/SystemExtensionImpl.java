package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

/**
 * The core services, the extension of all code that no extension class loader claims.
 */
public class SystemExtensionImpl extends BaseExtensionImpl {
    public SystemExtensionImpl() {
        // The empty description makes the display name fall back to "system".
        super("system", new InfoDataLoader.SystemLoader());
    }

    @Override
    public Extension.Type getType() {
        return Extension.Type.system;
    }
}
