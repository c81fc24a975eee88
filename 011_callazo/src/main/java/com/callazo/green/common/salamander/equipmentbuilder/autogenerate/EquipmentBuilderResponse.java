/*
 * Turns an XML reply from the equipment builder into a plain result object. loadResponseString
 * parses the text once and copies each named property into a field, and callers then read those
 * fields through the getters. The generated logic, view, BACview and driver files are each
 * recorded as a path plus a generated flag, alongside the description, model, message, generic and
 * newer-version flags. A parse failure never throws out of the loader; it returns an object whose
 * render-successful flag is false.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.SalamanderUtility;

import org.dom4j.Element;

@SuppressWarnings({"WeakerAccess", "RedundantIfStatement"})
public class EquipmentBuilderResponse
{
    private static final CJTrace trace = new CJTrace(EquipmentBuilderResponse.class);

    /**
     * Parses the XML response string into an EquipmentBuilderResponse.
     * If parsing fails, the response is marked as not successfully rendered.
     */
    public static EquipmentBuilderResponse loadResponseString(String responseAsString)
    {
        // The object is created before parsing so that a failure still returns an instance instead
        // of null.
        EquipmentBuilderResponse response = new EquipmentBuilderResponse();
        try
        {
            Element responseElement = SalamanderUtility.loadXMLDocument(responseAsString);
            response.setEquipmentDescription(SalamanderUtility.readPropertyAsString(responseElement, "equip-description"));
            response.setEquipmentModel(SalamanderUtility.readPropertyAsString(responseElement, "equipment-model"));
            response.setLogicFullPath(SalamanderUtility.readPropertyAsString(responseElement, "equipment-file-path"));
            response.setLogicGenerated(SalamanderUtility.readPropertyAsBoolean(responseElement, "make-dot-logic"));
            response.setViewFullPath(SalamanderUtility.readPropertyAsString(responseElement, "view-file-path"));
            response.setViewGenerated(SalamanderUtility.readPropertyAsBoolean(responseElement, "view"));
            response.setBacviewFullPath(SalamanderUtility.readPropertyAsString(responseElement, "bacview-file-path"));
            response.setBacviewGenerated(SalamanderUtility.readPropertyAsBoolean(responseElement, "bacview"));
            response.setDriverFullPath(SalamanderUtility.readPropertyAsString(responseElement, "driver-file-path"));
            response.setDriverGenerated(SalamanderUtility.readPropertyAsBoolean(responseElement, "driver"));
            response.setGeneric(SalamanderUtility.readPropertyAsBoolean(responseElement, "is-generic"));
            response.setMessage(SalamanderUtility.readPropertyAsString(responseElement, "message"));
            // render-success is read after equipment-file-path because setRenderSuccessful logs
            // logicFullPath; reading it earlier would log a null path.
            response.setRenderSuccessful(SalamanderUtility.readPropertyAsBoolean(responseElement, "render-success"));
            response.setFoundNewerVersion(SalamanderUtility.readPropertyAsBoolean(responseElement, "found-newer-version"));
        }
        catch (Exception e)
        {
            // Any exception, from parsing or from a property read, lands here. Fields set before
            // the failure keep their values. For example, a response that fails at the view
            // property still carries its logic path and flag, but it is always reported as not
            // rendered.
            response.setRenderSuccessful(false);
            trace.error("Failed to process response string " + responseAsString, e);
        }

        return response;
    }

    private String equipmentDescription;
    private String message;
    private boolean renderSuccessful;

    private String logicFullPath;
    private boolean isLogicGenerated;

    private String viewFullPath;
    private boolean isViewGenerated;

    private String driverFullPath;
    private boolean isDriverGenerated;

    private String bacviewFullPath;
    private boolean isBacviewGenerated;

    private boolean isGeneric;
    private String equipmentModel;
    // Defaults to false, and only loadResponseString can change it, since its setter is private.
    private boolean foundNewerVersion = false;

    @SuppressWarnings("SameParameterValue")
    private void setFoundNewerVersion(boolean foundNewerVersion)
    {
        this.foundNewerVersion = foundNewerVersion;
    }

    // Reports the found-newer-version property read by the loader.
    public boolean foundNewerVersion()
    {
        return foundNewerVersion;
    }

    private void setEquipmentModel(String model)
    {
        equipmentModel = model;
    }

    private void setEquipmentDescription(String desc)
    {
        equipmentDescription = desc;
    }

    public String getEquipmentDescription()
    {
        return equipmentDescription;
    }

    public boolean isRenderSuccessful()
    {
        return renderSuccessful;
    }

    // Besides storing the flag, logs the logic path at info level when the flag is true and the
    // trace's general level is enabled; it logs nothing for false.
    public void setRenderSuccessful(boolean renderSuccessful)
    {
        this.renderSuccessful = renderSuccessful;
        if (renderSuccessful && trace.general)
            trace.info("Successfully rendered logic " + logicFullPath);
    }

    public String getLogicFullPath()
    {
        return logicFullPath;
    }

    public void setLogicFullPath(String logicFullPath)
    {
        this.logicFullPath = logicFullPath;
    }

    public boolean isLogicGenerated()
    {
        return isLogicGenerated;
    }

    public void setLogicGenerated(boolean logicGenerated)
    {
        isLogicGenerated = logicGenerated;
    }

    public String getViewFullPath()
    {
        return viewFullPath;
    }

    public void setViewFullPath(String viewFullPath)
    {
        this.viewFullPath = viewFullPath;
    }

    public boolean isViewGenerated()
    {
        return isViewGenerated;
    }

    public void setViewGenerated(boolean viewGenerated)
    {
        isViewGenerated = viewGenerated;
    }

    public String getBacviewFullPath()
    {
        return bacviewFullPath;
    }

    public void setBacviewFullPath(String bacviewFullPath)
    {
        this.bacviewFullPath = bacviewFullPath;
    }

    public boolean isBacviewGenerated()
    {
        return isBacviewGenerated;
    }

    public void setBacviewGenerated(boolean bacviewGenerated)
    {
        isBacviewGenerated = bacviewGenerated;
    }

    public String getDriverFullPath()
    {
        return driverFullPath;
    }

    public void setDriverFullPath(String driverFullPath)
    {
        this.driverFullPath = driverFullPath;
    }

    public boolean isDriverGenerated()
    {
        return isDriverGenerated;
    }

    public void setDriverGenerated(boolean driverGenerated)
    {
        isDriverGenerated = driverGenerated;
    }

    public boolean isGeneric()
    {
        return isGeneric;
    }

    public void setGeneric(boolean generic)
    {
        isGeneric = generic;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getEquipmentModel() { return equipmentModel; }
}
