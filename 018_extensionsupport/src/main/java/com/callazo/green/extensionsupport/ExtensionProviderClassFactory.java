package com.callazo.green.extensionsupport;

/**
 * The interface used by extensions to allow loading of classes.<br />
 * The intent here is to generically load classes for interface providers from ClassLoaders.
 *
 */
public interface ExtensionProviderClassFactory {
    /**
     * Loads the Class, or a Class capable of processing the elementName.
     *
     * @param elementName the XML element name of the provider class in the extension configuration file
     * @return the Class requested, or null if {@code elementName} is not present
     * @throws ClassNotFoundException if the Class cannot be loaded
     */
    Class getProviderClass(String elementName) throws ClassNotFoundException;

    /**
     * Returns the extension associated with this object
     *
     * @return the extension context for this object, or null if none
     */
    Extension getExtension();
}
