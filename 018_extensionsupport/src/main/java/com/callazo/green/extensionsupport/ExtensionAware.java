package com.callazo.green.extensionsupport;

/**
 * This interface should be implemented (typically by ClassLoaders) to indicate that they are aware of extension
 * specific context.
 *
 */
public interface ExtensionAware {

    /**
     * Returns the extension associated with this object
     * @return the extension context for this object, or null if none
     */
    Extension getExtension();
}
