package com.callazo.opentools.publicapi.xml;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Read-only view of the request details supplied to an ImportXml call: who asked for it, from
 * which application and version, and which options, equipment type, part number, unit system and
 * locale were given. No setters are declared, so callers only query these values.
 * wasReadSuccessful reports whether the request itself was read, separately from the values it
 * carried.
 */
public interface ImportXmlResult {

    /**
     * Retrieve the date that the ImportXml() was called
     *
     * @return The date that the ImportXml() was called
     */
    public Date getRequestDateTime();

    /**
     * Retrieve the user name included in ImportXML() call
     *
     * @return The user name used to call ImportXML()
     */
    public String getRequestingUserName();

    /**
     * Retrieve requesting application name
     *
     * @return The requesting application name included in ImportXML() call
     */
    public String getRequestingApplicationName();


    /**
     * Retrieve requesting application version
     *
     * @return The requesting application version included in ImportXML() call
     */
    public String getRequestingApplicationVersion();

    /**
     * @return List of options specified by requesting application
     */
    public List<String> getOptionList();

    /**
     * Returns the equipment type specified by requesting application.
     *
     * @return The equipment type specified in ImportXml request
     */
    public String getEquipmentType();

    /**
     * Returns the part number specified by requesting application.
     *
     * @return The part number specified in ImportXml request
     */
    public String getPartNumber();

    /**
     * True if the requesting application specifies point values are in metric units, false if english units
     *
     * @return true if requesting application uses metric units, false if requesting application uses english units
     */
    public boolean isMetric();

    /**
     * Provides the locale of the importing application.
     *
     * @return The Locale of the importing application
     */
    public Locale getLocale();

    /**
     * @return true if the import request was read successfully
     */
    public boolean wasReadSuccessful();
}
