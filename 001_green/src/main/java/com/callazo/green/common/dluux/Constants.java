/*
 * Names the elements, attributes and attribute values read from DLUUX XML layouts and rule files,
 * along with a few sizes and numeric codes. DluuxRules matches rule, condition and control
 * elements and the rule_id, type and value attributes against these strings, so a change here
 * changes what the XML has to contain.
 */
package com.callazo.green.common.dluux;

/**
 * Interface containing DLUUX constants.
 */
public interface Constants
{
    //  elements
    public static final String ELEMENT_BOX = "box";
    public static final String ELEMENT_CHECKBOX = "checkbox";
    public static final String ELEMENT_LABEL = "label";
    public static final String ELEMENT_SPACER = "spacer";
    public static final String ELEMENT_TEXTBOX = "textbox";
    public static final String ELEMENT_TEXTAREA = "textarea";
    public static final String ELEMENT_WINDOW = "window";

    public static final String ELEMENT_RADIO = "radio";
    public static final String ELEMENT_RADIOGROUP_BOX = "radiogroup_box";
    public static final String ELEMENT_DROPDOWNLIST = "dropdownlist";
    public static final String ELEMENT_LISTITEM = "listitem";
    public static final String ELEMENT_SPINNER = "spinner";
    public static final String ELEMENT_TAB_BOX = "tabbox";
    public static final String ELEMENT_TAB = "tab";
    public static final String ELEMENT_BUTTON = "button";
    public static final String ELEMENT_BORDER = "border";

    /**
     * DluuxRules reads rule children both from a component and from the shared rules element,
     * condition children from a rule, and control children from a rule.
     */
    public static final String ELEMENT_PROPERTY = "property";
    public static final String ELEMENT_PROPERTIES = "properties";
    public static final String ELEMENT_RULES = "rules";
    public static final String ELEMENT_RULE = "rule";
    public static final String ELEMENT_CONDITION = "condition";

    public static final String ELEMENT_CONTROL = "control";
    public static final String ELEMENT_TABLE = "table";

    public static final String ELEMENT_FILE_LIST = "file-list";
    public static final String ELEMENT_COLUMN = "column";

    /**
     * DluuxRules uses this to find the child holding a property's text when the property is
     * packaged with children.
     */
    public final static String ELEMENT_VALUE = "value";
    public final static String ELEMENT_VALUES = "values";

    public final static String ELEMENT_FILE_FILTER = "file-filter";
    public final static String ELEMENT_FILE_EXTENSION = "extension";

    public final static String ELEMENT_FILE_FIELD = "file-field";
    public final static String ELEMENT_VALUE_STRING = "value-string";


    //  attributes
    public final static String ATTRIBUTE_DESCRIPTION = "description";
    public final static String ATTRIBUTE_TOOLTIP = "tooltip";
    /**
     * Rules and the controls they act on are identified through rule_id, not through this
     * attribute.
     */
    public final static String ATTRIBUTE_ID = "id";
    public final static String ATTRIBUTE_EDITABLE = "editable";
    public final static String ATTRIBUTE_INVALID_SET = "invalidset";
    public final static String ATTRIBUTE_VALID_SET = "validset";
    public final static String ATTRIBUTE_ALIGN = "align";
    public final static String ATTRIBUTE_FLEX = "flex";
    public final static String ATTRIBUTE_HEIGHT = "height";
    public final static String ATTRIBUTE_MAX_LENGTH = "maxlength";
    public final static String ATTRIBUTE_ORIENT = "orient";
    public final static String ATTRIBUTE_READONLY = "readonly";
    public final static String ATTRIBUTE_TITLE = "title";
    public final static String ATTRIBUTE_VALID_SET_TYPE = "validsettype";
    public final static String ATTRIBUTE_WIDTH = "width";
    public final static String ATTRIBUTE_ROWS = "rows";
    public final static String ATTRIBUTE_DISABLED = "disabled";
    public final static String ATTRIBUTE_LAYOUT = "layout";
    /**
     * Same string as ELEMENT_VALUE: here it names an attribute, there a child element. Conditions
     * and set_controls_values controls carry their literal in this attribute.
     */
    public final static String ATTRIBUTE_VALUE = "value";

    public final static String ATTRIBUTE_GREATERTHAN_BOUNDS = "greaterthan_bounds";
    public final static String ATTRIBUTE_LESSTHAN_BOUNDS = "lessthan_bounds";

    /**
     * On a rule definition this selects the rule engine; the accepted values are the
     * ATTRIBUTE_VALUE_TYPE_ constants below.
     */
    public final static String ATTRIBUTE_TYPE = "type";
    public final static String ATTRIBUTE_RULE_ID = "rule_id";

    public final static String ATTRIBUTE_THICKNESS = "thickness";
    public final static String ATTRIBUTE_COLOR = "color";

    public final static String ATTRIBUTE_UNIQUE_ENTRIES_ONLY = "unique-entries-only";
    public final static String ATTRIBUTE_TAG = "tag";
    public final static String ATTRIBUTE_RESOURCE_KEY = "resource-key";
    public final static String ATTRIBUTE_RESOURCE_LOCATOR = "resource-locator";
    public final static String ATTRIBUTE_RESOURCE_TOOLTIP = "resource-tooltip";
    public final static String ATTRIBUTE_USE_ICON_BUTTON = "use-icon-button";
    public final static String ATTRIBUTE_MULTI_SELECT = "multi-select";
    public final static String ATTRIBUTE_DISPLAY_FILENAME_FIRST = "display-filename-first";
    public final static String ATTRIBUTE_HIDE_FILE_PATH = "hide-file-path";
    public final static String ATTRIBUTE_VALIDATE = "validate";
    public final static String ATTRIBUTE_INTERACTION_TEXT_POPUP = "popup";
    public final static String ATTRIBUTE_TRACK = "track";


    public final static String ATTRIBUTE_TABLE_ADD = "add";
    public final static String ATTRIBUTE_TABLE_DELETE = "delete";
    public final static String ATTRIBUTE_TABLE_MOVE_UP = "move_up";
    public final static String ATTRIBUTE_TABLE_MOVE_DOWN = "move_down";

    //  attribute values
    public final static String ATTRIBUTE_VALUE_ORIENT_HORIZONTAL = "horizontal";
    public final static String ATTRIBUTE_VALUE_ORIENT_VERTICAL = "vertical";

    /**
     * Values for the align attribute.
     */
    public final static String ATTRIBUTE_VALUE_ALIGN_TOP = "top";
    public final static String ATTRIBUTE_VALUE_ALIGN_BOTTOM = "bottom";
    public final static String ATTRIBUTE_VALUE_ALIGN_START = "start";
    public final static String ATTRIBUTE_VALUE_ALIGN_CENTER = "center";
    public final static String ATTRIBUTE_VALUE_ALIGN_END = "end";

    /**
     * Boolean attributes are written as these strings.
     */
    public final static String ATTRIBUTE_VALUE_TRUE = "true";
    public final static String ATTRIBUTE_VALUE_FALSE = "false";

    /**
     * As a condition value, matched ignoring case, it requires the property to be non-empty
     * instead of equal to a literal.
     */
    public final static String ATTRIBUTE_VALUE_NOT_NULL = "*NOTNULL*";

    /**
     * Values for the validsettype attribute.
     */
    public final static String ATTRIBUTE_VALUE_VALID_SET_TYPE_NUMERIC = "numeric";
    public final static String ATTRIBUTE_VALUE_VALID_SET_TYPE_ALPHANUMERIC = "alphanumeric";
    public final static String ATTRIBUTE_VALUE_VALID_SET_TYPE_ALPHABETIC = "alphabetic";
    public final static String ATTRIBUTE_VALUE_VALID_SET_TYPE_DECIMAL = "decimal";
    public final static String ATTRIBUTE_VALUE_VALID_SET_TYPE_REFERENCE_NAME = "reference-name";

    public final static String ATTRIBUTE_VALUE_LAYOUT_BOX = "box";

    /**
     * Compared case-sensitively in DluuxRules; each maps to one rule engine, and any other type
     * makes the rule do nothing.
     */
    public final static String ATTRIBUTE_VALUE_TYPE_ENABLE = "enable";
    public final static String ATTRIBUTE_VALUE_TYPE_DISABLE = "disable";
    public final static String ATTRIBUTE_VALUE_TYPE_DROPLIST_POPULATE = "droplist_populate";
    public final static String ATTRIBUTE_VALUE_TYPE_SET_CONTROLS_VALUES = "set_controls_values";

    //   enumerations
    public final static int STANDARD_HEIGHT_COMPONENT = 22;
    public final static int STANDARD_HEIGHT_BUTTON = 40;
    public final static int STANDARD_WIDTH_MINIMUM = 20;

    /**
     * Codes from DluuxUIEngine.getValuePackageType: 0 means a property's value sits in its value
     * attribute, 1 means in a value child element.
     */
    public final static int VALUES_PACKAGE_ATTRIBUTE = 0;
    public final static int VALUES_PACKAGE_CHILDREN = 1;

    /**
     * Any package type other than 0 or 1, this one included, leaves DluuxRules comparing a
     * condition against an empty string.
     */
    public final static int UNKNOWN = -1;
}
