/*
 * Holds one shared instance of each fixup and returns, in array order, those whose isValid accepts
 * a given old server revision.
 */
package com.callazo.green.core.data.fixup;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory that creates the list of valid fixups for the given old server revision. The fixups are returned in
 * the order in which they are listed here.
 */
public class EquipmentDefinitionFixupFactory {
    /**
     * Array order is the order of the returned list. The same instances are handed out on every
     * call, so any state kept in a fixup would carry over between definitions.
     */
    private static EquipmentDefinitionFixup[] allFixups = new EquipmentDefinitionFixup[]{
            new VerifyEquipmentDefinition(),
            new CcnTableLink(),
            new ResortDefinition(),
            new CMnetLogicPages(),
            new MakeEquipmentPages(),
            new DeviceIdPostHandlers(),
            new CMnetMomentary(),
            new CMnetParstampFlags(),
            new CMnetDriverAlerts(),
            new ExtractCMnetFB(),
            new EventParameters(),
            new BuildObjectNodesList(),
            new ModeledStateText(),
            new CategoriesAndTemplates(),
            new BuildSchedulableNodesList(),
            new FixOldDriverActionSets(),
            new CMnetEquipmentColorDefinition(),
            new ModeledProgramFixup(),
            new CMnetPointNames(),
            new CMnetAlarmTemplate(),
            new GcpDescribedReportMaker(),
            new CpMetricSetting(),
            new CpAltIcon()
    };

    private EquipmentDefinitionFixupFactory() {
    }

    /**
     * Builds a new list on each call, empty when no fixup accepts the revision. For revision 8,
     * MakeEquipmentPages (6) and EventParameters (7) are kept while CpMetricSetting (9) and
     * CcnTableLink (10) are dropped.
     */
    public static List<EquipmentDefinitionFixup> collectFixupsForServerRevision(int serverRevision) {
        List<EquipmentDefinitionFixup> results = new ArrayList<EquipmentDefinitionFixup>();
        for (EquipmentDefinitionFixup fixup : allFixups) {
            if (fixup.isValid(serverRevision))
                results.add(fixup);
        }
        return results;
    }
}
