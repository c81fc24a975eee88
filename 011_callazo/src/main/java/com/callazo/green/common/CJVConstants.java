/*
 * Collects the fixed string tokens the program writes and matches in its documents. Most are
 * lowercase hyphenated names. Some are enumerated values such as alignments, panel parts and view
 * types, and a few are the XML Schema instance prefix, namespace and schemaLocation strings. The
 * class declares no methods and holds no mutable state, so there is no call order to respect, and
 * callers read the fields directly. Many tokens are spelled the same under several constant names,
 * and several constant names differ from the token they hold, so search for the string value as
 * well as the field name before changing either.
 */
package com.callazo.green.common;

/**
 * Every field is a public static final String set from a literal, which makes each one a
 * compile-time constant. javac copies the value into every class that reads it, so an edited value
 * only reaches classes recompiled against this one. Matching elsewhere in Java with equals is
 * exact and case-sensitive, so one changed letter, hyphen or underscore makes old data stop
 * matching.
 */
public class CJVConstants {
    /**
     * Unlike the hyphenated tokens that follow, this value is a dotted name, so code matching it
     * must compare the whole string, dot included.
     */
    public static final String CJV_ENTRY = "source.cjv";

    public static final String TEXT_TOGGLE = "text-toggle";

    /**
     * The field name and its value differ: ROOT holds the token view, so searching the data for
     * the word root will not find where this constant is written or matched.
     */
    public static final String ROOT = "view";
    public static final String SCREEN = "screen";
    public static final String BODY = "body";
    public static final String REGION = "region";
    public static final String FLOW_LAYOUT = "flow-layout";

    public static final String FLOW_ENTITY_CREATED = "flow-entity-created";
    public static final String AUTO_GENERATE_AFFECTED = "auto-generate-affected";

    public static final String GROUP_LIST = "group-list";
    public static final String GROUP = "group";
    public static final String MEMBER = "member";

    public static final String INLINE_TEXT = "inline-text";
    public static final String LINE_BREAK = "line-break";
    /**
     * The field is called HTML but its value is raw-markup, so text carrying the token html would
     * not match this constant.
     */
    public static final String HTML = "raw-markup";

    public static final String IMAGE_LIST = "image-list";
    public static final String IMAGE_TEXT = "image-text";
    public static final String IMAGE = "image";

    public static final String NUMBER = "number";
    public static final String CHARACTER_STRING = "character-string";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DURATION = "duration";
    public static final String TEXT_AREA = "text-area";
    public static final String BACNET_OBJECT_ID = "bacnet-object-id";
    public static final String DROPLIST = "droplist";
    public static final String CHECKBOX_BUTTON = "checkbox-button";
    public static final String RADIO_BUTTON = "radio-button";
    public static final String ZONE = "zone";

    public static final String EQUIPMENT_COLOR = "equipment-color";

    public static final String UP_IMAGE = "up-image";
    public static final String DOWN_IMAGE = "down-image";
    public static final String PRESS_DOWN_IMAGE = "press-down-image";
    public static final String PRESS_UP_IMAGE = "press-up-image";
    public static final String DISABLED_UP_IMAGE = "disabled-up-image";
    public static final String DISABLED_DOWN_IMAGE = "disabled-down-image";
    /**
     * Same value as MOUSEOVER_IMAGE_TAG further down, so the two are interchangeable in any string
     * comparison. They cannot both be case labels of one switch, because Java rejects duplicate
     * case constants.
     */
    public static final String OVER_IMAGE = "over-image";
    public static final String DEFAULT_IMAGE = "default-image";
    public static final String LIST_IMAGE = "list-image";

    public static final String SETPOINT = "setpoint";
    public static final String SLIDER = "slider";
    public static final String TREND = "trend";

    public static final String TABLE = "table";
    public static final String ROW = "row";
    public static final String CELL = "cell";

    public static final String HAND_OFF_AUTO = "hand-off-auto";
    public static final String INTERACTIVE_THERMOSTAT = "interactive-thermostat";

    /**
     * The matching values for align and valign are the ALIGN_*_VALUE tokens declared further down
     * (left, center, right, top, middle, bottom). They are paired only by naming, since nothing in
     * this class links an attribute to its allowed values.
     */
    public static final String ALIGN_ATTRIBUTE = "align";
    public static final String VALIGN_ATTRIBUTE = "valign";
    public static final String COLUMN_SPAN_ATTRIBUTE = "column-span";
    public static final String ROW_COUNT_ATTRIBUTE = "row-count";
    public static final String COLUMN_COUNT_ATTRIBUTE = "column-count";
    public static final String MINIMUM_WIDTH_ATTRIBUTE = "minimum-width";
    public static final String MINIMUM_HEIGHT_ATTRIBUTE = "minimum-height";

    public static final String LINE_DRAWING = "line-drawing";
    public static final String ELLIPSE_DRAWING ="ellipse-drawing";
    public static final String RECTANGLE_DRAWING = "rectangle-drawing";
    public static final String POLYGON_DRAWING = "polygon-drawing";
    /**
     * points and point differ by a single trailing letter, so swapping DRAWING_POINTS and
     * DRAWING_POINT still compiles but changes which token is written or matched.
     */
    public static final String DRAWING_POINTS = "points";
    public static final String DRAWING_POINT = "point";
    /**
     * Single lowercase letters. Because matching is case-sensitive, an upper-case X or Y in the
     * data would not equal these constants.
     */
    public static final String DRAWING_POINT_X = "x";
    public static final String DRAWING_POINT_Y = "y";
    public static final String DRAWING_ATTRIBUTE_LINE_THICKNESS = "line-thickness";
    public static final String DRAWING_ATTRIBUTE_LINE_COLOR = "line-color";
    public static final String DRAWING_ATTRIBUTE_FOREGROUND_COLOR = "foreground-fill-color";
    public static final String DRAWING_ATTRIBUTE_BACKGROUND_COLOR = "background-fill-color";
    public static final String DRAWING_ATTRIBUTE_PATTERN = "pattern";

    public static final String SYSTEM_BASE_PATH_ELEMENT = "base-path";
    /**
     * Holds the same string, name, as NAME and WEBAPP_PARAMETER_NAME_ATTRIBUTE, so a value read
     * back cannot show which of the three constants produced it.
     */
    public static final String SYSTEM_NAME_ELEMENT = "name";
    public static final String SYSTEM_ELEMENT = "system";

    public static final String RUNTIME_TRAITS_ELEMENT = "runtime-traits";
    public static final String STATIC_TRAITS_ELEMENT = "static-traits";
    public static final String STYLE_LIST_ELEMENT = "style-list";
    public static final String STYLE_ELEMENT = "style";
    /**
     * Each reference token here is the feature's own token followed by -idref. For example, style
     * plus -idref gives style-idref, and conditional, enable-disable, variable-color and link
     * follow the same pattern below. ID_REF holds the bare idref suffix.
     */
    public static final String STYLE_IDREF_ATTRIBUTE  = "style-idref";
    public static final String BACKGROUND_COLOR_ATTRIBUTE = "background-color";
    /**
     * The same string, value, is also held by BACVIEW_TEXT_TOGGLE_CONTROL_VALUE_ATTRIBUTE and
     * WEBAPP_PARAMETER_VALUE_ATTRIBUTE.
     */
    public static final String VALUE = "value";
    public static final String LINK_PATH_ATTRIBUTE = "link-path";
    public static final String BORDER_COLOR_ATTRIBUTE = "border-color";
    public static final String BORDER_WIDTH_ATTRIBUTE = "border-width";
    public static final String BORDER_STYLE = "border-style";
    public static final String USE_TABLE_BACKGROUND = "use-table-background";
    public static final String TABLE_BACKGROUND_COLOR = "table-background-color";
    public static final String USE_COLUMN_SPACERS_ATTRIBUTE = "use-column-spacers";
    /**
     * Same value as COLOR further down. Changing one of the two constants does not change the
     * other, so the two spellings could drift apart.
     */
    public static final String COLOR_ATTRIBUTE = "color";
    public static final String FONT_FAMILY_ATTRIBUTE = "font-family";
    public static final String FONT_SIZE_ATTRIBUTE = "font-size";
    public static final String PHYSICAL_FONT_SIZE_ATTRIBUTE = "physical-font-size";
    public static final String BOLD_ATTRIBUTE = "bold";
    public static final String ITALIC_ATTRIBUTE = "italic";
    public static final String BUNDLED = "bundled";
    public static final String TEXT_DECORATION_ATTRIBUTE = "text-decoration";
    public static final String PREVIEW_TEXT_ELEMENT = "preview-text";

    public static final String INDEX_ATTRIBUTE = "index";
    public static final String PROPERTY_ATTRIBUTE = "property";
    public static final String EDITABLE_ATTRIBUTE = "editable";
    public static final String SHOW_PLUS_ATTRIBUTE = "show-plus";
    public static final String MAXIMUM_RIGHT_DIGITS_ATTRIBUTE = "maximum-right-digits";
    public static final String MINIMUM_LEFT_DIGITS_ATTRIBUTE = "minimum-left-digits";
    public static final String EXPECTED_LEFT_DIGITS_ATTRIBUTE = "expected-left-digits";
    public static final String SCALING_FACTOR_ATTRIBUTE = "scaling-factor";
    public static final String HAS_DAY_OF_WEEK_ATTRIBUTE = "has-day-of-week";
    public static final String TIME_FORMAT_ATTRIBUTE = "time-format";
    public static final String DATE_FORMAT_ATTRIBUTE = "time-format";
    public static final String SHOW_HOURS_ATTRIBUTE = "show-hours";
    public static final String SHOW_SECONDS_ATTRIBUTE = "show-seconds";
    public static final String WRAPPING_ATTRIBUTE = "wrapping";
    public static final String SCROLLING_ATTRIBUTE = "scrolling";
    public static final String ROWS_ATTRIBUTE = "rows";
    public static final String COLUMNS_ATTRIBUTE = "columns";
    public static final String INSTANCE_ONLY_ATTRIBUTE = "instance-only";
    public static final String ATTRIBUTE_NAME_KEY_ATTRIBUTE = "attribute-name-key";
    public static final String ATTRIBUTE_NAME_DISPLAY_ATTRIBUTE = "attribute-name-display";
    public static final String SET_DEFINITION_EXPRESSION_ATTRIBUTE = "setdefinition-expression";
    public static final String RADIO_INDEX_ATTRIBUTE = "radio-index";
    public static final String MICROBLOCK_ATTRIBUTE = "microblock";
    public static final String MODE_ATTRIBUTE ="mode";
    public static final String SHOW_DEMANDS_ATTRIBUTE = "show-demands";

    /**
     * The slider-style tokens from here through USE_STATE_TEXT are plain names only. Their ranges
     * and defaults are not stated in this class and must be checked where they are parsed.
     */
    public static final String VERTICAL_ATTRIBUTE = "vertical";
    public static final String DESIRED_MINIMUM_ATTRIBUTE = "desired-minimum";
    public static final String DESIRED_MAXIMUM_ATTRIBUTE = "desired-maximum";
    public static final String TICK_INTERVAL_ATTRIBUTE = "tick-interval";
    public static final String SNAP_DELTA_ATTRIBUTE = "snap-delta";
    public static final String BAR_IMAGE_ATTRIBUTE = "bar-image";
    public static final String CONTROL_IMAGE_ATTRIBUTE = "control-image";
    public static final String TICK_IMAGE_ATTRIBUTE = "tick-image";
    public static final String MINIMUM_END_IMAGE_ATTRIBUTE = "minimum-end-image";
    public static final String MAXIMUM_END_IMAGE_ATTRIBUTE = "maximum-end-image";
    public static final String TITLE_FONT_SIZE_ATTRIBUTE = "title-font-size";
    public static final String USE_ADVANCED_PATH_ATTRIBUTE = "use-advanced-path";
    public static final String AUTO_PROPERTY_ATTRIBUTE = "auto-property";
    public static final String HAND_PROPERTY_ATTRIBUTE = "hand-property";
    public static final String AUTO_EXPRESSION_ATTRIBUTE = "auto-expression";
    public static final String HAND_EXPRESSION_ATTRIBUTE = "hand-expression";
    public static final String USE_STATE_TEXT = "use-state-text";
    public static final String ORDER="order";
    public static final String LOGISTAT_MICROBLOCK_ATTRIBUTE = "logistat-microblock";

    /**
     * The field name mentions inline text, but the token itself is just length, which any other
     * constant with that value would also match.
     */
    public static final String INLINE_TEXT_LENGTH_ATTRIBUTE = "length";

    public static final String PREVIEW_IMAGE = "preview-image";
    public static final String RESOURCE_ELEMENT = "resource";
    public static final String RESOURCE_FILE_TYPE = "file";

    public static final String CONTENT = "content";
    public static final String SHOW_PRIME_VARIABLE_ATTRIBUTE = "show-prime";
    public static final String SHOW_COLOR_BLOCK_ATTRIBUTE = "show-color";
    public static final String NAVIGATION_X_POSITION = "navigation-x-position";
    public static final String NAVIGATION_Y_POSITION = "navigation-y-position";
    /**
     * The position tokens pair up by prefix: navigation-, prime- and color- each take x-position
     * and y-position. X_OFFSET and Y_OFFSET further down hold the unprefixed x-position and
     * y-position.
     */
    public static final String PRIME_VARIABLE_X_POSITION = "prime-x-position";
    public static final String PRIME_VARIABLE_Y_POSITION = "prime-y-position";
    public static final String COLOR_BLOCK_X_POSITION = "color-x-position";
    public static final String COLOR_BLOCK_Y_POSITION = "color-y-position";

    /**
     * left, center and right also appear as LEFT, CENTER and RIGHT near the end and as panel part
     * names. A string value alone therefore does not show which constant produced it.
     */
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String ALIGN_CENTER_VALUE = "center";
    public static final String ALIGN_RIGHT_VALUE = "right";
    public static final String ALIGN_TOP_VALUE = "top";
    public static final String ALIGN_MIDDLE_VALUE = "middle";
    public static final String ALIGN_BOTTOM_VALUE = "bottom";

    /**
     * Two allowed values for the text-decoration token. Any other string read from data matches
     * neither constant.
     */
    public static final String TEXT_DECORATION_UNDERLINE = "underline";
    public static final String TEXT_DECORATION_NONE = "none";

    public static final String CONDITIONAL_ELEMENT = "conditional";
    public static final String CONDITIONAL_IDREF_ATTRIBUTE = "conditional-idref";
    /**
     * These hold the text true and false, not Java booleans, so comparisons must use string
     * equality. ENABLE_TRUE_ELEMENT and ENABLE_FALSE_ELEMENT hold the same two strings.
     */
    public static final String CONDITIONAL_TRUE_ELEMENT = "true";
    public static final String CONDITIONAL_FALSE_ELEMENT = "false";
    public static final String DESCRIPTION_ATTRIBUTE = "description";

    public static final String ENABLE_ELEMENT = "enable-disable";
    public static final String ENABLE_IDREF_ATTRIBUTE = "enable-disable-idref";
    public static final String ENABLE_TRUE_ELEMENT = "true";
    public static final String ENABLE_FALSE_ELEMENT = "false";

    public static final String VARIABLE_COLOR_ELEMENT = "variable-color";
    public static final String VARIABLE_COLOR_IDREF_ATTRIBUTE = "variable-color-idref";

    public static final String LINK_ELEMENT = "link";
    /**
     * LINK_PATH has the same value as PATH further down, and LINK_TYPE equals TYPE_ATTRIBUTE and
     * BACVIEW_CONDITIONAL_TYPE.
     */
    public static final String LINK_PATH = "path";
    public static final String LINK_ACTION = "action";
    public static final String LINK_ACTION_CATEGORY = "action-category";
    public static final String LINK_FACET = "facet";
    public static final String LINK_INSTANCE = "instance";
    public static final String LINK_TYPE = "type";
    public static final String LINK_SCOPE = "scope";
    public static final String LINK_IDREF_ATTRIBUTE = "link-idref";
    /**
     * The value carries an is- prefix that the field name leaves out.
     */
    public static final String LINK_UNDERLINED = "is-underlined";

    public static final String PANEL = "panel";
    public static final String PANEL_IMAGE = "panel-image";
    /**
     * The nine panel part tokens spell a three-by-three arrangement. The corners join a row word
     * and a column word with a hyphen: top plus left gives top-left, and bottom plus right gives
     * bottom-right. The edges and the middle are single words.
     */
    public static final String TOP_LEFT_PANEL_PART = "top-left";
    public static final String TOP_PANEL_PART = "top";
    public static final String TOP_RIGHT_PANEL_PART = "top-right";
    public static final String LEFT_PANEL_PART = "left";
    public static final String CENTER_PANEL_PART = "center";
    public static final String RIGHT_PANEL_PART = "right";
    public static final String BOTTOM_LEFT_PANEL_PART = "bottom-left";
    public static final String BOTTOM_PANEL_PART = "bottom";
    public static final String BOTTOM_RIGHT_PANEL_PART = "bottom-right";

    /**
     * Duplicate of OVER_IMAGE's value. Either constant matches the same token.
     */
    public static final String MOUSEOVER_IMAGE_TAG = "over-image";

    public static final String COLOR_MAP_ELEMENT = "color-map";
    public static final String MAP_LINK = "map-link";
    public static final String MAP_LINK_ONLY = "map-link-only";
    public static final String MAP_SOURCE_IMAGE_ELEMENT = "map-source-image";
    public static final String MAP_IMAGE_ELEMENT = "map-image";
    public static final String MAP_ASSOCIATION_ELEMENT = "map-association";
    public static final String MAP_POINT_ELEMENT = "map-point";
    public static final String MAP_NAVIGATION_POINT = "map-navigation-point";
    public static final String MAP_NAVIGATION_ELEMENT = "map-navigation-region";
    public static final String HOT_SPOT_ID_PREFIX = "hotspot";
    public static final String FOR_UI_ONLY = "for-ui-only";
    public static final String MAP_LABEL_LINE_JOINTS = "label-line-joints";
    public static final String MAP_MASK_ELEMENT = "map-mask";

    /**
     * The field name says variable color, but the token is map-color-region, which differs from
     * the plain variable-color held by VARIABLE_COLOR and VARIABLE_COLOR_ELEMENT.
     */
    public static final String MAP_VARIABLE_COLOR = "map-color-region";
    public static final String MAP_PALETTE = "map-palette";
    public static final String MAP_COLOR = "map-color";
    public static final String MAP_MAPPED_VALUE = "mapped-value";
    public static final String MAP_STATUS_VALUE = "status-value";

    /**
     * MAP_PROPERTY equals PROPERTY_ATTRIBUTE. MAP_ACTION, MAP_ACTION_CATEGORY, MAP_INSTANCE and
     * MAP_FACET hold the same strings as the LINK_ and ATTACHMENT_INFO_ constants with the same
     * suffix. Because they are separate fields, editing one family's value leaves the others
     * unchanged.
     */
    public static final String MAP_PROPERTY = "property";
    public static final String MAP_ACTION = "action";
    public static final String MAP_ACTION_CATEGORY = "action-category";
    public static final String MAP_INSTANCE ="instance";
    public static final String MAP_FACET ="facet";
    public static final String MAP_USER_DEFINED_EXPRESSION ="user-defined-expression";

    public static final String ATTACHMENT_INFO = "attachment-info";
    /**
     * Same string as BACKGROUND_COLOR_ATTRIBUTE.
     */
    public static final String ATTACHMENT_INFO_BACKGROUND_COLOR = "background-color";
    public static final String ATTACHMENT_INFO_INSTANCE = "instance";
    public static final String ATTACHMENT_INFO_ACTION = "action";
    public static final String ATTACHMENT_INFO_ACTION_CATEGORY = "action-category";
    public static final String ATTACHMENT_INFO_FACET = "facet";

    public static final String ATTACHMENT_INFO_UI_TARGET = "ui-target";
    public static final String ATTACHMENT_INFO_TARGET_RESOLUTION = "target-resolution";
    public static final String ATTACHMENT_INFO_SUPPORTED_LOCALE = "supported-locale";
    public static final String ATTACHMENT_INFO_THEME = "theme";

    public static final String ATTACHMENT_INFO_REVISION_HISTORY_ENTRY_ELEMENT ="entry";

    public static final String TYPE_ATTRIBUTE = "type";
    public static final String SIZE_ATTRIBUTE = "size";
    /**
     * The two allowed values for the size token.
     */
    public static final String SIZE_LARGE_VALUE = "large";
    public static final String SIZE_SMALL_VALUE = "small";

    public static final String REVISION_HISTORY = "revision-history";
    /**
     * Same value as VERSION further down.
     */
    public static final String REVISION_VERSION = "version";

    public static final String BACVIEW = "bacview";
    public static final String VIEW_PROPERTIES = "view-properties";
    public static final String BACVIEW_ALARMS = "alarms";
    public static final String BACVIEW_ALARM = "alarm";
    public static final String BACVIEW_CONDITIONALS = "conditionals";
    /**
     * Same token as CONDITIONAL_ELEMENT, so the two constants match the same input.
     */
    public static final String BACVIEW_CONDITIONAL = "conditional";
    public static final String BACVIEW_SHOW_HIDE_CONDITIONAL_TYPE = "show-hide";
    public static final String BACVIEW_CONDITIONAL_TYPE = "type";
    public static final String COLOR = "color";
    public static final String SHOW_WHEN = "show-when";
    /**
     * These two values use underscores where most tokens here use hyphens. With exact matching,
     * starting-column would not equal STARTING_COLUMN.
     */
    public static final String STARTING_COLUMN = "starting_column";
    public static final String ENDING_COLUMN = "ending_column";
    public static final String BACVIEW_SCREENS = "screens";

    /**
     * XSI is the prefix conventionally bound to XSI_NAMESPACE, the XML Schema instance namespace.
     * SCHEMA_LOCATION is the local name of that namespace's schemaLocation attribute, so the two
     * combine as xsi:schemaLocation.
     */
    public static final String XSI = "xsi";
    public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String SCHEMA_LOCATION = "schemaLocation";
    /**
     * A schemaLocation value is a whitespace-separated list of pairs, each a namespace URI
     * followed by a schema document. This value holds exactly one pair, with the xsd file name
     * second after a single space.
     */
    public static final String CJV_SCHEMA_LOCATION =  "http://www.vendor.example/cjv2.0 cjv2.0.xsd";

    public static final String VERSION = "version";
    public static final String LANGUAGE = "lang";
    public static final String ALLOW_ABSOLUTE_POSITION = "allow-absolute-position";
    public static final String LAYOUT = "layout";
    public static final String REFLOW = "reflow";
    public static final String WIDTH="width";
    public static final String HEIGHT ="height";
    public static final String VERSION_SUPPORTING_ALL_FEATURES = "version-supporting-all-features";
    public static final String MUST_HAVE_VERSION = "must-have-version";

    /**
     * ID and ID_ATTRIBUTE hold the identical string id and can be used interchangeably.
     */
    public static final String ID = "id";
    public static final String ID_ATTRIBUTE = "id";
    public static final String ID_REF = "idref";
    /**
     * Both values carry an is- prefix missing from the field names, like LINK_UNDERLINED above and
     * ROW_IS_HEADER and ROW_IS_FOOTER below.
     */
    public static final String LOCKED = "is-locked";
    public static final String INVALID = "is-invalid";

    public static final String NAME = "name";
    public static final String AUTHOR="author";
    public static final String NOTES = "notes";
    public static final String ORIGINAL_IMAGE_NAME = "original-image-name";
    public static final String DITHERED = "dithered";

    /**
     * The field names say offset and order, but the values are x-position, y-position and
     * z-position.
     */
    public static final String X_OFFSET = "x-position";
    public static final String Y_OFFSET = "y-position";
    public static final String Z_ORDER = "z-position";

    public static final String EXPRESSION = "expression";
    public static final String VARIABLE_COLOR = "variable-color";
    public static final String LABEL_COLOR = "label-color";
    public static final String LABEL_FONT_SIZE= "label-font-size";
    public static final String ORIGINAL_COLOR ="original-color";
    public static final String RASTER_TOLERANCE="raster-tolerance";
    public static final String VECTOR_TOLERANCE ="vector-tolerance";
    public static final String ORIGINAL_POINT = "original-point";
    public static final String LABEL_CENTER = "label-center-point";
    public static final String HAS_LABEL = "has-label";
    public static final String HAS_VARIABLE_COLOR = "has-variable-color";
    public static final String HAS_NAVIGATION_REGION = "has-navigation-region";
    public static final String LABEL_TEXT = "label-text";
    public static final String HOVER_TEXT = "hover-text";
    public static final String MASK_ATTRIBUTE = "mask";
    /**
     * text-alignment and text-align are distinct tokens that differ only by suffix, so
     * TEXT_ALIGNMENT and TEXT_ALIGN cannot stand in for each other.
     */
    public static final String TEXT_ALIGNMENT = "text-alignment";
    public static final String TEXT_ALIGN = "text-align";
    public static final String AUTO_LABEL_LINE = "auto-label-line";
    public static final String HORIZONTAL_ALIGNMENT = "horizontal-alignment";
    public static final String VERTICAL_ALIGNMENT = "vertical-alignment";
    public static final String TEXT_WRAP ="text-wrap";

    public static final String PRESERVED_IMAGE = "preserved-image";
    public static final String WORK_INDEPENDENTLY = "work-independently";
    public static final String COMMON_LINK_ID = "common-link-identifier";
    public static final String LINK_GROUP = "link-group";
    /**
     * Same value as LINK_PATH above.
     */
    public static final String PATH = "path";
    public static final String EMBEDDED_PATH = "embedded-path";
    public static final String VARIANT = "variant";
    public static final String RIGHT = "right";
    public static final String LEFT = "left";
    public static final String CENTER = "center";
    public static final String YEAR ="year";
    public static final String MONTH = "month";
    /**
     * DATE2 holds the same string as DATE near the top, so the two are equal in any comparison.
     */
    public static final String DATE2 = "date";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String SECOND = "second";
    public static final String EFFECTIVE = "effective";
    public static final String ACTUAL = "actual";
    public static final String DIAL = "dial";
    public static final String VERTICAL_PANEL = "vertical-panel";
    public static final String HORIZONTAL_PANEL = "horizontal-panel";
    public static final String LOGISTAT_PRO = "logistat-pro";
    public static final String RS_SENSOR = "rs-sensor";
    public static final String IS_24HOUR_ATTRIBUTE = "is-24hour";
    public static final String BACVIEW_TIME = "bacview-time";
    public static final String BACVIEW_DATE = "bacview-date";
    public static final String BACVIEW_NUMBER = "bacview-number";
    public static final String BACVIEW_TEXT_TOGGLE = "bacview-text-toggle";
    public static final String BACVIEW_ADVANCED_VALUE_TOGGLE = "bacview-advanced-value-toggle";
    public static final String BACVIEW_SCREEN_LINK = "bacview-screen-link";
    public static final String BACVIEW2_SCREEN_LINK = "bacview2-screen-link";
    /**
     * The value mixes separators, with hyphens after bacview and underscores inside
     * control_point_name, and must be reproduced exactly when matched.
     */
    public static final String BACVIEW_CONTROL_POINT_NAME  ="bacview-control_point_name";
    public static final String IN_ERROR_PREVIEW_LENGTH = "in-error-preview-length";

    public static final String BACVIEW_SCREEN_LINK_FUNCTION_KEY = "bacview-screen-link-function-key";
    public static final String BACVIEW_SCREEN_NAME_LINKED = "bacview-screen-name-linked";
    public static final String BACVIEW_SCREEN_PREV_LINK = "bacview-screen-prev-link";
    /**
     * The number-control tokens through the max limit all share the prefix bacview-number-control-
     * followed by the setting's own words.
     */
    public static final String BACVIEW_NUMBER_CONTROL_LEFT_DIGITS  ="bacview-number-control-left-digits";
    public static final String BACVIEW_NUMBER_CONTROL_RIGHT_DIGITS  ="bacview-number-control-right-digits";
    public static final String BACVIEW_NUMBER_CONTROL_DISPLAY_DEGREE_SYMBOL  ="bacview-number-control-display-degree-symbol";
    public static final String BACVIEW_NUMBER_CONTROL_ZERO_PAD  ="bacview-number-control-zero-pad";
    public static final String BACVIEW_NUMBER_CONTROL_MIN_LIMIT  ="bacview-number-control-min-limit";
    public static final String BACVIEW_NUMBER_CONTROL_MAX_LIMIT  ="bacview-number-control-max-limit";

    public static final String BACVIEW_MULTI_STATE_CONTROL  = "bacview-multi-state-control";
    public static final String BACVIEW_ADVANCED_MULTI_STATE_CONTROL  = "bacview-advanced-multi-state-control";
    /**
     * The text-toggle values are nested by their own tokens: a values token, value-item entries,
     * and value, description and function-key per item. DESCRIPTION_ATTRIBUTE above holds the same
     * description string.
     */
    public static final String BACVIEW_TEXT_TOGGLE_CONTROL_VALUES="values";
    public static final String BACVIEW_TEXT_TOGGLE_CONTROL_VALUE_ITEM="value-item";
    public static final String BACVIEW_TEXT_TOGGLE_CONTROL_VALUE_ATTRIBUTE="value";
    public static final String BACVIEW_TEXT_TOGGLE_CONTROL_VALUE_DESCRIPTION="description";
    public static final String BACVIEW_TEXT_TOGGLE_CONTROL_VALUE_FUNCTION_KEY="function-key";
    public static final String BACVIEW_ADVANCED_MULTI_STATE_CONTROL_MAX_CHARACTERS = "max-characters";


    public static final String ADMIN_PASSWORD_ATTRIBUTE = "admin-password";
    /**
     * Flag-style tokens use an is- prefix in both the field name and the value, unlike LOCKED and
     * INVALID above.
     */
    public static final String IS_S37_NEEDED = "is-s37-needed";
    public static final String IS_KPD_NEEDED = "is-kpd-needed";
    public static final String ADVANCED_SCREENS = "advanced-screens";
    public static final String IS_FOR_EXEC6 = "is-for-exec6";
    public static final String IS_FOR_PREVIOUS_WEBCTRL = "is-for-previous-version";
    public static final String PREVIOUS_HOTKEY_ATTRIBUTE = "previous-hotkey";
    public static final String HOTKEY_ATTRIBUTE = "hotkey";
    public static final String ACCESS_LEVEL_ATTRIBUTE = "access-level";
    public static final String PORTAL_MODE = "portal-mode";
    public static final String SCREEN_COUNT = "screen-count";
    public static final String HEADER_LINE_COUNT = "header-line-count";
    public static final String FOOTER_LINE_COUNT = "footer-line-count";
    public static final String SCREEN_IS_DELETABLE = "screen-is-deletable";
    public static final String SCREEN_NAME_IS_EDITABLE = "screen-name-is-editable";
    public static final String ALARM_USE_HORN_ATTRIBUTE = "use-horn";

    /**
     * ROW_IS_HEADER and ROW_IS_FOOTER keep the is- prefix only in the value.
     */
    public static final String ROW_NUMBER = "row-number";
    public static final String ROW_IS_HEADER = "is-header";
    public static final String ROW_IS_FOOTER = "is-footer";

    public static final String SCREEN_INDEX = "screen-index";
    public static final String CELL_SELECTIONS = "cell-selections";
    /**
     * CELL_ROW holds the same row token as ROW near the top.
     */
    public static final String CELL_ROW = "row";
    public static final String CELL_COLUMN = "column";

    /**
     * With schemaLocation, these are the only values here that contain capital letters. Comparing
     * with equals means graphic would not match VIEW_TYPE_GRAPHIC, while equalsIgnoreCase would.
     */
    public static final String VIEW_TYPE_EXPRESS_AREA = "ExpressArea";
    public static final String VIEW_TYPE_EXPRESS_CONTROLLER = "ExpressController";
    public static final String VIEW_TYPE_GRAPHIC = "Graphic";
    public static final String VIEW_TYPE_IMPRESS = "Impress";
    public static final String VIEW_TYPE_BACVIEW_1 = "Bacview1";
    public static final String VIEW_TYPE_BACVIEW_2 = "Bacview2";


    /**
     * The field names use WEBAPP, but the tokens use addon, for example addon-include and
     * addon-parameter. WEBAPP_CONTENT_PATH_ATTRIBUTE holds url rather than path.
     */
    public static final String WEBAPP_CONTENT_NODE = "addon-include";
    public static final String WEBAPP_CONTENT_NAME_ATTRIBUTE = "addon";
    public static final String WEBAPP_CONTENT_PATH_ATTRIBUTE = "url";
    public static final String WEBAPP_CONTENT_LOCATION_ATTRIBUTE = "location";

    public static final String WEBAPP_PARAMETER_NODE = "addon-parameter";
    /**
     * These share the name and value strings with NAME, SYSTEM_NAME_ELEMENT and VALUE above.
     */
    public static final String WEBAPP_PARAMETER_NAME_ATTRIBUTE = "name";
    public static final String WEBAPP_PARAMETER_VALUE_ATTRIBUTE = "value";



}
