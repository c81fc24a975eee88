/*
 * Holds the built-in reference names used across the program and checks or builds names against
 * one character rule. validate rejects null, names over MAX_ALLOWABLE_LENGTH and anything
 * validRefNamePattern does not fully match, while isGlobal looks only at a leading '#'.
 * createUserReferenceName turns free text into a name by fixing the first character and replacing
 * disallowed later characters with '_'. It then appends and fits a number through
 * appendNumberToBaseReferenceName. The patterns are compiled once in the static initializer, which
 * runs when the class is first used, before any of these methods.
 */
package com.callazo.green.common;

import java.util.regex.Pattern;

/**
 * A list of useful built-in reference name components.
 */
public final class RefName {
    /**
     * This constant is the maximum length allowed by the reference name.
     */
    public static final int MAX_ALLOWABLE_LENGTH = 60;

    /**
     * All members are static and the class is final, so the private constructor leaves no way to
     * create an instance.
     */
    private RefName()
    {
    }

    /**
     * Names beginning with '~' or '#' use the prefixes that validRefNamePattern accepts in front
     * of a name; isGlobal returns true only for the '#' ones, such as DISCOVERED_DRIVER_SUFFIX and
     * NOTIFICATION_CLONES.
     */
    public static final Constant DRIVER = new Constant("driver");
    public static final Constant DISCOVERED_DRIVER_SUFFIX = new Constant("#discovered");
    public static final Constant RA_ASSOCIATION = new Constant("~ra_associations");
    public static final Constant ACTIONS = new Constant("~actions");
    public static final Constant REPORTS = new Constant("~reports");
    public static final Constant NOTIFICATIONS = new Constant("~notifications");
    public static final Constant NOTIFICATION_CLONES = new Constant("#notificationclones");
    public static final Constant USE_LIMIT_TO_TYPES = new Constant("use_limit_to_types");
    public static final Constant LIMIT_TO_TYPES = new Constant("limit_to_types");
    public static final Constant USE_LIMIT_TO_SOURCES = new Constant("use_limit_to_sources");
    public static final Constant LIMIT_TO_SOURCES = new Constant("limit_to_sources");
    public static final Constant EVENT_NOTES = new Constant("~notes");
    public static final Constant EVENT_NOTE_PREFIX = new Constant("user_prefix");
    public static final Constant EVENT_NOTE_ALARM = new Constant("user_alarm_notes");
    public static final Constant EVENT_NOTE_RETURN = new Constant("user_return_notes");

    public static final Constant EQ_EVENT_TEMPLATE = new Constant("~event_template");
    public static final Constant EQ_EVENT_CATEGORY = new Constant("~event_category");
    public static final Constant EQ_EVENT_IS_ALARM_SRC = new Constant("~event_is_alarm_source");
    public static final Constant EQ_EVENT_IS_CRITICAL = new Constant("~event_is_critical");
    public static final Constant EQ_EVENT_ALARM_ACKED = new Constant("~event_alarm_acked");
    public static final Constant EQ_EVENT_RETURN_ACKED = new Constant("~event_return_acked");
    public static final Constant EQ_EVENT_DESIGNER_ALARM_NOTES = new Constant("~event_alarm_text");
    public static final Constant EQ_EVENT_DESIGNER_RETURN_NOTES = new Constant("~event_return_text");

    public static final Constant EVENT_CATEGORY = new Constant("eventcategory");

    /** Used to reference the reporting actions */
    public static final Constant REPORTING_ACTION =  new Constant("reportingaction");

    public static final Constant EVENT_TEMPLATES = new Constant("#eventtemplates");
    public static final Constant EVENT_TEMPLATES_BACNET = new Constant("#eventtemplates/bacnet");

    public static final Constant EVENT_CAT_SYSTEM_INFO = new Constant("system_info");
    public static final Constant EVENT_CAT_SYSTEM_ERROR = new Constant("system_error");
    public static final Constant EVENT_CAT_SYSTEM_CRITICAL_ERROR = new Constant("system_critical_error");
    public static final Constant EVENT_CAT_GENERAL_MESSAGE = new Constant("general_message");
    public static final Constant EVENT_CAT_GENERAL_ALARM = new Constant("general_alarm");

    public static final Constant SCHEDULE_CATEGORIES = new Constant("#schedulecategories");
    public static final Constant EVENT_CATEGORIES = new Constant("#eventcategories");
    public static final Constant GRAPHICS_CATEGORIES = new Constant("#graphicscategories");
    public static final Constant PROPERTIES_CATEGORIES = new Constant("#propertiescategories");
    public static final Constant TREND_CATEGORIES = new Constant("#trendcategories");
    public static final Constant REPORT_CATEGORIES = new Constant("#reportcategories");
    public static final Constant NETWORK_VISIBLE = new Constant("network_visible");
    public static final Constant CONNECTION = new Constant("~connection");
    public static final Constant GATEWAY_ADDRESS = new Constant("gateway_address");
    public static final Constant SCHEDULE_CATEGORY = new Constant("~schedule_category");
    public static final Constant SCHEDULES = new Constant("~schedules");
    public static final Constant IGNORE_TREE = new Constant("ignoretree");
    public static final Constant OPERATOR_REPORTS = new Constant("reports");
    public static final Constant REPORT_ADHOC_ACTIONSET =  new Constant("adhoc-actionset");
    public static final Constant GROUP_CACHE_DEVICE = new Constant("~group-cache-device");
    public static final Constant SECURITY = new Constant("~security");
    public static final Constant IGNORE_ABOVE_SECURITY = new Constant("ignore_above_security");

    public static final Constant DEFAULT_ACTIONS_VIEWS =  new Constant("~defaultactionsviews");
    public static final Constant LOGIC_INFO =  new Constant("~logic_info");
    public static final Constant DB_TRENDS =  new Constant("~dbtrends");
    public static final Constant COLORTREND =  new Constant("~colortrend");
    public static final Constant SCHED_GROUP_MEMBERS = new Constant("members");

    /** tag used to identify the source rule container */
    public static final String SOURCE_RULE_CONTAINER = "~source_tree_rules";

    /** used for any reports that may generate trenddata */
    public static final String TREND_GRAPH_REPORT = "~trendgraph";
    public static final String CHECKOUT = "~checkout";
    public static final String REPORT_PROMOTE = "promote_instances";
    public static final String FACETS = "facets";
    public static final String ELEMENT_NUMBER = "element";

    // Config Tree Paths
    /** Root for the network folder */
    public static final String NETWORK_ROOT = "/trees/network";
    /**
     * Unlike the single-segment names above, these are full slash-separated paths under
     * /trees/config/system.
     */
    public static final String USE_METRIC = "/trees/config/system/ccn_settings/use_metric";
    public static final String USE_CCN = "/trees/config/system/ccn_settings/use_ccn";
    public static final String EMBEDDED_DRIVER_TYPE = "/trees/config/system/ccn_settings/embedded_driver_type";
    
	public static final Constant HISTORIAN_EXPIRATION_DAYS = new Constant("days_to_keep_historical_trends");
	/**
	 * This one is a full path wrapped in a Constant, while the three that follow are single names.
	 */
	public static final Constant TREND_SYSTEM_SETTINGS = new Constant("/trees/config/system/historicaltrending");
	public static final Constant TREND_SYSTEM_SETTINGS_AUTODELETE_ENABLED = new Constant("autoDeleteEnable");
	public static final Constant TREND_SYSTEM_SETTINGS_EXPIRATION_TIME = new Constant("deletionTime");
	public static final Constant TREND_SYSTEM_SETTINGS_EXPIRATION_DAYS = new Constant("deletionDays");
	
    /** Matches valid reference names for config tree objects. */
    private static Pattern validRefNamePattern = null;
    
    /**
     * Single-character patterns for createUserReferenceName; each is matched against one character
     * at a time, so no quantifier is needed.
     */
    private static Pattern nonFirstCharacterPattern; 
    private static Pattern firstCharacterPattern; 

    /**
     * Character-class body of ASCII letters, underscore and hyphen; the hyphen is escaped so it
     * counts as a literal and not as a range.
     */
    private static final String COMMON_ALLOWED = "a-zA-Z_\\-"; 

    static {
    	// Non-global form: an optional '~' or '%', then a letter, '_' or '-', then any run of
    	// those plus digits, '#' and '$'. For example "~actions" and "%a1$" match, but "9abc" does
    	// not because a digit cannot come first.
    	String nonglobalPattern = "[\\~\\%]?["+COMMON_ALLOWED+"][0-9"+COMMON_ALLOWED+"\\#\\$]*";
    	// Global form: '#' followed by at least one character, where a digit may come first, as in
    	// "#1a".
    	String globalPattern = "\\#[0-9"+COMMON_ALLOWED+"][0-9"+COMMON_ALLOWED+"\\#\\$]*";
        // Because validate uses matches(), the whole name must fit one branch; a partial match is
        // not enough.
        validRefNamePattern = Pattern.compile("(" + nonglobalPattern + ")|(" + globalPattern + ")");
        
        String firstCharacters = "["+COMMON_ALLOWED+"]";
        // These omit '#', '$', '~' and '%', so createUserReferenceName replaces those with '_'
        // even where validRefNamePattern allows some of them.
        String nonFirstCharacters = "[0-9"+COMMON_ALLOWED+"]";
        
        firstCharacterPattern = Pattern.compile(firstCharacters);
        nonFirstCharacterPattern = Pattern.compile(nonFirstCharacters);
    }

    /**
     * Validates a reference name
     * @param referenceName the reference name to be tested
     * @throws CJDataValueException if an invalid name is detected
     */
    public static void validate(String referenceName) throws CJDataValueException
    {
        // The null test comes first because the length check below would otherwise throw
        // NullPointerException.
        if (referenceName == null)
            throw new CJDataValueException("No reference name specified");
        // A name of exactly 60 characters still passes; only longer ones fail.
        if (referenceName.length() > MAX_ALLOWABLE_LENGTH)
            throw new CJDataValueException("Name exceeds allowable length (length is "+referenceName.length()+ " characters)");
        // An empty string fails here, since both branches require at least one character.
        if (!validRefNamePattern.matcher(referenceName).matches()) {
            throw new CJDataValueException("Invalid reference name \"" + referenceName + "\"");
        }
    }

    /**
     * Determines if a name is a global name.
     * @param refName the name to be tested
     * @return true if the name represents a global object name
     */
    public static boolean isGlobal(String refName) 
    {
        // Only the first character is examined, so the rest of the name is not validated; an empty
        // string returns false and null throws NullPointerException.
        return refName.length() > 0 && refName.charAt(0)=='#';
    }

    /**
     * Builds a name from free text: for example "3 way" becomes "_3_way", and with appendedNumber
     * 2 it becomes "_3_way_2". For non-empty input the result fits the non-global form of
     * validRefNamePattern and MAX_ALLOWABLE_LENGTH.
     */
    public static String createUserReferenceName(String baseName, int appendedNumber)
    {
        StringBuffer name = new StringBuffer(baseName);
        String character;

        // An empty baseName makes this substring throw StringIndexOutOfBoundsException.
        character = name.substring(0, 1);
        if (!firstCharacterPattern.matcher(character).matches()) 
        	name.insert(0, "_");
        
        // Starting at 1 means a character pushed to index 1 by the inserted '_' is checked with
        // the looser later-character rule, which allows digits. Each replace swaps one character
        // for one, so the length and the loop bound stay fixed.
        for (int i = 1; i < name.length(); i++) {
            character = name.substring(i,i+1);
            if (!nonFirstCharacterPattern.matcher(character).matches()) {
            	name.replace(i, i+1, "_");
            }
        }

        return appendNumberToBaseReferenceName(name.toString(), appendedNumber);
    }

    private static String appendNumberToBaseReferenceName(String baseName, int appendedNumber)
    {
        String numberText = "";
        
        // An appendedNumber of 1, zero or a negative value adds no suffix, while 2 adds "_2".
        if (appendedNumber > 1)
            numberText = "_" + appendedNumber;

        // trim long names to fit MAX_ALLOWABLE_LENGTH
        if (baseName.length()+numberText.length() > MAX_ALLOWABLE_LENGTH)
            baseName = baseName.substring(0, MAX_ALLOWABLE_LENGTH - numberText.length());

        // The base is cut, never the number, so the suffix survives: a 59-character base with 12
        // gives a 57-character base plus "_12", exactly 60.
        return baseName + numberText;
    }
}
