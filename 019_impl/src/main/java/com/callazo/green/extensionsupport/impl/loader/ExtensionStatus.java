/*
 * Read-only pairing of an extension with whether it is enabled, built by BasicExtensionLord's
 * status query, whose text form is just the extension name.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.extensionsupport.Extension;

public class ExtensionStatus {
    private Extension extension;
    private boolean isEnabled;

    public ExtensionStatus(Extension extension, boolean isEnabled) {
        this.extension = extension;
        this.isEnabled = isEnabled;
    }

    public Extension getExtension() {
        return extension;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public String toString() {
        return extension.getName();
    }
}
