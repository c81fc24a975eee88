/*
 * Holds the arguments of an add-library call and turns them into the XML request element.
 * EquipmentBuilderLauncher.addLibrary sends that element after the server answers CONTINUE to
 * ADD_LIBRARY.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;

import java.util.Locale;

import org.dom4j.Element;

public class AddLibraryRequest implements ClientRequest
{
    private String libraryPath;
    private Locale systemLocale;
    /**
     * Holds the constructor's useLatestVersion argument, which is written under the
     * override-latest-version property name.
     */
    private boolean overrideLatestVersion;

    public AddLibraryRequest(String libraryPath, Locale systemLocale, boolean useLatestVersion)
    {
        this.libraryPath = libraryPath;
        this.systemLocale = systemLocale;
        this.overrideLatestVersion = useLatestVersion;
    }

    @Override
    public Element serialize()
    {
        Element root = SalamanderUtility.createDocument("request");
        SalamanderUtility.writeProperty(root, "library-path", libraryPath);
        // The locale must be set because toString is called on it directly; Locale.US, for
        // example, is written as en_US.
        SalamanderUtility.writeProperty(root, "locale", systemLocale.toString());
        SalamanderUtility.writeProperty(root, "override-latest-version", Boolean.toString(overrideLatestVersion));
        return root;
    }
}
