package com.callazo.green.core.data;

/**
 * Bit flags for node state; a node's value can combine several with bitwise OR.
 */
public interface NodeFlags
{
    /** Node was written up in ?U (used by BACnet meta data snapshot) */
    public int IS_UPLOADED = 0x0001;

    /** Node was written down in ?D (used by BACnet meta data snapshot) */
    public int IS_DOWNLOADED = 0x0002;

    /** Node should be ignored during ?M processing */
    public int IS_OPTIONAL = 0x0008;

    /** Node is there in database but has no instance in the DB file */
    public int IS_ABSENT = 0x0010;

    /** Node is present, but should not be touched (e.g., modified, sized) */
    public int IS_READ_ONLY = 0x0020;

    /**
     * Values 0x0004 and 0x0100 are not assigned.
     */
    public int IS_MOMENTARY = 0x0040;

    public int HAS_CHILDREN = 0x0080;

    /** Node value has been reset to preset value. **/
    public int IS_VALUE_USER_PRESET = 0x0200;

    /** Node should be relayed to parent network */
    public int IS_BUBBLE_UP_CHANGE = 0x0400;

    /** Node's children not permanent (on disk) and probably need updating */
    public int IS_MOUNT_POINT = 0x0800;

    /**
     * Node's blob nodes must be exported if this node is selected.
     *
     * Blob nodes are those snapshot trees that represent a backup of a
     * DB file such as a graphic or label table.
     */
    public int IS_BLOB_MASTER = 0x1000;

    /**
     * This node is a Tree Blob Node.
     *
     * @see #IS_BLOB_MASTER
     */
    public int IS_BLOB_CHILD = 0x2000;

    /** Node's ATTR_TEMP_CHILDREN are all there is (compression) */
    public int HAS_TEMP_CHILDREN_ONLY = 0x4000;

    /** Node has been modifed since being downloaded (used by BACnet metadata snapshot) */
    public int IS_DELTA_MASTER = 0x8000;

    public int IS_DELTA_CHILD = 0x10000;

    public int IS_DELTA_BLOB_CHILD = 0x20000;

    /** Node follows normal tree hierarchy (for browsing) */
    public int IS_TRANSPARENT = 0x040000;

    /**
     * This node is not subordinate (really governed/created by coreTree),
     *  but rather just needs to be roughly in the correct place in the catalog
     *  or tree otherwise
     */
    public int IS_NOT_SUB = 0x080000;

    public int IS_DYNAMICALLY_CREATED = 0x00100000;

    public int IS_INVISIBLE = 0x00200000;

    /** Tree change notification will not be issued when this node is modified */
    public int IS_NOT_AUDITED = 0x00400000;

    /**
     * This node should be loaded after other nodes in the same parent have been loaded.
     */
    int IS_WRITE_LAST = 0x800000;

    /**
     * Device (or more generally domain) access security
     *  attributes are held in listeners (or folders), not in node records
     */
    public int HAS_SECURITY = 0x01000000;

    /**
     * Tree change notify subscribers to receive node in observer only
     * no response to subscriber or echo to origin.
     */
    public int IS_TREE_CHANGE_OBSERVER = 0x02000000;

    /**
     * Set after the TrendSpec finds a PointRef with a WriteProperty operation
     * with a priority of 14.
     */
    public int HAS_SCHEDULE = 0x04000000;

    /**
     * When this TrendSpec is started, it will check
     * to see if the node has been changed since it was last
     * checked.
     */
    public int NEEDS_PRE_FRESH = 0x08000000;
}
