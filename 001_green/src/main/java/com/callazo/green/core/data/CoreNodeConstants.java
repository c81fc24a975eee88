/*
 * Defines, as interface constants, a fixed table of NodeAttribute objects, each named by a
 * hyphenated string and often by a shorter second string, along with five short type codes that
 * the typed entries pass to the constructors. Several constructor forms are used. One takes five
 * arguments: the two names, a third argument, a type code and a last int. Another builds an
 * attribute from an earlier one plus NodeAttribute.HANDLER_POST_WRITE. Shorter forms take only
 * names, or names and a type code. The objects are built once, top to bottom, when the interface
 * is initialized, so their order matters.
 */
package com.callazo.green.core.data;

/**
 * The interface has only fields and no methods. A class that implements it can use every name here
 * unqualified. If that class also inherits a field with the same name from another interface, such
 * as a second VALUE, a simple reference becomes ambiguous and will not compile; write
 * CoreNodeConstants.VALUE instead.
 */
public interface CoreNodeConstants {
	/**
	 * BOOL, INT, CHRSTR, DOUBLE and OCTSTR are constant variables of type short. The compiler
	 * copies their values into every class that reads them, so a changed value here reaches
	 * already compiled callers only after they are rebuilt. Reading one of them does not trigger
	 * creation of the NodeAttribute fields below. The five values are distinct, and 402 and 404
	 * are not used.
	 */
	public static final short BOOL   = 401;
	public static final short INT	 = 403;
	public static final short CHRSTR = 407;
	/**
	 * DOUBLE is declared after CHRSTR although its value, 405, is lower; nothing here depends on
	 * the declaration order of these codes.
	 */
	public static final short DOUBLE = 405;
	/**
	 * No attribute in this interface passes OCTSTR; every typed entry uses BOOL, INT, CHRSTR or
	 * DOUBLE.
	 */
	public static final short OCTSTR = 406;
    /**
     * This is the five-argument form: full name, short name, a third argument, a type code and a
     * last int. The third argument is a literal here and a NodeAttribute constant elsewhere. The
     * last int is 0 for every entry of this form that is not BOOL. Each NodeAttribute field is
     * created in textual order while the interface initializes. If any constructor throws, the
     * first use fails with ExceptionInInitializerError and later uses fail with
     * NoClassDefFoundError.
     */
    public static final NodeAttribute DBID               = new NodeAttribute("dbid", "id", 49, CHRSTR, 0);
    public static final NodeAttribute PARENT_DBID        = new NodeAttribute("parent-dbid", "p-id", 49, CHRSTR, 0);
    /**
     * NODE_TYPE, REFERENCE_NAME and VALUE all pass the same NodeAttribute.IS_PRIMARY in the third
     * position, where DBID passes a literal.
     */
    public static final NodeAttribute NODE_TYPE          = new NodeAttribute("node-type", "type", NodeAttribute.IS_PRIMARY, CHRSTR, 0);
    public static final NodeAttribute REFERENCE_NAME     = new NodeAttribute("reference-name", "ref", NodeAttribute.IS_PRIMARY, CHRSTR, 0);
    /**
     * VALUE must stay above VALUE_POST_WRITE, which is built from it. An interface field
     * initializer cannot refer by simple name to a field declared further down, so moving it below
     * would not compile.
     */
    public static final NodeAttribute VALUE              = new NodeAttribute("value", "v", NodeAttribute.IS_PRIMARY, CHRSTR, 0);
    /**
     * SORT and CHILDREN_CATS are the only INT entries in this five-argument block, and SORT alone
     * uses the literal 33.
     */
    public static final NodeAttribute SORT               = new NodeAttribute("sort", "s", 33, INT, 0);
    public static final NodeAttribute CHILDREN_CATS      = new NodeAttribute("children-cats", "c", 49, INT, 0);
    /**
     * From here to NEEDS_PRE_FRESH every entry is BOOL, and its last argument has exactly one bit
     * set, with no bit shared. These values can therefore be ORed without overlap and tested with
     * a bitwise AND. For example, IS_UPLOADED's 0x1 ORed with IS_OPTIONAL's 0x8 gives 0x9; 0x9 &
     * 0x8 is nonzero while 0x9 & 0x2 is zero.
     */
    public static final NodeAttribute IS_UPLOADED        = new NodeAttribute("is-uploaded", "U", 40, BOOL, 0x0000001);
    public static final NodeAttribute IS_DOWNLOADED      = new NodeAttribute("is-downloaded", "D", 40, BOOL, 0x0000002);
    /**
     * IS_OPTIONAL jumps from 0x2 to 0x8, because no constant here uses 0x4. That leaves 0x4 as a
     * free bit below the highest one in use.
     */
    public static final NodeAttribute IS_OPTIONAL        = new NodeAttribute("is-optional", "O", 40, BOOL, 0x0000008);
    public static final NodeAttribute IS_ABSENT          = new NodeAttribute("is-absent", "A", 40, BOOL, 0x0000010);
    public static final NodeAttribute IS_READ_ONLY       = new NodeAttribute("is-readonly", "R", 40, BOOL, 0x0000020);
    public static final NodeAttribute IS_MOMENTARY       = new NodeAttribute("is-momentary", "M", 40, BOOL, 0x0000040);
    /**
     * 0x100 is skipped here as well. Bit order does not follow declaration order: HAS_CHILDREN
     * below holds 0x80, between IS_MOMENTARY's 0x40 and this 0x200.
     */
    public static final NodeAttribute IS_VALUE_USER_PRESET = new NodeAttribute("is-value-user-preset", "P", 40, BOOL, 0x0000200);
    public static final NodeAttribute IS_BUBBLE_UP_CHANGE  = new NodeAttribute("is-bubble-up-change", "B", 40, BOOL, 0x0000400);
    /**
     * Seven flags pass 56 as the third argument: HAS_CHILDREN, IS_MOUNT_POINT, IS_BLOB_MASTER,
     * IS_BLOB_CHILD, IS_DELTA_MASTER, IS_DELTA_CHILD and IS_DELTA_BLOB_CHILD. All the other flags
     * pass 40.
     */
    public static final NodeAttribute HAS_CHILDREN          = new NodeAttribute("has-children", "*", 56, BOOL, 0x0000080);
    public static final NodeAttribute IS_MOUNT_POINT        = new NodeAttribute("is-mount-point", "m", 56, BOOL, 0x0000800);
    public static final NodeAttribute IS_BLOB_MASTER        = new NodeAttribute("is-blob-master", "b", 56, BOOL, 0x0001000);
    /**
     * The short name "*" is also passed by HAS_CHILDREN, IS_DELTA_CHILD and IS_DELTA_BLOB_CHILD.
     * That string alone does not tell these four apart; their full names and bit values do.
     */
    public static final NodeAttribute IS_BLOB_CHILD         = new NodeAttribute("is-blob-child", "*", 56, BOOL, 0x0002000);
    /**
     * HAS_TEMP_CHILDREN_ONLY sits among the entries that pass 56 but uses 40 like the ordinary
     * flags.
     */
    public static final NodeAttribute HAS_TEMP_CHILDREN_ONLY= new NodeAttribute("has-temp-children-only", "T", 40, BOOL, 0x0004000);
    public static final NodeAttribute IS_DELTA_MASTER       = new NodeAttribute("is-delta-master", "d", 56, BOOL, 0x0008000);
    public static final NodeAttribute IS_DELTA_CHILD        = new NodeAttribute("is-delta-child", "*", 56, BOOL, 0x0010000);
    public static final NodeAttribute IS_DELTA_BLOB_CHILD   = new NodeAttribute("is-delta-blob-child", "*", 56, BOOL, 0x0020000);
    public static final NodeAttribute IS_TRANSPARENT        = new NodeAttribute("is-transparent", "t", 40, BOOL, 0x0040000);
    public static final NodeAttribute IS_NOT_SUB            = new NodeAttribute("is-not-sub", "x", 40, BOOL, 0x0080000);
    public static final NodeAttribute IS_DYNAMICALLY_CREATED= new NodeAttribute("is-dynamically-created", "C", 40, BOOL, 0x0100000);
    public static final NodeAttribute IS_INVISIBLE          = new NodeAttribute("is-invisible", "I", 40, BOOL, 0x0200000);
    public static final NodeAttribute IS_NOT_AUDITED        = new NodeAttribute("is-not-audited", "a", 40, BOOL, 0x0400000);
    public static final NodeAttribute IS_WRITE_LAST         = new NodeAttribute("is-write-last", "w", 40, BOOL, 0x0800000);
    public static final NodeAttribute HAS_SECURITY          = new NodeAttribute("has-security", "S", 40, BOOL, 0x1000000);
    public static final NodeAttribute IS_TREE_CHANGE_OBSERVER=new NodeAttribute("is-tree-change-observer", "o", 40, BOOL, 0x2000000);
    public static final NodeAttribute HAS_SCHEDULE        = new NodeAttribute("has-schedule", "h", 40, BOOL, 0x4000000);
    /**
     * NEEDS_PRE_FRESH holds the highest bit in use, 0x8000000, which is 1 << 27. Bits 28 to 30
     * remain free below the int sign bit.
     */
    public static final NodeAttribute NEEDS_PRE_FRESH     = new NodeAttribute("needs-pre-fresh", "F", 40, BOOL, 0x8000000);
    /**
     * DISPLAY_NAME is the only entry that passes NodeAttribute.IS_EXTENSIBLE. It must stay above
     * DISPLAY_NAME_POST_WRITE, which is built from it.
     */
    public static final NodeAttribute DISPLAY_NAME               = new NodeAttribute("display-name", "dsp", NodeAttribute.IS_EXTENSIBLE, CHRSTR, 0);
    /**
     * VALUE_POST_WRITE uses the four-argument form that takes an existing attribute and
     * NodeAttribute.HANDLER_POST_WRITE. Because fields initialize in textual order, VALUE is
     * already built when this line runs.
     */
    public static final NodeAttribute VALUE_POST_WRITE           = new NodeAttribute("value-post-write", "vpw", VALUE, NodeAttribute.HANDLER_POST_WRITE);
    public static final NodeAttribute DISPLAY_NAME_POST_WRITE    = new NodeAttribute("display-name-post-write", "dnpw", DISPLAY_NAME, NodeAttribute.HANDLER_POST_WRITE);

//misc
    public static final NodeAttribute PRE_DELETE         = new NodeAttribute("pre-delete", "pd");
    /**
     * Apart from TARGET_POST_WRITE, this group passes only a full name, a full and a short name,
     * or a name with a type code. None of these entries supplies the third argument or last int
     * that the five-argument entries set.
     */
    public static final NodeAttribute TREE_CHANGE_HANDLER= new NodeAttribute("tree-change-handler", "tch");
    public static final NodeAttribute DISPLAY_NAME_DEFAULT= new NodeAttribute("display-name-default", "dsp_default");
    public static final NodeAttribute DISPLAY_NAME_KEY   = new NodeAttribute("display-name-key", "dspk");
    public static final NodeAttribute DEFINITION         = new NodeAttribute("definition", "def");
    public static final NodeAttribute DISPLAY_DEFINITION = new NodeAttribute("display-definition", "dis-def");
    public static final NodeAttribute TARGET             = new NodeAttribute("target", "tar");
	public static final NodeAttribute FILE_PATH			 = new NodeAttribute("file-path");
    /**
     * TARGET is declared just above because this entry is built from it; moving TARGET below would
     * be an illegal forward reference.
     */
    public static final NodeAttribute TARGET_POST_WRITE  = new NodeAttribute("target-post-write", "tpw", TARGET, NodeAttribute.HANDLER_POST_WRITE);
    public static final NodeAttribute ON_TARGET_DELETE   = new NodeAttribute("on-target-delete");
    /**
     * TREE_TYPE and TREES use the name-and-type form with INT. Entries with no type argument are
     * given no type code by this file.
     */
    public static final NodeAttribute TREE_TYPE          = new NodeAttribute("tree-type", INT);
    public static final NodeAttribute TREES	             = new NodeAttribute("trees", INT);
    public static final NodeAttribute ACTION_SET         = new NodeAttribute("action-set", "actset");
    public static final NodeAttribute ACTDEF             = new NodeAttribute("actdef");
    public static final NodeAttribute DEFAULT            = new NodeAttribute("default");
    public static final NodeAttribute GRAPHICS           = new NodeAttribute("graphics");
    public static final NodeAttribute PROPERTIES         = new NodeAttribute("properties");
    public static final NodeAttribute SCHEDULES          = new NodeAttribute("schedules");
    public static final NodeAttribute EVENTS             = new NodeAttribute("events");
    public static final NodeAttribute TRENDS             = new NodeAttribute("trends");
    public static final NodeAttribute TEXT               = new NodeAttribute("text", "text");
    public static final NodeAttribute HOVER_TEXT_KEY     = new NodeAttribute("hover-text-key");
	public static final NodeAttribute IS_SERVLET         = new NodeAttribute("is-servlet");
    public static final NodeAttribute EXPRESSION         = new NodeAttribute("expression");
    public static final NodeAttribute ACCESS             = new NodeAttribute("access", "acc");
	public static final NodeAttribute ACCESS_TYPE		 = new NodeAttribute("access-type", "acctyp");
    public static final NodeAttribute INSTANCE_NUMBER    = new NodeAttribute("instance-number", "inum");
    /**
     * This BOOL attribute is built with the name, short-name and type form, and unlike the flag
     * block above it passes no bit value. DISABLED, PHANTOM, INDIRECTLY_SAVED, NEEDS_DISCOVERY,
     * DISCONNECT, BBMD_ROUTER and REQUIRES_CHANGE_REASON are built the same way.
     */
    public static final NodeAttribute VERSION_MISMATCH    = new NodeAttribute("version-mismatch", "ver", BOOL);
// attributes
    public static final NodeAttribute PARFILESIZE        = new NodeAttribute("parfilesize", "pfs", INT);
    public static final NodeAttribute STATFILESIZE       = new NodeAttribute("statfilesize", "sfs", INT);
    public static final NodeAttribute OSPCFILESIZE       = new NodeAttribute("ospcfilesize", "ofs", INT);
    public static final NodeAttribute NETWORK_NUMBER     = new NodeAttribute("network-number", "netnum", INT);
    public static final NodeAttribute MAC_ADDRESS        = new NodeAttribute("mac-address");
    public static final NodeAttribute MEDIA_TYPE         = new NodeAttribute("media-type");
    public static final NodeAttribute PRIV_VIEW          = new NodeAttribute("priv-view", INT);
    public static final NodeAttribute PRIV_EDIT          = new NodeAttribute("priv-edit", INT);
    public static final NodeAttribute PRIV_FUNC          = new NodeAttribute("priv-func", INT);
    public static final NodeAttribute MEMBERS            = new NodeAttribute("members");
    public static final NodeAttribute LOGIC              = new NodeAttribute("logic");
    public static final NodeAttribute SCHEDULE_CAT       = new NodeAttribute("schedule-cat", "sccat");
    public static final NodeAttribute EVENT_CAT          = new NodeAttribute("event-cat", "evcat");
    public static final NodeAttribute MAXIMUM            = new NodeAttribute("maximum", "min", INT);
    public static final NodeAttribute MINIMUM            = new NodeAttribute("minimum", "max", INT);
    public static final NodeAttribute RES_NUMERATOR      = new NodeAttribute("resnumerator", INT);
    public static final NodeAttribute RES_DENOMINATOR    = new NodeAttribute("resdenominator", INT);
    /**
     * RES_TOLERANCE and DISPLAY_RESOLUTION are the only DOUBLE entries in the file.
     */
    public static final NodeAttribute RES_TOLERANCE      = new NodeAttribute("restolerance", DOUBLE);
    public static final NodeAttribute PRECISION          = new NodeAttribute("precision", INT);
    public static final NodeAttribute ALLOWED            = new NodeAttribute("allowed");
    public static final NodeAttribute CHARSET            = new NodeAttribute("charset");
    public static final NodeAttribute MAXLENGTH          = new NodeAttribute("maxlength", INT);
    public static final NodeAttribute RESOLUTION         = new NodeAttribute("resolution", INT);
	public static final NodeAttribute DISPLAY_RESOLUTION = new NodeAttribute("display-resolution", DOUBLE);
	public static final NodeAttribute MAXBITS            = new NodeAttribute("maxbits", INT);
    public static final NodeAttribute WIDTH              = new NodeAttribute("width", INT);
    public static final NodeAttribute HEIGHT             = new NodeAttribute("height", INT);
    public static final NodeAttribute URL                = new NodeAttribute("url");
    public static final NodeAttribute UP                 = new NodeAttribute("up");
    public static final NodeAttribute DOWN               = new NodeAttribute("down");
	public static final NodeAttribute DISABLED			 = new NodeAttribute("disabled", BOOL);
	public static final NodeAttribute EDITURL			 = new NodeAttribute("editurl");
	public static final NodeAttribute ALIGNMENT			 = new NodeAttribute("alignment");
	public static final NodeAttribute KEY				 = new NodeAttribute("key");
	public static final NodeAttribute MAX_PROGRAMS		 = new NodeAttribute("max-programs", INT);
	public static final NodeAttribute MAX_EXPANDERS	 	 = new NodeAttribute("max-expanders", INT);
	public static final NodeAttribute FIRMWARE 			 = new NodeAttribute("firmware");
	public static final NodeAttribute NOTATIONS 		 = new NodeAttribute("notations");
	public static final NodeAttribute MOUNT 			 = new NodeAttribute("mount");
	public static final NodeAttribute VENDOR_ID 		 = new NodeAttribute("vendor-id");
	public static final NodeAttribute PHONE 			 = new NodeAttribute("phone");
	public static final NodeAttribute FAX				 = new NodeAttribute("fax");
	public static final NodeAttribute EMAIL 			 = new NodeAttribute("email");
	public static final NodeAttribute WEB				 = new NodeAttribute("web");
	public static final NodeAttribute TIME_ZONE 		 = new NodeAttribute("time-zone");
	public static final NodeAttribute GMT_OFFSET 		 = new NodeAttribute("gmt-offset");
	public static final NodeAttribute PRIORITY 			 = new NodeAttribute("priority", INT);
	public static final NodeAttribute LOCATION 			 = new NodeAttribute("location");
	public static final NodeAttribute PHANTOM 			 = new NodeAttribute("phantom", BOOL);
	public static final NodeAttribute WEEK 				 = new NodeAttribute("week");
	public static final NodeAttribute PRIV_FEAT		 	 = new NodeAttribute("priv-feat", INT);
	public static final NodeAttribute TASK		 	 	 = new NodeAttribute("task");
	public static final NodeAttribute ALLOWNULL 		 = new NodeAttribute("allownull");
	public static final NodeAttribute SCREENFILE        = new NodeAttribute("screen-file");
	public static final NodeAttribute INDIRECTLY_SAVED 	 = new NodeAttribute("indirectly-saved", BOOL);
	public static final NodeAttribute DEVICE		 	 = new NodeAttribute("device");
	public static final NodeAttribute CONTROL_DEVICE	 = new NodeAttribute("control-device");
	public static final NodeAttribute MODEL_NUMBER		 = new NodeAttribute("model-number");
	public static final NodeAttribute MODEL_NAME		 = new NodeAttribute("model-name");
	public static final NodeAttribute NEEDS_DISCOVERY	 = new NodeAttribute("needs-discovery", BOOL);
	public static final NodeAttribute DESCRIPTION		 = new NodeAttribute("description");
    public static final NodeAttribute GCP_TYPE		 	 = new NodeAttribute("gcp-type");
	public static final NodeAttribute LGNET_ID			 = new NodeAttribute("lgnet-id");
	public static final NodeAttribute LAST_SCAN			 = new NodeAttribute("last-scan", INT);
    public static final NodeAttribute GCP_TEXT		 	 = new NodeAttribute("gcp-text");
	public static final NodeAttribute RESOURCES		 	 = new NodeAttribute("resources");
	public static final NodeAttribute MIN_SERVER_REVISION= new NodeAttribute("min-server-revision");
	public static final NodeAttribute VERSION			 = new NodeAttribute("version");
	public static final NodeAttribute SITE_NUMBER		 = new NodeAttribute("site-number");
	public static final NodeAttribute PARAMETERS	 	 = new NodeAttribute("parameters");
	public static final NodeAttribute STATUS			 = new NodeAttribute("status");
	public static final NodeAttribute TABLE				 = new NodeAttribute("table");
	/**
	 * NEXT_CHILD_NUMBER, TOOLS_LOCKED and NEXT_BLOB_DBID use the five-argument form with
	 * NodeAttribute.IS_NOT_AUDITED, type CHRSTR and last argument 0.
	 */
	public static final NodeAttribute NEXT_CHILD_NUMBER	 = new NodeAttribute("next-child-number", "ncn", NodeAttribute.IS_NOT_AUDITED, CHRSTR, 0);
	/**
	 * The full name and short name are the same string, as they are for TEXT.
	 */
	public static final NodeAttribute TOOLS_LOCKED		 = new NodeAttribute("tools-locked", "tools-locked", NodeAttribute.IS_NOT_AUDITED, CHRSTR, 0);
	public static final NodeAttribute NEXT_BLOB_DBID	 = new NodeAttribute("next-blob-dbid", "nbd", NodeAttribute.IS_NOT_AUDITED, CHRSTR, 0);
	public static final NodeAttribute TABLE_TYPE		 = new NodeAttribute("table-type", INT);
	public static final NodeAttribute POC_INSTANCE		 = new NodeAttribute("poc-instance", INT);
	public static final NodeAttribute BLOCK_NUMBER		 = new NodeAttribute("block-number", INT);
	public static final NodeAttribute ACTIONS_DISABLED	 = new NodeAttribute("actions-disabled", "actdis");
	public static final NodeAttribute REPORTS			 = new NodeAttribute("reports");
	public static final NodeAttribute SOURCE_TREE_ERROR	 = new NodeAttribute("source-tree-error");
	public static final NodeAttribute DISCONNECT		 = new NodeAttribute("disconnect", BOOL);
	public static final NodeAttribute TILDE_PARAMETER_PATH = new NodeAttribute("tilde-parameter-path");
	public static final NodeAttribute SOURCETREES		 = new NodeAttribute("sourcetrees", INT);
	public static final NodeAttribute DEFAULT_TAB		 = new NodeAttribute("default-tab");
	public static final NodeAttribute SUMMARY			 = new NodeAttribute("summary");
	public static final NodeAttribute CACHE_ACCESS		 = new NodeAttribute("cache-access");
	public static final NodeAttribute SIMPLECONFIG		 = new NodeAttribute("simpleconfig");
	public static final NodeAttribute SUBNET_MASK		 = new NodeAttribute("subnet-mask");
	public static final NodeAttribute DEFAULT_GATEWAY	 = new NodeAttribute("default-gateway");
	public static final NodeAttribute AUTO_IP_CONFIG	 = new NodeAttribute("auto-ip-config");
	public static final NodeAttribute BBMD_ROUTER		 = new NodeAttribute("bbmd-router", BOOL);
	public static final NodeAttribute USE_DEFAULT_IP_ADDRESS = new NodeAttribute("use-default-ip-address");
	public static final NodeAttribute LINK_TYPE		 	 = new NodeAttribute("link-type");
	public static final NodeAttribute LOGIC_POPUP_SET	 = new NodeAttribute("logic-popup-set");
	public static final NodeAttribute LEVEL			 	 = new NodeAttribute("level");
	public static final NodeAttribute DOMAIN_PRIV		 = new NodeAttribute("domain-priv");
	public static final NodeAttribute SORT_TYPE			 = new NodeAttribute("sort-type");
//invocations
	public static final NodeAttribute CHILD			     = new NodeAttribute("child", NodeAttribute.IS_NOT_STORED, CHRSTR, 0);
	/**
	 * From CHILD above through DELETE, six entries use a four-argument form with no short name.
	 * Each passes NodeAttribute.IS_NOT_STORED, type CHRSTR and last argument 0.
	 */
	public static final NodeAttribute CHILD_CHANGED		 = new NodeAttribute("child-changed", NodeAttribute.IS_NOT_STORED, CHRSTR, 0);
	public static final NodeAttribute EQUIP_RELOADDEF	 = new NodeAttribute("equip-reloaddef", NodeAttribute.IS_NOT_STORED, CHRSTR, 0);
	public static final NodeAttribute EQUIP_CHANGEDEF	 = new NodeAttribute("equip-changedef", NodeAttribute.IS_NOT_STORED, CHRSTR, 0);
	public static final NodeAttribute EQUIP_REVERTDEF	 = new NodeAttribute("equip-revertdef", NodeAttribute.IS_NOT_STORED, CHRSTR, 0);
	public static final NodeAttribute DELETE	         = new NodeAttribute("delete", NodeAttribute.IS_NOT_STORED, CHRSTR, 0);
	/**
	 * From ACTION to the end, entries return to the name-only and name-and-short-name forms;
	 * REQUIRES_CHANGE_REASON alone adds a type code.
	 */
	public static final NodeAttribute ACTION			 = new NodeAttribute("action");
	public static final NodeAttribute ACTION_CATEGORY	 = new NodeAttribute("action-category", "actcat");
	public static final NodeAttribute FACET				 = new NodeAttribute("facet");
	public static final NodeAttribute PROCESS_TYPE		 = new NodeAttribute("process-type");
	public static final NodeAttribute UITYPE			 = new NodeAttribute("uitype");
	public static final NodeAttribute HIDDEN			 = new NodeAttribute("hidden");
	public static final NodeAttribute LOCALE			 = new NodeAttribute("locale");
	public static final NodeAttribute ACTION_INSTANCE	 = new NodeAttribute("action-instance", "actinst");
	public static final NodeAttribute ALTURL             = new NodeAttribute("alturl");
	public static final NodeAttribute PROMOTE_INSTANCES  = new NodeAttribute("promote-instances");
	public static final NodeAttribute SHOW_SINGLE_INSTANCES=new NodeAttribute("show-single-instances");
	public static final NodeAttribute COPY_CATEGORY      = new NodeAttribute("copy-category", "ccat");
	public static final NodeAttribute NAT_ADDRESS        = new NodeAttribute("nat-address");
	public static final NodeAttribute HSVALUE            = new NodeAttribute("hsvalue");
	public static final NodeAttribute REQUIRES_CHANGE_REASON  = new NodeAttribute("requires-change-reason", "regchg", BOOL);
	public static final NodeAttribute CLASS              = new NodeAttribute("class");
    public static final NodeAttribute PARAM              = new NodeAttribute("param");
    public static final NodeAttribute ENABLE_PARAM       = new NodeAttribute("enable-param");
    public static final NodeAttribute OPERATION          = new NodeAttribute("operation");
	public static final NodeAttribute REQUIRED			 = new NodeAttribute("required");
    public static final NodeAttribute SCHEMA_REF         = new NodeAttribute("schema-ref");
    public static final NodeAttribute IMPLIED            = new NodeAttribute("implied");
    public static final NodeAttribute CLOAKED            = new NodeAttribute("cloaked");
    public static final NodeAttribute GROUP_BY           = new NodeAttribute("group-by");
    public static final NodeAttribute TYPE_OF_DATA       = new NodeAttribute("type-of-data");
    public static final NodeAttribute TIME_UNITS         = new NodeAttribute("time-units");
    public static final NodeAttribute TIME_PERIOD        = new NodeAttribute("time-period");
    public static final NodeAttribute TIME_OF_DAY_START  = new NodeAttribute("time-of-day-start");
    public static final NodeAttribute TIME_OF_DAY_END    = new NodeAttribute("time-of-day-end");
    public static final NodeAttribute FORMATTER          = new NodeAttribute("formatter");
	public static final NodeAttribute SOURCE_RULES       = new NodeAttribute("source-rules");
	public static final NodeAttribute DESCRIPTION_KEY  = new NodeAttribute("description-key");
	public static final NodeAttribute DESCRIPTION_TYPE = new NodeAttribute("description-type");
	public static final NodeAttribute LOCATION_PATH    = new NodeAttribute("location-path");
	public static final NodeAttribute ALT_ICON         = new NodeAttribute("alt-icon");
	public static final NodeAttribute MB_UID           = new NodeAttribute("mb-uid");

}
