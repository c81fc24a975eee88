package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.report.builder.DriverDefinedReportBuilder;

/**
 * Runs for every definition from revision 9 on, whatever its category.
 */
public class GcpDescribedReportMaker implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(GcpDescribedReportMaker.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 9;
    }

    /**
     * Use the dynamic report builder class to create the specified set of
     * device-defined report definitions.
     *
     * The generated definitions will only be created if dynamic generation
     * is configured.
     */
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        DriverDefinedReportBuilder reportBuilder = new DriverDefinedReportBuilder(eqDef);

        // Nothing is created unless dynamic generation is configured. The report count is used
        // only for tracing.
        if (reportBuilder.IsDynamicGenerationConfigured()) {

            if (trace.general)
                trace.info("Generating [" + reportBuilder.definedReportCount() + "] report definitions dynamically.");

            reportBuilder.createAllSpecifiedDefinitions();
        }
    }
}
