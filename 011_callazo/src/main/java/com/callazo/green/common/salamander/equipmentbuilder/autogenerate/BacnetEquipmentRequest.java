/*
 * Builds a BACnet-update render request. Callers fill in file and directory paths through the
 * setters, and serialize then writes the BACNET_UPDATE render type followed by all eight paths as
 * properties of a request element. EquipmentBuilderLauncher.render turns that element into XML and
 * sends it to the server.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;

import org.dom4j.Element;

public class BacnetEquipmentRequest implements ClientRequest
{

    /**
     * The four file paths default to empty strings, so an unset one is still passed on as an empty
     * value. The four directory paths have no default and stay null until their setters run.
     */
    private String equipmentFilePath = "";
    private String viewFilePath = "";
    private String bacviewFilePath = "";
    private String driverFilePath = "";
    private String programsDirectoryPath;
    private String graphicsDirectoryPath;
    private String bacviewsDirectoryPath;
    private String driversDirectoryPath;

    @Override
    public Element serialize()
    {
        // Properties are written in a fixed order, render type first. All eight paths are passed
        // to writeProperty whether or not their setters were called.
        Element root = SalamanderUtility.createDocument("request");
        SalamanderUtility.writeProperty(root, "render-type", RenderType.BACNET_UPDATE.toString());
        SalamanderUtility.writeProperty(root, "equipment-file-path", equipmentFilePath);
        SalamanderUtility.writeProperty(root, "view-file-path", viewFilePath);
        SalamanderUtility.writeProperty(root, "bacview-file-path", bacviewFilePath);
        SalamanderUtility.writeProperty(root, "driver-file-path", driverFilePath);
        // An unset directory path reaches writeProperty as null; how that is written depends on
        // SalamanderUtility.
        SalamanderUtility.writeProperty(root,"programs-directory-path", programsDirectoryPath);
        SalamanderUtility.writeProperty(root,"graphics-directory-path", graphicsDirectoryPath);
        SalamanderUtility.writeProperty(root, "bacviews-directory-path", bacviewsDirectoryPath);
        SalamanderUtility.writeProperty(root, "drivers-directory-path", driversDirectoryPath);
        return root;
    }

    public void setEquipmentFilePath(String equipmentFilePath)
    {
        this.equipmentFilePath = equipmentFilePath;
    }

    public void setViewFilePath(String viewFilePath)
    {
        this.viewFilePath = viewFilePath;
    }

    public void setBacviewFilePath(String bacviewFilePath)
    {
        this.bacviewFilePath = bacviewFilePath;
    }

    public void setDriverFilePath(String driverFilePath)
    {
        this.driverFilePath = driverFilePath;
    }

    public void setProgramsDirectoryPath(String programsDirectoryPath)
    {
        this.programsDirectoryPath = programsDirectoryPath;
    }

    public void setGraphicsDirectoryPath(String graphicsDirectoryPath)
    {
        this.graphicsDirectoryPath = graphicsDirectoryPath;
    }

    public void setBacviewsDirectoryPath(String bacviewsDirectoryPath)
    {
        this.bacviewsDirectoryPath = bacviewsDirectoryPath;
    }

    public void setDriversDirectoryPath(String driversDirectoryPath)
    {
        this.driversDirectoryPath = driversDirectoryPath;
    }
}
