package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;

/**
 * An add-on, from a .addon archive or an exploded folder in the add-ons directory.
 */
public class AddOnExtensionImpl extends BaseExtensionImpl {
    /**
     * Read through an ExtensionLoader: a directory counts as an exploded add-on, and any other
     * file is opened as a zip archive.
     */
    private final boolean legacyAddon;

    public AddOnExtensionImpl(String name, File fileOrDir, boolean legacyAddon) {
        super(name, new InfoDataLoader.ExtensionLoader(fileOrDir));
        this.legacyAddon = legacyAddon;
    }

    public boolean isLegacyAddon() {
        return legacyAddon;
    }

    @Override
    public Extension.Type getType() {
        return Extension.Type.addon;
    }
}
