package com.callazo.green.extensionsupport;

import java.io.File;
import java.util.Properties;

import org.jdom.Element;

/**
 * The model object that represents a product extension.
 *
 */
public interface Extension extends Comparable<Extension> {
    /**
     * The type of this extension.
     */
    enum Type {
        /**
         * Constant names are lowercase; changing them alters their name() values.
         */
        addon, builtin, system
    }

    /**
     * @return the type of extension
     */
    Type getType();

    /**
     * Source location of the extension.
     * @return source location of the extension
     */
    File getSourceFile();

    /**
     * Unique name of this extension
     *
     * @return unique name of this extension
     */
    String getName();

    /**
     * Version of this extension.
     *
     * @return extension version
     */
    String getVersion();

    /**
     * The desired display name of the extension (for user consumption).
     * @return extension display name
     */
    String getDisplayName();

    /**
     * @return the description of the extension
     */
    String getDescription();
    
    /**
     * The purpose of the vendor name is to identify the vendor of the extension.
     * 
     * @return the vendor of the extension
     */
    String getVendor();

    /**
     * Get the XML element in the extension configuration file.<br />
     * The element is not guaranteed to be in an attached state, so it should be treated only as read-only.
     * @param elementName the name of the element
     * @return the element, or null if not found
     */
    Element getElement(String elementName);

    /**
     * Verify this extension conforms to the licensing requirements currently installed.
     * @param replace true if we should replace registration if there are less addons registered than exist
     */
    void verifyLicenseRequirements(boolean replace);

    /**
     * If the developer access to an extension is controlled by one of installed licenses, then this will return the properties for that license.
     * Returns null if the license properties do not exist e.g., no license installed or the license does not supply properties for this extension.
     * @return properties for the extension read from the installed license.
     */
    Properties getLicenseProperties();

    /**
     * If present, returns the id of the license to be used for the extension. Null may be returned in which case
     * the id of the extension will be used.
     * @return the id from the license indicating what license is used for the extension.
     */
    String getLicenseId();
}
