/*
 * Gathers the names used to read and write the project design document: XML element names (TAG_),
 * attribute names and values (ATTRIBUTE_, BEHAVIOR_), general setting keys (SETTING_),
 * edit-history tokens (HISTORY_), version stamps, runtime environment codes, and internal template
 * and XSL stylesheet names. Interface fields are implicitly public, static and final, so classes
 * use them by implementing the interface or by qualifying with PDDConstants. Each value is a
 * compile-time constant that Java copies into the classes using it, so after changing one,
 * recompile every user. Several constants share one string, so a value alone cannot tell them
 * apart.
 */
package com.callazo.salamander.foundation.types;

/**
 *  All the string constants from the tags and attributes of the project design
 *  document file.  Also contains some other app-level codes.
 *
 */

public interface PDDConstants {

    /**
     * XML element names are case-sensitive, so each value must match the document text exactly.
     * Most are lowercase with no separator, but some, such as configuration_text, ice_help or
     * part_1_general, use underscores.
     */
    String TAG_SPECIFICATION = "specification";
    String TAG_EQUIPMENT_DEF = "equipmentdefinition";
    String TAG_SPEC_BODY = "specbody";
    String TAG_SPEC_SECTION = "specsection";
    String TAG_SPEC_SECTION_ITEM = "specsectionitem";
    String TAG_ICE_CATEGORY = "icecategory";
    String TAG_SPEC_SECTION_ITEM_DEF = "specsectionitemdef";
    String TAG_ICECATEGORIES = "icecategories";
    String TAG_ICE_CATEGORY_INSTANCE = "icecategoryinstance";
    String TAG_ICE = "ice";
    String TAG_OVERRIDES = "overrides";
    String TAG_OVERRIDE = "override";
    String TAG_CATEGORY_DEFINITION = "categorydefinition";
    String TAG_CATEGORY_DEFINITION_REF = "categorydefinitionref";
    String TAG_SETTINGS = "settings";
    String TAG_SETTING = "setting";
    String TAG_CONSTRAINTS = "constraints";
    String TAG_EQUIPMENTHEADER = "equipmentheader";
    String TAG_EQUIPMENTSECTION = "equipmentsection";
    String TAG_EQUIPMENTSUMMARY = "equipmentsummary";
    String TAG_SEQUENCE_OF_OPERATION = "sequenceofoperation";
    String TAG_CONFIGURATION_TEXT = "configuration_text";
    String TAG_ICE_HELP = "ice_help";
    String TAG_BACVIEW = "bacview";
    String TAG_SEQUENCE = "sequence";
    /**
     * Holds "equipment", the same text as EQUIPMENT and HISTORY_EQUIPMENT further down. These are
     * three separate constants for one string, so changing one leaves the other two as they were.
     */
    String TAG_EQUIPMENT = "equipment";
    String TAG_POINT = "point";
    String TAG_POINT_LIST = "pointlist";
    String TAG_PRODUCT = "product";
    String TAG_ICE_INCLUDE_REF = "ice_include_ref";
    String TAG_SOC_COLLECTION = "soccollection";
    String TAG_USERDATA = "userdata";
    String TAG_BIDDER = "bidder";
    String TAG_BIDDERS = "bidders";
    String TAG_CODES = "codes";
    String TAG_CODE = "code";
    String TAG_SECTION_REFERENCE = "section_reference";
    String TAG_SECTION = "section";
    String TAG_RELATEDSECTIONS = "relatedsections";
    String TAG_PRODUCTS = "products";
    String TAG_LINK = "link";
    String TAG_STYLES = "styles";
    String TAG_VERSIONS = "versions";
    /**
     * The element name "version" is also the value of ATTRIBUTE_VERSION and
     * ATTRIBUTE_MINOR_VERSION. XML keeps element and attribute names apart, so the overlap does
     * not clash within a document.
     */
    String TAG_VERSION = "version";
    String TAG_SELECTIONS = "selections";
    String TAG_GLOBAL_ICES = "global_ices";
    String TAG_DEFAULTS = "defaults";
    String TAG_INPUT = "input";
    String TAG_SPAN = "span";
    /**
     * The part template names below reuse these three stems with a _2004 or _1995 suffix. For
     * example, part_1_general becomes part_1_general_2004 and part_1_general_1995.
     */
    String TAG_PART_1_GENERAL = "part_1_general";
    String TAG_PART_2_PRODUCTS = "part_2_products";
    String TAG_PART_3_EXECUTION = "part_3_execution";
    String TAG_RULE = "rule";
    String TAG_ENTRY = "entry";
    String TAG_KEY = "key";
    String TAG_HISTORY = "history";

    // attribute types
    String ATTRIBUTE_DOCUMENT_VERSION = "document_version";
    String ATTRIBUTE_SAL_VERSION = "sal_version";
    String ATTRIBUTE_SAL_ID = "sal_id";
    String ATTRIBUTE_NAME = "name";
    String ATTRIBUTE_TYPE = "type";
    String ATTRIBUTE_CATEGORY = "category";
    String ATTRIBUTE_DEF_REFERENCE_NAME = "def_reference_name";
    /**
     * The attribute text is the short form qty, not quantity.
     */
    String ATTRIBUTE_QUANTITY = "qty";
    String ATTRIBUTE_ICE_CATEGORY = "ice_category";
    /**
     * ATTRIBUTE_ICE_ID and ATTRIBUTE_REFERENCE_NAME both hold reference_name, so both constants
     * name one and the same attribute.
     */
    String ATTRIBUTE_ICE_ID = "reference_name";
    String ATTRIBUTE_ICE_VERSION = "ice_version";
    String ATTRIBUTE_DEFAULT_ICE_ID = "default_ice_id";
    String ATTRIBUTE_VERSION = "version";
    /**
     * Holds version, the same text as ATTRIBUTE_VERSION, while the major part has its own
     * attribute, major_version. A value written under either minor or plain version lands in the
     * same attribute.
     */
    String ATTRIBUTE_MINOR_VERSION = "version";
    String ATTRIBUTE_MAJOR_VERSION = "major_version";
    String ATTRIBUTE_LOCALE = "locale";
    String ATTRIBUTE_REFERENCE_NAME = "reference_name";
    String ATTRIBUTE_EXPRESSION = "expression";
    String ATTRIBUTE_ID = "id";
    String ATTRIBUTE_VALUE = "value";
    String ATTRIBUTE_UNIT = "unit";
    String ATTRIBUTE_CLASSIFICATION = "classification";
    /**
     * The value keeps the def part, spec_section_item_def_id, which the constant name leaves out.
     */
    String ATTRIBUTE_SPECSECTION_ITEM_ID = "spec_section_item_def_id";
    String ATTRIBUTE_FILE_NAME = "filename";
    String ATTRIBUTE_LABEL = "label";
    String ATTRIBUTE_INDEX = "index";
    String ATTRIBUTE_SELECTED_DRIVER_NAME = "selected_driver_name";
    /**
     * The value is selected_lon_mapping, with no file-name suffix despite the constant name.
     */
    String ATTRIBUTE_SELECTED_LON_MAPPING_FILE_NAME = "selected_lon_mapping";

    // Point attributes
    String ATTRIBUTE_RESTRICTION = "restriction";
    /**
     * True/false.
     */
    String ATTRIBUTE_IS_ALARM = "is_alarm";
    String ATTRIBUTE_IS_TREND = "is_trend";
    String ATTRIBUTE_SHOW_ON_GRAPHIC = "show_on_graphic";
    String ATTRIBUTE_REFNAME_INDEX = "reference_name_index";
    /**
     * Does this point use metric units?
     */
    String ATTRIBUTE_IS_METRIC = "is_metric";
    /**
     * Method used to convert English point value to metric (or vice versa).
     */
    String ATTRIBUTE_CONVERSION_METHOD = "conversion_method";

    //------------------------------------------------------------------------------------------------
    // equipment section stuff
    //------------------------------------------------------------------------------------------------
    // for radio buttons
    /**
     * Should the corresponding selection be marked as default.
     */
    String ATTRIBUTE_IS_DEFAULT = "is_default";
    /**
     * Is this the currently selected item in a group's list of options?
     */
    String ATTRIBUTE_IS_SELECTED = "is_selected";
    /**
     * Is this item hidden?
     */
    String ATTRIBUTE_IS_HIDDEN = "is_hidden";
    // for checkbox selections
    /**
     * Do multiple selections from this list of options?
     */
    String ATTRIBUTE_IS_MULTISELECT = "is_multiselect";
    String ATTRIBUTE_IS_EDITABLE = "is_editable";
    String ATTRIBUTE_HAS_TEXT = "has_text";

    /**
     * The text section_number is also the value of SETTING_SECTION_NUMBER below, so one string
     * serves as both an attribute name and a setting key.
     */
    String ATTRIBUTE_SECTION_NUMBER = "section_number";
    String ATTRIBUTE_ARTIFACT_ID = "artifact_id";
    String ATTRIBUTE_DESCRIPTION = "description";
    String ATTRIBUTE_CLASS = "class";
    String ATTRIBUTE_SUPPLIER = "supplier";
    String ATTRIBUTE_MANUFACTURER = "manufacturer";
    /**
     * Has the same text, product, as TAG_PRODUCT.
     */
    String ATTRIBUTE_PRODUCT = "product";
    String ATTRIBUTE_IDENTIFIER = "identifier";

    //------------------------------------------------------------------------------------------------
    // Choice number attributes
    //------------------------------------------------------------------------------------------------
    String ATTRIBUTE_MIN_LEFT_DIGITS = "min_left_digits";
    String ATTRIBUTE_MAX_RIGHT_DIGITS = "max_right_digits";
    String ATTRIBUTE_HALF_ROUND = "half_round";
    String ATTRIBUTE_SIZE = "size";

    // checkbox editable
    String ATTRIBUTE_INPUTID = "inputid";
    String ATTRIBUTE_CHECKED = "checked";
    String ATTRIBUTE_CHECKED_BY_DEFAULT = "checked_by_default";
    String ATTRIBUTE_CHECKED_VALUE = "checked_value";
    String ATTRIBUTE_UNCHECKED_VALUE = "unchecked_value";
    String ATTRIBUTE_VALUE_ARRAY = "value_array";

    // scripting variable
    String ATTRIBUTE_BEHAVIOR = "behavior";
    /**
     * The three behavior values are plain lowercase words. A behavior attribute holding any other
     * text, or a different case, equals none of these constants.
     */
    String BEHAVIOR_ATTRIBUTE_VALUE_PREPEND = "prepend";
    String BEHAVIOR_ATTRIBUTE_VALUE_REPLACE = "replace";
    String BEHAVIOR_ATTRIBUTE_VALUE_APPEND = "append";

    //------------------------------------------------------------------------------------------------
    // misc constants for specifications support
    //------------------------------------------------------------------------------------------------
    String ATTRIBUTE_DATE = "date";
    String ATTRIBUTE_USER = "user";
    /**
     * The attribute text is abbreviated to msg_ref.
     */
    String ATTRIBUTE_MESSAGE_REFERENCE = "msg_ref";
    String ATTRIBUTE_PARAM = "param";
    String ATTRIBUTE_ENABLED = "enabled";
    String ATTRIBUTE_PAGE = "page";
    String ATTRIBUTE_ENGINEERING_OPTION = "engineering_option";

    // General Settings
    String SETTING_COMPANY_NAME = "company_name";
    String SETTING_PROJECT_NAME = "project_name";
    String SETTING_PROJECT_NUMBER = "project_number";
    String SETTING_SECTION_NUMBER = "section_number";
    String SETTING_WORKSTATIONS_PROVIDED = "workstations_provided";
    /**
     * The value is the plural shop_drawings_section, so match on the constant, not on a spelling
     * built from its name.
     */
    String SETTING_SHOP_DRAWING_SECTION = "shop_drawings_section";
    String SETTING_BACNET = "bacnet";
    String SETTING_WEB_UI = "web_ui";
    String SETTING_EXISTING_NETWORK_BACKBONE = "existing_network_backbone";
    String SETTING_MODEM = "modem";
    String SETTING_LOCATION_SPECIFIC_PRIVILEGES = "location_specific_privileges";
    String SETTING_LAPTOP = "laptop";
    String SETTING_PNEUMATICS = "pneumatics";
    String SETTING_RETROFIT = "retrofit";
    String SETTING_REUSE = "reuse";
    String SETTING_ALLOW_DISABLE = "allow_disable";
    String SETTING_DISABLE_PERIOD = "disable_period";
    String SETTING_THERMOGRAPHICS = "thermographics";
    String SETTING_ENVIRONMENTAL_INDEX = "environmental_index";
    String SETTING_ENERGY_REPORTS = "energy_reports";
    String SETTING_LIMIT_BIDDERS = "limit_bidders";
    /**
     * Holds is_metric, the same text as ATTRIBUTE_IS_METRIC. The project-wide setting and the
     * per-point attribute therefore share one key string.
     */
    String SETTING_IS_METRIC = "is_metric";
    String SETTING_WAP = "wap";
    String SETTING_GRAPHIC_PROGRAMMING = "graphic_programming";
    String SETTING_WEB_SERVICES = "web_services";
    String SETTING_CUSTOM_REPORTS = "custom_reports";
    /**
     * The value carries an is_ prefix, is_csi_2004, unlike most setting keys here, which are just
     * the feature name.
     */
    String SETTING_CSI_2004 = "is_csi_2004";
    String SETTING_SUSTAINABILITY_KIOSK = "sustainability_kiosk";
    String SETTING_NUMBER_OF_KIOSKS = "number_of_kiosks";
    String SETTING_SIZE_OF_KIOSKS = "size_of_kiosks";
    String SETTING_TIME_SPAN_GRAPHIC_REPLAY = "time_span_graphic_replay";

    /**
     * These are bare words with no TAG_ or ATTRIBUTE_ prefix. EQUIPMENT repeats the text of
     * TAG_EQUIPMENT.
     */
    String DOCUMENT = "document";
    String EQUIPMENT = "equipment";
    String TEXT = "text";
    /**
     * VERSION is the literal 1.0, which is not the same as ATTRIBUTE_VERSION, the attribute name
     * version.
     */
    String VERSION = "1.0";
    String MENUGROUP = "menugroup";
    String MENU_ITEM = "menuitem";

    /**
     * Each of these three labels matches a CURRENT_ stamp further down by name: ASHRAE, PDD and
     * SAL.
     */
    String VERSION_ASHRAE_SPEC = "ashrae_spec";
    String VERSION_PDD = "pdd";
    String VERSION_SAL = "sal";

    /**
     * TRUE and FALSE hold the lowercase text that Boolean.toString produces. Boolean.parseBoolean
     * ignores case, so text such as TRUE still parses as true, but String.equals against these
     * constants would not match it.
     */
    String TRUE = "true";
    String FALSE = "false";

    String CUSTOM_TYPE_NAME = "custom";
    /**
     * The group label is ten hyphens.
     */
    String CUSTOM_EQUIPMENT_GROUP = "----------";
    String CUSTOM_EQUIPMENT_MENU_ITEM = "Custom Equipment";

    // history tokens
    String HISTORY_CREATED_PROJECT = "projectCreated";
    /**
     * History token values use camelCase, unlike the lowercase, underscore-separated tag and
     * attribute names above.
     */
    String HISTORY_ADD_EQUIPMENT = "addEquipment";
    String HISTORY_DELETE_EQUIPMENT = "deleteEquipment";
    String HISTORY_DUPLICATE_EQUIPMENT = "duplicateEquipment";
    String HISTORY_ADD_EQUIPMENT_FROM_PROJECTS = "addEquipmentFromProjects";
    String HISTORY_COPY_EQUIPMENT_TO_PROJECT = "copyEquipmentToProject";
    String HISTORY_EDIT_SEQUENCE_TEXT = "editSequenceText";
    String HISTORY_EDIT_BACNET = "editBacnet";
    /**
     * The value spells out editExistingNetworkBackbone, which is longer than the constant name.
     */
    String HISTORY_EDIT_NETWORK_BACKBONE = "editExistingNetworkBackbone";
    String HISTORY_EDIT_MODEM = "editModem";
    String HISTORY_EDIT_WEB_SERVICES = "editWebServices";
    /**
     * The value is editWorkStationsProvided, with a capital S in Stations.
     */
    String HISTORY_EDIT_WORKSTATIONS = "editWorkStationsProvided";
    String HISTORY_EDIT_THERMO = "editThermo";
    String HISTORY_EDIT_ENVIRONMENTAL_INDEX = "editEnvironmentalIndex";
    String HISTORY_EDIT_TIME_SPAN_GRAPHIC_REPLAY = "editTimeSpanGraphicReplay";
    String HISTORY_EDIT_SUSTAINABILITY_KIOSK = "editSustainabilityKiosk";
    String HISTORY_EDIT_NUMBER_KIOSK = "editNumberOfKiosks";
    String HISTORY_EDIT_SIZE_KIOSK = "editSizeOfKiosks";
    String HISTORY_EDIT_ENERGY_REPORTS = "editEnergyReports";
    String HISTORY_EDIT_LOCATION_SPECIFIC_PRIV = "editLocationSpecificPrivileges";
    String HISTORY_EDIT_WEB_UI = "editWebUI";
    String HISTORY_EDIT_WAP = "editWap";
    String HISTORY_EDIT_PNEUMATICS = "editPneumatics";
    String HISTORY_EDIT_RETROFIT = "editRetrofit";
    String HISTORY_EDIT_REUSE = "editReuse";
    String HISTORY_EDIT_ALLOW_DISABLE = "editAllowDisable";
    String HISTORY_EDIT_DISABLE_PERIOD = "editDisablePeriod";
    String HISTORY_EDIT_GRAPHIC_PROGRAM = "editGraphicProgramming";
    String HISTORY_EDIT_LIMIT_BIDDERS = "editLimitBidders";
    String HISTORY_EDIT_BIDDER_INFO = "editBidderInfo";
    String HISTORY_EDIT_CUSTOM_REPORTS = "editCustomReports";
    String HISTORY_EDIT_RELATED_WORK = "editRelatedWork";

    /**
     * HISTORY_TRUE and HISTORY_FALSE hold the same text as TRUE and FALSE above.
     */
    String HISTORY_TRUE = "true";
    String HISTORY_FALSE = "false";
    String HISTORY_REMOVED = "removed";
    String HISTORY_REUSED = "reused";
    String HISTORY_DISABLED = "disabled";

    String HISTORY_OPERATION = "operation";
    String HISTORY_CHANGED_PROJECT_NAME = "changedProjectName";
    String HISTORY_CHANGED_PROJECT_NUMBER = "changedProjectNumber";
    String HISTORY_CHANGED_PREPARED_BY = "changedPreparedBy";
    String HISTORY_USING_ENGLISH = "usingEnglish";
    String HISTORY_USING_METRIC = "usingMetric";
    String HISTORY_USING_CSI_2004 = "usingCSI2004";
    String HISTORY_USING_CSI_1995 = "usingCSI1995";
    String HISTORY_PROJECT_INFO = "projectInfo";
    String HISTORY_EQUIPMENT = "equipment";
    String HISTORY_OPERATOR_INTERFACE = "operatorInterface";
    String HISTORY_COMMUNICATIONS = "communications";
    String HISTORY_PROGRAMMING = "programming";
    String HISTORY_SITE_CONDITIONS = "siteConditions";
    String HISTORY_APPROVED_VENDORS = "approvedVendors";
    String HISTORY_RELATED_PRODUCTS = "relatedProducts";
    String HISTORY_RELATED_WORK = "relatedWork";
    String HISTORY_CODES_AND_STANDARDS = "codesAndStandards";
    String HISTORY_POINTS = "points";
    String HISTORY_CHANGED_EQUIPMENT_NAME = "changedEquipmentName";
    String HISTORY_CHANGED_EQUIPMENT_QUANTITY = "changedEquipmentQuantity";
    String HISTORY_SELECTED_ICE = "selectedICE";
    String HISTORY_UNSELECTED_ICE = "unselectedICE";
    String HISTORY_CHANGED_SEQUENCE_INPUT = "changedSequenceInput";
    String HISTORY_RELATED_PRODUCTS_SELECT_ITEM = "relatedProductsSelectItem";
    String HISTORY_RELATED_PRODUCTS_UNSELECT_ITEM = "relatedProductsUnselectItem";
    String HISTORY_RELATED_PRODUCTS_ADD_ITEM = "relatedProductsAddItem";
    String HISTORY_RELATED_PRODUCTS_EDIT_ITEM = "relatedProductsEditItem";
    String HISTORY_RELATED_PRODUCTS_EDIT_TEXT = "relatedProductsEditText";
    String HISTORY_RELATED_WORK_ADD_ITEM = "relatedWorkAddItem";
    String HISTORY_RELATED_WORK_EDIT_ITEM = "relatedWorkEditItem";
    String HISTORY_RELATED_WORK_SELECT_ITEM = "relatedWorkSelectItem";
    String HISTORY_RELATED_WORK_UNSELECT_ITEM = "relatedWorkUnselectItem";
    String HISTORY_CUSTOM_POINTS_ADD_POINT = "customPointsAddPoint";
    String HISTORY_CUSTOM_POINTS_DELETE_POINT = "customPointsDeletePoint";
    String HISTORY_CUSTOM_POINTS_EDIT_POINT_NAME = "customPointsEditPointName";
    String HISTORY_CUSTOM_POINTS_CHANGE_TYPE = "customPointsChangeType";
    String HISTORY_CUSTOM_POINTS_CHANGE_TREND = "customPointsChangeTrend";
    String HISTORY_CUSTOM_POINTS_CHANGE_ALARM = "customPointsChangeAlarm";
    String HISTORY_CUSTOM_POINTS_CHANGE_GRAPHIC = "customPointsChangeGraphic";
    String HISTORY_UPDATE_EQUIPMENT = "updateEquipment";

    /**
     * Both equipment stamps are eight-digit strings of equal length, so String.compareTo orders
     * them the same way as their numeric values. For example, "20060308".compareTo("20040922") is
     * positive, because the fourth character, 6, is greater than 4.
     */
    String CURRENT_EQUIPMENT_VERSION = "20060308";
    String MINIMUM_EQUIPMENT_VERSION = "20040922";
    /**
     * The PDD, SAL and ASHRAE stamps all hold one identical string, so equals cannot tell which
     * kind a stamp is. They mix letters and digits, so compareTo compares them character by
     * character, not as numbers.
     */
    String CURRENT_PDD_VERSION = "08mar06";
    String CURRENT_SAL_VERSION = "08mar06";
    String CURRENT_ASHRAE_VERSION = "08mar06";

    // the runtime environment we're in
    int UI_ADMIN_TOOLS = 0;
    /**
     * The environment codes run from 0 to 5 with no gaps, so a switch over the six values, or a
     * six-entry array indexed by the code, covers each one.
     */
    int UI_CTRLSPECBUILDER = 1;
    int UI_ENGINEERING_TOOLS = 2;
    int UI_LOCAL_CLIENT = 3;
    int UI_LOCAL_CLIENT_LOGICBUILDER = 4;
    int UI_LOCAL_CLIENT_VIEWBUILDER = 5;

    // internal template files
    String TEMPLATE_SPECPROJECT = "specproject";
    /**
     * Template names carry no file extension, unlike the stylesheet names below, which end in
     * .xsl.
     */
    String TEMPLATE_PART1_GENERAL_2004 = "part_1_general_2004";
    String TEMPLATE_PART1_GENERAL_1995 = "part_1_general_1995";
    String TEMPLATE_PART2_PRODUCTS_2004 = "part_2_products_2004";
    String TEMPLATE_PART2_PRODUCTS_1995 = "part_2_products_1995";
    String TEMPLATE_PART3_EXECUTION_2004 = "part_3_execution_2004";
    String TEMPLATE_PART3_EXECUTION_1995 = "part_3_execution_1995";
    String TEMPLATE_CHECKLIST_2004 = "checklist_2004";
    String TEMPLATE_CHECKLIST_1995 = "checklist_1995";
    String TEMPLATE_PICTYPE_ALIASES = "pictype_aliases";
    String TEMPLATE_GLOBAL_LOGIC_UNITS = "global_logic_units";

    /**
     * Each stylesheet name includes its .xsl extension. Equipment has separate 1995 and 2004
     * sheets, while the header sheet exists only in a 2004 form.
     */
    String STYLESHEET_BIDDERS = "bidders.xsl";
    String STYLESHEET_BUILDING_CODES = "building_codes.xsl";
    String STYLESHEET_EQUIPMENT_1995 = "equipment_1995.xsl";
    String STYLESHEET_EQUIPMENT_2004 = "equipment_2004.xsl";
    String STYLESHEET_EQUIPMENT_HEADER_2004 = "equipment_header_2004.xsl";
    String STYLESHEET_EVALUATE = "evaluate.xsl";
    String STYLESHEET_PRODUCTS = "products.xsl";
    String STYLESHEET_SECTIONS = "sections.xsl";

    /**
     * The declaration wraps onto two source lines, but the title is one string literal with no
     * newline inside it.
     */
    String BUILDING_CODE_BACNET =
            "ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems";
}
