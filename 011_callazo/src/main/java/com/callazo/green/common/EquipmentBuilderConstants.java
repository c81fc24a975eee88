/*
 * Holds fixed string labels in two groups: names starting with CREATED_BY mark a creator, and
 * names starting with LAST_EDITED mark a last editor. As interface fields they are implicitly
 * public, static and final.
 */
package com.callazo.green.common;

public interface EquipmentBuilderConstants
{
    String CREATED_BY_OCLBUILDER = "OclBuilder";
    String CREATED_BY_END_USER = "End User";
    String CREATED_BY_VIEWBUILDER_EXPRESS = "ViewBuilderExpress";
    String CREATED_BY_EQUIPMENT_BUILDER = "EquipmentBuilder";
    String CREATED_BY_CCN_AUTODISCOVER = "CcnAutoDiscover";
    String CREATED_BY_OPEN_UPDATE = "OpenUpdate";
    String CREATED_BY_FACTORY_TOOL = "FactoryTool";
    String CREATED_BY_APPLICATION_BUILDER = "ApplicationBuilder";

    String LAST_EDITED_BY_TEST_FRAMEWORK = "Test Framework";
    String LAST_EDITED_BY_ZN_OVERRIDE_PLUGIN = "ZN Override Plugin";
    String LAST_EDITED_BY_LOGIC_BUILDER_EXPRESS_END_USER = "LBE End User";
    String LAST_EDITED_THIRD_PARTY_BACNET_UTILITY = "3rd Party BACnet Utility";
}
