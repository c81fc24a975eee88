/*
 * Wraps an EquipmentBuilderResponse and exposes its paths, description, model, generic and
 * newer-version flags by delegating each call to it. When tracing is on, the constructor checks
 * that the generic flag agrees with the logic and view file names and logs an error for each
 * mismatch. It still builds the object either way.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJTrace;

import java.io.File;

public class GeneratedEquipment
{
    private static final CJTrace trace = new CJTrace(GeneratedEquipment.class);

    private static final String CCN_GENERIC_PREFIX = "ccn_generic";
    private EquipmentBuilderResponse response;

    /**
     * Package-private, so instances come from code in this package. The checks run only when the
     * trace is on, and they never reject the response.
     */
    GeneratedEquipment(EquipmentBuilderResponse response)
    {
        this.response = response;
        if (trace.on)
        {
            if (!assertGenericFlagCorrectForLogic())
            {
                trace.error("Error: is-generic flag (" + response.isGeneric() +
                        ") incorrect for generated logic \"" + getLogicFullPath() + "\"");
            }
            if (!assertGenericFlagCorrectForView())
            {
                trace.error("Error: is-generic flag (" + response.isGeneric() +
                        ") incorrect for generated view \"" + getViewFullPath() + "\"");
            }
        }
    }

    public String getEquipmentDescription()
    {
        return response.getEquipmentDescription();
    }

    public String getLogicFullPath()
    {
        return response.getLogicFullPath();
    }

    public String getViewFullPath()
    {
        return response.getViewFullPath();
    }

    public String getBacviewFullPath() { return response.getBacviewFullPath(); }

    public String getDriverFullPath()
    {
        return response.getDriverFullPath();
    }

    public boolean foundNewerVersion() { return response.foundNewerVersion(); }

    private boolean assertGenericFlagCorrectForLogic()
    {
        File logicFile = new File(getLogicFullPath());
        String logicName = logicFile.getName();

        // True when the flag and the name agree: 'ccn_generic_fan.logic' with isGeneric true, or
        // 'ahu1.logic' with false. 'ccn_generic_fan.logic' with false gives false. Only the last
        // path segment is tested, not the directories.
        return logicName.startsWith(CCN_GENERIC_PREFIX) == response.isGeneric();
    }

    private boolean assertGenericFlagCorrectForView()
    {
        File viewFile = new File(getViewFullPath());
        String viewName = viewFile.getName();

        return viewName.startsWith(CCN_GENERIC_PREFIX) == response.isGeneric();
    }

    public String getEquipmentModel() {
        return response.getEquipmentModel();
    }

    public boolean isGeneric() {
        return response.isGeneric();
    }
}
