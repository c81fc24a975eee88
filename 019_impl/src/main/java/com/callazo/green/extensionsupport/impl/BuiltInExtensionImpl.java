/*
 * Built-in extension whose info data is read from the given WAR file or directory by an
 * InfoDataLoader.ExtensionLoader, and whose type is always reported as builtin.
 */
package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;

/**
 * Provides support for built-in extensions.
 * <p/>
 */
public class BuiltInExtensionImpl extends BaseExtensionImpl {

    public BuiltInExtensionImpl(String name, File warOrDir) {
        super(name, new InfoDataLoader.ExtensionLoader(warOrDir));
    }

    @Override
    public Extension.Type getType() {
        return Extension.Type.builtin;
    }
}
