package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>NodeType</code> class is the static table of the node types: the type number stored in
 * NODE_TYPE (the numbers WeakNodeFactory picks its classes by), the name used as the XML tag in the
 * structure and export files, the bit-mapped categories, the protocol and the merge family.
 * A category test is true when a type has all the bits of the asked mask.
 */
public final class NodeType
{
    /** Thrown when a name names no node type. */
    public static class NodeTypeException extends com.callazo.green.common.CJException
    {
        public NodeTypeException(String msg)
        {
            super(msg);
        }
    }

    /** Thrown when a name names no category. */
    public static class CategoryTypeException extends Exception
    {
        public CategoryTypeException(String msg)
        {
            super(msg);
        }
    }

    // category bits
    private static final int GEO_TREE = 2;             // walked in the geographic tree (always with GEO)
    private static final int NET_TREE = 4;             // walked in the network tree (always with NET)
    private static final int GEO = 16;                 // shown in the geographic tree
    private static final int NET = 32;                 // shown in the network tree
    private static final int MICROBLOCK = 64;
    private static final int BACNET = 256;             // protocol
    private static final int BITFIELD = 512;
    private static final int ALARM_SOURCE = 1024;
    private static final int SCHEDULABLE = 2048;
    private static final int HW_DEVICE = 4096;
    private static final int EQUIPMENT = 8192;
    private static final int OBJECT = 16384;
    private static final int NETWORK = 32768;
    private static final int BLOB_MASTER = 131072;
    private static final int DELTA_MASTER = 262144;
    private static final int CMNET = 524288;           // protocol
    private static final int DRIVER = 1048576;
    private static final int INSTANCE = 2097152;
    private static final int DEFINITION = 4194304;
    private static final int BLOCK_DEVICE = 8388608;
    private static final int REPORT = 16777216;
    private static final int TREND = 33554432;
    private static final int LARGE = 67108864;         // imported in a session of its own
    private static final int CCN = 134217728;          // protocol
    private static final int EQUIPMENT_LINK = 268435456;

    /**
     * Every type in the table carries at most one of these bits, so getProtocol returns a single
     * bit or 0.
     */
    private static final int PROTOCOLS = BACNET | CMNET | CCN;

    /**
     * categoryNames and categoryValues are parallel and must keep the same length and order.
     * GEO_TREE and NET_TREE are not listed, so toCategory never returns them.
     */
    private static final String[] categoryNames = {
        "GEO", "NET", "MICROBLOCK", "BACNET", "BITFIELD", "ALARM_SOURCE", "SCHEDULABLE", "HW_DEVICE",
        "EQUIPMENT", "OBJECT", "NETWORK", "BLOB_MASTER", "DELTA_MASTER", "CMNET", "DRIVER", "INSTANCE",
        "DEFINITION", "BLOCK_DEVICE", "REPORT", "TREND", "LARGE", "CCN", "EQUIPMENT_LINK"};
    private static final int[] categoryValues = {
        GEO, NET, MICROBLOCK, BACNET, BITFIELD, ALARM_SOURCE, SCHEDULABLE, HW_DEVICE,
        EQUIPMENT, OBJECT, NETWORK, BLOB_MASTER, DELTA_MASTER, CMNET, DRIVER, INSTANCE,
        DEFINITION, BLOCK_DEVICE, REPORT, TREND, LARGE, CCN, EQUIPMENT_LINK};

    /**
     * Keys are the type number cast to short. Every lookup makes the same cast, so numbers must
     * stay within the short range to stay distinct.
     */
    private static final Map<Short, String> names = new HashMap<Short, String>();
    private static final Map<String, Short> types = new HashMap<String, Short>();
    private static final Map<Short, Integer> categories = new HashMap<Short, Integer>();
    private static final Map<Short, Integer> families = new HashMap<Short, Integer>();
    /**
     * Keeps the order of the static table, which is the order getNodeTypes returns.
     */
    private static final List<Short> allTypes = new ArrayList<Short>();

    private static void add(int type, String name, int cats)
    {
        // A type added without a family is its own merge family.
        add(type, name, cats, type);
    }

    // Value types that are read by the same value class share a merge family, and so do an
    // equipment, driver or report instance and its definition, which is merged into it.
    private static void add(int type, String name, int cats, int family)
    {
        Short key = Short.valueOf((short) type);
        // GEO brings GEO_TREE and NET brings NET_TREE. TREE (GEO | NET = 48) is stored as 48 | 2 |
        // 4 = 54.
        cats |= ((cats & GEO) != 0 ? GEO_TREE : 0) | ((cats & NET) != 0 ? NET_TREE : 0);
        // A type number or upper-cased name must appear once in the table; a second add with
        // either replaces the earlier entry in these maps.
        names.put(key, name);
        // The name is stored upper-cased so toNodeType can ignore case, while toString returns the
        // name as written here.
        types.put(name.toUpperCase(), key);
        categories.put(key, Integer.valueOf(cats));
        families.put(key, Integer.valueOf(family));
        allTypes.add(key);
    }

    static
    {
        // These numbers are stored in NODE_TYPE and picked by WeakNodeFactory, so an existing
        // entry must keep its number; new types take unused numbers.
        add(1, "ROOT", 0);
        add(2, "LINK", 0);
        add(3, "REFERENCE", 0);
        add(4, "NODE", 0);
        add(5, "TREE", GEO | NET);              // the tree roots, where the tree walks start
        add(6, "IMAGE", 0);
        add(7, "DATA", 0);
        add(8, "VENDOR", 0);
        add(9, "AREA", GEO | SCHEDULABLE);
        add(10, "PARAMETER", 0);
        add(11, "PARAMETER-LIST", 0);
        add(12, "PROPERTY", 0);
        add(13, "PROPERTY-LIST", 0);
        add(14, "SETTING", 0);
        add(15, "SCHEDULE-OVERRIDE", 0);
        add(16, "OPERATOR", 0);
        add(17, "SCHEDULE-ENTRY", 0);
        add(18, "ROLE", 0);
        add(19, "PRIVILEGE", 0);
        add(20, "SCHEDULE-WEEKLY", 0);
        add(21, "SCHEDULE-DATE", 0);
        add(22, "SCHEDULE-DATERANGE", 0);
        add(23, "SCHEDULE-CALENDAR", 0);
        add(24, "SCHEDULE-DATELIST", 0);
        add(25, "SCHEDULE-WILDCARD", 0);
        add(26, "LOGIC", 0);
        add(27, "LOGIC-BLOCK", 0);
        add(28, "BLOCK-DATA", 0);
        add(29, "WIRE", 0);
        add(31, "SCHEDULE-GROUP", SCHEDULABLE);
        add(32, "SETTINGS", 0);
        add(33, "FILE-REFERENCE", 0);
        add(34, "TRANSLATION", 0);
        add(35, "REPORT", REPORT);
        add(36, "CLONE", 0);
        add(37, "LOGIC-INPUT", 0);
        add(38, "CHILDREN-LINK", 0);
        add(39, "LOGIC-OUTPUT", 0);
        add(40, "REPORT-INSTANCE", REPORT);
        add(41, "TREND-GRAPH", TREND);
        add(42, "TREND-SOURCE", TREND);
        // A definition gets its instance type as its family (here REPORT, 35) so it can be merged
        // into that instance.
        add(43, "REPORT-DEFINITION", REPORT | DEFINITION, 35);
        add(44, "NOTE", 0);
        add(45, "FACET", 0);
        add(46, "FILE-SET", 0);
        add(47, "FILE", 0);
        add(48, "VIEW-INFO", 0);
        add(49, "INSTANCE-INFO", 0);
        add(50, "SCHEDULE-CONTINUOUS", 0);
        add(51, "SCHEDULE-DATEDWEEKLY", 0);
        add(52, "EVENT-TEMPLATE", 0);
        add(54, "DESIGNER-NOTES", 0);
        add(55, "DESIGNER-NOTE", 0);
        add(56, "NOTIFICATION", 0);
        add(57, "DATASOURCE", 0);
        add(58, "COLUMN", 0);
        add(59, "RESTRICT", 0);
        add(60, "FIELD", 0);
        add(61, "HS-ENTRY", 0);
        add(62, "EXPRESSION", 0);
        add(63, "MACRO", 0);
        add(64, "WHERE", 0);
        add(65, "OPTION", 0);
        add(66, "SOURCE-TREE", 0);
        add(67, "HS-NAVIGATION-LINK", 0);
        add(68, "HS-SERVER-LINK", 0);
        add(69, "FIELDS", 0);
        add(70, "SCHEDULE-GROUP-REF", SCHEDULABLE);
        add(71, "EQUIPMENT-LINK", GEO | NET | EQUIPMENT_LINK);
        add(72, "BACNET-OBJECT-REFERENCE", 0);
        add(73, "DEVICE-REFERENCE", 0);
        add(74, "REQUIRE", 0);
        add(105, "SITE", GEO | SCHEDULABLE);
        add(106, "SITE-SETTINGS", 0);
        add(107, "SITE-DATA", 0);
        add(108, "EQUIPMENT-DATA", 0);
        add(200, "BACNET", BACNET | BLOB_MASTER);
        add(201, "BACNET-NETWORK-201", BACNET | NETWORK | NET);
        add(202, "BACNET-NETWORK", BACNET | NETWORK | NET);
        add(203, "DEVICE-MODULE", BACNET | HW_DEVICE | NET);
        add(204, "BACNET-DEVICE", BACNET | HW_DEVICE | NET);
        // Family 207 is BEQU, the equipment instance this definition is merged into.
        add(205, "BACNET-EQUIPMENT-DEFINITION", BACNET | EQUIPMENT | DEFINITION | BLOCK_DEVICE | BLOB_MASTER, 207);
        // LARGE makes the import give this type a session of its own.
        add(207, "BEQU", BACNET | EQUIPMENT | INSTANCE | BLOCK_DEVICE | ALARM_SOURCE | SCHEDULABLE | GEO | NET | LARGE | DELTA_MASTER);
        add(209, "BACNET-OBJECT-209", BACNET | MICROBLOCK | OBJECT);
        add(210, "BACNET-OBJECT-210", BACNET | MICROBLOCK | OBJECT);
        add(211, "BACNET-ANALOG-INPUT", BACNET | MICROBLOCK | OBJECT);
        add(212, "BACNET-ANALOG-OUTPUT", BACNET | MICROBLOCK | OBJECT);
        add(213, "BACNET-ANALOG-VALUE", BACNET | MICROBLOCK | OBJECT);
        add(214, "BACNET-BINARY-INPUT", BACNET | MICROBLOCK | OBJECT);
        add(215, "BACNET-BINARY-OUTPUT", BACNET | MICROBLOCK | OBJECT);
        add(216, "BACNET-BINARY-VALUE", BACNET | MICROBLOCK | OBJECT);
        add(217, "BACNET-MULTISTATE-INPUT", BACNET | MICROBLOCK | OBJECT);
        add(218, "BACNET-MULTISTATE-OUTPUT", BACNET | MICROBLOCK | OBJECT);
        add(219, "BACNET-MULTISTATE-VALUE", BACNET | MICROBLOCK | OBJECT);
        add(220, "BACNET-OBJECT-220", BACNET | MICROBLOCK | OBJECT);
        add(221, "BACNET-OBJECT-221", BACNET | MICROBLOCK | OBJECT);
        add(222, "BACNET-NOTIFICATION-CLASS", BACNET | MICROBLOCK | OBJECT);
        add(223, "BACNET-FILE", BACNET | MICROBLOCK | OBJECT);
        add(224, "BACNET-PROGRAM", BACNET | MICROBLOCK | OBJECT);
        add(225, "BACNET-COMMAND", BACNET | MICROBLOCK | OBJECT);
        add(226, "BACNET-GROUP", BACNET | MICROBLOCK | OBJECT);
        add(227, "BACNET-EVENT-ENROLLMENT", BACNET | MICROBLOCK | OBJECT);
        add(228, "BACNET-DEVICE-TIME", BACNET | MICROBLOCK | OBJECT);
        add(229, "BACNET-SCHEDULE", BACNET | MICROBLOCK | OBJECT);
        add(230, "BACNET-TREND-LOG", BACNET | MICROBLOCK | OBJECT);
        add(231, "BACNET-DEVICE-231", BACNET | HW_DEVICE | NET);
        add(232, "BACNET-DEVICE-232", BACNET | HW_DEVICE | NET);
        add(233, "BACNET-ROUTER", BACNET | HW_DEVICE | NET);
        add(234, "DEVICE-ROUTER", BACNET | HW_DEVICE | NET);
        add(235, "BACNET-DEVICE-235", BACNET | HW_DEVICE | NET);
        add(236, "BACNET-DEVICE-236", BACNET | HW_DEVICE | NET);
        add(237, "BACNET-HALF-ROUTER", BACNET | HW_DEVICE | NET);
        add(238, "DEVICE-HALF-ROUTER", BACNET | HW_DEVICE | NET);
        add(239, "BACNET-EXPANDER", BACNET | HW_DEVICE | NET);
        add(240, "EXPANDER", BACNET | HW_DEVICE | NET);
        add(241, "FLOATING-MOTOR", BACNET | MICROBLOCK);
        add(242, "ANALOG-OUTPUT-MB", BACNET | MICROBLOCK);
        add(243, "ANALOG-INPUT-MB", BACNET | MICROBLOCK);
        add(244, "BINARY-INPUT-MB", BACNET | MICROBLOCK);
        add(245, "BINARY-OUTPUT-MB", BACNET | MICROBLOCK);
        add(246, "BACNET-MB-246", BACNET | MICROBLOCK);
        add(247, "BACNET-MB-247", BACNET | MICROBLOCK);
        add(248, "BACNET-MB-248", BACNET | MICROBLOCK);
        add(249, "BACNET-MB-249", BACNET | MICROBLOCK);
        add(250, "BACNET-MB-250", BACNET | MICROBLOCK);
        add(251, "BACNET-MB-251", BACNET | MICROBLOCK);
        add(252, "BACNET-MB-252", BACNET | MICROBLOCK);
        add(253, "BDRV", BACNET | DRIVER | INSTANCE | BLOCK_DEVICE | ALARM_SOURCE | NET | LARGE | DELTA_MASTER);
        add(254, "BACNET-MB-254", BACNET | MICROBLOCK);
        add(255, "BACNET-DRIVER-DEFINITION", BACNET | DRIVER | DEFINITION | BLOCK_DEVICE | BLOB_MASTER, 253);
        add(256, "BACNET-SCHEDULE-MB", BACNET | MICROBLOCK);
        add(257, "BACNET-MB-257", BACNET | MICROBLOCK);
        add(258, "BACNET-MB-258", BACNET | MICROBLOCK);
        add(259, "BACNET-MB-259", BACNET | MICROBLOCK);
        add(260, "BACNET-MB-260", BACNET | MICROBLOCK);
        add(261, "BACNET-MB-261", BACNET | MICROBLOCK);
        add(262, "BACNET-MB-262", BACNET | MICROBLOCK);
        add(263, "BACNET-MB-263", BACNET | MICROBLOCK);
        add(264, "BACNET-MB-264", BACNET | MICROBLOCK);
        add(265, "BACNET-MB-265", BACNET | MICROBLOCK);
        add(266, "MODULE-BOUND-SCHEDULES", BACNET | MICROBLOCK);
        add(267, "BACNET-MB-267", BACNET | MICROBLOCK);
        add(268, "BACNET-MB-268", BACNET | MICROBLOCK);
        add(269, "BACNET-ALARM-MB", BACNET | MICROBLOCK | ALARM_SOURCE);
        add(270, "BACNET-TREND-MB", BACNET | MICROBLOCK);
        add(271, "BACNET-MB-271", BACNET | MICROBLOCK);
        add(272, "BACNET-TREND-LOG-MB", BACNET | MICROBLOCK);
        add(300, "CMNET-NETWORK", CMNET | NETWORK | NET);
        add(301, "CMNET-DEVICE", CMNET | HW_DEVICE | NET);
        add(302, "CEQU", CMNET | EQUIPMENT | INSTANCE | BLOCK_DEVICE | ALARM_SOURCE | SCHEDULABLE | GEO | NET | LARGE | DELTA_MASTER);
        add(303, "CMNET-EQUIPMENT-DEFINITION", CMNET | EQUIPMENT | DEFINITION | BLOCK_DEVICE | BLOB_MASTER, 302);
        add(304, "CMNET-OBJECT", CMNET | MICROBLOCK);
        add(305, "CMNET-GATEWAY", CMNET | HW_DEVICE | NET);
        add(306, "CDRV", CMNET | DRIVER | INSTANCE | BLOCK_DEVICE | ALARM_SOURCE | NET | LARGE | DELTA_MASTER);
        add(307, "CMNET-DRIVER-DEFINITION", CMNET | DRIVER | DEFINITION | BLOCK_DEVICE | BLOB_MASTER, 306);
        add(308, "CMNET-POINT", CMNET | MICROBLOCK);
        add(309, "CMNET-ALARM", CMNET | MICROBLOCK | ALARM_SOURCE);   // CMnetAlertAdapter's alarm source
        add(310, "CMNET-DEVICE-310", CMNET | HW_DEVICE | NET);
        add(311, "CMNET-DEVICE-311", CMNET | HW_DEVICE | NET);
        add(312, "CMNET-TABLE", CMNET | MICROBLOCK);
        // A CMnet value type takes the family of the generic value type read by the same value
        // class. CMNET-UNSIGNED, -314 and -334 all share family 402, UNSIGNED's own.
        add(313, "CMNET-UNSIGNED", CMNET, 402);
        add(314, "CMNET-UNSIGNED-314", CMNET, 402);
        add(315, "CMNET-STRING", CMNET, 407);
        add(316, "CMNET-OCTET-STRING", CMNET, 406);
        add(317, "CMNET-OCTET-STRING-317", CMNET, 406);
        add(318, "CMNET-REAL", CMNET, 404);
        add(319, "CMNET-REAL-319", CMNET, 404);
        add(320, "CMNET-BOOLEAN", CMNET, 401);
        add(321, "CMNET-BOOLEAN-321", CMNET, 401);
        add(322, "CMNET-BOOLEAN-322", CMNET, 401);
        add(323, "CMNET-BOOLEAN-323", CMNET, 401);
        add(324, "CMNET-BIT-STRING", CMNET, 408);
        add(325, "CMNET-TIME", CMNET, 411);
        add(326, "CMNET-DATE", CMNET, 410);
        add(327, "CMNET-INTEGER", CMNET, 403);
        add(328, "CMNET-TIME-328", CMNET, 411);
        add(329, "CMNET-BOOLEAN-329", CMNET, 401);
        add(330, "CMNET-BOOLEAN-330", CMNET, 401);
        add(331, "CMNET-BOOLEAN-331", CMNET, 401);
        add(332, "CMNET-STRING-332", CMNET, 407);
        add(333, "CMNET-STRING-333", CMNET, 407);
        add(334, "CMNET-UNSIGNED-334", CMNET, 402);
        add(335, "CMNET-STRING-335", CMNET, 407);
        add(336, "CMNET-INTEGER-336", CMNET, 403);
        add(337, "CMNET-STRING-337", CMNET, 407);
        add(338, "CMNET-STRING-338", CMNET, 407);
        add(339, "CMNET-STRING-339", CMNET, 407);
        add(340, "CMNET-REAL-340", CMNET, 404);
        add(341, "CMNET-POINT-341", CMNET | MICROBLOCK);
        add(342, "CMNET-OBJECT-342", CMNET | MICROBLOCK);
        add(343, "CMNET-OBJECT-343", CMNET | MICROBLOCK);
        add(344, "CMNET-OBJECT-344", CMNET | MICROBLOCK);
        add(345, "CMNET-OBJECT-345", CMNET | MICROBLOCK);
        add(346, "CMNET-ENUMERATED", CMNET, 409);
        add(347, "CMNET-ENUMERATED-347", CMNET, 409);
        add(400, "VALUE", 0);
        add(401, "BOOLEAN", 0);
        add(402, "UNSIGNED", 0);
        add(403, "INTEGER", 0);
        add(404, "REAL", 0);
        add(405, "DOUBLE", 0);
        add(406, "OCTET-STRING", 0);
        add(407, "STRING", 0);
        add(408, "BIT-STRING", 0);
        add(409, "ENUMERATED", 0);
        add(410, "DATE", 0);
        add(411, "TIME", 0);
        add(412, "OBJECT-ID", 0);
        add(413, "NULL", 0);
        add(414, "CACHED-ENUMERATED", 0);
        add(415, "CACHED-REAL", 0);
        add(416, "CACHED-UNSIGNED", 0);
        add(500, "STRUCT", 0);
        add(501, "FIELD-CHOICE", 0);
        add(502, "ARRAY", 0);
        add(503, "LIST", 0);
        add(504, "STRUCT-FIELD", 0);
        add(505, "BOOLSET", 0);
        add(506, "BIT", BITFIELD);
        add(507, "DB-CHOICE", 0);
        add(600, "CCN-NETWORK", CCN | NETWORK | NET);
        add(601, "CCN-ROUTER", CCN | HW_DEVICE | NET);
        add(602, "CCN-DEVICE", CCN | HW_DEVICE | NET);
        add(603, "CRDRV", CCN | DRIVER | INSTANCE | BLOCK_DEVICE | ALARM_SOURCE | NET | LARGE | DELTA_MASTER);
        add(604, "CRTABLE", CCN);
        add(605, "CCN-DRIVER-DEFINITION", CCN | DRIVER | DEFINITION | BLOCK_DEVICE | BLOB_MASTER, 603);
        add(606, "CCN-DEVICE-606", CCN | HW_DEVICE | NET);
        add(607, "CCN-ROUTER-607", CCN | HW_DEVICE | NET);
        add(608, "CCN-TABLES", CCN);
        add(609, "CCN-POINT", CCN | MICROBLOCK);
        add(610, "CCN-ALARM", CCN | MICROBLOCK);
        add(611, "CCN-COLUMN", CCN);
        add(612, "CCN-ROW", CCN);
        add(615, "CCN-POINT-PATH", CCN);
        add(616, "CCN-OBJECT", CCN | MICROBLOCK);
        add(617, "CCN-GROUP", CCN);
        add(618, "CRTABLE_REF", CCN);
        add(619, "CCN-TABLE-INFO", CCN);
        add(620, "CCN-DISCOVERY", CCN);
    }

    private NodeType()
    {
    }

    /** The name (XML tag) of a node type; an unknown type reads as its number. */
    public static String toString(int nodeType)
    {
        String name = names.get(Short.valueOf((short) nodeType));
        // An unknown type reads as its number: 30 gives "30".
        return (name != null) ? name : String.valueOf(nodeType);
    }

    /** The node type of a name (XML tag), ignoring case. */
    public static short toNodeType(String name) throws NodeTypeException
    {
        // The name is trimmed and upper-cased before lookup. A null name throws, with "null" in
        // the message.
        Short type = (name != null) ? types.get(name.trim().toUpperCase()) : null;
        if (type == null)
            throw new NodeTypeException("Unknown node type \"" + name + "\"");
        return type.shortValue();
    }

    /** The bit-mapped categories of a node type; 0 for an unknown type. */
    public static int getCategories(int nodeType)
    {
        Integer cats = categories.get(Short.valueOf((short) nodeType));
        return (cats != null) ? cats.intValue() : 0;
    }

    /** True when the node type has all the bits of the given category mask. */
    public static boolean isInCategory(int nodeType, int category)
    {
        // All bits are required. isInCategory(207, GEO | NET) is true, but isInCategory(9, GEO |
        // NET) is false because AREA has no NET bit. A mask of 0 is true for every type, unknown
        // ones included.
        return (getCategories(nodeType) & category) == category;
    }

    /** The protocol bit of a node type (256 BACnet, 524288 CMnet, 134217728 CCN), 0 for none. */
    public static int getProtocol(int nodeType)
    {
        // For example BEQU (207) gives 256 and UNSIGNED (402) gives 0.
        return getCategories(nodeType) & PROTOCOLS;
    }

    /** The merge family; nodes can be merged into each other only within one family. */
    public static int getMergeFamily(int nodeType)
    {
        Integer family = families.get(Short.valueOf((short) nodeType));
        // An unknown type is its own family, so it merges only with nodes of the same number.
        return (family != null) ? family.intValue() : nodeType;
    }

    /** The category bit of a category name, ignoring case. */
    public static int toCategory(String name) throws CategoryTypeException
    {
        if (name != null)
        {
            for (int i = 0; i < categoryNames.length; i++)
            {
                // The name is trimmed and compared ignoring case against the fixed list.
                if (categoryNames[i].equalsIgnoreCase(name.trim()))
                    return categoryValues[i];
            }
        }
        throw new CategoryTypeException("Unknown category \"" + name + "\"");
    }

    /** All node types in the given categories (having all of the mask's bits). */
    public static short[] getNodeTypes(int category)
    {
        // A single mask means every bit of it is required. Pass separate masks in the array form
        // to accept any one of them.
        return getNodeTypes(new int[] {category});
    }

    /** All node types in any one of the given categories. */
    public static short[] getNodeTypes(int[] category)
    {
        List<Short> found = new ArrayList<Short>();
        for (Short type : allTypes)
        {
            // A type is added at most once, even when it matches several masks. An empty array
            // yields an empty result.
            for (int i = 0; i < category.length; i++)
            {
                if (isInCategory(type.shortValue(), category[i]))
                {
                    found.add(type);
                    break;
                }
            }
        }
        short[] rval = new short[found.size()];
        for (int i = 0; i < rval.length; i++)
            rval[i] = found.get(i).shortValue();
        return rval;
    }
}
