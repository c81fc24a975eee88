/*
 * Describes a mapped CCN discovery request that names equipment by reference name and version.
 * Values come either from the four-argument constructor or from the no-argument constructor plus
 * setters. serialize writes them, with the CCN_DISCOVERY render type, into a request element that
 * EquipmentBuilderLauncher.render sends as XML.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;

import org.dom4j.Element;

public class CcnMappedEquipmentRequest implements ClientRequest
{
    private String referenceName;
    private String version;
    private String programsDirectoryPath;
    private String graphicsDirectoryPath;
    /**
     * Neither constructor sets this field; only setEquipmentClassification assigns it, so
     * otherwise it stays null. It is sent as the compile-type property.
     */
    private String equipmentClassification;

    public CcnMappedEquipmentRequest(String referenceName, String version, String programsDirectoryPath, String graphicsDirectoryPath)
    {
        this.referenceName = referenceName;
        this.version = version;
        this.programsDirectoryPath = programsDirectoryPath;
        this.graphicsDirectoryPath = graphicsDirectoryPath;
    }

    /**
     * Leaves every field null, so callers must fill them in with the setters before calling
     * serialize.
     */
    public CcnMappedEquipmentRequest()
    {
    }

    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setGraphicsDirectoryPath(String graphicsDirectoryPath)
    {
        this.graphicsDirectoryPath = graphicsDirectoryPath;
    }

    public void setProgramsDirectoryPath(String programsDirectoryPath)
    {
        this.programsDirectoryPath = programsDirectoryPath;
    }

    public void setEquipmentClassification(String equipmentClassification)
    {
        this.equipmentClassification = equipmentClassification;
    }

    @Override
    public Element serialize()
    {
        Element root = SalamanderUtility.createDocument("request");
        // Unlike the generic request, no is-generic flag, metric flag, locale or pic definition is
        // written.
        SalamanderUtility.writeProperty(root, "render-type", RenderType.CCN_DISCOVERY.toString());
        SalamanderUtility.writeProperty(root, "reference-name", referenceName);
        SalamanderUtility.writeProperty(root, "version", version);
        SalamanderUtility.writeProperty(root, "programs-directory-path", programsDirectoryPath);
        SalamanderUtility.writeProperty(root, "graphics-directory-path", graphicsDirectoryPath);
        SalamanderUtility.writeProperty(root, "compile-type", equipmentClassification);
        return root;
    }
}
