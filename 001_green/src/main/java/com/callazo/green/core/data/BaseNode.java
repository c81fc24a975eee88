package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XMLPath;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.handler.HandlerManager;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.sched.ScheduleUtility;

import gnu.trove.TLongObjectIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * This is the base class for all core nodes in a tree
 *
 */
@SuppressWarnings({"UnnecessaryThis", "UnnecessaryLocalVariable"})
public abstract class BaseNode extends CoreNode {
    private static final CJTrace trace = new CJTrace(BaseNode.class);

    // Not final so the test helper can shorten the wait for one call.
    private static int ACQUIRE_LOCK_TIME = 5000; // 5 seconds

    // In-memory flags kept in helperFlags; they are not stored with the node data.
    protected static final short HAS_ALL_CHILDREN = 0x0001;
    protected static final short NEWLY_CREATED = 0x0002;
    protected static final short MARKED_FOR_DELETE = 0x0004;
    protected static final short ALL_CHILDREN_ARE_TEMP = 0X0008;
    protected static final short HAS_USER_CHANGED_VALUE = 0X0010;
    protected static final short MARKED_PRE_DELETE = 0x0020;
    protected static final short CHILD_DELETED = 0x0040;
    protected static final short DESCENDANT_MODIFIED = 0x0080;
    protected static final short MASTER_NEEDS_PRECOMMIT = 0x0100;

    // db flag bits that mark a node as belonging to a blob or delta master
    private static final int HAS_MASTER_BITS = IS_BLOB_CHILD.getDbFlagBit()
            | IS_DELTA_CHILD.getDbFlagBit() | IS_DELTA_BLOB_CHILD.getDbFlagBit();

    /**
     * The unmodified data of this node.
     */
    protected DbNodeData real;

    private DeltaInfo deltaInfo;

    /**
     * The data session this node belongs to.
     */
    protected CoreDataSession session;

    /**
     * The cached parent of this node, null until it is looked up.
     */
    protected BaseNode parent;
    /**
     * The loaded children of this node, or null if none are loaded.
     */
    protected NodeList children;

    /**
     * Several misc. bits that don't have any other place to live.
     */
    protected short helperFlags;

    /**
     * Expression result that can write back to the node, the node attribute or the node method it refers to.
     */
    public static final class BaseExpInfo extends CoreNode.ExpInfo {
        @Override
        public String set(String val) throws CoreExpressionException, CJDataValueException {
            // The old value is read from the same target that is written, so callers get back what
            // was replaced.
            String oldValue;
            if (attribute != null) {
                oldValue = node.getAttribute(attribute);
            } else if (method != null) {
                oldValue = node.getMethod(method);
            } else {
                oldValue = node.getAttribute(CoreNodeConstants.VALUE);
            }
            if (attribute != null) {
                // Null skips validation here; clearing an attribute is left to setAttribute.
                if (val != null) {
                    node.validate(attribute, val);
                }
                node.setAttribute(attribute, val);
            } else if (method != null) {
                ((BaseNode) node).setMethod(method, val);
            } else {
                node.setValueStringAfterValidation(val);
            }
            return oldValue;
        }
    }

    /**
     * Updates the <code>dbNodeData</code> object.
     *
     * @param data the new DbNodeData of the node
     */
    public abstract void setDbNodeData(DbNodeData data);

    /**
     * @return the unmodified data object for this node.
     */
    public final DbNodeData getRealNodeData() {
        return real;
    }

    /**
     * @return the session of this wrapper node.
     */
    @Override
    public final CoreDataSession getSession() {
        return session;
    }

    /**
     * @return the delta override info of this node
     */
    public final DeltaInfo getDeltaInfo() {
        return deltaInfo;
    }

    /**
     * Gets own dbid as a long.
     *
     * @return the dbid
     */
    @Override
    public final long getDbid() {
        return getDbNodeData().getDbidObject();
    }

    /**
     * Gets own dbid as a Long object.
     *
     * @return the dbid
     */
    @Override
    public final Long getDbidObject() {
        return getDbNodeData().getDbidObject();
    }

    /**
     * Gets it's parent's dbid
     *
     * @return the parent's dbid
     */
    @Override
    public final long getParentDbid() {
        return getDbNodeData().getParentDbid();
    }

    /**
     * Get the string display name for the node in the current user locale.
     *
     * @return the string display name of this node
     */
    @Override
    public final String getDisplayName() {
        return getAttribute(DISPLAY_NAME);
    }

    /**
     * Get the string display name for the node in the specified locale.
     *
     * @param desiredLocale the desired Locale or null for default
     * @return the string display name of this node
     */
    @Override
    public final String getDisplayName(Locale desiredLocale) {
        return getAttribute(DISPLAY_NAME, desiredLocale);
    }

    /**
     * Convert this core node to a BooleanData object.
     *
     * @return the BooleanData object
     * @throws CJInvalidDataTypeException -- if this node is not really a BooleanData
     */
    @Override
    public BooleanData asBoolean() {
        if (!(this instanceof BooleanData)) {
            throwWrongData(this, "BooleanData");
        }
        return (BooleanData) this;
    }

    /**
     * Convert this core node to an IntegerData object.
     *
     * @return the IntegerData object
     * @throws CJInvalidDataTypeException -- if this node is not really an IntegerData
     */
    @Override
    public IntegerData asInteger() {
        if (!(this instanceof IntegerData)) {
            throwWrongData(this, "IntegerData");
        }
        return (IntegerData) this;
    }

    /**
     * Convert this core node to an UnsignedData  object.
     *
     * @return the UnsignedData object
     * @throws CJInvalidDataTypeException -- if this node is not really an UnsignedData
     */
    @Override
    public UnsignedData asUnsigned() {
        if (!(this instanceof UnsignedData)) {
            throwWrongData(this, "UnsignedData");
        }
        return (UnsignedData) this;
    }

    /**
     * Convert this core node to an CJDateContentData  object.
     *
     * @return the CJDateContentData object
     * @throws CJInvalidDataTypeException -- if this node is not really an CJDateContentData
     */
    @Override
    public CJDateContentData asCJDateContent() {
        if (!(this instanceof CJDateContentData)) {
            throwWrongData(this, "CJDateContentData");
        }
        return (CJDateContentData) this;
    }

    private void throwWrongData(BaseNode myCoreNode, String desiredType) throws CJInvalidDataTypeException {
        throw new CJInvalidDataTypeException(myCoreNode.getClass().getName() + " " + myCoreNode.toString() +
                " is not a " + desiredType);
    }

    /**
     * Get the value from storage, with links resolved. Does not translate the value into human readable form.
     *
     * @return the string representation of value of this node
     */
    @Override
    public String getValueString() {
        String val = getDbNodeData().getString(VALUE, null);
        if (LinkTable.hasLinkAttribute(this, VALUE)) {
            return session.linkTable.findAndResolveLink(this, val);
        }
        return val;
    }

    /**
     * Converts the node's value string to canonical form.
     * The default implementation returns getValueString().
     *
     * @return the canonical string representation of value of this node
     * @throws com.callazo.green.common.CJDataValueException
     *                               value cannot be converted to string
     */
    @Override
    public String getCanonicalValueString() throws CJDataValueException {
        return getValueString();
    }

    @Override
    public String getDbCanonicalValueString() throws CJDataValueException {
        return getDbValueString();
    }

    final String getDbValueString() {
        String val = getDbNodeData().getString(VALUE, null);
        if (LinkTable.hasLinkAttribute(this, VALUE)) {
            return session.linkTable.findAndResolveLink(this, val);
        }
        return val;
    }

    /**
     * Tells if this node has distinct user-readable name for its value. The default implementation
     * returns true if the node supports display values and has a definition attribute.
     *
     * @return <code>true</code> if has display value string.
     */
    @Override
    public boolean hasDisplayValueString() {
        return hasDisplayValuePotential() && hasAttribute(DEFINITION);
    }

    @Override
    public String getDisplayValueString() {

        if (hasDisplayValueString()) {
            try {
                CoreNode defSet = getCoreNodeAttribute(DEFINITION);
                CoreNode defNode = defSet.getChildByAttribute(CoreNodeConstants.KEY, getValueString());
                String result = defNode.getDisplayName();
                if (result == null) {
                    result = defNode.getValueString();
                }
                return result;
            } catch (CoreNotFoundException e) {
                // Can't use definition for some reason -- just fall through to the code below.
            }
        }

        return getValueString();
    }

    /**
     * Gets the reference name.
     *
     * @return the attribute, or null if not set
     */
    @Override
    public final String getReferenceName() {
        return getDbNodeData().getString(REFERENCE_NAME, null);
    }

    /**
     * Gets the sort number of this node,  as an int.
     *
     * @return the int
     */
    @Override
    public final int getSort() {
        return getDbNodeData().getInt(SORT, 0);
    }

    /**
     * Gets the node type of this node, as a short.
     *
     * @return the short
     */
    @Override
    public final short getNodeType() {
        return getDbNodeData().getShort(NODE_TYPE, (short) 0);
    }

    /**
     * Gets the data type of this node, as a short.
     *
     * @return the short
     */
    @Override
    public final short getBaseDataType() {
        return DataType.getDataType(getNodeType());
    }

    /**
     * Gets the children categories. This is a bit mask that is usually equal to the OR of the categories of
     * its children, or 0 if it has never been set.
     *
     * @return the children cats bit mask
     */
    @Override
    public final int getChildrenCats() {
        return getDbNodeData().getInt(CHILDREN_CATS, 0);
    }

    /**
     * Checks if this node keeps a children-cats mask.
     *
     * @return boolean
     */
    public final boolean hasChildrenCats() {
        // Nodes with only temporary children don't keep children cats.
        if (getHasTempChildrenOnly()) return false;
        // Bit 0x10000 of the node type's categories marks nodes that keep a children-cats mask.
        return ((getCategories() & 0x10000) != 0);
    }

    /**
     * Indicates which client-side tree views this object "belongs" in.
     * <p/>
     * A non-defined trees attribute gets set to the default for that tree type.
     *
     * @return the "trees" attribute of the node as an int,
     *         or the default for that tree type if that attribute is not defined
     */
    @Override
    public final int getTrees() {
        // -1 means unset and the tree type is used; setTrees never stores a value equal to the
        // tree type.
        int trees = getDbNodeData().getInt(TREES, -1);
        if (trees == -1) {
            return getTreeType();
        } else {
            return trees;
        }
    }

    /**
     * Gets the categories for this node.
     *
     * @return categories (bitmapped)
     */
    @Override
    public int getCategories() {
        return NodeType.getCategories(getNodeType());
    }

    /**
     * Returns an integer representing the MergeFamily of the node.
     *
     * @return an integer representing the MergeFamily of the node.
     */
    public final int getMergeFamily() {
        return NodeType.getMergeFamily(getNodeType());
    }

    /**
     * Tells if this node was newly created.
     *
     * @return true if added
     */
    @Override
    public final boolean getNewlyCreated() {
        return (helperFlags & NEWLY_CREATED) != 0;
    }

    /**
     * Tells if this node contains all of its children.
     *
     * @return boolean Value of flag
     */
    @Override
    public final boolean getHasAllChildren() {
        return (helperFlags & HAS_ALL_CHILDREN) != 0;
    }

    /**
     * Tells if a child of this node has been deleted.
     *
     * @return boolean  Value of flag
     */
    @Override
    public final boolean getChildDeleted() {
        return (helperFlags & CHILD_DELETED) != 0;
    }

    /**
     * Tells if a descendant of this node has been modified.
     *
     * @return boolean  Value of flag
     */
    public final boolean hasDescendantModified() {
        return (helperFlags & DESCENDANT_MODIFIED) != 0;
    }

    /**
     * Tells if this node or any of its descendants has been modified, created or had a child deleted.
     *
     * @return boolean  Value of flag
     */
    @Override
    public final boolean isNodeOrDescendantModified() {
        if (isModified() ||
                hasDescendantModified() ||
                getChildDeleted() ||
                getNewlyCreated()) return true;

        // Blob and delta children carry the modified state through DESCENDANT_MODIFIED, so without
        // it their subtree is not walked.
        if (hasMaster() && !hasDescendantModified()) return false;

        // Masters are not searched further; their children's changes are expected to show up in
        // the flags checked above.
        if (getIsBlobMaster() || getIsDeltaMaster()) return false;

        // Loads children through the session, so this recursion may read from the database for a
        // large subtree.
        for (CoreNode coreNode : getChildren()) {
            BaseNode child = (BaseNode) coreNode;
            if (child.isNodeOrDescendantModified()) return true;
        }
        return false;
    }

    /**
     * Tells if the master of this node needs to be pre-committed.
     *
     * @return boolean  Value of flag
     */
    public final boolean getMasterNeedsPrecommit() {
        return (helperFlags & MASTER_NEEDS_PRECOMMIT) != 0;
    }

    /**
     * Check to see if this node or one of its ancestors is marked for deletion.
     *
     * @return  if this node or one of its ancestors is marked for deletion
     */
    @Override
    public boolean getMarkedForDelete() {
        if (getIsXMLOnlyNode())
            return false;    //added for delete exclusion from XML files

        CoreNode curNode = this;


        // The loop stops as soon as any node on the walk carries the in-memory MARKED_FOR_DELETE
        // helper flag; that flag is set only on the node passed to setMarkedForDelete, so
        // descendants find it by climbing here.
        while ((((BaseNode) curNode).helperFlags & MARKED_FOR_DELETE) == 0) {
            DbNodeData curDbnd = curNode.getDbNodeData();

            if ((curDbnd.getDbFlags() & DbNodeData.DELETED) != 0) {
                return true;
            }
            long parentDbid = curDbnd.getParentDbid();
            // In the root session a computed parent dbid names a delta master directly, so the
            // walk jumps to that master in the cache instead of loading the parent; a missing
            // master is treated as a broken cache and is fatal.
            if (session.isRootSession() && CoreDbid.isComputedDbid(parentDbid)) {
                long masterDbid = CoreDbid.getMasterPartOfComputedDbid(parentDbid);
                curNode = session.findInCache(masterDbid);
                if (curNode == null)
                    throw new CJRuntimeException("Could not find delta master with dbid " + masterDbid + " in " + session);
                continue;
            }

            // only blob/delta children inherit the delete mark from their ancestors
            if ((curDbnd.getAllFlagBits() & HAS_MASTER_BITS) == 0) return false;

            try {
                // Loading the parent may read from the database; a missing parent is an integrity
                // failure, not a "not deleted" answer.
                curNode = session.getNode(parentDbid, true);
            } catch (CoreNotFoundException e) {
                throw new CJRuntimeException("Cannot find parent for dbid " +
                        CoreDbid.toString(getDbid()) + " : " + e.getMessage(), e);
            }
        }

        return true;
    }

    public final boolean getMarkedPreDelete() {
        if ((helperFlags & MARKED_PRE_DELETE) != 0) {
            return true;
        }
        // inherit the mark from the parent
        if (!isRootNode() && ((BaseNode) getParent()).getMarkedPreDelete()) {
            setMarkedPreDelete(true);
            return true;
        }
        return false;
    }


    /**
     * Checks if this node's children list consists of only temporary children.
     *
     * @return boolean
     */
    @Override
    public final boolean getHasTempChildrenOnly() {
        return getFlag(HAS_TEMP_CHILDREN_ONLY) || (helperFlags & ALL_CHILDREN_ARE_TEMP) != 0;
    }


    /**
     * Checks if this node is for xml export only.
     *
     * @return boolean
     */
    @Override
    public final boolean getIsXMLOnlyNode() {
        return (getDbNodeData().getDbFlags() & DbNodeData.IS_XML_ONLY_NODE) != 0;
    }


    /**
     * Sets the sort number.
     *
     * @param val new value to be assigned
     */
    @Override
    public final void setSort(int val) {
        setIntAttribute(SORT, val);
    }

    /**
     * Sets  the HAS_TEMP_CHILDREN_ONLY dbFlag by using <code>setFlag(HAS_TEMP_CHILDREN_ONLY, value)</code>.
     *
     * @param value — value to assign
     */
    public final void setHasTempChildrenOnly(boolean value) {
        setFlag(HAS_TEMP_CHILDREN_ONLY, value);
    }

    /**
     * Sets which client-side tree views this object "belongs" in. A value equal to the
     * tree type clears the attribute.
     *
     * @param val new value to be assigned
     */
    @Override
    public final void setTrees(int val) {
        if (val == getTreeType())
            clearAttribute(TREES);
        else
            setIntAttribute(TREES, val);
    }

    /**
     * Sets the delta override info, and in a non-root session applies the overrides to the
     * cached delta children.
     *
     * @param dInfo      the delta info, can be null
     * @param realMaster the definition master, or null to look it up
     */
    public final void setDeltaInfo(DeltaInfo dInfo, BaseNode realMaster) {
        // Overrides are applied to already cached delta children only in non-root sessions that
        // have loaded children; in every case the info itself is stored at the end.
        if (dInfo != null && !session.isRootSession() && children != null) {
            long realMasterDbid;
            if (realMaster != null) {
                realMasterDbid = realMaster.getDbid();
            } else {
                try {
                    realMaster = (BaseNode) session.findDefNodeForDeltaMaster(this);
                    realMasterDbid = realMaster.getDbid();
                } catch (CoreNotFoundException e) {
                    throw new CoreIntegrityException("Cannot find definition for equipment:", e);
                }
            }
            // The definition's serialized children must be loaded so their computed dbids can be
            // found in the cache below.
            realMaster.getSession().loadSerializedChildren(realMaster);
            TLongObjectIterator it = dInfo.getOverridesMap().iterator();
            while (it.hasNext()) {
                it.advance();
                long dbid = it.key();
                // Each override key is the unique part of a definition child's dbid; combined with
                // the definition master's dbid it gives that child's full computed dbid.
                long oldDefChildDbid = CoreDbid.getComputedDbidFromParts(dbid, realMasterDbid);
                BaseNode defNode = (BaseNode) session.findInCache(oldDefChildDbid);
                if (defNode == null) {
                    // Falls back to the root session cache when this session has not loaded the
                    // definition child.
                    defNode = (BaseNode) CoreDataSession.getRootSession().findInCache(oldDefChildDbid);
                }
                long deltaChildDbid = CoreDbid.getComputedDbidForNewMaster(defNode, this);
                BaseNode deltaChild = (BaseNode) session.findInCache(deltaChildDbid);
                if (deltaChild != null) {
                    // The definition data is cloned before overrides are applied so the shared
                    // definition node is left unchanged.
                    DbNodeData newData = (DbNodeData) defNode.getDbNodeData().clone();
                    newData.applyOverrides((String) it.value());
                    deltaChild.setDbNodeData(newData);
                    // Both active and real data are set to the same object, so the delta child
                    // does not count as modified by this.
                    deltaChild.real = newData;
                }
            }
        }
        deltaInfo = dInfo;
    }

    /**
     * Convenience method for <code>setHelperFlags(NEWLY_CREATED, value)<code/>.
     *
     * @param value boolean Value to set to
     */
    final void setNewlyCreated(boolean value) {
        setHelperFlags(NEWLY_CREATED, value);
    }

    /**
     * Sets whether this node's children list contains all of this node's children.
     *
     * @param value boolean Value to set to
     */
    final void setHasAllChildren(boolean value) {
        setHelperFlags(HAS_ALL_CHILDREN, value);
    }

    /**
     * Marks whether a node is flagged as MarkedForDelete. Children do not get this flag set;
     * the getter climbs up the ancestors instead.
     *
     * @param value boolean
     */
    void setMarkedForDelete(boolean value) {
        setHelperFlags(MARKED_FOR_DELETE, value);
    }


    /**
     * Convenience method for <code>setHelperFlags(MARKED_PRE_DELETE, value)<code/>.
     *
     * @param value boolean
     */
    private void setMarkedPreDelete(boolean value) {
        setHelperFlags(MARKED_PRE_DELETE, value);
    }

    /**
     * Convenience method for <code>setHelperFlags(CHILD_DELETED, value)</code>.
     *
     * @param value  boolean Value to set to
     */
    final void setChildDeleted(boolean value) {
        setHelperFlags(CHILD_DELETED, value);
    }

    /**
     * Convenience method for <code>setHelperFlags(DESCENDANT_MODIFIED, value)</code>.
     *
     * @param value  boolean Value to set to
     */
    final void setDescendantModified(boolean value) {
        setHelperFlags(DESCENDANT_MODIFIED, value);
    }

    /**
     * Convenience method for <code>setHelperFlags(MASTER_NEEDS_PRECOMMIT, value)</code>.
     *
     * @param value  boolean Value to set to
     */
    final void setMasterNeedsPrecommit(boolean value) {
        setHelperFlags(MASTER_NEEDS_PRECOMMIT, value);
    }

    /**
     * Assign the exclusion from XML .
     *
     * @param value true if is_XML_Only
     */
    final void setIsXMLOnlyNode(boolean value) {

        getDbNodeData().setDbFlags(DbNodeData.IS_XML_ONLY_NODE, value);
    }

    /**
     * Assign the IS_UPLOADED attribute.
     *
     * @param val  Value to assign to the flag.
     */
    final void setIsUpload(boolean val) {
        setFlag(IS_UPLOADED, val);
    }

    /**
     * Assign the IS_ABSENT attribute.
     *
     * @param val  Value to assign to the flag.
     */
    public final void setIsAbsent(boolean val) {
        setFlag(IS_ABSENT, val);
    }

    /**
     * Assign whether this writes momentarily instead of "setting".
     *
     * @param val  Value to assign to the flag.
     */
    public final void setIsMomentary(boolean val) {
        setFlag(IS_MOMENTARY, val);
    }

    private boolean isSpecialCase() {
        return getIsNotSub();
    }
    /**
     * Fills in a CmnetAddressInfo (site,gateway,module,program) for this node. Requires that this node
     * be a CMnet device or be in an equipment of a CMnet device.
     *
     * @throws CoreNotFoundException
     */
    @Override
    public final void getSGMP(CmnetAddressInfo addr) throws CoreNotFoundException {

        final short site;
        final short gateway;
        final short module;
        final short program;
        final CoreNode device;
        // Program number 0x0f is used when the node or its equipment is itself in the device-level
        // category; otherwise the equipment's program number is used.
        if (isInCategory(4096)) {
            program = 0x0f;
            device = this;
        } else {
            CoreEquipmentNode equipment = (CoreEquipmentNode) findMyEquipment();
            if (equipment.isInCategory(1048576)) {
                program = 0x0f;
                device = equipment.getParent();
            } else {
                program = (short) equipment.getProgramNumber();
                device = equipment.findMyDevice();
            }
        }
        if (!device.isInCategory(524288)) {
            throw new CoreNotFoundException("Cannot get CMnet information for non CMnet equipment");
        }

        // Only node type 301 takes the module from its MAC address; all others use module 1.
        if (device.getNodeType() != 301) {
            module = 0x0001;
        } else {
            module = (short) device.getIntAttribute(MAC_ADDRESS);
        }

        CoreNode gatewayNode = device.findAncestorOfType((short) 305);
        gateway = (short) gatewayNode.getIntAttribute(MAC_ADDRESS);
        site = (short) gatewayNode.findMySite().getIntAttribute(SITE_NUMBER);

        addr.site = site;
        addr.gateway = gateway;
        addr.module = module;
        addr.program = program;

    }

    /**
     * Get the  IS_UPLOADED attribute.
     *
     * @return <code>true</code> for uploaded or <code>false</code>
     */
    @Override
    public final boolean getIsUploaded() {
        // sub-access nodes defer to their parent unless flagged IS_NOT_SUB
        if (isSubAccess() && !isSpecialCase()) {
            return getParent().getIsUploaded();
        } else {
            return getDbNodeData().getFlag(IS_UPLOADED);
        }
    }

    /**
     * Get the NEEDS_PRE_FRESH attribute.
     *
     * @return <code>true</code> if the flag is set
     */
    @Override
    public final boolean getNeedsPreFresh() {
        if (isSubAccess() && !isSpecialCase()) {
            return getParent().getNeedsPreFresh();
        } else {
            return getDbNodeData().getFlag(NEEDS_PRE_FRESH);
        }
    }

    /**
     * Get the  IS_DOWNLOADED attribute.
     *
     * @return <code>true</code> for downloaded or <code>false</code>
     */
    @Override
    public final boolean getIsDownloaded() {
        if (isSubAccess() && !isSpecialCase()) {
            return getParent().getIsDownloaded();
        } else {
            return getDbNodeData().getFlag(IS_DOWNLOADED);
        }
    }


    /**
     * Get the IS_READ_ONLY attribute.
     *
     * @return <code>true</code>  is this node is read only
     */
    @Override
    public final boolean getIsReadOnly() {
        if (isSubAccess() && !isSpecialCase()) {
            return getParent().getIsReadOnly();
        } else {
            return getDbNodeData().getFlag(IS_READ_ONLY);
        }

    }

    /**
     * Get whether writes are momentary instead of "setting".
     *
     * @return <code>true</code>  is this node writes are momentary instead of setting
     */
    @Override
    public final boolean getIsMomentary() {
        if (isSubAccess() && !isSpecialCase()) {
            return getParent().getIsMomentary();
        } else {
            return getDbNodeData().getFlag(IS_MOMENTARY);
        }
    }

    /**
     * Get the IS_ABSENT attribute.
     *
     * @return <code>true</code> if the flag is set
     */
    @Override
    public final boolean getIsAbsent() {
        return getDbNodeData().getFlag(IS_ABSENT);
    }

    /**
     * Get the IS_VALUE_USER_PRESET attribute.
     *
     * @return <code>true</code> if the flag is set
     */
    @Override
    public final boolean getIsValueUserPreset() {
        return getDbNodeData().getFlag(IS_VALUE_USER_PRESET);
    }

    /**
     * Get the IS_BUBBLE_UP_CHANGE attribute.
     *
     * @return <code>true</code> if the flag is set
     */
    @Override
    public final boolean getBubbleUpChange() {
        return getDbNodeData().getFlag(IS_BUBBLE_UP_CHANGE);
    }

    /**
     * Get the IS_MOUNT_POINT attribute.
     *
     * @return <code>true</code> if the flag is set
     */
    @Override
    public final boolean getIsMountPoint() {
        return getDbNodeData().getFlag(IS_MOUNT_POINT);
    }

    @Override
    public final boolean getIsBlobMaster() {
        return getDbNodeData().getFlag(IS_BLOB_MASTER);
    }

    @Override
    public final boolean getIsBlobChild() {
        return getDbNodeData().getFlag(IS_BLOB_CHILD);
    }

    @Override
    public final boolean getIsDeltaMaster() {
        return getDbNodeData().getFlag(IS_DELTA_MASTER);
    }

    @Override
    public final boolean getIsDeltaChild() {
        return getDbNodeData().getFlag(IS_DELTA_CHILD);
    }

    @Override
    public final boolean getIsDeltaBlobChild() {
        return getDbNodeData().getFlag(IS_DELTA_BLOB_CHILD);
    }

    @Override
    public final boolean getIsTransparent() {
        return getDbNodeData().getFlag(IS_TRANSPARENT);
    }

    @Override
    public final boolean getIsNotSub() {
        return getDbNodeData().getFlag(IS_NOT_SUB);
    }

    @Override
    public final boolean getIsInvisible() {
        return getDbNodeData().getFlag(IS_INVISIBLE);
    }

    @Override
    public final boolean getWriteLast() {
        return getDbNodeData().getFlag(IS_WRITE_LAST);
    }

    @Override
    public final boolean hasSecurity() {
        return getDbNodeData().getFlag(HAS_SECURITY);
    }

    @Override
    public final boolean getIsTreeChangeObserver() {
        return getDbNodeData().getFlag(IS_TREE_CHANGE_OBSERVER);
    }

    @Override
    public final boolean hasSchedule() {
        return getDbNodeData().getFlag(HAS_SCHEDULE);
    }

    /**
     * See if this node has been modified since it was loaded.
     *
     * @return <code>true</code> if the active data is not the real data.
     */
    public final boolean isModified() {
        // Modified means the session replaced the active data with a copy; identity, not content,
        // is compared.
        return getDbNodeData() != real;
    }

    @Override
    public final boolean getHasUserChangedValue() {
        // User-changed state of a sub-access node is kept on its parent, so setting and reading
        // both go up.
        if (isSubAccess())
            return getParent().getHasUserChangedValue();
        return (helperFlags & HAS_USER_CHANGED_VALUE) != 0;
    }

    final void setHasUserChangedValue(boolean value) {
        if (isSubAccess())
            ((BaseNode) getParent()).setHasUserChangedValue(value);
        else
            setHelperFlags(HAS_USER_CHANGED_VALUE, value);
    }

    @Override
    public final void setValueDownloadComplete() {
        setHasUserChangedValue(false);
    }

    @Override
    public boolean hasTempValue() {
        return false;
    }

    public final void downloadNow() {
        session.downloadNow(this);
    }

    @Override
    public final boolean getIsTemporaryNode() {
        if (isRootNode())
            return false;
        return getParent().getHasTempChildrenOnly();
    }

    @Override
    public final boolean hasAttribute(NodeAttribute attr) {
        return getAttribute(attr) != null;
    }

    /**
     * Gets the tree type, from the tree root this node belongs to.
     *
     * @return the tree type
     */
    @Override
    public final int getTreeType() {
        // Only tree roots store TREE_TYPE; every other node asks its parent, the master of a
        // computed dbid, or the parent loaded by dbid.
        if (TreeType.isTreeRoot(this))
            return getDbNodeData().getInt(TREE_TYPE, 0);
        // Node type 1 reports tree type 0 without climbing.
        if (getNodeType() == 1)
            return 0;
        try {
            if (parent != null)
                return parent.getTreeType();
            if (hasMaster())
                return session.getNode(CoreDbid.getMasterPartOfComputedDbid(getDbid()), true).getTreeType();
            return session.getNode(getParentDbid(), true).getTreeType();
        } catch (CoreNotFoundException e) {
            // A missing ancestor of a node pending deletion is reported as a deleted node instead
            // of an integrity fault.
            if (getMarkedForDelete())
                throw new CoreNodeDeletedException("Cannot get tree type of a deleted node", e);
            String msg = "Cannot find expected node: " + e.getMessage();
            CJProduct.logFault(msg, e);
            throw new CoreIntegrityException(msg, e);
        }
    }

    @Override
    public final AccessSpecifier getAccess() {
        return new AccessSpecifierImpl(this, getAttribute(ACCESS, ""));
    }

    @Override
    public final String getAccessString() {
        return getAttribute(ACCESS, "");
    }

    @Override
    public final void setAccess(AccessSpecifier spec) {
        try {
            setAttribute(ACCESS, spec.toString());
        } catch (CJDataValueException ex) {
            String msg = "Cannot set ACCESS to \"" + spec + "\": ";
            if (trace.general) trace.error(msg, ex);
            session.logError(ErrorNumber.INTERNAL_ERROR, msg + ex.getMessage());
        }
    }

    /**
     * Tells if schedules of this node's device need to be downloaded.
     *
     * @throws CoreNotFoundException Thrown if the node does not contain a device.
     */
    public final boolean needScheduleDownload() throws CoreNotFoundException {
        try {
            CoreHWDevice device = (CoreHWDevice) findMyDevice();
            Long dbidObject = device.getDbidObject();

            return DeviceEquipmentStatusList.needScheduleDownload(dbidObject);
        } catch (CoreNotFoundException e) {
            e.addInfo("Ablility to read from the field can only be determined for nodes that are associated with a device. ");
            throw e;
        }
    }

    /**
     * Check if this node's device can be read from the field.
     *
     * @return true if reads are possible
     * @throws CoreNotFoundException Thrown if the node does not contain a device.
     */
    @Override
    public final boolean canReadFromField() throws CoreNotFoundException {
        try {
            CoreHWDevice device = (CoreHWDevice) findMyDevice();
            Long dbidObject = device.getDbidObject();

            return DeviceEquipmentStatusList.canReadFromField(dbidObject);
        } catch (CoreNotFoundException e) {
            e.addInfo("Ablility to read from the field can only be determined for nodes that are associated with a device. ");
            throw e;
        }
    }

    /**
     * Check if this node's device, and its equipment if any, can be written to in the field.
     *
     * @return true if writes are possible
     * @throws CoreNotFoundException when a device cannot be found
     */
    @Override
    public final boolean canWriteToField() throws CoreNotFoundException {
        try {
            // Check the device first
            CoreHWDevice device = (CoreHWDevice) findMyDevice();
            Long dbidObject = device.getDbidObject();
            if (!DeviceEquipmentStatusList.canWriteToField(dbidObject, false)) return false;
            // Nodes in category 4096 are checked against the device alone.
            if (this.isInCategory(4096)) {
                return true;
            }

            CoreEquipmentNode equip = (CoreEquipmentNode) findMyEquipment();
            dbidObject = equip.getDbidObject();
            return DeviceEquipmentStatusList.canWriteToField(dbidObject, equip.getDontSetParstamp());
        } catch (CoreNotFoundException e) {
            e.addInfo("Ablility to write to the field can only be determined for nodes that are associated with a device. ");
            throw e;
        }
    }

    /**
     * Check if parameters of this node's device, and its equipment if any, can be edited.
     *
     * @return true if parameters can be edited
     * @throws CoreNotFoundException Thrown if the node does not contain a device.
     */
    @Override
    public final boolean canEditParameters() throws CoreNotFoundException {
        try {
            CoreHWDevice device = (CoreHWDevice) findMyDevice();
            Long dbidObject = device.getDbidObject();
            if (!DeviceEquipmentStatusList.canEditParameters(dbidObject)) return false;
            if (this.isInCategory(4096)) {
                return true;
            }

            CoreEquipmentNode equip = (CoreEquipmentNode) findMyEquipment();
            dbidObject = equip.getDbidObject();
            return DeviceEquipmentStatusList.canEditParameters(dbidObject);
        } catch (CoreNotFoundException e) {
            e.addInfo("Ablility to edit parameters can only be determined for nodes that are associated with a device. ");
            throw e;
        }
    }


    /**
     * Determines the field status of this node from its device and equipment.
     */
    @Override
    public final FieldStatus getFieldStatus() throws CoreNotFoundException {
        try {
            boolean imAnEquipment = false;
            CoreHWDevice device = (CoreHWDevice) findMyDevice();
            // Status checks run in a fixed order and the first failing one decides the result.
            if (device.isOutOfService()) return FieldStatus.DEVICE_DISABLED;
            FieldStatus status = device.getConnectionStatus();
            if (status != FieldStatus.CONNECTION_GOOD) return status;
            if (!canReadFromField()) return FieldStatus.FIELD_READ_DISABLED;
            if (!canEditParameters()) return FieldStatus.PARAMETER_MISMATCH;


            // Equipment lookup here only chooses between the equipment and device write-disabled
            // status; a failure is traced, not thrown.
            try {
                findMyEquipment();
                imAnEquipment = true;
            } catch (CoreNotFoundException e) {
                if (trace.general) trace.error("Error finding equipment: " + e.toString());
            }
            if (!canWriteToField()) {
                return imAnEquipment ? FieldStatus.EQU_FIELD_WRITE_DISABLED : FieldStatus.DEV_FIELD_WRITE_DISABLED;
            }
            if (needScheduleDownload()) return FieldStatus.FIELD_SCHED_DOWNLOAD;

            return FieldStatus.GOOD;
        } catch (CoreNotFoundException e) {
            e.addInfo("Availablility can only be determined for nodes that are associated with a device. ");
            throw e;
        }
    }


    /**
     * Utility wrapper for java.lang.Integer.parseInt(String) that adds the node name and
     * the failing string to the error.
     *
     * @param s the string representation of the integer
     * @return the int parsed from the string
     * @throws CJRuntimeException wraps any Throwable
     */
    public final int parseInt(String s) throws CJRuntimeException {
        try {
            return Integer.parseInt(s);
        } catch (Throwable t) {
            throw new CJRuntimeException(
                    "Node \"" + this.toString() + "\" cannot parseInt(" + s + ") : " + t.getMessage(), t);
        }
    }

    /**
     * Utility wrapper for java.lang.Float.parseFloat(String) that adds the node name and
     * the failing string to the error.
     *
     * @param s the string representation of a floating point number
     * @return the float parsed from the string
     * @throws CJRuntimeException wraps any Throwable
     */
    public final float parseFloat(String s) throws CJRuntimeException {
        try {
            return Float.parseFloat(s);
        } catch (Throwable t) {
            throw new CJRuntimeException(
                    "Node \"" + this.toString() + "\" cannot parseFloat(" + s + ") : " + t.getMessage(), t);
        }
    }

    /**
     * Utility wrapper for java.lang.Double.parseDouble(String) that adds the node name and
     * the failing string to the error.
     *
     * @param s the string representation of a floating point number
     * @return the double parsed from the string
     * @throws CJRuntimeException wraps any Throwable
     */
    public final double parseDouble(String s) throws CJRuntimeException {
        try {
            return Double.parseDouble(s);
        } catch (Throwable t) {
            throw new CJRuntimeException(
                    "Node \"" + this.toString() + "\" cannot parseDouble(" + s + ") : " + t.getMessage(), t);
        }
    }

    /**
     * Returns a description of the internal state of this node.  For debugging purposes.
     *
     * @return a verbose description
     */
    @Override
    public String toStringMoreVerbose() {
        String lineBreak = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer();

        buf.append("Session id   : ").append(session.getSessionId()).append(lineBreak);
        buf.append("Node Type    : ").append(NodeType.toString(getNodeType())).append(lineBreak);

        buf.append("Children list: ");
        if (children != null) {
            Iterator<? extends BaseNode> it = children.iterator();
            for (boolean hasNext = it.hasNext(); hasNext; ) {
                BaseNode coreNode = it.next();
                buf.append(coreNode.getReferenceName());
                hasNext = it.hasNext();
                if (hasNext) {
                    buf.append(", ");
                }
            }
        } else {
            buf.append("<empty>");
        }
        buf.append(lineBreak);

        buf.append("Helper flags :");
        if ((helperFlags & HAS_ALL_CHILDREN) != 0) buf.append(" HAS_ALL_CHILDREN");
        if ((helperFlags & NEWLY_CREATED) != 0) buf.append(" NEWLY_CREATED");
        if ((helperFlags & MARKED_FOR_DELETE) != 0) buf.append(" MARKED_FOR_DELETE");
        if ((helperFlags & ALL_CHILDREN_ARE_TEMP) != 0) buf.append(" ALL_CHILDREN_ARE_TEMP");
        if ((helperFlags & HAS_USER_CHANGED_VALUE) != 0) buf.append(" HAS_USER_CHANGED_VALUE");
        if ((helperFlags & MARKED_PRE_DELETE) != 0) buf.append(" MARKED_PRE_DELETE");
        if ((helperFlags & CHILD_DELETED) != 0) buf.append(" CHILD_DELETED");
        if ((helperFlags & DESCENDANT_MODIFIED) != 0) buf.append(" DESCENDANT_MODIFIED");
        if ((helperFlags & MASTER_NEEDS_PRECOMMIT) != 0) buf.append(" MASTER_NEEDS_PRECOMMIT");
        buf.append(lineBreak);

        // Any bit outside the nine defined helper flags (mask 0x01FF) indicates corrupt state and
        // is shown in hex.
        if ((helperFlags & (~0x01FF)) != 0) {
            buf.append("WARNING: Unknown bits set in helper flags.  Raw value of helperFlags: 0x");
            String hex = CJIO.padNumToLength(Integer.toHexString(helperFlags).toUpperCase(), 4);
            buf.append(hex).append(lineBreak);
        }

        buf.append("DbNodeData   : ").append((getDbNodeData() == real) ? "active == real" : "active != real");
        buf.append(lineBreak);

        if (getIsDeltaMaster()) {
            buf.append("DeltaInfo    : ").append(deltaInfo == null ? "null" : "not null").append(lineBreak);
        }

        return buf.toString();
    }

    /**
     * Returns the node type and all attributes of this node.  For debugging purposes.
     *
     * @return the string
     */
    @Override
    @SuppressWarnings({"ConstantConditions"})
    public String toStringVerbose() {
        // Wrappers with no data print a placeholder instead of throwing.
        if (getDbNodeData() == null) return "{empty wrapper}";
        StringBuffer buff = new StringBuffer();
        buff.append(NodeType.toString(getNodeType()));
        buff.append(' ');
        List attrs = getDbNodeData().getNodeAttributes();
        int attrSize = attrs.size();
        for (int i = 0; i < attrSize; i++) {
            NodeAttribute na = (NodeAttribute) attrs.get(i);
            if (na.isFlag() && !getDbNodeData().getFlag(na)) continue;
            String val = getDbNodeData().getString(na, null);
            buff.append(na.toString());
            buff.append("=\"");
            // Dbids are printed in their CoreDbid form instead of the raw long.
            if (na == DBID || na == PARENT_DBID) {
                buff.append(CoreDbid.toString(Long.parseLong(val)));
            } else {
                buff.append(val);
            }
            buff.append("\" ");
        }
        String tmp = getValueString();
        if (tmp != null) {
            buff.append("value-string");
            buff.append("=\"");
            buff.append(getValueString());
            buff.append("\" ");
        }
        return buff.toString();
    }

    /**
     * Returns the reference path of this node.
     *
     * @return the reference path
     */
    @Override
    public final String toString() {
        if (isRootNode())
            return "/";
        StringBuffer buf = new StringBuffer(100);
        try {
            // Walks parents through the session rather than the cached parent field, so toString
            // works on nodes whose parent is not yet cached.
            CoreNode myParent = session.getNode(getParentDbid(), true);
            toStringHelper(myParent, buf);
        } catch (CoreNotFoundException e) { // If the parent is not found,
            buf.append("[Node Not Found]/");
        }
        buf.append(getReferenceName());
        return buf.toString();
    }

    private static void toStringHelper(CoreNode node, StringBuffer buf) {
        if (node.isRootNode()) {
            buf.append("/");
        } else {
            CoreDataSession session = node.getSession();
            CoreNode parent;
            try {
                parent = session.getNode(node.getParentDbid(), true);
            } catch (CoreNotFoundException e) {
                buf.append("[Node Not Found]");
                return;
            }
            // A node that is its own parent would recurse forever, so the walk stops with a
            // marker.
            if (parent == node) {
                buf.append("[Recursion]");
                return;
            }
            toStringHelper(parent, buf);
            buf.append(node.getReferenceName());
            buf.append("/");
        }
    }

    @Override
    public CoreNode findMyColor() throws CoreNotFoundException {
        return findMyEquipment().findMyColor();
    }

    @Override
    public CoreNode findMyPrime() throws CoreNotFoundException {
        return findMyEquipment().findMyPrime();
    }

    /*  Searching Methods  */

    @Override
    public CoreNode findMyDevice() throws CoreNotFoundException {

        // Tree type 1 finds the device through the equipment, tree type 2 through the ancestor in
        // category 4096; other trees have none.
        if (getTreeType() == TreeType.GEO)
            return findMyEquipment().findMyDevice();
        else if (getTreeType() == TreeType.NET)
            return findAncestorOfCategory(4096);
        else
            throw new CoreNotFoundException("findMyDevice: can't find device for " + toString());
    }

    @Override
    public CoreNode findMyControlDevice() throws CoreNotFoundException {

        if (getTreeType() == TreeType.GEO)
            return findMyEquipment().findMyControlDevice();
        else if (getTreeType() == TreeType.NET)
            return findMyDevice();
        else
            throw new CoreNotFoundException("findMyDevice: can't find device for " + toString());
    }

    @Override
    public CoreNode findMyDriver() throws CoreNotFoundException {
        return findMyDevice().getChild("driver");
    }

    @Override
    public final CoreNetwork findMyConnectionPoint() throws CoreNotFoundException {
        if (isRootNode()) {
            throw new CoreNotFoundException("Can not get connection point for root node " + toString());
        }

        // A child of a type 105 node is itself the connection point.
        if (getParent().getNodeType() == 105)
            return (CoreNetwork) this;

        CoreNode candidate = this;
        // Outside tree type 2 the search starts from the network found through the device.
        if (candidate.getTreeType() != TreeType.NET)
            candidate = candidate.findMyNetwork();

        while (!candidate.isRootNode()) {
            if (candidate.getParent().getNodeType() == 105)
                return ((CoreNetwork) candidate);
            candidate = candidate.getParent();
        }

        throw new CoreNotFoundException("Cannot find connection point for node " + toString());
    }

    @Override
    public final CoreNode findMyBacnetipNetwork() throws CoreNotFoundException {
        // first see if self is a sub-network and is Bacnet/IP
        if (((this.getCategories() & 0x8000) != 0)
                && (MediaType.fromString(this.getAttribute(MEDIA_TYPE)) == MediaType.BACNET_IP))
            return this;

        // find BACNET/IP ancestor
        BaseNode myDevice = (BaseNode) findMyDevice();
        try {
            return myDevice.getParentByAttribute(MEDIA_TYPE, MediaType.BACNET_IP.toString(), true);
        } catch (CoreNotFoundException e) {
            // look through device's children
            return myDevice.getChildByAttribute(MEDIA_TYPE, MediaType.BACNET_IP.toString(), true);
        }
    }

    private CoreNode getParentByAttribute(NodeAttribute attrib, String value, boolean ignorecase)
            throws CoreNotFoundException {

        // Only the immediate parent is checked, not further ancestors.
        CoreNode parent = this.getParent();
        if (parent.hasAttribute(attrib)) {
            if (ignorecase) {
                if (parent.getAttribute(attrib).equalsIgnoreCase(value))
                    return parent;
            } else {
                if (parent.getAttribute(attrib).equals(value))
                    return parent;
            }
        }
        throw new CoreNotFoundException("Parent node of attribute: " + attrib + " not found.");
    }


    @Override
    public final CoreNode findMyArcnetNetwork() throws CoreNotFoundException {
        // first see if self is a sub-network and is Arcnet
        if (((this.getCategories() & 0x8000) != 0)
                && (MediaType.fromString(this.getAttribute(MEDIA_TYPE)) == MediaType.ARCNET))
            return this;

        // find ARCNET ancestor
        BaseNode myDevice = (BaseNode) findMyDevice();
        try {
            return myDevice.getParentByAttribute(MEDIA_TYPE, MediaType.ARCNET.toString(), true);
        } catch (CoreNotFoundException e) {
            // look through device's children
            return myDevice.getChildByAttribute(MEDIA_TYPE, MediaType.ARCNET.toString(), true);
        }
    }

    @Override
    public final CoreNode findMyEthernetNetwork() throws CoreNotFoundException {
        // first see if self is a sub-network and is Ethernet
        if (((this.getCategories() & 0x8000) != 0)
                && (MediaType.fromString(this.getAttribute(MEDIA_TYPE)) == MediaType.ETHERNET))
            return this;

        // find ETHERNET ancestor
        BaseNode myDevice = (BaseNode) findMyDevice();
        try {
            return myDevice.getParentByAttribute(MEDIA_TYPE, MediaType.ETHERNET.toString(), true);
        } catch (CoreNotFoundException e) {
            // look through device's children
            return myDevice.getChildByAttribute(MEDIA_TYPE, MediaType.ETHERNET.toString(), true);
        }
    }

    @Override
    public final CoreNode findMyMstpNetwork() throws CoreNotFoundException {
        // first see if self is a sub-network and is MS/TP
        if (((this.getCategories() & 0x8000) != 0)
                && (MediaType.fromString(this.getAttribute(MEDIA_TYPE)) == MediaType.MS_TP))
            return this;

        // find MS/TP ancestor
        BaseNode myDevice = (BaseNode) findMyDevice();
        try {
            return myDevice.getParentByAttribute(MEDIA_TYPE, MediaType.MS_TP.toString(), true);
        } catch (CoreNotFoundException e) {
            // look through device's children
            return myDevice.getChildByAttribute(MEDIA_TYPE, MediaType.MS_TP.toString(), true);
        }
    }

    @Override
    public final CoreNode findMyNetwork() throws CoreNotFoundException {
        // if self is a sub-network
        if ((getCategories() & 0x8000) != 0) {
            return this;
        }

        return findMyDevice().getParent();
    }

    @Override
    public CoreNode findMySite() throws CoreNotFoundException {
        // if self is a site
        if (getNodeType() == 105) {
            return this;
        }

        // get network and then its site ancestor
        return findMyNetwork().findAncestorOfType((short) 105);
    }

    @Override
    public CoreNode findMyDefNode() throws CoreNotFoundException {

        CoreNode instanceBase = findAncestorOfCategory(2097152);
        String relPath = this.getRelativePath(instanceBase);
        CoreNode defNode = instanceBase.getCoreNodeAttribute(DEFINITION);
        try {
            return defNode.evalToNode(relPath);
        } catch (CoreExpressionException e) {
            throw new CoreNotFoundException(relPath + " is only in the instance", e);
        }
    }

    @Override
    public CoreNode findMyGcp() throws CoreNotFoundException {

        CoreNode node;
        try {
            node = findAncestorOfCategory(8388608);
        } catch (CoreNotFoundException e) {
            node = findAncestorOfType((short) 200);
        }

        // Definition attributes are followed until a type 200 node is reached; a chain that never
        // reaches one ends with CoreNotFoundException from getCoreNodeAttribute.
        while (node.getNodeType() != 200) {
            node = node.getCoreNodeAttribute(DEFINITION);
        }

        return node;
    }

    @Override
    public CoreNode findMyEquipment() throws CoreNotFoundException {
        CoreNode logicalNode = this;
        try {
            short nodeType = logicalNode.getNodeType();
            // Node types 2, 71 and 3 are resolved through their TARGET attribute before searching
            // for the equipment.
            if (nodeType == 2 || nodeType == 71 || nodeType == 3)
                logicalNode = getCoreNodeAttribute(TARGET);
            logicalNode = logicalNode.findAncestorOfCategory(8388608);
            return logicalNode;
        } catch (CoreNotFoundException ex) {
            throw new CoreNotFoundException("findMyEquipment: couldn't find equipment for "
                    + this.toString() + ": " + ex.getMessage(), ex);
        }


    }

    @Override
    public boolean isInEquipment() {
        // Starts with the parent, so the node itself never counts; reaching a node with parent
        // dbid 0 means no match.
        CoreNode testNode = this;
        do {
            if (testNode.getParentDbid() == 0)
                return false;
            testNode = testNode.getParent();
        } while (!(testNode.isInCategory(8192) ||
                testNode.isInCategory(1048576)));

        return true;
    }

    @Override
    public CoreNode findMyObject() throws CoreNotFoundException {

        return findAncestorOfCategory(16384);
    }

    @Override
    public CoreNode findMyBlockDef() throws CoreNotFoundException {

        // Find the logic info node for the block.
        CoreNode equip = findMyEquipment();
        if (equip.isInCategory(524288)) {
            CoreNode myEq = findMyEquipment();
            CoreNode defNode;
            if (myEq.isInCategory(4194304))
                defNode = myEq;
            else
                defNode = myEq.getCoreNodeAttribute(DEFINITION);
            final CoreNode logicInfo = defNode.getChild(RefName.LOGIC_INFO);

            return logicInfo.getChild("blocks").getChild(getReferenceName()).getCoreNodeAttribute(DEFINITION);
        } else if (hasAttribute(DEFINITION)) {
            return getCoreNodeAttribute(DEFINITION).getParent().getParent();
        }

        // Otherwise look the block up by reference name in the blocks list of the gcp.
        String blockRefName = getReferenceName();

        final CoreNode gcp = findMyGcp();
        final CoreNode blocksList = gcp.getChild("blocks");
        final CoreNode block = blocksList.getChild(blockRefName);
        return block.getCoreNodeAttribute(DEFINITION);
    }

    @Override
    public CoreNode findMyMicroblock() throws CoreNotFoundException {
        CoreNode microblock;
        try {
            final CoreNode equip = findMyEquipment();
            List nodeList = getAncestryToNode(equip);

            Iterator it = nodeList.iterator();
            // Walks down the ancestry list from the equipment: the microblock is the second
            // element for one equipment category, and for the other it is found by name under the
            // legacy node's "ospace" child.
            if (equip.isInCategory(8448)) {
                it.next();
                microblock = (BaseNode) it.next();
            } else if (equip.isInCategory(532480)) {
                it.next();
                BaseNode legacyfbNode = (BaseNode) it.next();
                it.next(); // ospace
                microblock = (BaseNode) it.next();
                String mbname = microblock.getReferenceName();
                microblock = legacyfbNode.getChild("ospace").getChild(mbname);
            } else
                throw new CoreNotFoundException("Unknown equipment type");
        } catch (CoreNotFoundException e) {
            throw new CoreNotFoundException("Node is not under a microblock", e);
        } catch (NoSuchElementException e) {
            // The node is the microblock itself or above it.
            throw new CoreNotFoundException("Node is not under a microblock", e);
        }
        return microblock;
    }

    /**
     * Finds the nearest ancestor (starting with this node) that has all of the given category bits set.
     *
     * @param cats the desired categories as a bit mask
     * @return the ancestor
     * @throws CoreNotFoundException if no ancestor uptil root node
     */
    @Override
    public final CoreNode findAncestorOfCategory(int cats) throws CoreNotFoundException {
        CoreNode node = this;
        // All requested bits must be set; a mask of 0 matches this node at once.
        while ((node.getCategories() & cats) != cats) {
            if (node.getParentDbid() == 0)
                throw new CoreNotFoundException("no ancestor with category bits " + cats);

            node = node.getParent();
        }
        return node;
    }

    /**
     * Finds the nearest ancestor (starting with this node) that has all bits of any one of the
     * given category masks set.
     *
     * @param cats the desired category masks
     * @return the ancestor
     * @throws CoreNotFoundException if no ancestor uptil root node
     */
    @Override
    public final CoreNode findAncestorOfCategories(int[] cats) throws CoreNotFoundException {
        CoreNode node = this;

        loop:
        while (true) {
            for (int i = 0; i < cats.length; i++) {
                int catMask = cats[i];
                // A node matches when it has every bit of any one mask; an empty array never
                // matches and ends at the root with CoreNotFoundException.
                if ((node.getCategories() & catMask) == catMask) break loop;
            }
            if (node.getParentDbid() == 0)
                throw new CoreNotFoundException("no ancestor with category bits " + Arrays.toString(cats));
            node = node.getParent();
        }
        return node;
    }

    /**
     * Finds an ancestor node of the given type. The search begins with this node.
     *
     * @param type  one of the type constants from NodeType that is checked
     * @return  the first ancestor node with this type
     * @throws CoreNotFoundException  if no ancestor uptill root node
     */
    @Override
    public final CoreNode findAncestorOfType(short type) throws CoreNotFoundException {
        CoreNode node = this;
        while (node.getNodeType() != type) {
            if (node.getParentDbid() == 0)
                throw new CoreNotFoundException("no ancestor of type " + NodeType.toString(type) + "(" + type + ")");

            node = node.getParent();
        }
        return node;
    }

    /**
     * Finds an ancestor node of any of the given types. The search begins with this node.
     *
     * @param types  array of types looked for
     * @return  the first ancestor node with any of the types given
     * @throws CoreNotFoundException  if no ancestor uptill root node
     */
    @Override
    public final CoreNode findAncestorOfType(short[] types) throws CoreNotFoundException {
        CoreNode node = this;

        loop:
        while (true) {
            for (int i = 0; i < types.length; i++) {
                if (node.getNodeType() == types[i]) break loop;
            }
            if (node.getParentDbid() == 0) {
                StringBuffer msg = new StringBuffer();
                msg.append("no ancestor of types ");
                for (int i = 0; i < types.length; i++) {
                    msg.append(NodeType.toString(types[i]));
                    msg.append("(");
                    msg.append(types[i]);
                    msg.append(") ");
                }
                throw new CoreNotFoundException(msg.toString());
            }
            node = node.getParent();
        }
        return node;
    }

    /**
     * Finds  the node in its definition tree if possible.
     *
     * @return the definition node to which this refers
     * @throws CoreNotFoundException thrown if no such node
     */
    @Override
    public final CoreNode findMeInDefinition() throws CoreNotFoundException {
        try {
            CoreNode equipment = findMyEquipment();
            CoreNode definition = equipment.getCoreNodeAttribute(DEFINITION);

            return definition.evalToNode(getRelativePath(equipment));
        } catch (CoreExpressionException e) {
            if (trace.general) trace.error("Expression error while finding definition of node: " + this, e);
            throw new CoreNotFoundException("No definition found for " + this);
        }
    }


    /*  Children Methods */

    /**
     * Gets the children nodes according to the session filters.
     *
     * @return the List of children nodes
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public final List<CoreNode> getChildren() {
        if (hasChildren()) {
            return session.getChildren(this);
        } else {
            return new ArrayList<CoreNode>(0);
        }
    }

    /**
     * Gets the child nodes, bypassing data session filters.
     *
     * @return the List of children nodes
     */
    @Override
    public final List getUnfilteredChildren() {
        if (hasChildren()) {
            return session.getUnfilteredChildren(this);
        } else {
            return new ArrayList<CoreNode>(0);
        }
    }

    /**
     * Returns the children of this node, sorted.
     *
     * @return a sorted List of children nodes
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public final List getSortedChildren() {
        if (hasChildren()) {
            return sort(session.getChildren(this));
        } else {
            return new ArrayList<CoreNode>(0);
        }
    }

    /**
     * Returns the children of this node, sorted for presentation.
     *
     * @return a sorted list of children
     */
    @Override
    public final List getChildrenSortedForPresentation() {
        if (hasChildren()) {
            return sortForPresentation(session.getChildren(this));
        } else {
            return new ArrayList<CoreNode>(0);
        }
    }

    /**
     * Convenience method for calling <code>getChildrenByType(new short[]{nodeType})</code>.
     *
     * @param nodeType the NodeType constant to test for
     * @return the List of children nodes matching the node type
     */
    @Override
    public final List getChildrenByType(short nodeType) {
        return getChildrenByType(new short[]{nodeType});
    }

    /**
     * @param na   attribute to be used in the getting a list of children.
     * @param value  attribute value
     * @param ignoreCase  true to ignore the case of the value
     * @return the list of children matching attribute
     */
    @Override
    public List<CoreNode> getChildrenByAttribute(NodeAttribute na, String value, boolean ignoreCase) {
        return filterByAttribute(getChildren(), na, value, ignoreCase);
    }

    /**
     * Gets the  children nodes identified by an array of NodeType.
     *
     * @param nodeTypes list of types to test for
     * @return the List of children nodes matching the node types
     */
    @Override
    public final List getChildrenByType(short[] nodeTypes) {
        if (hasChildren()) {
            // Type and category filters use loadChildren, which bypasses the session filters used
            // by getChildren.
            return filterChildrenByType(session.loadChildren(this), nodeTypes);
        } else {
            return new ArrayList<CoreNode>(0);
        }
    }

    /**
     * Gets the children that have all of the given category bits set.
     *
     * @param categories the category mask
     * @return the List of children nodes
     */
    @Override
    public final List getChildrenByCategory(int categories) {
        return getChildrenByCategory(categories, false);
    }

    /**
     * Gets the children that have all (or, if <code>orCategories</code>, any) of the given category bits set.
     *
     * @param categories the category mask
     * @param orCategories indicates whether this is an OR condition versus the default AND condition
     * @return the List of children nodes
     */
    @Override
    public final List getChildrenByCategory(int categories, boolean orCategories) {
        if (hasChildren()) {
            return filterChildrenByCategory(session.loadChildren(this), categories, orCategories);
        } else {
            return new ArrayList<CoreNode>(0);
        }
    }

    /**
     * Tells if a node is categorized, as determined by having all of the same bits
     * set as the parameter.
     *
     * @param categories -- category mask to test for inclusion in categories mask
     * @return boolean true if the masks match (at least in all of the same bits)
     */
    @Override
    public final boolean isInCategory(int categories) {
        return ((getCategories() & categories) == categories);
    }

    /**
     * Gets the display path in the user's locale.
     *
     * @return the display path
     */
    @Override
    public final String getDisplayPath() {
        return getDisplayPath(session.getOperator().getUserLocale());
    }

    /**
     * Gets the display path of the given depth.
     *
     * @param pathDepth the number of levels to include
     * @return the display path
     */
    @Override
    public final String getDisplayPath(int pathDepth) {
        StringBuffer buf = new StringBuffer(100);
        getDisplayPathHelper(this, pathDepth, session.getOperator().getUserLocale(), buf);
        return buf.toString();
    }

    @Override
    public final String getDisplayPath(Locale desiredLocale) {
        int pathDepth = session.getDisplayDepth();
        StringBuffer buf = new StringBuffer(100);
        getDisplayPathHelper(this, pathDepth, desiredLocale, buf);
        return buf.toString();
    }

    private static void getDisplayPathHelper(BaseNode node, int pathDepth, Locale desiredLocale, StringBuffer buf) {
        // Blob and delta children do not use up depth, so a master tree shows the same number of
        // outer levels as a plain one.
        if (!node.hasMaster()) pathDepth--;
        // Tree roots and the root node stop recursion, so they are the topmost name shown.
        boolean recurse = pathDepth > 0 && !node.isRootNode() && !TreeType.isTreeRoot(node);
        if (recurse) {
            getDisplayPathHelper((BaseNode) node.getParent(), pathDepth, desiredLocale, buf);
        }
        // Falls back to the reference name when no display name exists in any language.
        String name = node.getAttributeHelper(DISPLAY_NAME, desiredLocale);
        if (name == null) name = node.getReferenceName();
        if (recurse) buf.append(" / ");
        buf.append(name);
    }

    /**
     * Returns a List of the nodes from the given ancestor (or the root if it is not reached) down to this node.
     * The first element of the list is the farthest ancestor, the last element is <code>this</code>
     *
     * @param ancestor  the ancestor to stop at, or null
     * @return a List of all ancestors in path
     */
    @Override
    public final List getAncestryToNode(CoreNode ancestor) {
        List<CoreNode> path = new ArrayList<CoreNode>();
        CoreNode node = this;
        // Insertion at index 0 keeps the farthest ancestor first; a null or unreached ancestor
        // yields the path from the root.
        path.add(0, node);
        while ((node != ancestor) && !node.isRootNode()) {
            node = node.getParent();
            path.add(0, node);
        }
        return path;
    }

    /**
     * Returns the path of this node, starting at the nearest global reference name.
     *
     * @return the path
     */
    @Override
    public final String getPath() {
        return getRelativePath(null, true);
    }

    /**
     * Returns the absolute path, ignoring global references.
     *
     * @return the absolute path
     */
    @Override
    public final String getLongPath() {
        return getRelativePath(null, false);
    }

    @Override
    public final String getRelativePath(CoreNode ancestor) {
        return getRelativePath(ancestor, true);
    }

    private final String getRelativePath(CoreNode ancestor, boolean stopAtGlobalRef) {

        if (isRootNode())
            return "/"; // always return "/" for root node

        String refName = this.getReferenceName();
        // A global reference name is a complete path by itself, so the parent path is omitted.
        if (stopAtGlobalRef && RefName.isGlobal(refName))
            return refName;

        StringBuffer buf = new StringBuffer(100);
        getRelativePathHelper(getParent(), ancestor, buf, stopAtGlobalRef);
        buf.append(refName);
        return buf.toString();
    }

    private static void getRelativePathHelper(CoreNode node, CoreNode ancestor, StringBuffer buf, boolean stopAtGlobalRef) {
        if (node.isRootNode()) {
            buf.append("/");
        } else if (ancestor != null && node.getDbid() == ancestor.getDbid()) {
            // reached the ancestor, stop here
        } else {
            String refName = node.getReferenceName();
            // The climb stops at a global reference name, which is written as the start of the
            // path.
            if (!stopAtGlobalRef || !RefName.isGlobal(refName)) {
                getRelativePathHelper(node.getParent(), ancestor, buf, stopAtGlobalRef);
            }
            buf.append(refName);
            buf.append("/");
        }
    }

    /**
     * Builds a path from the given node to this node, going up with "~parent" steps and then down.
     *
     * @param node the node to start from
     * @return  the path
     */
    @Override
    public final String getRelativePathUsingParent(CoreNode node) {

        if (node.getSession() != session) {
            throw new IllegalArgumentException(
                    "The given node must be in the same data session as \"this\"");
        }

        if (node == this)
            return "";

        List ancestors = getAncestryToNode(session.getRoot());

        CoreNode target = node;
        int depth = 0;
        // Climbs from the given node until it meets an ancestor of this node; types 5 and 66 end
        // the climb because they are treated as tree tops.
        while (!ancestors.contains(target)) {
            short type = target.getNodeType();
            if (type == 5 || type == 66) {
                throw new IllegalArgumentException(
                        "Cannot find relative paths between nodes in different trees");
            }
            target = target.getParent();
            depth++;
        }

        String relPath = null;
        // When the common ancestor is this node itself only "~parent" steps are needed; for
        // example depth 2 gives "~parent/~parent".
        if (target != this) {
            relPath = this.getRelativePath(target);
            // A global path from the common ancestor is usable as is, without "~parent" steps.
            if (RefName.isGlobal(relPath)) {
                return relPath;
            }
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < depth; i++) {
            buf.append("~parent/");
        }
        if (relPath != null && relPath.length() > 0) {
            buf.append(relPath);
        } else {
            // No downward part follows, so the trailing slash of the last "~parent/" is removed.
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();

    }

    /**
     * Called on a newly cloned node, so that the link attributes of the clone get re-set and translated.
     */
    protected void cloned() {
        List linkAttrs = LinkTable.getLinkAttributes(this);
        if (linkAttrs != null) {
            Iterator it = linkAttrs.iterator();
            while (it.hasNext()) {
                NodeAttribute linkAttr = (NodeAttribute) it.next();
                try {
                    String value = getAttribute(linkAttr);   // original value
                    if (value != null) {
                        // The raw value is cleared first so the following set sees a change and
                        // the link table records it as a new link.
                        getDbNodeData().setString(linkAttr, null);

                        // Option bits 10 (8 and 2) are passed for VALUE; bit 8 skips the parameter
                        // stamp bump in setValueStringHelper.
                        if (linkAttr == VALUE)
                            setValueString(value, 10);
                        else
                            setAttribute(linkAttr, value); // modify, set, re-translate links
                    }
                } catch (CJDataValueException e) {
                    session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, e.getMessage());
                }
            }
        }
    }

    /**
     * Called on a newly cloned tree. Does nothing by default.
     */
    protected void treeCloned() {
    }

    /**
     * Finds the counterpart of this node in the tree identified by treeBit.
     *
     * @param treeBit the bit corresponding to the tree to be found
     * @return the found node
     * @throws CoreNotFoundException if not found
     */
    @Override
    public final CoreNode findInTree(int treeBit) throws CoreNotFoundException {
        // Link-type nodes (types 3, 2 and 71) that are not in the tree look the tree up from their
        // target.
        if ((getTrees() & treeBit) == 0) {
            // link-type nodes defer to their target
            if ((getNodeType() == 3) ||
                    (getNodeType() == 2) ||
                    (getNodeType() == 71)) {
                try {
                    return getCoreNodeAttribute(TARGET).findInTree(treeBit);
                } catch (CoreNotFoundException e) {
                    throw new CoreNotFoundException(this.toString() + " is not in tree " + treeBit, e);
                }
            } else
                throw new CoreNotFoundException(this.toString() + " is not in tree " + treeBit);
        }
        return session.findInTree(this, treeBit);
    }

    /**
     * Tells if the node is in the tree identified by treeBit.
     *
     * @param treeBit — the bit corresponding to the tree
     * @return boolean if yes
     */
    @Override
    public final boolean isInTree(int treeBit) {
        return ((getTrees() & treeBit) != 0);
    }

    /**
     * Tells if this node, or the nearest ancestor of a discoverable type, has been scanned.
     */
    @Override
    public final boolean isDiscovered() {
        short nodeType = this.getNodeType();
        // The LAST_SCAN attribute of the nearest discoverable ancestor decides; reaching the root
        // without one gives false.
        if ((nodeType == 105) || (nodeType == 202) ||
                isInCategory(4352) || isInCategory(16640))
            return hasAttribute(LAST_SCAN);
        else if (isRootNode())
            return false;
        else
            return getParent().isDiscovered();
    }

    /**
     * Tells if this node has children.
     *
     * @return <code>true</code>if there are children
     */
    @Override
    public final boolean hasChildren() {
        // Mount points and nodes whose children are all temporary count as having children even
        // without the HAS_CHILDREN flag.
        return getDbNodeData().getFlag(HAS_CHILDREN) || getDbNodeData().getFlag(IS_MOUNT_POINT) ||
                ((helperFlags & ALL_CHILDREN_ARE_TEMP) != 0);
    }

    /**
     * Check if the children categories contain these categories. Does not actually test the children.
     *
     * @param cats  category mask
     * @return boolean if set by children
     */
    @Override
    public final boolean hasChildrenOfCategory(int cats) {
        // Uses the cached mask only, which can be stale or 0 if never set.
        return ((getChildrenCats() & cats) == cats);
    }

    /**
     * Check if there are any children of a given type.
     *
     * @param nodeType  the type to be found
     * @return  true if the node has a child of the specified node type
     */
    @Override
    public final boolean hasChildrenOfType(short nodeType) {
        if (!hasChildren()) {
            return false;
        }
        return (filterChildrenByType(session.loadChildren(this), new short[]{nodeType}).size() != 0);
    }

    /**
     * Check view privileges for this node.
     *
     * @return the Has View Privileges for this node
     */
    @Override
    public final boolean hasViewPriv() {

        short type = getNodeType();
        if ((type == 66) ||
                (type == 67))
            return true;
        else
            return hasPriv(PRIV_VIEW);

    }

    /**
     * Check edit privileges for this node.
     *
     * @return the Has Edit Privileges for this node
     */
    @Override
    public final boolean hasEditPriv() {
        // Type 31 nodes also need schedule-group permission, and their TOOLS_LOCKED attribute is
        // not checked.
        if (getNodeType() == 31) {
            return (hasPriv(PRIV_EDIT) && ScheduleUtility.canModifySchedGroup(this, null));
        } else if (hasAttribute(TOOLS_LOCKED)) {
            return false;
        }

        return hasPriv(PRIV_EDIT);
    }

    /**
     * Check edit privileges for an attribute of this node.
     *
     * @param attr -- the attribute to test
     * @return boolean
     */
    @Override
    public final boolean hasEditPriv(NodeAttribute attr) {
        // A null attribute is treated as VALUE.
        if (attr == null) attr = VALUE;
        if (attr == DISPLAY_NAME || attr.getBaseAttribute() == DISPLAY_NAME) {
            short nodeType = getNodeType();

            if ((nodeType == 9) ||
                    (nodeType == 67) ||
                    (nodeType == 68))
                return session.getOperator().hasLocationPriv(this, PrivilegeSet.EDIT_AREA_NAME);
            else if (isInCategory(8192))
                return session.getOperator().hasLocationPriv(this, PrivilegeSet.EDIT_EQUIPMENT_NAME);
        } else if (attr == DISABLED && isInCategory(4096)) {
            return session.getOperator().hasLocationPriv(this, PrivilegeSet.FUNC_ENGINEER_SYSTEM);
        }

        return hasEditPriv();
    }

    /**
     * Check if a user has specific locations priveleges.
     *
     * @param privilege the privilege to test for
     * @return boolean user has privileges
     */
    @Override
    public final boolean hasFuncPriv(int privilege) {
        return session.getOperator().hasLocationPriv(this, privilege);
    }

    /**
     * @return the function privilege which must be held to interact with this node.
     */
    @Override
    public final int getPrivilegeRequired(NodeAttribute attr) {
        CoreNode testNode = this;
        do {
            // An invisible node or ancestor hides the node: -1 here, and no privilege in hasPriv.
            if (testNode.getIsInvisible()) {
                return -1;
            }
            if (testNode.hasAttribute(attr)) {
                int privNum = testNode.getIntAttribute(attr);
                // A privilege number of 0 means not set at this level, so the search continues
                // upward.
                if (privNum != PrivilegeSet.INHERIT) {
                    return privNum;
                }
            }
            if (testNode.getParentDbid() == 0) return 0;
            testNode = testNode.getParent();
        } while (true);
    }

    private boolean hasPriv(NodeAttribute attr) {
        // Walk up looking for the privilege number required to interact with this node.
        CoreNode testNode = this;
        do {
            if (testNode.getIsInvisible()) {
                return false;
            }
            if (testNode.hasAttribute(attr)) {
                int privNum = testNode.getIntAttribute(attr);
                if (privNum != PrivilegeSet.INHERIT) {
                    return hasFuncPriv(privNum);
                }
            }
            if (testNode.getParentDbid() == 0) {
                // With no privilege set anywhere, viewing is allowed and every other privilege is
                // refused.
                return attr == PRIV_VIEW;
            }
            testNode = testNode.getParent();
        } while (true);
    }

    /**
     * Moves this node to a new parent node.
     *
     * @throws CoreIllegalOperationException
     *          when moving a blob/delta child out of its tree, to a different tree, or below itself
     */
    @Override
    public void setParent(CoreNode newParent) throws CoreIllegalOperationException {
        session.checkHealth();
        // A computed dbid marks a blob or delta child: it may move only to a parent whose dbid has
        // the same master part, or to the master itself.
        if (CoreDbid.isComputedDbid(getDbid())) {
            if (newParent.getIsBlobMaster() || newParent.getIsDeltaMaster()) {
                if (CoreDbid.getMasterPartOfComputedDbid(getDbid()) != newParent.getDbid()) {
                    throw new CoreIllegalOperationException("blob/delta children cannot be moved outside the blob/delta tree");
                }
            } else {
                if (CoreDbid.isComputedDbid(newParent.getDbid())) {
                    if (CoreDbid.getMasterPartOfComputedDbid(getDbid()) !=
                            CoreDbid.getMasterPartOfComputedDbid(newParent.getDbid())) {
                        throw new CoreIllegalOperationException("blob/delta children cannot be moved outside the blob/delta tree");
                    }
                } else {
                    throw new CoreIllegalOperationException("blob/delta children cannot be moved outside the blob/delta tree");
                }
            }
        }

        int myTreeType = getTreeType();
        // Moves across trees are refused; both sides are compared by their tree type, which is
        // inherited from the tree root.
        if (newParent.getTreeType() != myTreeType) {
            throw new CoreIllegalOperationException("no tree hopping allowed");
        }

        // Refuses making a node its own parent or moving it below one of its descendants, which
        // would create a cycle.
        if ((getDbid() == newParent.getDbid()) || isAncestorOf(newParent)) {
            // don't allow cycles
            String msg = "Cannot set \"" + newParent + "\" as the parent of \"" + toString() + "\"";
            if (trace.on) trace.error(msg);
            throw new CoreIllegalOperationException(msg);
        }

        // Called for its side effect of filling the cached parent field, which the following lines
        // use directly.
        getParent();
        // The old path must be taken before PARENT_DBID changes, because it is what existing links
        // still point at.
        String oldPath = getPath();
        // Both the old and the new parent are locked before any data changes, so a lock failure
        // leaves the tree untouched.
        parent.acquireLock();    // must lock both parents.
        ((BaseNode) newParent).acquireLock();

        // The session must be told of the change before the data is written so the original data
        // is preserved as the real copy.
        session.modifyCoreNode(this, PARENT_DBID);
        session.addToDirtyDataList(parent, CHILD, false);
        session.addToDirtyDataList(newParent, CHILD, false);
        getDbNodeData().setLong(PARENT_DBID, newParent.getDbid());
        parent.removeFromListOfChildren(this);
        // Old parent's children cats are rebuilt from the remaining children, while the new parent
        // only needs this node's categories ORed in.
        parent.refreshChildrenCats();
        parent = (BaseNode) newParent;
        parent.addToListOfChildren(this);
        if (parent.hasChildrenCats()) {
            parent.setChildrenCats(parent.getChildrenCats() | getCategories());
        }

        // Global reference names do not depend on the parent, and tree type 0 nodes are skipped,
        // so links need no rewrite in those cases.
        if (!RefName.isGlobal(getReferenceName()) && myTreeType != 0) {
            // the path changed, so fix up links pointing to the old path
            try {
                session.linkTable.updateAllLinks(oldPath, getPath(), true);
            } catch (Exception e) {
                if (trace.general) trace.error("Exception changing reference name!  ", e);
                throw new CJRuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Adds this node to the client side trees given by treeBit.
     *
     * @param treeBit - the bit corresponding to the tree
     */
    @Override
    public final void addToTrees(int treeBit) {
        if (getTreeType() == 0) {
            return;
        }

        // Bits 0x4 and 0x8 are never added through this method; for example treeBit 0xF adds only
        // 0x3.
        treeBit &= ~0xc;
        if (treeBit == 0) {
            return;
        }
        setTrees(getTrees() | treeBit);
    }

    /**
     * Removes this node from the client side trees given by treeBit.
     *
     * @param treeBit — the bit corresponding to the tree
     */
    @Override
    public final void removeFromTrees(int treeBit) {
        if (getTreeType() == 0) {
            return;
        }
        setTrees(getTrees() & ~treeBit);
    }

    /**
     * Deletes the children with the given reference names.
     *
     * @param refNameList  list of reference names that point to the intended nodes
     */
    @Override
    public final void removeFromNode(List<String> refNameList) throws CoreDatabaseException {
        CoreNode child;
        int size = refNameList.size();
        for (int i = 0; i < size; i++) {
            String refName = refNameList.get(i);
            child = getChild(refName);
            child.delete();
        }
    }

    /**
     * Refresh the "cached" children cats by collecting over all the children.
     */
    public final void refreshChildrenCats() {
        refreshChildrenCats(true);
    }

    /**
     * Refresh the "cached" children cats by collecting over all the children.
     *
     * @param createTransaction -- tells whether to set the value through the session, or to
     *                          just set it directly on the data.
     */
    final void refreshChildrenCats(boolean createTransaction) {
        if (!hasChildrenCats()) {
            return;
        }
        List v = getChildren();
        int cats = 0;
        // Children cats are the OR of all child categories; with no children the result is 0.
        for (int i = v.size() - 1; i >= 0; i--) {
            BaseNode child = (BaseNode) v.get(i);
            cats |= child.getCategories();
        }
        // Without a transaction the data is changed directly, bypassing session change tracking.
        if (createTransaction)
            setChildrenCats(cats);
        else
            getDbNodeData().setInt(CHILDREN_CATS, cats);
    }

    /*
    * Navigation Methods
    * These methods do an evaluation and return node data based on the results.
    */

    /**
     * Evaluates an expression relative to this node.
     *
     * @param exp an query path or expression to be evaluated
     * @return  the value reached by the expression, or null if it cannot be evaluated
     * @throws CoreExpressionException if the node path is malformed or refers to a non-existent node
     */
    @Override
    public final String eval(String exp) throws CoreExpressionException {
        session.checkHealth();
        ExpInfo expInfo = evalToExpInfo(exp);
        try {
            return eval(expInfo, false, false);
        } catch (CoreExpressionException ex) {
            throw ex;
        } catch (CJException e) {
            return null;
        }
    }

    /**
     * Evaluates an expression relative to this node, waiting for the value.
     *
     * @param exp an query path or expression to be evaluated
     * @return the value reached by the expression
     * @throws com.callazo.green.common.CJException
     */
    @Override
    public final String evalAndWait(String exp) throws CJException {
        session.checkHealth();
        return eval(evalToExpInfo(exp), true, false);
    }

    /**
     * Evaluates an expression relative to this node, returning the display form of the value.
     *
     * @param exp the path expression
     * @param wait <code>true</code> to wait for the value
     * @return the display value
     * @throws CJException
     */
    @Override
    public final String evalToDisplayValueString(String exp, boolean wait) throws CJException {
        session.checkHealth();
        return eval(evalToExpInfo(exp), wait, true);
    }

    /**
     * Evaluates an expression relative to this node and sets what it refers to.
     *
     * @param exp query path or attribute name
     * @param val the new value
     * @return the old value
     * @throws CoreExpressionException or CJDataValueException
     */
    @Override
    public final String evalAndSet(String exp, String val) throws CoreExpressionException, CJDataValueException {
        session.checkHealth();
        return evalToExpInfo(exp).set(val);
    }

    /**
     * Evaluates an expression that must refer to a node.
     *
     * @param exp query path
     * @return the matching core node
     * @throws CoreExpressionException
     */
    @Override
    public final CoreNode evalToNode(String exp) throws CoreExpressionException {
        session.checkHealth();
        // A dot after the first character names an attribute, which cannot evaluate to a node; "."
        // alone still means this node.
        if ((exp.indexOf('.') >= 0) && (exp.length() > 1))
            throw new CoreExpressionSyntaxException("wrong query type for \"" + exp + "\" on " + this);
        ExpInfo expInfo = evalToExpInfo(exp);
        return expInfo.node;
    }

    /**
     * Evaluates a path expression segment by segment, stopping at the first equipment node.
     *
     * @param gqlExpr a path expression
     * @param badPaths a set of partial paths known to fail, or null
     * @return  a matching node
     * @throws CoreNotFoundException
     */
    @Override
    public CoreNode evalToNodeStopAtEquipment(String gqlExpr, Set badPaths) throws CoreNotFoundException {

        CoreNode node = this;
        int endIdx, beginIdx = 0;

        if (gqlExpr.startsWith("/")) {
            node = session.getRoot();
            beginIdx = 1;
        }

        for (;;) {
            endIdx = gqlExpr.indexOf('/', beginIdx);
            if (endIdx == -1)  // last part of string
                endIdx = gqlExpr.length();
            String currPath = gqlExpr.substring(0, endIdx);
            if ((badPaths != null) && (badPaths.contains(currPath)))
                throw new CoreNotFoundException(currPath + " is an invalid path");

            String refName = gqlExpr.substring(beginIdx, endIdx);
            try {
                node = node.getChild(refName);
            } catch (CoreNotFoundException e) {
                if (badPaths != null)
                    badPaths.add(currPath);  // partial path that fails
                throw e;
            }

            // Evaluation stops at the first node in this category, leaving the rest of the path
            // unused.
            if (node.isInCategory(67108864) || (endIdx == gqlExpr.length()))
                return node;
            beginIdx = ++endIdx;
        }
    }

    /**
     * Evaluates an expression and returns the children of the node it refers to.
     *
     * @param exp -- the expression to evaluate
     * @return the List of CoreNode
     * @throws CoreExpressionException
     */
    @Override
    public final List evalToNodes(String exp) throws CoreExpressionException {
        session.checkHealth();
        if ((exp.indexOf('.') >= 0) && (exp.length() > 1))
            throw new CoreExpressionSyntaxException("wrong query type for \"" + exp + "\" on " + this);

        if (exp.equals("") || exp.equals("."))
            exp = "*";
        if (!exp.endsWith("*"))
            exp = exp + "/*";
        ExpInfo expInfo = evalToExpInfo(exp);
        return expInfo.node.getChildren();
    }

    /**
     * Parses an expression into the node and the attribute or method it refers to.
     *
     * @param exp -- expression path to evaluate
     * @return an expression object from path evaluation
     * @throws CoreExpressionException if the expression is invalid
     */
    @Override
    public final ExpInfo evalToExpInfo(String exp) throws CoreExpressionException {

        try {
            CoreNode node = this;
            ExpInfo expInfo = new BaseExpInfo();
            int offset = 0;
            expInfo.exp = exp;
            if (exp.equals("") || exp.equals(".")) {
                expInfo.node = this;
                return expInfo;
            }
            if (exp.equals("/")) {
                expInfo.node = session.getRoot();
                return expInfo;
            }
            if (exp.charAt(0) == '/') {
                node = session.getRoot();
                offset++;
            } else if (exp.charAt(0) == '$') {
                int separator = exp.indexOf('/');
                String identifier;
                if (separator < 0) {
                    separator = exp.indexOf('.');
                    if (separator < 0) {
                        identifier = exp;
                        // An alias with neither "/" nor "." is the whole expression, and offset -1
                        // signals that the alias node itself is the result.
                        offset = -1;
                    } else {
                        identifier = exp.substring(0, separator);
                        offset = separator;
                    }
                } else {
                    identifier = exp.substring(0, separator);
                    // Offset skips past the separator; for a "." separator the dot is kept so the
                    // loop reads an empty node name followed by an attribute.
                    offset = separator + 1;
                }
                if (identifier.equalsIgnoreCase("$geo"))
                    node = session.getRoot().getChild("trees").getChild("geographic");
                else if (identifier.equalsIgnoreCase("$sys"))
                    node = session.getSystemLocation();
                else if (identifier.equalsIgnoreCase("$net"))
                    node = session.getRoot().getChild("trees").getChild("network");
                else if (identifier.equalsIgnoreCase("$grp"))
                    node = session.getRoot().getChild("trees").getChild("groups");
                else if (identifier.equalsIgnoreCase("$cfg"))
                    node = session.getRoot().getChild("trees").getChild("config");
                else if (identifier.equalsIgnoreCase("$dc"))
                    node = session.getRoot().getChild("defs").getChild("cbs");
                else if (identifier.equalsIgnoreCase("$dcc"))
                    node = session.getRoot().getChild("defs").getChild("cbs").getChild("common");
                else if (identifier.equalsIgnoreCase("$dcmb"))
                    node = session.getRoot().getChild("defs").getChild("cbs").getChild("modeled").getChild("bacnet");
                else if (identifier.equalsIgnoreCase("$dcmbc"))
                    node = session.getRoot().getChild("defs").getChild("cbs").getChild("modeled").getChild("bacnet").getChild("common");
                else if (identifier.equalsIgnoreCase("$dbad"))
                    node = session.getRoot().getChild("defs").getChild("bacnet").getChild("ashrae").getChild("datatypes");
                else if (identifier.equalsIgnoreCase("$dbc"))
                    node = session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc");
                else if (identifier.equalsIgnoreCase("$dbcd"))
                    node = session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc").getChild("datatypes");
                else if (identifier.equalsIgnoreCase("$dbco"))
                    node = session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc").getChild("objecttypes");
                else if (identifier.equalsIgnoreCase("$dbch"))
                    node = session.getRoot().getChild("defs").getChild("bacnet").getChild("cjc").getChild("hwtypes");
                else if (identifier.equalsIgnoreCase("$dcdc"))
                    node = session.getRoot().getChild("defs").getChild("cbs").getChild("driver_common");
                else if (identifier.equalsIgnoreCase("$dct"))
                    node = session.getRoot().getChild("defs").getChild("cbs").getChild("trends");
                else if (identifier.equalsIgnoreCase("$drcd"))
                    node = session.getRoot().getChild("defs").getChild("ccn").getChild("cjc").getChild("datatypes");
                else
                    throw new CoreExpressionException("invalid global alias \"" + identifier + '"');
                if (offset < 0) {
                    expInfo.node = node;
                    return expInfo;
                }
            }
            do {
                int separator = exp.indexOf('/', offset);
                int openParen = exp.indexOf('(', offset);
                // A parenthesis before the next slash may itself contain slashes, so the separator
                // search restarts after the closing parenthesis.
                if (openParen >= 0 && openParen < separator) { // there is a parenthesis
                    int closeParen = exp.indexOf(')', offset);
                    // A closing parenthesis before the opening one, or none at all, is a syntax
                    // error.
                    if (closeParen <= openParen)
                        throw new CoreExpressionSyntaxException("mismatched parenthesis in expression at " +
                                openParen + " in \"" + exp + "\" on " + this);
                    separator = exp.indexOf('/', closeParen);

                }
                // Two adjacent slashes, or a leading slash after an alias, give an empty segment
                // and are refused.
                if (separator == offset)
                    throw new CoreExpressionSyntaxException("misplaced  navigation operator at " +
                            offset + " in \"" + exp + "\" on " + this);
                if (separator < 0) {
                    if (offset == exp.length())
                        throw new CoreExpressionSyntaxException("malformed end of expression \"" + exp + "\" on " + this);
                    // A trailing "*" means the current node; callers then take its children.
                    if (exp.charAt(offset) == '*') {
                        expInfo.node = node;
                        return expInfo;
                    }
                    separator = exp.indexOf('.', offset);
                    if (separator < 0) {
                        String subname = exp.substring(offset);
                        node = node.getChild(subname);
                        if (node == null) {
                            throw new CoreExpressionSegmentException("unknown child at " +
                                    offset + " in \"" + exp + "\" on " + this);
                        }
                        expInfo.node = node;
                        return expInfo;
                    }
                    String subname = exp.substring(offset, separator);
                    offset = separator + 1;
                    if (subname.length() != 0) {  // an empty name leaves the node the same
                        node = node.getChild(subname);
                        if (node == null) {
                            throw new CoreExpressionSegmentException("unknown child at " +
                                    offset + " in \"" + exp + "\" on " + this);
                        }
                    }
                    expInfo.node = node;

                    String tag = exp.substring(offset);
                    // The text after the dot is tried as an attribute first, then as a node
                    // method.
                    expInfo.attribute = NodeAttribute.lookup(tag);
                    if (expInfo.attribute == null) {
                        expInfo.method = NodeMethod.findMethod(tag);
                        if (expInfo.method == null)
                            throw new CoreExpressionException("Unknown attribute \"" + tag + '"');
                    }
                    return expInfo;
                }
                String subname = exp.substring(offset, separator);
                offset = separator + 1;
                if ((node = node.getChild(subname)) == null)
                    throw new CoreExpressionSegmentException("unknown child at " +
                            offset + " in \"" + exp + "\" on " + this);
            } while (true);
        } catch (CoreDatabaseException e) {
            throw new CoreExpressionException("database error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears an attribute setting it to null.
     *
     * @param attr attribute to be cleared
     * @throws CoreIntegrityException if attribute can't be set to null
     */
    @Override
    public final void clearAttribute(NodeAttribute attr) {
        try {
            setAttribute(attr, null);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Cannot clear attribute: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the value of a node method evaluated on this node.
     *
     * @param method the method to execute
     * @return the value of the method
     * @throws CoreExpressionException on failure to evaluate
     */
    @Override
    public final String getMethod(NodeMethod method)
            throws CoreExpressionException {
        session.checkHealth();
        try {
            return method.getValue(this);
        } catch (CJException ex) {
            throw new CoreExpressionSegmentException("getMethod: method \"" + method.getName() +
                    "\" failed to evaluate: " + ex.getMessage(), ex);
        }
    }


    @Override
    public String getAttribute(NodeAttribute attr, Locale desiredLocale) {
        return getAttributeHelper(attr, desiredLocale);
    }

    /**
     * Gets the value of the attribute "attr" in the user's locale.
     *
     * @param attr the attribute
     * @return the attribute's value, or null
     */
    @Override
    public final String getAttribute(NodeAttribute attr) {
        if (attr.isExtendedInstance()) {
            // A language-specific attribute falls back to its base attribute looked up in that
            // language's locale.
            String rval = getDbNodeData().getString(attr, null);
            if (rval == null) {
                // fall back to the base attribute in the attribute's language
                rval = getAttribute(attr.getBaseAttribute(), LanguageManager.createLocaleFromString(attr.getLanguage()));
            }
            return rval;
        } else {
            return getAttribute(attr, session.getOperator().getUserLocale());
        }
    }

    private String getExtendedAttrValue(NodeAttribute attr, Locale desiredLocale, List activeLangs) {
        NodeAttribute extAttr = NodeAttribute.lookup(attr, desiredLocale);
        if (extAttr != null) {
            String value = getDbNodeData().getString(extAttr, null);
            if (value != null) {
                return value;
            }
        }
        // Lookup order for extensible attributes: desired locale, then each active language in
        // order, then English.
        Iterator it = activeLangs.iterator();
        LanguageManager.LangInfo langInfo;
        while (it.hasNext()) {
            langInfo = (LanguageManager.LangInfo) it.next();
            extAttr = NodeAttribute.lookup(attr, langInfo.getLangExt());
            if (extAttr != null) {
                String value = getDbNodeData().getString(extAttr, null);
                if (value != null) {
                    return value;
                }
            }
        }
        extAttr = NodeAttribute.lookup(attr, LanguageManager.ENGLISH_LANG_INFO.getLangExt());
        return getDbNodeData().getString(extAttr, null);
    }

    private String getAttributeHelper(NodeAttribute attr, Locale desiredLocale) {
        if (attr.isExtensible()) { // locale extensible attributes
            String result = getExtendedAttrValue(attr, desiredLocale, CoreLanguageManager.getCoreLanguageManager().getActiveLanguages());
            if (result != null) return result;

            // try the language manager with the display name key
            if (desiredLocale != null) {
                // When no stored text exists, the display name key is looked up in the language
                // manager.
                String key = getAttribute(DISPLAY_NAME_KEY);
                if (key != null) {
                    result = LanguageManager.getLanguageManager().lookupKey(desiredLocale, key);
                    if (result != null) return result;
                }
            }

            // As a last step a "default" attribute variant may hold a path to another node whose
            // text is used.
            NodeAttribute extAttr = NodeAttribute.lookup(attr, "default");
            if (extAttr != null) {
                String extPath = getAttribute(extAttr);
                if (extPath != null) {
                    BaseNode def = (BaseNode) getSession().getExpectedNode(extPath);
                    return def.getAttributeHelper(attr, desiredLocale);
                }
            }
            return null;
        } else if (attr == VALUE) {
            return getValueString();
        } else {
            String rval = getDbNodeData().getString(attr, null);
            if (LinkTable.hasLinkAttribute(this, attr))
                return session.linkTable.findAndResolveLink(this, rval);
            else
                return rval;
        }
    }

    /**
     * Gets the attribute value, or the default value if it is not set.
     *
     * @param attr         the attribute
     * @param defaultValue a String
     * @return the attribute's value, or default if not defined
     */
    @Override
    public final String getAttribute(NodeAttribute attr, String defaultValue) {
        String rval = getAttribute(attr);
        return (rval == null) ? defaultValue : rval;
    }

    /**
     * Evaluates the path stored in the attribute to a node.
     *
     * @param attr the attribute holding a path
     * @return the CoreNode the path refers to
     * @throws CoreNotFoundException if the attribute is empty or the path is invalid
     */
    @Override
    public final CoreNode getCoreNodeAttribute(NodeAttribute attr)
            throws CoreNotFoundException {
        String expr = getAttribute(attr);
        if (expr == null || expr.length() == 0)
            throw new CoreNotFoundException("Attribute \"" + attr + "\" has no value - cannot evaluate to a node");
        try {
            return evalToNode(expr);
        } catch (CoreExpressionException e) {
            String msg = "\"" + expr + "\" is an invalid path - referenced from " + this.toString();
            if (attr != VALUE)
                msg = msg + "." + attr;
            throw new CoreNotFoundException(msg, e);
        }
    }

    /**
     * Stores the path of a node in an attribute.
     *
     * @param attr the attribute
     * @param node new value to be assigned, or null
     * @throws CoreIntegrityException if attribute can't be set
     */
    @Override
    public final void setCoreNodeAttribute(NodeAttribute attr, CoreNode node) {
        try {
            setAttribute(attr, ((node == null) ? null : node.getPath()));
        } catch (CJDataValueException ex) {
            String msg = "setCoreNodeAttribute failed: ";
            if (trace.general) trace.error(msg, ex);
            session.logCriticalError(ErrorNumber.INTERNAL_ERROR, msg + ex.getMessage());
            throw new CoreIntegrityException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Sets a value through a node method.
     *
     * @param method the method to do the action
     * @param value  the value to pass to the method
     * @throws CJDataValueException if the method fails to execute
     */
    private void setMethod(NodeMethod method, String value)
            throws CJDataValueException {
        session.checkHealth();
        try {
            method.setValue(this, value);
        } catch (CJException ex) {
            throw new CJDataValueException("setMethod: method \"" + method.getName() +
                    "\" failed to evaluate: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets an attribute, refusing attributes that may not be modified directly.
     */
    @Override
    public void setAttribute(NodeAttribute attr, String value)
            throws CJDataValueException {
        setAttributeHelper(attr, value, false);
    }

    private void setAttributeHelper(NodeAttribute attr, String value, boolean ignoreAttributeLegalityCheck)
            throws CJDataValueException {
        try {
            // Database-managed attributes, and TREE_TYPE on anything but a tree root, are refused
            // unless the legality check is bypassed by internal setters.
            if (!ignoreAttributeLegalityCheck && (attr.isDb() || (attr == TREE_TYPE && !TreeType.isTreeRoot(this)))) {
                throw new CJDataValueException("setAttribute: attribute \"" + attr + "\" may not be modified");
            }
            // VALUE goes through setValueString with option 0 so links, audit, stamp bump and
            // post-write handler all apply.
            if (attr == VALUE) {
                setValueString(value, 0);
                return;
            } else
                if (attr == DBID) {
                    throw new IllegalArgumentException("Cannot change DBID.");
                } else
                    if (attr == PARENT_DBID) {
                        throw new IllegalArgumentException("Cannot change PARENT_DBID.");
                    } else
                        if (!ignoreAttributeLegalityCheck && attr == CHILDREN_CATS) {
                            throw new IllegalArgumentException("Cannot call setAttribute() with CHILDREN_CATS, try setIntAttribute() instead.");
                        } else
                            if (!ignoreAttributeLegalityCheck && attr == REFERENCE_NAME) {
                                throw new IllegalArgumentException("Cannot call setAttribute() with REFERENCE_NAME, try setReferenceName instead.");
                            }


            if (attr.isExtensible()) {
                // store into the attribute variant of the user's language
                Locale lang = session.getOperator().getUserLocale();
                NodeAttribute langAttr = NodeAttribute.lookup(attr, lang);
                if (langAttr != null) {
                    attr = langAttr;
                } else {
                    throw new CJDataValueFormatException("setAttribute: user language \"" + lang + "\" is unexpected");
                }
            }
            String oldVal = getDbNodeData().getString(attr, null);
            if (LinkTable.hasLinkAttribute(this, attr)) {
                // Link attributes are translated by the link table, which may rewrite the stored
                // value.
                value = session.linkTable.findAndUpdateLink(this, attr, oldVal, value);
            } else if (attr == TOOLS_LOCKED)
                session.linkTable.findAndUpdateToolsLocked(this, value != null);
            else if (attr == ON_TARGET_DELETE) {
                session.linkTable.findAndUpdateOnTargetDelete(this, value != null);
            }
            // Null and equal values count as no change, so no audit entry, change record or
            // handler follows.
            if ((value == null) ? (oldVal != null) : !value.equals(oldVal)) {
                boolean needRefreshChildrenCats = false;
                // When a delta master first gets a definition, its HAS_CHILDREN flag is copied
                // from the definition, and children cats are refreshed after the write.
                if (getIsDeltaMaster() && attr == DEFINITION && oldVal == null) {
                    // a new delta master takes its children from the definition
                    CoreNode newDef = session.getDefNodeFromDefinitionPath(value);
                    setFlag(HAS_CHILDREN, newDef.getFlag(HAS_CHILDREN));
                    session.modifyCoreNode(this, CHILD);
                    needRefreshChildrenCats = true;
                }
                // The session records the change before the data is written so the original data
                // stays as the real copy.
                session.modifyCoreNode(this, attr);

                if (value == null) {
                    getDbNodeData().clearAttribute(attr);
                } else {
                    getDbNodeData().setString(attr, value);
                }
                if (needRefreshChildrenCats) refreshChildrenCats();

                session.logAuditDetail(this, attr, null);

                // following must be after the audit of the change
                doPostWriteHandler(attr, oldVal);
            }
        } catch (CoreNotFoundException e) {
            throw new CJDataValueFormatException(
                    "setAttribute: attribute \"" + attr + "\" will not accept a value of \"" + value + "\" : " + e.getMessage(), e);
        }
    }

    /**
     * If there is a handler for the change, fire it!
     *
     * @param na       the attribute that changed
     * @param oldValue the old value of the attribute
     */
    protected void doPostWriteHandler(NodeAttribute na, String oldValue) {
        CoreDataSession nodeSession = getSession();
        // Handlers fire only in a session with a non-zero context.
        if (nodeSession.getContext() != CoreDataSession.CONTEXT_NORULE)
            HandlerManager.firePostWriteHandler(this, na, oldValue);
    }

    /**
     * If there is a handler for the event, fire it!
     */
    protected final void doPreDeleteHandler() {
        // The pre-delete mark makes this handler fire at most once per node.
        if (((helperFlags & MARKED_PRE_DELETE) == 0)) {
            setMarkedPreDelete(true);
            CoreDataSession nodeSession = getSession();
            if (nodeSession.getContext() != CoreDataSession.CONTEXT_NORULE)
                HandlerManager.firePreDeleteHandler(this);
        }
    }

    /**
     * Fires the tree change handler of the nearest observing node that has one.
     */
    protected final void doTreeChangeHandler() {
        CoreDataSession nodeSession = getSession();
        if (nodeSession.getContext() != CoreDataSession.CONTEXT_NORULE) {
            CoreNode node = findNodeWithTreeChangeHandler(this);
            if (node != null)
                HandlerManager.fireTreeChangeHandler(node);
        }
    }

    // Searches up the tree for a node that has a handler.
    // Stops at the first node that is not a tree change observer.
    private static CoreNode findNodeWithTreeChangeHandler(CoreNode node) {
        CoreNode curNode = node;

        do {
            // The search ends at the first node that is not a tree change observer; there is no
            // root check, so the root must not be an observer.
            if (!curNode.getIsTreeChangeObserver()) return null;
            if (curNode.hasAttribute(TREE_CHANGE_HANDLER)) return curNode;
            curNode = curNode.getParent();
        } while (true);
    }

    @Override
    public void setBooleanAttribute(NodeAttribute attr, boolean val) {
        try {
            setAttribute(attr, val ? "true" : "false");
        } catch (CJDataValueException ex) {
            if (trace.general) trace.error("Cannot set boolean attribute: ", ex);
        }
    }

    /**
     * Just calls <code>getBooleanAttribute(attr, false)</code>.
     *
     * @param attr the attribute
     * @return the (boolean) attribute's value, or false if not defined
     */
    @Override
    public final boolean getBooleanAttribute(NodeAttribute attr) {
        return getBooleanAttribute(attr, false);
    }

    /**
     * Returns a boolean attribute. Flags are read from the flag bits; other attributes are true if they
     * equal "true" ignoring case, or the default if they are not set.
     *
     * @param attr        the attribute
     * @param defaultInit a boolean
     * @return the attribute's value, or default if not defined
     */
    @Override
    public final boolean getBooleanAttribute(NodeAttribute attr, boolean defaultInit) {
        if (attr.isFlag())
            return getDbNodeData().getFlag(attr);
        else {
            String val = getAttribute(attr);
            if (val == null)
                return defaultInit;
            else
                return (val.equalsIgnoreCase("true"));
        }
    }

    /**
     * Sets an int value for the node attribute.
     *
     * @param attr  attribute for which integer value is being set
     * @param value new value to be assigned
     */
    @Override
    public void setIntAttribute(NodeAttribute attr, int value) {
        try {
            // Int attributes bypass the legality check, which is how CHILDREN_CATS and other db
            // attributes are written.
            setAttributeHelper(attr, CJIO.numToString(value), true);
        } catch (CJDataValueException ex) {
            if (trace.general) trace.error("Cannot set int attribute: ", ex);
        }
    }

    /**
     * Gets the int value of the attribute, or 0 if not set.
     *
     * @param attr the attribute
     * @return the integer attribute's value
     */
    @Override
    public final int getIntAttribute(NodeAttribute attr) {
        return getDbNodeData().getInt(attr, 0);
    }

    /**
     * Returns the int property of the specified attribute or the default value if not set.
     *
     * @param attr         The attribute to check
     * @param defaultValue The default for this call
     * @return property of the attribute, if not set return <code>defaultValue</code>
     */
    @Override
    public final int getIntAttribute(NodeAttribute attr, int defaultValue) {
        return getDbNodeData().getInt(attr, defaultValue);
    }

    /**
     * Duplicates a node in a new parent.
     *
     * @param parent the parent to contain the newly cloned node
     * @return the new clone node
     */
    @Override
    public final CoreNode clone(CoreNode parent) {
        CoreNode node = cloneCoreNode(this, parent);
        session.logAuditNodeAddition(node);
        return node;
    }

    /**
     * Duplicates a node in a new parent but with a new reference name.
     *
     * @param parent  the new parent containing the new clone
     * @param refName the reference name of the clone
     * @return the new clone node
     */
    @Override
    public final CoreNode clone(CoreNode parent, String refName) {
        CoreNode node = cloneCoreNode(this, parent, refName);
        session.logAuditNodeAddition(node);
        return node;
    }

    /**
     * Duplicates a node in a new parent with temporary notification.
     *
     * @param parent the parent which will contain the clone
     * @return the newly cloned node
     */
    @Override
    final public CoreNode cloneWithTempNotification(CoreNode parent) {
        return cloneCoreNode(this, parent, true);
    }

    /**
     * Returns one more than the largest sort number among the children, ignoring the given child,
     * or 0 if there are no children.
     *
     * @return next free sort number
     */
    @Override
    public final int getNextSortNumber(CoreNode childToIgnore) {
        if (!hasChildren()) return 0;
        List childrenList = session.loadChildren(this);
        int largestNumber = -1;
        if (childrenList != null) {
            // Children pending deletion are skipped, so their sort numbers may be reused; with no
            // other children the result is 0.
            boolean hasDeletedChildren = getChildDeleted();
            int size = childrenList.size();
            ListIterator it = childrenList.listIterator(size);
            while (it.hasPrevious()) {
                BaseNode child = (BaseNode) it.previous();
                if (child != childToIgnore) {
                    int sort = child.getSort();
                    if (sort > largestNumber) {
                        if (!hasDeletedChildren || !child.getMarkedForDelete())
                            largestNumber = sort;
                    }
                }
            }
        }
        return largestNumber + 1;
    }

    /**
     * Gets the depth of the node in the tree.
     *
     * @return the level (depth) of the node in the tree
     */
    @Override
    public final int getLevel() {
        int level = 0;
        CoreNode myParent = getParent();
        // Counts parents up to the root, whose getParent returns null; the root itself has level
        // 0.
        while (myParent != null) {
            myParent = myParent.getParent();
            level++;
        }
        return level;
    }

    /**
     * Tells if this node is an ancestor of the child node.
     *
     * @return true if this node is an ancestor of the child node
     */
    @Override
    public final boolean isAncestorOf(CoreNode child) {
        CoreNode anAncestor = child.getParent();
        while (anAncestor != null) {
            if (anAncestor == this)
                return true;
            anAncestor = anAncestor.getParent();
        }
        return false;
    }

    /**
     * Return the list of all attributes with values on this node.
     *
     * @return the attributes as a List
     */
    @Override
    public final List getAttributes() {
        return getDbNodeData().getNodeAttributes();
    }

    /*  Locking Methods */

    /**
     * Returns the root session node that holds the lock for this node (its master, if it has one).
     *
     * @return the locking node, or null for newly created nodes
     */
    private RootNode getLockingNode() throws CoreIntegrityException {
        // Blob and delta children share one lock: the lock always lives on the master's
        // root-session node, so locking any child locks the whole master tree.
        BaseNode useNode = getMaster();
        if (useNode == null) useNode = this;
        try {
            if (useNode.getNewlyCreated()) return null;
            return (RootNode) CoreDataSession.getRootSession().getCorrespondingCoreNode(useNode);
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException(
                    e.getMessage() + " while attempting to translate node to root session.", e);
        }
    }

    /**
     * Gets a lock on a node for the current session.
     *
     * @throws CoreNodeLockedException if the lock is held by another session
     */
    public final void acquireLock() throws CoreNodeLockedException {
        // Waits at most ACQUIRE_LOCK_TIME milliseconds; any returned id other than this session's
        // means another session still holds the lock.
        int sessionLockId = acquireLockHelper(ACQUIRE_LOCK_TIME);
        if (sessionLockId != session.getSessionId()) {
            Throwable lifecycleStackTrace = null;
            try {
                // The locking session's lifecycle stack trace is attached only to help find who
                // holds the lock; a failed lookup is logged and the exception is still thrown
                // without it.
                CoreDataSession lockingSession = CoreDataSession.getRootSession().getSession(sessionLockId);
                lifecycleStackTrace = lockingSession.getLifecycleStackTrace();
            } catch (CJException e) {
                CJProduct.logFault("Node is locked by a session that cannot be found!", e);
            }

            String msg = session.toString() + " cannot get lock. Node \"" + this.toString() +
                    "\" already locked by Session " + CJIO.numToString(sessionLockId) + '.';
            throw new CoreNodeLockedException(msg, lifecycleStackTrace);
        }
    }

    // Shortens the wait to one second for the duration of a single call; the finally block
    // restores the shared static even if acquiring fails.
    final void ztest_acquireLock() throws CoreNodeModifyException {
        int oldTime = ACQUIRE_LOCK_TIME;
        ACQUIRE_LOCK_TIME = 1 * 1000; // 1 second
        try {
            acquireLock();
        } finally {
            ACQUIRE_LOCK_TIME = oldTime;
        }
    }

    /**
     * Tries to get the lock without waiting.
     *
     * @return boolean showing whether lock was acquired
     */
    public final boolean acquireLockNow() {
        return (acquireLockHelper(0) == session.getSessionId());
    }


    /**
     * Gets the session that locked a node. Temporary nodes cannot be locked and return null.
     *
     * @return the session holding the lock or null if no lock is in effect
     */
    public final CoreDataSession getLockingSession() {
        if (getIsTemporaryNode()) return null;
        RootNode lockingNode = getLockingNode();
        if (lockingNode == null) return null;
        int sessionLockId = lockingNode.getLock();
        if (sessionLockId == -1) return null;
        try {
            return CoreDataSession.getRootSession().getSession(sessionLockId);
        } catch (CJException e) {
            return null;
        }
    }

    private int acquireLockHelper(int millisTimeout) throws CoreIntegrityException {
        int sessionLockId = session.getSessionId();
        RootNode rootSessionLockingNode = getLockingNode();
        // Newly created nodes have no root-session counterpart and cannot be locked; returning the
        // caller's own id makes the lock look acquired.
        if (rootSessionLockingNode == null) return sessionLockId; // can't be locked

        // A session that already holds the lock gets it again at once, so acquireLock is reentrant
        // per session.
        if (rootSessionLockingNode.getLock() == sessionLockId)
            // already locked by this session
            return sessionLockId;

        // Waiting and claiming happen under the root-session node's monitor, so two sessions
        // cannot both see -1 and both set their id.
        synchronized (rootSessionLockingNode) {
            CJTimer timer = new CJTimer(millisTimeout);
            try {
                // -1 means unlocked; the wait wakes either on notifyAll from a releasing session
                // or when the timer runs out, so a zero timeout makes one check and no wait.
                while (rootSessionLockingNode.getLock() != -1 && !timer.expired()) {
                    timer.waitUntilExpired(rootSessionLockingNode);
                }
            } catch (InterruptedException e) {
                // stop waiting and check the lock below
            }

            // After a timeout or an interrupt the lock may still be held; the holder's id is
            // returned and the caller compares it with its own session id to detect failure.
            int currentLockId = rootSessionLockingNode.getLock();
            if (currentLockId != -1) {
                return currentLockId;
            }

            rootSessionLockingNode.setLock(sessionLockId);
        }

        // Registration with the root session happens outside the monitor; if the root session is a
        // zombie the lock just taken is undone and waiters are woken before the exception
        // propagates.
        try {
            CoreDataSession.getRootSession().addLockedNode(rootSessionLockingNode);
        } catch (CoreDataSession.ZombieException e) {
            synchronized (rootSessionLockingNode) {
                if (rootSessionLockingNode.getLock() == sessionLockId) {
                    rootSessionLockingNode.setLock(-1);
                    rootSessionLockingNode.notifyAll();
                }
            }
            throw e;
        }

        if (trace.verbose) {
            trace.info("Lock set by " + session + " on node " + rootSessionLockingNode);
        }

        return sessionLockId;
    }

    /**
     * Computes the overrides of this delta master against its definition and stores them in the DeltaInfo.
     */
    void computeOverrides() throws CoreNotFoundException {
        CoreNode def;
        try {
            def = session.findDefNodeForDeltaMaster(this);
        } catch (CoreNotFoundException ex) {
            String msg = "Cannot find node (" + this.toString() + ") in " + session + ": ";
            if (trace.general) trace.error(msg, ex);
            throw ex;
        }

        // An existing delta master copies the root session's info so its edits do not alter the
        // shared root copy; a new master starts empty.
        if (deltaInfo == null) {
            if (getNewlyCreated()) {
                deltaInfo = new DeltaInfo();
            } else {
                try {
                    BaseNode rootSessionInstNode =
                            (BaseNode) CoreDataSession.getRootSession().getNode(getDbidObject().longValue());
                    deltaInfo = rootSessionInstNode.getDeltaInfo().copy();
                } catch (CoreNotFoundException ex) {
                    String msg = "Cannot find equipment (" + this.toString() + ") in root session: ";
                    if (trace.general) trace.error(msg, ex);
                    throw ex;
                }
            }
        }

        computeOverrideHelper(deltaInfo, def);
    }

    @SuppressWarnings({"ConstantConditions"})
    private void computeOverrideHelper(DeltaInfo dInfo, CoreNode defNode) throws CoreNotFoundException {
        // No loaded children, or only temporary ones, means nothing to compare and the info is
        // left as it is.
        if ((children == null) || (children.size() == 0) || getHasTempChildrenOnly())
            return;

        List defChildren = defNode.getChildren();
        boolean mightBeDeleted = getChildDeleted();

        // The blob master's own children are keyed under 0; deeper levels use the unique part of
        // the definition node's dbid.
        long defUniquePart = defNode.getIsBlobMaster() ? 0 : CoreDbid.getUniquePartOfComputedDbid(defNode.getDbid());
        List subtreesList = dInfo.getSubtrees(defUniquePart);

        // Work on a copy; entries still left in it afterwards are checked below.
        List<CoreNode> subtreesCopy = (subtreesList == null) ? Collections.EMPTY_LIST : new ArrayList<CoreNode>(subtreesList);

        Iterator<? extends BaseNode> myIter = children.iterator();
        while (myIter.hasNext()) {
            BaseNode anInstanceChild = myIter.next();

            if (anInstanceChild.getIsDeltaChild()) { // Here is an override
                BaseNode defChild = null;

                String instanceId = anInstanceChild.getReferenceName();
                Iterator it = defChildren.iterator();
                while (it.hasNext()) {
                    CoreNode cn = (CoreNode) it.next();
                    if (cn.getReferenceName().equals(instanceId)) {
                        // Matched definition children are removed from the list so a second
                        // instance child with the same name cannot match the same definition
                        // child.
                        it.remove();  // remove matched children
                        defChild = (BaseNode) cn;
                        break;
                    }
                }

                if (defChild == null) {
                    throw new CoreNotFoundException(
                            "Cannot find corresponding def child.  def: " + defNode + ", child: " + anInstanceChild);
                } else {
                    // A null override string means the instance child equals its definition, so
                    // any stale override is dropped.
                    String overrideStr = anInstanceChild.getDbNodeData().computeOverrides(defChild.getDbNodeData());
                    long uniquePart = CoreDbid.getUniquePartOfComputedDbid(defChild.getDbid());
                    if (overrideStr != null) {
                        dInfo.putOverride(uniquePart, overrideStr);
                    } else {
                        dInfo.removeOverride(uniquePart);
                    }
                    anInstanceChild.computeOverrideHelper(dInfo, defChild);  // recurse
                }
            } else {

                long anInstanceParentDbid;
                CoreNode anInstanceParent = anInstanceChild.getParent();

                if (anInstanceParent.getIsDeltaMaster())
                    anInstanceParentDbid = 0;
                else {
                    anInstanceParentDbid = CoreDbid.getUniquePartOfComputedDbid(anInstanceParent.getDbid());
                }

                // A child whose parent does not correspond to defNode does not belong here.
                if (anInstanceParentDbid != defUniquePart)
                    continue;

                // Children still present are struck from the copy; whatever remains afterwards was
                // recorded before but is no longer a child here.
                if (!anInstanceChild.getNewlyCreated()) {
                    Iterator<CoreNode> it = subtreesCopy.iterator();
                    while (it.hasNext()) {
                        CoreNode subtreeNode = it.next();
                        if (subtreeNode.getDbid() == anInstanceChild.getDbid()) {
                            it.remove();
                            break;
                        }
                    }
                }

                // Children pending deletion are not recorded as subtrees.
                if (mightBeDeleted && anInstanceChild.getMarkedForDelete()) continue;
                dInfo.putSubtree(defUniquePart, anInstanceChild);
            }
        }

        // Remove remaining subtrees that have been moved to another parent.
        for (CoreNode subtreeCopyNode : subtreesCopy) {
            BaseNode localSubtreeNode = (BaseNode) session.findInCache(subtreeCopyNode.getDbidObject());
            if (localSubtreeNode != null) {
                DbNodeData real = localSubtreeNode.getRealNodeData();
                DbNodeData active = localSubtreeNode.getDbNodeData();
                // A leftover subtree is dropped only when its active data shows a different parent
                // than its real data, meaning it was moved in this session.
                if (real != active) {
                    long realParent = real.getLong(PARENT_DBID, -1);
                    long activeParent = active.getLong(PARENT_DBID, -1);
                    if (realParent != activeParent) {
                        dInfo.removeSubtree(defUniquePart, subtreeCopyNode);
                    }
                }
            }
        }
    }

    /**
     * Tells if this node is a blob child, delta child or delta blob child.
     *
     * @return boolean
     */
    public final boolean hasMaster() {
        return ((getAllFlagBits() & HAS_MASTER_BITS) != 0);
    }

    /**
     * Returns the blob or delta master of this node, or null if it has none.
     *
     * @return master node, or null
     */
    public final BaseNode getMaster() {
        if (getIsBlobChild()) {
            return getBlobMaster();
        } else if (getIsDeltaChild() || getIsDeltaBlobChild()) {
            return getDeltaMaster();
        } else {
            return null;
        }
    }

    /**
     * Gets the Blob Master node.
     *
     * @return the Blob Master node
     * @throws CoreIntegrityException if this node is not part of a blob tree
     */
    public final BaseNode getBlobMaster() {

        if (!getIsBlobMaster() && !getIsBlobChild()) {
            throw new CoreIntegrityException("Cannot get Blob Master from a non-blob node.");
        }

        BaseNode node = this;
        while (!node.getIsBlobMaster()) {
            BaseNode nodeParent = (BaseNode) node.getParent();
            nodeParent.addToListOfChildren(node, false);
            node = nodeParent;
        }
        return node;
    }

    /**
     * Gets the Delta Master node.
     *
     * @return the Delta Master node
     * @throws CoreIntegrityException if this node is not part of a delta tree
     */
    public final BaseNode getDeltaMaster() {

        if (!getIsDeltaMaster() && !getIsDeltaChild() && !getIsDeltaBlobChild()) {
            throw new CoreIntegrityException("Cannot get Delta Master from a non-delta node.");
        }

        BaseNode node = this;
        while (!node.getIsDeltaMaster()) {
            BaseNode nodeParent = (BaseNode) node.getParent();
            nodeParent.addToListOfChildren(node, false);
            node = nodeParent;
        }
        return node;
    }

    /**
     * Sets the value string without validation or parent notification.
     *
     * @param val new value to be assigned
     */
    @Override
    public final void setRawValueString(String val) {
        setValueString(val, 26);
    }

    /**
     * Sets the value string.
     *
     * @param val     new value to be assigned
     * @param options option bits that control how the set is done
     */
    @Override
    public void setValueString(String val, int options) {
        setValueStringHelper(val, options, false);
    }

    // forceChange makes the write go through even when the value is unchanged.
    protected void setValueStringHelper(String val, int options, boolean forceChange) {

        String oldVal = getDbNodeData().getString(VALUE, null);
        if (LinkTable.hasLinkAttribute(this, VALUE)) {
            val = session.linkTable.findAndUpdateLink(this, VALUE, oldVal, val);
        }
        if (forceChange || !((val == null) ? (oldVal == null) : val.equals(oldVal))) {
            session.modifyCoreNode(this, VALUE);
            if (val == null) {
                getDbNodeData().clearAttribute(VALUE);
            } else {
                getDbNodeData().setString(VALUE, val);
            }

            session.logAuditDetail(this, VALUE, null);

            // Any recorded change marks the value as user-changed until setValueDownloadComplete
            // clears it.
            setHasUserChangedValue(true);
            // Option bit 8 skips the parameter stamp bump and bit 0x10 skips the post-write
            // handler; setRawValueString passes 26, which sets both.
            if ((options & 8) == 0) {
                bumpMyParStamp();
            }
            if ((options & 0x10) == 0) {
                doPostWriteHandler(VALUE, oldVal);
            }
        }
    }

    /**
     * Validates and then sets the value.
     *
     * @param val new value to be assigned
     * @throws CJDataValueException when the value is invalid
     */
    @Override
    public final void setValueStringAfterValidation(String val)
            throws CJDataValueException {
        validate(VALUE, val);
        setValueString(val, 0);
    }

    /**
     * Sets the value string with default options.
     *
     * @param val new value to be assigned
     */
    @Override
    public final void setValueString(String val) {
        setValueString(val, 0);
    }

    /**
     * @return True if the node type supports a display value naming scheme where this node's value is a key
     *         and the display names are found in the node's definition set.
     */
    protected boolean hasDisplayValuePotential() {
        return false;
    }

    /**
     * Sets the value from a user-readable value. If the node supports display values, the display value
     * is looked up in the definition set and the matching key is stored; otherwise the value is set directly
     * after validation.
     *
     * @param displayValue user-readable value
     * @throws com.callazo.green.common.CJDataValueException
     *          -- value string cannot match choices
     */
    @Override
    public void setDisplayValueString(String displayValue) throws CJDataValueException {
        if (hasDisplayValuePotential() && hasAttribute(CoreNode.DEFINITION)) {
            // A null display value is stored as null only when ALLOWNULL is set; otherwise null is
            // looked up like any other name.
            if ((displayValue == null) &&
                    this.getBooleanAttribute(CoreNode.ALLOWNULL)) {
                setAttribute(CoreNode.VALUE, null);
            } else {
                CoreNode defSet;
                try {
                    defSet = getCoreNodeAttribute(CoreNode.DEFINITION);
                } catch (CoreNotFoundException e) {
                    throw new CJDataValueException("Cannot find definition node for \"" + this.toString() + "\"; " + e.getMessage(), e);
                }
                CoreNode defNode;
                try {
                    // The display name is matched ignoring case, and the stored value is the
                    // matching entry's KEY.
                    defNode = defSet.getChildByAttribute(CoreNode.DISPLAY_NAME, displayValue, true);
                } catch (CoreNotFoundException e) {
                    // The failure message lists every valid display name so the user can pick one.
                    List<CoreNode> defChildren = defSet.getChildren();
                    StringBuffer buff = new StringBuffer("[");
                    for (Iterator<CoreNode> it = defChildren.iterator(); it.hasNext();) {
                        CoreNode child = it.next();
                        buff.append(child.getDisplayName());
                        if (it.hasNext())
                            buff.append(",");
                    }
                    buff.append("]");
                    throw new CJDataValueException("Value \"" + displayValue + "\" is illegal for "
                            + this.toString() + ". Valid choices are " + buff, e);
                }
                setAttribute(CoreNode.VALUE, defNode.getAttribute(CoreNode.KEY));
            }
        } else {
            this.setValueStringAfterValidation(displayValue);
        }
    }

    /**
     * Sets a transient value string.
     *
     * @param val new value to be assigned
     */
    @Override
    public final void setTransientValueString(String val) {
        setValueString(val, 1);
    }

    // Records a CHILD change for this node without creating a transaction.
    final void createChildChangedNotification() {
        session.addToDirtyDataList(this, CHILD, false);
    }

    /**
     * Checks whether a value is acceptable for an attribute. The default only refuses a null value
     * when the node does not allow null.
     *
     * @param attr    designates the field that can be validated
     * @param testVal the target value for validating
     * @throws com.callazo.green.common.CJDataValueException
     *          on invalid data
     */
    @Override
    public void validate(NodeAttribute attr, String testVal) throws CJDataValueException {
        // Only VALUE is checked, and only for null; subclasses add real validation.
        if (testVal == null && attr == VALUE && !this.getBooleanAttribute(ALLOWNULL)) {
            throw new CJDataValueException("node does not allow value of null");
        }
    }

    /**
     * Make sure that VALUE field of <em>this</em> is not null.
     *
     * @throws com.callazo.green.common.CJDataValueException
     *          if null is assigned
     */
    @Override
    public final void checkValueNotNull()
            throws CJDataValueException {
        if (getValueString() == null)
            throw new CJDataValueException("Value field is NULL for " + this.toString());
    }

    @Override
    public final void checkDbValueNotNull()
            throws CJDataValueException {
        // Checks the unmodified data, so a null set in this session is not seen.
        if (real.getString(VALUE, null) == null)
            throw new CJDataValueException("Real value field is NULL.");
    }

    /**
     * Checks if the access string ends with ";sub".
     *
     * @return true if it does
     */
    @Override
    public final boolean isSubAccess() {
        // Sub-access is any access string ending in ";sub".
        return (getAccessString().endsWith(";sub"));
    }

    /**
     * Sets the display name.
     *
     * @param val new value to be assigned
     */
    @Override
    public final void setDisplayName(String val) {
        try {
            setAttribute(DISPLAY_NAME, val);
        } catch (CJDataValueException ex) {
            throw new CJRuntimeException("setDisplayName failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the children cats, if this node keeps them.
     *
     * @param val new value to be assigned
     */
    public final void setChildrenCats(int val) {
        if (hasChildrenCats())
            setIntAttribute(CHILDREN_CATS, val);
    }

    /**
     * Changes the reference name and fixes up all links that refer to this node.
     *
     * @param newName new value to be assigned
     */
    @Override
    public final void setReferenceName(String newName) {
        setReferenceName(newName, true);
    }

    /**
     * Changes the reference name and fixes up links that refer to this node.
     *
     * @param newName                    new value to be assigned
     * @param fixupUserMaintainedLinks   -- whether user maintained links are fixed up too
     */
    @Override
    public final void setReferenceName(String newName, boolean fixupUserMaintainedLinks) {
        try {
            RefName.validate(newName);
        } catch (CJDataValueException ex) {
            throw new CJRuntimeException("setReferenceName failed: " + ex.getMessage(), ex);
        }
        String oldName = getReferenceName();
        // Reference names are kept lower case.
        newName = newName.toLowerCase();  // enforce correct case
        // Old path is taken before the attribute changes, because links are rewritten from old
        // path to new.
        String myOldPath = this.getPath();
        String myNewPath;

        if (RefName.isGlobal(newName)) {
            myNewPath = newName;
        } else {
            StringBuffer buf = new StringBuffer(100);
            getRelativePathHelper(this.getParent(), null, buf, true);
            buf.append(newName);
            myNewPath = buf.toString();
        }

        try {
            // Links are rewritten before the name changes; if the rewrite fails the name is left
            // unchanged.
            session.linkTable.updateAllLinks(myOldPath, myNewPath, fixupUserMaintainedLinks);
        } catch (Exception e) {
            if (trace.general) trace.error("Exception changing reference name!  ", e);
            throw new CJRuntimeException(e.getMessage(), e);
        }

        try {
            // Goes through the helper with the legality check off because plain setAttribute
            // refuses REFERENCE_NAME.
            setAttributeHelper(REFERENCE_NAME, newName, true);
        } catch (CJDataValueException ex) {
            throw new CJRuntimeException("setReferenceName failed: " + ex.getMessage(), ex);
        }

        // The global reference cache is updated last, after the new name is stored.
        session.refreshGlobalRefNodesCache(oldName, newName, this);
    }

    /**
     * Sets a flag attribute.
     *
     * @param attr attribute for which flag is being set
     * @param val  new value to be assigned
     */
    @Override
    public final void setFlag(NodeAttribute attr, boolean val) {
        try {
            setAttributeHelper(attr, val ? "true" : "false", true);
        } catch (CJDataValueException ex) {
            if (trace.general) trace.error("Cannot set flag: ", ex);
        }
    }

    /**
     * Gets a flag attribute.
     *
     * @param attr attribute for which value of flag is tested
     * @return boolean value of flag
     */
    @Override
    public final boolean getFlag(NodeAttribute attr) {
        return getDbNodeData().getFlag(attr);
    }

    @SuppressWarnings({"ConstantConditions"})
    private void setHelperFlags(short mask, boolean val) {
        if (val) {
            helperFlags |= mask;
        } else {
            helperFlags &= ~mask;
        }
    }

    /**
     * Sets all flag bits from a flags string.
     *
     * @param values a flags string
     */
    @Override
    final public void setFlagsFromXml(String values) {
        int flags = getDbNodeData().computeEffectiveFlags(values);
        // Identical flag bits mean no change record and no write.
        if (getDbNodeData().getAllFlagBits() == flags) return;

        // The whole flag word is recorded as one change under HAS_TEMP_CHILDREN_ONLY.
        session.modifyCoreNode(this, HAS_TEMP_CHILDREN_ONLY);
        getDbNodeData().setAllFlagBits(flags);
    }

    @Override
    final public int getAllFlagBits() {
        return getDbNodeData().getAllFlagBits();
    }

    /**
     * Constructor.
     *
     * @param session a CoreDataSession
     * @param dbNodeData the data of the node
     */
    protected BaseNode(CoreDataSession session, DbNodeData dbNodeData) {
        this.session = session;
        this.real = dbNodeData;
    }

    /**
     * Called after a change on this Node. Does nothing by default.
     *
     * @param dirtyData -- what kind of change there was on this Node
     */
    protected void handleChange(DirtyData dirtyData) {
    }

    /**
     * Deletes this node.
     *
     * @throws com.callazo.green.common.CoreDatabaseException
     *          on database errors
     */
    @Override
    public final void delete() throws CoreDatabaseException {
        // The stamp is bumped before deletion, while the equipment can still be found.
        bumpMyParStamp();
        getSession().deleteNodeTreeHelper(this, false);
        session.logAuditNodeDeletion(this);
    }

    /**
     * Does nothing by default.
     *
     * @throws CoreDatabaseException -- on database errors
     */
    protected void deleteNode() throws CoreDatabaseException {
    }

    /**
     * If a link node points to this node, it gets notified by this method.
     *
     * @param theDeletedLink -- the deleted link node
     */
    protected void linkToThisDeleted(CoreLinkNode theDeletedLink) {
    }

    /**
     * If a reference node points to this node, it gets notified by this method.
     *
     * @param theDeletedReference -- the deleted reference node
     */
    protected void referenceToThisDeleted(CoreReferenceNode theDeletedReference) {
    }

    /**
     * @return the hash of the dbid
     */
    @Override
    public final int hashCode() {
        return CoreDbid.hash(getDbid());
    }

    /**
     * Tells if this node is root. The root node has dbid 1.
     *
     * @return true if this node is the root
     */
    @Override
    public final boolean isRootNode() {
        // The root node is identified only by dbid 1.
        return getDbid() == 1L;
    }

    /**
     * Creates a child without sorting or display name.
     *
     * @param nodeType one of the type constants from NodeType
     * @param refName  reference name to be assigned to new child
     * @return  the newly created CoreNode
     */
    @Override
    public final CoreNode createChild(short nodeType, String refName) {
        return createChild(nodeType, refName, false, null);
    }

    /**
     * Creates a child without sorting or display name.
     *
     * @param nodeType one of the type constants from NodeType
     * @param refName Constant representation of the reference name to be assigned to new child
     * @return the newly created CoreNode
     */
    @Override
    public final CoreNode createChild(short nodeType, Constant refName) {
        return createChild(nodeType, refName.toString());
    }

    /**
     * Creates a child.
     *
     * @param refName       is the name of the new node to be added
     * @param nodeType      defines which node type to create
     * @param sortNewBranch  if true, sort the children
     * @param displayName   the display name, or null
     * @return the new child
     */
    @Override
    public final CoreNode createChild(short nodeType, String refName,
                                      boolean sortNewBranch, String displayName) {
        return createChild(nodeType, refName, sortNewBranch, displayName, this.getIsXMLOnlyNode());
    }

    @Override
    public final CoreNode createChild(short nodeType, String refName,
                                      boolean sortNewBranch, String displayName, boolean isXMLOnlyNode) {
        try {
            RefName.validate(refName);
        } catch (CJDataValueException e) {
            String msg = "Failed to create node with reference name \"" + refName + "\" for parent " + this + ": ";
            if (trace.general) trace.error(msg, e);
            throw new CJRuntimeException(msg + e.getMessage(), e);
        }
        DbNodeData dnd = new DbNodeData();
        dnd.setShort(NODE_TYPE, nodeType);
        // Stores the lower-cased name after validating the name as given.
        dnd.setString(REFERENCE_NAME, refName.toLowerCase()); // enforce correct case
        CoreNode coreNode = CoreNodeUtility.createCoreNode(this, dnd, -1, isXMLOnlyNode, false);

        if (displayName != null) {
            coreNode.setDisplayName(displayName);
        }

        if (sortNewBranch) NodeTypeSort.sortMyChildren(this);
        session.logAuditNodeAddition(coreNode);
        return coreNode;
    }

    void lockNodeForCreateChild() {
        // Temporary-children-only parents are not locked when a child is created.
        if (!getHasTempChildrenOnly()) {
            acquireLock();
        }
    }


    /**
     * Gets the parent. Returns null if the node is the root node.
     *
     * @return the parent
     */
    @Override
    public final CoreNode getParent() {
        if (isRootNode()) {
            return null;
        }
        if (parent == null) {
            try {
                parent = (BaseNode) session.getNode(getParentDbid(), true);
            } catch (CoreNotFoundException e) {
                if (getMarkedForDelete())
                    throw new CoreNodeDeletedException("Cannot find parent of " + getReferenceName() +
                            " (dbid " + CoreDbid.toString(getDbid()) + ").  " + e.getMessage(), e);
                else
                    throw new CoreIntegrityException("Cannot find parent of " + getReferenceName() +
                            " (dbid " + CoreDbid.toString(getDbid()) + ").  " + e.getMessage(), e);
            }
            // The newly cached parent also learns this child without creating a transaction.
            parent.addToListOfChildren(this, false);
        }

        // Asking for the parent of a node below a deleted one throws instead of returning the
        // deleted parent.
        if (parent.getMarkedForDelete())
            throw new CoreNodeDeletedException("Cannot get parent of node (" + toString() + ") that has been deleted");

        return parent;
    }

    /**
     * Gets a list of siblings to a node, including itself if instructed to do so.
     *
     * @param includeThis <code>true</code> to include the  current node
     * @return a list of child node of a common parent
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public final List<CoreNode> getSiblings(boolean includeThis) {
        List<CoreNode> v = getParent().getChildren();

        if (!includeThis) {
            // Removes from the list returned by getChildren, so the result must be a list this
            // call may change.
            v.remove(this);
        }
        return v;
    }

    /**
     * Asks if a node has a given child.
     *
     * @param identifier the reference name of the child to test against
     * @return boolean if exists
     */
    @Override
    public final boolean hasChild(Constant identifier) {
        return hasChild(identifier.toString());
    }

    /**
     * Asks if a node has a given child with a specified reference name.
     *
     * @param refName  the reference name of the child to test against
     * @return boolean if exists
     */
    @Override
    public final boolean hasChild(String refName) {
        return session.hasChild(this, refName);
    }

    /**
     * Asks if a node has a child with the given attribute value.
     *
     * @param na   -- the attribute of the child to test
     * @param val  -- the value to match
     * @return boolean if a child exists
     */
    @Override
    public final boolean hasChildByAttribute(NodeAttribute na, String val) {
        try {
            getChildByAttribute(na, val);
            return true;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Gets the child with the given sort number.
     *
     * @param sortPos the sort number of the child
     * @return the child node
     * @throws com.callazo.green.common.CoreNotFoundException if there is no such child
     */
    @Override
    public final CoreNode getChildBySort(int sortPos) throws CoreNotFoundException {
        return session.getChildBySort(this, sortPos);
    }

    /**
     * Gets the first child with the given attribute value.
     *
     * @param na  the attribute to test
     * @param val a value to match on
     * @return the first matching child
     * @throws CoreNotFoundException if node is not found
     */
    @Override
    public final CoreNode getChildByAttribute(NodeAttribute na, String val)
            throws CoreNotFoundException {
        return session.getChildByAttribute(this, na, val, false);
    }

    /**
     * Gets the first child with the given attribute value, optionally ignoring case.
     *
     * @param na   the attribute to test
     * @param val  a value to match on
     * @param ignoreCase true to ignore case
     * @return the first matching child
     * @throws CoreNotFoundException if node is not found
     */
    @Override
    public final CoreNode getChildByAttribute(NodeAttribute na, String val, boolean ignoreCase)
            throws CoreNotFoundException {
        return session.getChildByAttribute(this, na, val, ignoreCase);
    }

    /**
     * Gets the first child of the given node type.
     *
     * @param nodeType the NodeType constant to test for
     * @return the child
     * @throws CoreNotFoundException if node is not found
     */
    @Override
    public final CoreNode getChildByType(short nodeType)
            throws CoreNotFoundException {
        return session.getChildByType(this, nodeType);
    }

    /**
     * Gets the first child that has the given category bits.
     *
     * @param categories the category mask
     * @return the child
     * @throws CoreNotFoundException if node is not found
     */
    @Override
    public final CoreNode getChildByCategory(int categories)
            throws CoreNotFoundException {
        return session.getChildByCategory(this, categories);
    }

    /**
     * Gets the only child of this node.
     *
     * @return the only child of a node
     * @throws CoreNotFoundException if there is no single child
     */
    @Override
    public final CoreNode getOnlyChild()
            throws CoreNotFoundException {
        return session.getOnlyChild(this);
    }

    /**
     * Gets a child by its identifier.
     *
     * @param identifier  the identifier of the child
     * @return the child
     * @throws CoreNotFoundException if not found
     */
    @Override
    public final CoreNode getChild(Constant identifier)
            throws CoreNotFoundException {
        return getChild(identifier.toString());
    }

    /**
     * Creates a new child from the definition's template with a generated reference name.
     *
     * @return  the newly created Child
     * @throws CoreNotFoundException  if the child cannot be created
     */
    @Override
    public final CoreNode createNewChild() throws CoreNotFoundException {
        return createNewChild(null);
    }

    /**
     * Creates a new child by cloning the only child of this node's definition.
     *
     * @param requestedName  the reference name of the new child, or null to generate one
     * @return  the newly created Child
     * @throws CoreNotFoundException  if the child cannot be created
     */
    @Override
    public final CoreNode createNewChild(String requestedName) throws CoreNotFoundException {
        if (hasAttribute(MAXLENGTH)) {
            int maxLength = getIntAttribute(MAXLENGTH);
            // MAXLENGTH caps the number of children; for example with MAXLENGTH 3 and 3 children a
            // fourth is refused.
            if (getChildren().size() + 1 > maxLength) {
                throw new CoreNotFoundException("Cannot create any more children, limit is " + maxLength);
            }
        }

        CoreNode def = getCoreNodeAttribute(DEFINITION);
        // The definition must have exactly one child, which is cloned as the template.
        CoreNode template = def.getOnlyChild();
        if (requestedName == null) {
            requestedName = makeUniqueRefName(template.getReferenceName());
        }

        return template.clone(this, requestedName);
    }

    /**
     * Gets a child by reference name, global reference name or one of the "~" navigation names.
     *
     * @param refName  the identifier of the child
     * @return the child
     * @throws com.callazo.green.common.CoreNotFoundException
     */
    @Override
    public final CoreNode getChild(String refName)
            throws CoreNotFoundException {
        CoreNode node = null;
        // Names starting with "~" are navigation names resolved relative to this node; names not
        // in the map are matched by prefix below.
        if (refName.charAt(0) == '~') {
            refName = refName.toLowerCase();
            Constant pnodeType = (Constant) pnodeSearchMap.get(refName);
            if (pnodeType != null) { // special cases
                if (pnodeType == PNODE_TARGET) {
                    node = getCoreNodeAttribute(TARGET);
                } else if (pnodeType == PNODE_DEFINITION) {
                    node = getCoreNodeAttribute(DEFINITION);
                } else if (pnodeType == PNODE_PARENT) {
                    node = getParent();
                } else if (pnodeType == PNODE_GEO) {
                    node = findInTree(TreeType.GEO);
                } else if (pnodeType == PNODE_NET) {
                    node = findInTree(TreeType.NET);
                } else if (pnodeType == PNODE_CFG) {
                    node = findInTree(TreeType.CFG);
                } else if (pnodeType == PNODE_GRP) {
                    node = findInTree(TreeType.GRP);
                } else if (pnodeType == PNODE_HEAT) {
                    node = findInTree(TreeType.HEAT);
                } else if (pnodeType == PNODE_COOL) {
                    node = findInTree(TreeType.COOL);
                } else if (pnodeType == PNODE_DEM) {
                    node = findInTree(TreeType.DEM);
                } else if (pnodeType == PNODE_DEVICE) {
                    node = findMyDevice();
                } else if (pnodeType == PNODE_CONTROL_DEVICE) {
                    node = findMyControlDevice();
                } else if (pnodeType == PNODE_EQUIPMENT) {
                    node = findMyEquipment();
                } else if (pnodeType == PNODE_NETWORK) {
                    node = findMyNetwork();
                } else if (pnodeType == PNODE_GCP) {
                    node = findMyGcp();
                } else if (pnodeType == PNODE_UP_NETWORK) {
                    node = findMyNetwork();
                } else if (pnodeType == PNODE_DOWN_NETWORK) {
                    node = getChildByCategory(32768);
                } else if (pnodeType == PNODE_NETWORK_ARCNET) {
                    node = findMyArcnetNetwork();
                } else if (pnodeType == PNODE_NETWORK_ETHERNET) {
                    node = findMyEthernetNetwork();
                } else if (pnodeType == PNODE_NETWORK_MSTP) {
                    node = findMyMstpNetwork();
                } else if (pnodeType == PNODE_NETWORK_BACNETIP) {
                    node = findMyBacnetipNetwork();
                } else if (pnodeType == PNODE_OBJECT) {
                    node = findMyObject();
                } else if (pnodeType == PNODE_SITE) {
                    node = findMySite();
                } else if (pnodeType == PNODE_LAST) {
                    // "~last" is the last child after sorting; with no children the lookup falls
                    // through to a plain child named "~last".
                    List<CoreNode> kids = sort(getChildren());
                    if (kids.size() > 0) {
                        node = kids.get(kids.size() - 1);
                    }
                } else if (pnodeType == PNODE_NEW) {
                   node =  createNewChild();
                } else if (pnodeType == PNODE_PARAMETERS) {
                    node = findMeHere(findMyEquipment().getChild("legacy_fb").getChild("parameters"));
                } else if (pnodeType == PNODE_STATUS) {
                    node = findMeHere(findMyEquipment().getChild("legacy_fb").getChild("status"));
                } else if (pnodeType == PNODE_OSPACE) {
                    node = findMeHere(findMyEquipment().getChild("legacy_fb").getChild("ospace"));
                } else if (pnodeType == PNODE_TRENDADDR) {
                    // Trend address lookup errors are traced and then fall through to the plain
                    // child lookup.
                    try {
                        CmnetAddressInfo cmnetAddr = CmnetAddressInfo.parseTrendAddrSpec(this, refName.substring(1));
                        CoreNode eqNode = CMnetBindingUtility.getEquipment(session, cmnetAddr.site, cmnetAddr.gateway, cmnetAddr.module, cmnetAddr.program);
                        List<CoreNode> list = eqNode.getChildrenByType((short) 342);
                        for (CoreNode candidate : list) {
                            BaseNode testNode = (BaseNode) candidate;
                            // The channel value is parsed as hexadecimal.
                            short chan = Short.parseShort(testNode.getChild("~parameters").getChild("chan").getValueString(), 0x10);
                            if ((chan == cmnetAddr.channel) &&
                                    (testNode.getChild("~parameters").getChild("xad0").asUnsigned().getValue() == cmnetAddr.expander)) {
                                return testNode;
                            }
                        }
                    } catch (CJException e) {
                        if (trace.general) trace.error("Error finding trend for " + refName, e);
                    }
                } else if (pnodeType == PNODE_COLOR) {
                    node = findMyColor();
                } else if (pnodeType == PNODE_PRIME) {
                    node = findMyPrime();
                } else if (pnodeType == PNODE_DEFNODE) {
                    node = findMyDefNode();
                }

            } else if (refName.startsWith(PNODE_DRIVER_INFO.toString())) {
                node = parseDriverInfo(refName);
            } else if (refName.startsWith(PNODE_CHANGETREE.toString())) {
                node = parseTildeChangeTree(refName);
            } else if (refName.startsWith(PNODE_ADDR.toString())) {
                try {
                    CmnetAddressInfo cmnetAddr = CmnetAddressInfo.parseAddrSpec(this, refName.substring(1));
                    node = CMnetBindingUtility.getEquipment(session, cmnetAddr.site, cmnetAddr.gateway, cmnetAddr.module, cmnetAddr.program);
                } catch (CJException e) {
                    if (trace.general) trace.error("Error finding equipment for " + refName, e);
                }
            } else if (refName.startsWith(PNODE_TREND_LEVEL.toString())) {
                CoreNode myDevice = this.findMyDevice();
                if (myDevice.isInCategory(256)) {
                    CoreBACnetHWDevice device = (CoreBACnetHWDevice) myDevice;
                    CoreNode protocol_node = device.getBacnetProtocolNode();
                    return protocol_node.getChild("trend_Conformance_level");
                } else {
                    throw new CoreNotFoundException("Must be in a bacnet device to use " + PNODE_TREND_LEVEL.toString());
                }
            }
        } else if (RefName.isGlobal(refName)) {
            node = session.getNode(refName);
        }

        if (node == null) { // look up the child by name
            try {
                // A name not found directly is searched for inside transparent children, one level
                // at a time through their own getChild.
                node = session.getChild(this, refName);
            } catch (CoreNotFoundException e) { // also look inside transparent children
                List children = getChildren();
                Iterator it = children.iterator();
                while (it.hasNext() && (node == null)) {
                    BaseNode child = (BaseNode) it.next();
                    if (child.getIsTransparent()) {
                        try {
                            node = child.getChild(refName);
                        } catch (CoreNotFoundException ex) {
                            // Ignore -- keep looking and ultimately throw the original exception
                        }
                    }
                }
                // If no transparent child has it, the original exception is rethrown.
                if (node == null)
                    throw e;
            }
        }
        return node;
    }

    @Override
    public final CoreNode getExpectedChild(Constant identifier) {
        return getExpectedChild(identifier.toString());
    }

    @Override
    public final CoreNode getExpectedChild(String identifier) {
        try {
            return getChild(identifier);
        } catch (CoreNotFoundException e) {
            String msg = "Cannot find expected child: " + e.getMessage();
            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
            throw new CoreIntegrityException(msg, e);
        }
    }

    private CoreNode findMeHere(CoreNode targetParent) throws CoreNotFoundException {
        String refPath = getAttribute(CoreNodeConstants.TILDE_PARAMETER_PATH);
        // Without a TILDE_PARAMETER_PATH the same reference name is looked for under the target
        // parent.
        if ((refPath == null) || refPath.equals("")) {
            return targetParent.getChild(this.getReferenceName());
        } else {
            try {
                return targetParent.evalToNode(refPath);
            } catch (CoreExpressionException ex) {
                String msg = "Cannot find path to \"" + refPath + "\" at \"" + targetParent + "\"";
                if (trace.general)
                    trace.error(msg);
                throw new CoreNotFoundException(msg, ex);
            }
        }
    }

    private CoreNode parseTildeChangeTree(String refName) throws CoreNotFoundException {

        int positionOfOpeningParenthesis = refName.indexOf('(');
        if (positionOfOpeningParenthesis == -1) {
            throw new CoreNotFoundException("cannot evaluate child: ~changetree requires parameters");
        }

        // The closing parenthesis is searched only after the opening one.
        int positionOfClosingParenthesis = refName.indexOf(')', positionOfOpeningParenthesis);
        if (positionOfClosingParenthesis == -1) {
            throw new CoreNotFoundException("cannot evaluate child: ~changetree missing closing parenthesis");
        }

        // The text between the parentheses names a child of "trees", whose tree type selects the
        // tree.
        String referenceName = refName.substring(positionOfOpeningParenthesis + 1, positionOfClosingParenthesis);
        referenceName = referenceName.trim();
        try {
            CoreNode treeRoot = session.getRoot().getChild("trees").getChild(referenceName);
            return findInTree(treeRoot.getTreeType());
        } catch (CoreNotFoundException ex) {
            throw new CoreNotFoundException("Error evaluating ~changetree: " +
                    ex.getMessage(), ex);
        }
    }

    private CoreNode parseDriverInfo(String refName) throws CoreNotFoundException {

        int positionOfOpeningParenthesis = refName.indexOf('(');
        int positionOfClosingParenthesis = refName.indexOf(')');
        if ((positionOfClosingParenthesis == -1) || (positionOfOpeningParenthesis == -1)) {
            throw new CoreNotFoundException("cannot evaluate child: ~driver_info requires parameters");
        }

        String infoType = refName.substring(positionOfOpeningParenthesis + 1, positionOfClosingParenthesis);
        infoType = infoType.trim();

        try {
            // Driver info is first looked up through two DEFINITION hops from the driver; any
            // failure there falls back to the default driver info path.
            CoreNode driver_gcp = findMyDriver()
                    .getCoreNodeAttribute(CoreNodeConstants.DEFINITION)
                    .getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            return driver_gcp.evalToNode("driver_info/"+infoType);
        } catch (CoreExpressionException ex) {
            // fall back to the default driver info below
        } catch (CoreNotFoundException ex) {
            // fall back to the default driver info below
        }

        try {
            return this.evalToNode(XMLPath.DEFAULT_DRIVER_INFO_PATH.toString() + infoType);
        } catch (CoreExpressionException ex) {
            throw new CoreNotFoundException("Default driver info does not have child of '" + infoType + "'", ex);
        }
    }

    final void addToListOfChildren(BaseNode child) {
        addToListOfChildren(child, true);
    }

    final void addToListOfChildren(BaseNode child, boolean createTransaction) {
        if (children == null) {
            // A new node that starts a children list knows it has all children, since none exist
            // in the database; delta children are excluded.
            if (getNewlyCreated() && !getIsDeltaChild())
                setHasAllChildren(true);
            children = createNodeList(1);
        }
        // HAS_CHILDREN is set only on the first added child, or ALL_CHILDREN_ARE_TEMP for
        // temporary-only parents that are not XML-only.
        if (children.add(child) && !hasChildren()) {
            if (getHasTempChildrenOnly() && !getIsXMLOnlyNode())
                setHelperFlags(ALL_CHILDREN_ARE_TEMP, true);
            else if (!createTransaction)
                getDbNodeData().setFlag(HAS_CHILDREN, true);
            else
                setFlag(HAS_CHILDREN, true);
        }
    }

    final void removeFromListOfChildren(BaseNode node) {
        removeFromListOfChildren(node, true);
    }

    final void removeFromListOfChildren(BaseNode node, boolean createTransaction) {
        // The list is dropped and the flag cleared only when the filtered children list ends up
        // empty.
        if (children != null && children.remove(node) && getChildren().isEmpty()) {
            children = null;
            if (getHasTempChildrenOnly())
                setHelperFlags(ALL_CHILDREN_ARE_TEMP, false);
            else if (!createTransaction)
                getDbNodeData().setFlag(HAS_CHILDREN, false);
            else
                setFlag(HAS_CHILDREN, false);
        }
    }

    /**
     * Receives the node whose change requires a new parameter stamp. Does nothing by default.
     *
     * @param dpoint -- the node that changed
     */
    void setParStamp(BaseNode dpoint) {
    }

    protected void bumpMyParStamp() {
        // Only downloaded and not uploaded nodes bump their equipment's parameter stamp; a missing
        // equipment is traced and ignored.
        if (getIsDownloaded() && !getIsUploaded()) {
            try {
                BaseNode node = (BaseNode) findMyEquipment();
                node.setParStamp(this);
            } catch (CoreNotFoundException ex) {
                if (trace.general) trace.error("Error finding point's equipment! :" + ex.getMessage());
            }
        }
    }

    boolean hasInListOfChildren(List children, String refName) {
        if ((children == null) || (refName == null) || (refName.length() == 0))
            return false;

        // A name starting with a digit is read as a sort number; a number that does not parse
        // counts as not found.
        if (Character.isDigit(refName.charAt(0))) {
            try {
                return (hasInListOfChildrenBySort(children.iterator(), Integer.parseInt(refName)));
            } catch (NumberFormatException ex) {
                return false;
            }
        } else {
            return hasInListOfChildrenByName(children.iterator(), refName);
        }
    }

    private boolean hasInListOfChildrenByName(Iterator children, String refName) {
        boolean hasChildDeleted = getChildDeleted();
        while (children.hasNext()) {
            BaseNode child = (BaseNode) children.next();
            if (child.getReferenceName().equalsIgnoreCase(refName)) {
                if (!hasChildDeleted || !child.getMarkedForDelete())
                    return true;
            }
        }
        return false;
    }

    private boolean hasInListOfChildrenBySort(Iterator children, int sortNum) {
        boolean hasChildDeleted = getChildDeleted();
        while (children.hasNext()) {
            BaseNode child = (BaseNode) children.next();
            if (child.getSort() == sortNum) {
                if (!hasChildDeleted || !child.getMarkedForDelete())
                    return true;
            }
        }
        return false;
    }


    @SuppressWarnings({"unchecked"})
    private List<CoreNode> filterChildrenByType(List<CoreNode> childrenList, short[] nodeTypes) {
        if (childrenList == null)
            return new ArrayList<CoreNode>(0);

        boolean hasDeletedChildren = getChildDeleted();
        List<CoreNode> results = new ArrayList<CoreNode>(childrenList.size());
        for (CoreNode child : childrenList) {
            for (int j = 0; j < nodeTypes.length; j++) {
                if ((child.getNodeType() == nodeTypes[j])) {
                    if (!hasDeletedChildren || !child.getMarkedForDelete())
                        results.add(child);
                    break;
                }
            }
        }
        return results;
    }


    final private List<CoreNode> filterChildrenByCategory(List<CoreNode> childrenList, int categories, boolean orCategories) {
        if (childrenList == null)
            return new ArrayList<CoreNode>(0);

        boolean hasDeletedChildren = getChildDeleted();
        List<CoreNode> results = new ArrayList<CoreNode>(childrenList.size());
        for (CoreNode child : childrenList) {
            if (orCategories) {
                if (((child.getCategories() & categories) != 0) &&
                        (!hasDeletedChildren || !child.getMarkedForDelete())) {
                    results.add(child);
                }
            } else {
                // In AND mode children pending deletion are always excluded, even when no
                // child-deleted flag is set.
                if (((child.getCategories() & categories) == categories) &&
                        !child.getMarkedForDelete()) {
                    results.add(child);
                }
            }
        }
        return results;

    }

    public final void writeXmlAttributes(XmlPrintWriter out, int indent) {
        try {
            List pathAttrs = LinkTable.getLinkAttributes(this);
            if (pathAttrs == null)
                getDbNodeData().writeXmlAttributes(out, indent, null, null);
            else {
                List<String> pathValues = new ArrayList<String>(pathAttrs.size());
                Iterator it = pathAttrs.iterator();
                NodeAttribute linkAttr;
                while (it.hasNext()) {
                    linkAttr = (NodeAttribute) it.next();
                    // Link attribute values are resolved before writing, so the XML holds paths
                    // instead of stored link forms.
                    pathValues.add(getAttribute(linkAttr));
                }
                getDbNodeData().writeXmlAttributes(out, indent, pathAttrs, pathValues);
            }
        } catch (Exception e) {
            String msg = e.getMessage() + " for node \" " + toString() + '"';
            CJProduct.logFault(msg, e);
            throw new CJRuntimeException(msg, e);
        }
    }

    /**
     * Tells if any link to this node (or below it) is not tools locked.
     *
     * @return   true if there are user maintained links affected by renaming
     */
    @Override
    public final boolean areUserMaintainedLinksAffectedByRename() {
        Collection links = session.linkTable.findLinksToStartsWith(getPath(), (short) 7);
        Iterator it = links.iterator();
        LinkTable.LinkData data;
        while (it.hasNext()) {
            data = (LinkTable.LinkData) it.next();
            if (!data.isToolsLocked())
                return true;
        }
        return false;
    }

    /**
     * Makes a lowercase reference name, unique among the children, from the given name by appending a number.
     * The name is cut so that the result is at most 60 characters.
     *
     * @param name the base name
     * @return the Unique name
     */
    @Override
    public final String makeUniqueRefName(String name) {
        name = name.toLowerCase();
        List<CoreNode> children = getChildren();

        String refTest;
        int refUniq;
        boolean hasNextChildNumber = hasAttribute(NEXT_CHILD_NUMBER);

        if (hasNextChildNumber) {
            refUniq = getIntAttribute(NEXT_CHILD_NUMBER);
            String refUniqString = String.valueOf(refUniq);
            // The number is appended within the 60 character limit; for example with next number
            // 12 the name is cut to 58 characters.
            name = CJIO.cutStringToLength(name, 60 - refUniqString.length());
            refTest = name+refUniqString;
        } else {
            // Without NEXT_CHILD_NUMBER the bare name is tried first, and numbering starts after
            // the child count.
            refUniq = children.size();
            name = CJIO.cutStringToLength(name, 60);
            refTest = name;
        }

        while (!isUniqueRefName(refTest, session, children, null)) {
            refUniq++;
            String refUniqString = String.valueOf(refUniq);
            name = CJIO.cutStringToLength(name, 60 - refUniqString.length());
            refTest = name+refUniqString;
        }

        if (hasNextChildNumber) {
            // The stored counter moves past the number used, so the next call starts after it.
            setIntAttribute(NEXT_CHILD_NUMBER, refUniq + 1);
        }

        return refTest;
    }

    /**
     * Returns the preferred name if it is unique, otherwise the first unique name built from the pattern.
     *
     * @param preferredName       the preferred name, or null.
     * @param patternWithNum      the pattern to be used when creating names and a count is needed.
     * @param startNumberingFrom  the number from which numbering is started.
     * @param invalidUniqueNames  names that are not allowed, or null
     * @return the unique reference name.
     * @throws IllegalArgumentException if startNumberingFrom is less than 0
     */
    @Override
    public final String makeUniqueRefName(String preferredName, String patternWithNum, int startNumberingFrom, Collection invalidUniqueNames) {
        if (startNumberingFrom < 0) {
            throw new IllegalArgumentException("startNumberingFrom must be zero or greater");
        }

        List<CoreNode> children = getChildren();
        if (preferredName != null) {
            preferredName = preferredName.toLowerCase();
            preferredName = CJIO.cutStringToLength(preferredName, 60);
            if (isUniqueRefName(preferredName, session, children, invalidUniqueNames)) {
                return preferredName;
            }
        }

        patternWithNum = patternWithNum.toLowerCase();

        // -1 tries the pattern without a number first; numbering then starts at startNumberingFrom
        // and counts up without limit.
        int nextNum = -1; // first try without a number
        for (;;) {
            String nextNumString = null;
            if (nextNum != -1) {
                nextNumString = String.valueOf(nextNum);
            }
            String candidateRefName = CJIO.getNameFromPattern(patternWithNum, nextNumString, '*', '[', ']', 60);
            if (isUniqueRefName(candidateRefName, session, children, invalidUniqueNames)) {
                return candidateRefName;
            }

            nextNum = nextNum < 0 ? startNumberingFrom : nextNum + 1;
        }
    }

    /**
     * Serialization helper.  Writes children of the node.
     *
     * @param objectOutStream the stream to write to
     * @param mergedList      the list of children to be serialized
     */
    public abstract void writeChildren(ObjectOutputStream objectOutStream, NodeList mergedList) throws IOException;

    /**
     * Serialization helper.  Reads children from the stream.
     *
     * @param objectInStream the stream to read from
     * @return the List of CoreNodes created from this stream
     */
    public abstract List readChildren(ObjectInputStream objectInStream)
            throws IOException;

    /**
     * Test helper that compares the data and children of two nodes, recursively.
     *
     * @param node the node to compare with
     * @return true if equal
     */
    final boolean ztest_equals(BaseNode node) {
        if (node == null) return false;

        if (deltaInfo != null && !deltaInfo.ztest_equals(node.deltaInfo)) return false;

        if (real != null && !real.ztest_equals(node.real)) return false;

        if (getDbNodeData() != real) { // if active dbNodeData is modified
            if (node.getDbNodeData() != node.real || !getDbNodeData().ztest_equals(node.getDbNodeData()))
                return false;
        } else if (getDbNodeData() != null && !getDbNodeData().ztest_equals(node.getDbNodeData())) {
            return false;
        }

            // A null children list equals an empty one.
            if (children == null) { // Null children list is okay as long as the other list is empty
                if (node.children != null && node.children.size() != 0) {
                    return false;
                }
            } else
                if (((node.children == null) && (children.size() != 0)) ||
                    ((node.children != null) && (children.size() != node.children.size())))
                    return false;

            if (children != null) {
                List<BaseNode> mySortedChildren = children.toArrayList();
                Collections.sort(mySortedChildren, new ZTestRefNameComparator());
                List<BaseNode> nodeSortedChildren = node.children.toArrayList();
                Collections.sort(nodeSortedChildren, new ZTestRefNameComparator());

                Iterator<BaseNode> it1 = mySortedChildren.iterator();
                Iterator<BaseNode> it2 = nodeSortedChildren.iterator();
                while (it1.hasNext()) {
                    BaseNode thisChild = it1.next();
                    // Lists have equal size here, so the second iterator cannot run out.
                    BaseNode otherChild = it2.next();
                    if (!thisChild.ztest_equals(otherChild)) {
                        return false;
                    }
                }
            }
        return true;

    }

    // Orders by reference name so equal trees compare child by child regardless of list order.
    private static final class ZTestRefNameComparator implements Comparator<BaseNode> {
        public int compare(BaseNode o1, BaseNode o2) {
            return o1.getReferenceName().compareTo(o2.getReferenceName());
        }
    }

    public final void ztest_setIsBlobMaster(boolean val) {
        setFlag(IS_BLOB_MASTER, val);
    }

    public abstract NodeList createNodeList(int initialSize);

    public abstract NodeList createNodeList(List nodes);

    static List<CoreNode> toArrayList(NodeList nl) {
        return nl == null ? null : nl.toArrayList();
    }

    /**
     * Merges the given nodes into the list of children, optionally dropping nodes whose parent is not this node.
     *
     * @param nodes the nodes to merge, or null
     * @param checkParentage true to drop nodes that are not children of this node
     * @return the merged list of children
     */
    List mergeChildren(List nodes, boolean checkParentage) {
        if (nodes == null) {
            // With no nodes given, a copy of the current children is returned, or null if none are
            // loaded.
            if (children != null)
                return children.toArrayList();
            return null;
        }
        if (checkParentage) {
            Iterator it = nodes.iterator();
            while (it.hasNext()) {
                CoreNode node = (CoreNode) it.next();
                // Nodes whose parent dbid is not this node are removed from the caller's list
                // itself.
                if (node.getParentDbid() != getDbid())
                    it.remove();
            }
        }
        if (children == null) {
            // The first merge takes the given nodes as the children list.
            children = createNodeList(nodes);
            return nodes;
        }
        return children.merge(nodes);
    }

    List mergeChildren(List nodes) {
        return mergeChildren(nodes, false);
    }

    public interface NodeList<N extends CoreNode> extends Iterable<N> {
        boolean add(N node);

        boolean remove(N node);

        int size();

        Iterator<N> iterator();

        ArrayList<N> toArrayList();

        boolean foundNodesCollected();

        boolean ztest_remove(N node);

        List<N> merge(List<N> nodes);
    }

    // "~" navigation names understood by getChild(String)
    private static final Map pnodeSearchMap = new TreeMap();
    private static final Constant PNODE_TARGET = new Constant("~target", pnodeSearchMap);
    private static final Constant PNODE_DEFINITION = new Constant("~definition", pnodeSearchMap);
    private static final Constant PNODE_PARENT = new Constant("~parent", pnodeSearchMap);

    private static final Constant PNODE_GEO = new Constant("~geo", pnodeSearchMap);
    private static final Constant PNODE_NET = new Constant("~net", pnodeSearchMap);
    private static final Constant PNODE_CFG = new Constant("~cfg", pnodeSearchMap);
    private static final Constant PNODE_GRP = new Constant("~grp", pnodeSearchMap);
    private static final Constant PNODE_HEAT = new Constant("~heat", pnodeSearchMap);
    private static final Constant PNODE_COOL = new Constant("~cool", pnodeSearchMap);
    private static final Constant PNODE_DEM = new Constant("~dem", pnodeSearchMap);

    private static final Constant PNODE_DEVICE = new Constant("~device", pnodeSearchMap);
    private static final Constant PNODE_CONTROL_DEVICE = new Constant("~control_device", pnodeSearchMap);
    private static final Constant PNODE_EQUIPMENT = new Constant("~equipment", pnodeSearchMap);
    private static final Constant PNODE_NETWORK = new Constant("~network", pnodeSearchMap);
    private static final Constant PNODE_GCP = new Constant("~gcp", pnodeSearchMap);
    private static final Constant PNODE_UP_NETWORK = new Constant("~up_network", pnodeSearchMap);
    private static final Constant PNODE_DOWN_NETWORK = new Constant("~down_network", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_ARCNET = new Constant("~network_arcnet", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_ETHERNET = new Constant("~network_ethernet", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_MSTP = new Constant("~network_mstp", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_BACNETIP = new Constant("~network_bacnetip", pnodeSearchMap);
    private static final Constant PNODE_OBJECT = new Constant("~object", pnodeSearchMap);
    private static final Constant PNODE_SITE = new Constant("~site", pnodeSearchMap);

    private static final Constant PNODE_LAST = new Constant("~last", pnodeSearchMap);
    private static final Constant PNODE_NEW = new Constant("~new", pnodeSearchMap);

    private static final Constant PNODE_PARAMETERS = new Constant("~parameters", pnodeSearchMap);
    private static final Constant PNODE_STATUS = new Constant("~status", pnodeSearchMap);
    private static final Constant PNODE_OSPACE = new Constant("~ospace", pnodeSearchMap);
    private static final Constant PNODE_TRENDADDR = new Constant("~trendaddr", pnodeSearchMap);
    private static final Constant PNODE_COLOR = new Constant("~color", pnodeSearchMap);

    private static final Constant PNODE_PRIME = new Constant("~prime", pnodeSearchMap);
    private static final Constant PNODE_DRIVER_INFO = new Constant("~driver_info", pnodeSearchMap);

    private static final Constant PNODE_DEFNODE = new Constant("~defnode", pnodeSearchMap);

    // prefix matches, not in the search map
    private static final Constant PNODE_CHANGETREE = new Constant("~changetree");

    private static final Constant PNODE_ADDR = new Constant("~addr");

    private static final Constant PNODE_TREND_LEVEL = new Constant("~trend_conformance_level");

}
