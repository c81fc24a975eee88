/*
 * Declares the abstract contract for a node in the system database tree. It covers identity and
 * value access, per-attribute flags and values, child creation and lookup, ancestor searches, path
 * building, privilege checks, expression evaluation and cloning. Nearly every member is abstract,
 * so subclasses supply the behaviour. The concrete pieces are the ExpInfo holder, the bit-flag
 * constants and getFullPath. The flag constants can be OR-ed into the int flags argument taken by
 * makeFresh, setValueString and clearTempValueString.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**************************************************************************
 * CoreNode is a class for all nodes in the system
 * database.
 */

public abstract class CoreNode extends CoreNodeUtility
{
    /**
     * Result type of evalToExpInfo. It bundles the node, method, attribute and expression text
     * with an abstract set operation that a concrete subclass must supply. The fields are public
     * and unguarded, so whoever builds an instance fills them, and any field it leaves unassigned
     * stays null.
     */
    public static abstract class ExpInfo
    {
        /**
         * Writes val through whatever the expression resolved to and returns a string. Failures
         * surface as checked exceptions: CoreExpressionException for the expression and
         * CJDataValueException for the value, and callers must handle both.
         */
        public abstract String set(String val) throws CoreExpressionException, CJDataValueException;
        /**
         * The four fields are plain public state with no invariant enforced here, so readers of an
         * ExpInfo should not assume all of them are set.
         */
        public CoreNode node;
        public NodeMethod method;
        public NodeAttribute attribute;
        public String exp;
    }

    /**
     * Each flag occupies its own power-of-two bit, so flags combine with bitwise OR and are tested
     * with AND. For example, AS_TEMPORARY | IGNORE_TIMESTAMP gives 0x0005, and 0x0005 &
     * IGNORE_PARSTAMP is 0, so the parent timestamp is not ignored. A new flag must take an unused
     * bit, the next free one being 0x0040, or it would collide with an existing one.
     */
    static public final int AS_TEMPORARY = 0x0001;      // don't mark as dirty -- i.e. needing downloading
    static public final int IGNORE_MOMENTARY = 0x0002;  // don't react to momentary flag
    static public final int IGNORE_TIMESTAMP = 0x0004;  // don't update the timestamp attribute
    static public final int IGNORE_PARSTAMP = 0x0008;   // don't update the parent timestamp attribute
    static public final int IGNORE_VALUE_HANDLERS = 0x0010;   // don't do anything with strings stored on the nodes (such as converting to short or long float)
    static public final int IGNORE_DIRTY_NOTIFY = 0x0020;   // don't notify the DirtyNodeCollector for this node

    public abstract DbNodeData getDbNodeData();

    public abstract CoreDataSession getSession();

    public abstract long getDbid();

    /**
     * Boxed counterpart of getDbid, for places where an object rather than a primitive long is
     * required, such as collection keys.
     */
    public abstract Long getDbidObject();

    public abstract long getParentDbid();    

    public abstract String getDisplayName();

    public abstract String getDisplayName(Locale locale);

    public abstract BooleanData asBoolean()  throws CJInvalidDataTypeException;

    public abstract IntegerData asInteger()  throws CJInvalidDataTypeException;

    public abstract UnsignedData asUnsigned()  throws CJInvalidDataTypeException;

    public abstract CJDateContentData asCJDateContent()  throws CJInvalidDataTypeException;

    public abstract String getValueString();

    public abstract String getCanonicalValueString() throws CJDataValueException;

    public abstract String getDbCanonicalValueString() throws CJDataValueException;

    public abstract boolean hasDisplayValueString();

    public abstract String getDisplayValueString();

    public abstract String getReferenceName();

    public abstract int getSort();

    public abstract short getNodeType();

    public abstract short getBaseDataType();

    public abstract int getChildrenCats();

    public abstract int getTrees();

    public abstract int getTimestamp();

    public abstract int getCategories();

    public abstract boolean getNewlyCreated();

    public abstract boolean getHasAllChildren();

    public abstract boolean getChildDeleted();

    public abstract boolean isNodeOrDescendantModified();

    public abstract boolean getMarkedForDelete();

    public abstract boolean getHasTempChildrenOnly();

    public abstract boolean getIsXMLOnlyNode();

    public abstract void setSort(int sort);

    public abstract void setTimestamp(int number);

    public abstract void setTrees(int trees);

    /**
     * Has no return value. The caller passes in the CmnetAddressInfo to be worked on, and a failed
     * lookup surfaces as the checked CoreNotFoundException.
     */
    public abstract void getSGMP(CmnetAddressInfo info) throws CoreNotFoundException;

    public abstract boolean getIsUploaded();

    public abstract boolean getNeedsPreFresh();

    public abstract boolean getIsDownloaded();

    public abstract boolean getIsReadOnly();

    public abstract boolean getIsAbsent();

    public abstract boolean getIsMomentary();

    public abstract boolean getIsValueUserPreset();

    public abstract boolean getBubbleUpChange();

    public abstract boolean getIsMountPoint();

    public abstract boolean getIsBlobMaster();

    public abstract boolean getIsBlobChild();

    public abstract boolean getIsDeltaMaster();

    public abstract boolean getIsDeltaChild();

    public abstract boolean getIsDeltaBlobChild();

    public abstract boolean getIsTransparent();

    public abstract boolean getIsNotSub();

    public abstract boolean getIsInvisible();

    public abstract boolean getWriteLast();

    public abstract boolean hasSecurity();

    public abstract boolean getIsTreeChangeObserver();

    public abstract boolean hasSchedule();

    public abstract boolean getRequiresChangeReason();

    public abstract boolean getHasUserChangedValue();

    public abstract void setValueDownloadComplete();


    public abstract int getOldTimestamp();

    public abstract void setOldTimestamp(int timestamp);

    /**
     * Return true if we know the value is in the controller.
     * <p/>
     * This will not cause the controller to be contacted to check the value.
     *
     * @return True if the value is in the controller, false otherwise.
     */
    public abstract boolean isKnown();

    public abstract boolean hasTempValue();

    public abstract boolean isInError();

    public abstract CJException getError();

    public abstract void setError(CJException error);

    /**
     * The flags argument is a bitwise OR of the constants declared above, for example
     * IGNORE_MOMENTARY | IGNORE_DIRTY_NOTIFY, which is 0x0022.
     */
    public abstract boolean makeFresh(int flags) throws CJException;

    /**
     * Same as the single-argument form, with an extra long contrib argument whose meaning is left
     * to the implementing subclass.
     */
    public abstract boolean makeFresh(int flags, long contrib) throws CJException;

    public abstract boolean getIsTemporaryNode();

    public abstract boolean hasAttribute(NodeAttribute attribute);

    public abstract int getTreeType();

    public abstract AccessSpecifier getAccess();

    public abstract String getAccessString();

    public abstract void setAccess(AccessSpecifier spec);

    public abstract void setRawValueString(String str);

    /**
     * The flags argument uses the same bit constants as makeFresh. The one-argument overload
     * setValueString(String) leaves the choice of flags to the subclass.
     */
    public abstract void setValueString(String string, int flags);

    /**
     * Takes the same bit constants as setValueString(String, int).
     */
    public abstract void clearTempValueString(int flage);

    /**
     * Declares CJDataValueException, unlike setValueString and setRawValueString, so a rejected
     * value reaches the caller as a checked exception instead of passing silently.
     */
    public abstract void setValueStringAfterValidation(String str) throws CJDataValueException;

    public abstract void setValueString(String string);

    public abstract void setDisplayValueString(String string) throws CJDataValueException;

    public abstract void setTransientValueString(String string);

    public abstract void validate(NodeAttribute attribute, String str) throws CJDataValueException;

    public abstract void checkValueNotNull() throws CJDataValueException;

    public abstract void checkDbValueNotNull() throws CJDataValueException;

    public abstract boolean isSubAccess();

    // Setters
    public abstract void setDisplayName(String string);

    public abstract void setReferenceName(String string);

    /**
     * Overload of setReferenceName with an extra boolean unique argument. makeUniqueRefName,
     * declared below, is the related way to derive a non-clashing reference name.
     */
    public abstract void setReferenceName(String refname, boolean unique);

    public abstract void setFlag(NodeAttribute attribute, boolean flag);

    public abstract boolean getFlag(NodeAttribute attribute);

    public abstract void setFlagsFromXml(String flags);

    public abstract int getAllFlagBits();

    public abstract void delete() throws CoreDatabaseException;

    public abstract boolean isRootNode();

    /**
     * The createChild overloads identify the new child by a short type and a String or Constant
     * name. The longer forms add doAdd, link and doMicroblock arguments, and the shorter forms
     * leave those choices to the subclass. None of them declares a checked exception, unlike
     * createNewChild.
     */
    public abstract CoreNode createChild(short type, String name);

    public abstract CoreNode createChild(short type, Constant name);

    public abstract CoreNode createChild(short type, String name, boolean doAdd, String link);

    public abstract CoreNode createChild(short type, String name, boolean doAdd, String link, boolean doMicroblock);

    public abstract CoreNode createNewChild() throws CoreNotFoundException;

    public abstract CoreNode createNewChild(String name) throws CoreNotFoundException;

    public abstract CoreNode getParent();

    public abstract List<CoreNode> getSiblings(boolean orderedBySort);

    public abstract boolean hasChild(Constant name);

    public abstract boolean hasChild(String name);

    public abstract boolean hasChildByAttribute(NodeAttribute attribute, String value);

    /**
     * The getChildBy lookups report failure only through the checked CoreNotFoundException, which
     * every caller must catch or propagate.
     */
    public abstract CoreNode getChildBySort(int sortNumber) throws CoreNotFoundException;

    public abstract CoreNode getChildByAttribute(NodeAttribute attribute, String value) throws CoreNotFoundException;

    public abstract CoreNode getChildByAttribute(NodeAttribute attribute, String value, boolean onlyVisible) throws CoreNotFoundException;

    public abstract CoreNode getChildByType(short type) throws CoreNotFoundException;

    public abstract CoreNode getChildByCategory(int category) throws CoreNotFoundException;

    public abstract CoreNode getOnlyChild() throws CoreNotFoundException;

    public abstract CoreNode getChild(Constant name) throws CoreNotFoundException;

    public abstract CoreNode getChild(String name) throws CoreNotFoundException;

    
    /**
     * Gets the child with the given name, without creating it.
     * This is useful when you sure that the child exists and
     * you do not want to create it if it does not exist.
     *
     * @param name identifies the child to get
     * @return the node if found, or <b>null</b> if it was not found.
     */
    public abstract CoreNode getExpectedChild(String name);

    /**
     * Gets the child with the given name, without creating it.
     * This is useful when you sure that the child exists and
     * you do not want to create it if it does not exist.
     *
     * @param name identifies the child to get
     * @return the node if found, or <b>null</b> if it was not found.
     */
    public abstract CoreNode getExpectedChild(Constant name);

    /**
     * Each finder declares the checked CoreNotFoundException, so every caller must catch or
     * propagate it. isInEquipment is the only boolean query in this group.
     */
    public abstract CoreNode findMyDevice() throws CoreNotFoundException;

    public abstract CoreNode findMyControlDevice() throws CoreNotFoundException;

    public abstract CoreNode findMyDriver() throws CoreNotFoundException;

    public abstract CoreNetwork findMyConnectionPoint() throws CoreNotFoundException;

    public abstract CoreNode findMyBacnetipNetwork() throws CoreNotFoundException;

    public abstract CoreNode findMyArcnetNetwork() throws CoreNotFoundException;

    public abstract CoreNode findMyEthernetNetwork() throws CoreNotFoundException;

    public abstract CoreNode findMyMstpNetwork() throws CoreNotFoundException;

    public abstract CoreNode findMyNetwork() throws CoreNotFoundException;

    public abstract CoreNode findMySite() throws CoreNotFoundException;

    public abstract CoreNode findMyDefNode() throws CoreNotFoundException;

    public abstract CoreNode findMyGcp() throws CoreNotFoundException;

    public abstract CoreNode findMyEquipment() throws CoreNotFoundException;

    public abstract boolean isInEquipment();

    public abstract CoreNode findMyObject() throws CoreNotFoundException;

    public abstract CoreNode findMyBlockDef() throws CoreNotFoundException;

    public abstract CoreNode findMyMicroblock() throws CoreNotFoundException;

    public abstract CoreNode findAncestorOfCategory(int category) throws CoreNotFoundException;

    /**
     * Array overload of findAncestorOfCategory. findAncestorOfType likewise has an array form for
     * several types.
     */
    public abstract CoreNode findAncestorOfCategories(int[] cat) throws CoreNotFoundException;

    public abstract CoreNode findAncestorOfType(short type) throws CoreNotFoundException;

    public abstract CoreNode findAncestorOfType(short[] types) throws CoreNotFoundException;

    public abstract CoreNode findMeInDefinition() throws CoreNotFoundException;

    public abstract List<CoreNode> getChildren();

    public abstract List<CoreNode> getUnfilteredChildren();

    /**
     * getChildren, getUnfilteredChildren and getSortedChildren return typed List<CoreNode>.
     * getChildrenSortedForPresentation returns a raw List, so its callers must cast the elements
     * themselves.
     */
    public abstract List<CoreNode> getSortedChildren();

    public abstract List getChildrenSortedForPresentation();

    public abstract List<CoreNode> getChildrenByType(short type);

    public abstract List<CoreNode> getChildrenByType(short[] type);

    public abstract List<CoreNode> getChildrenByAttribute(NodeAttribute attribute, String value, boolean onlyVisible);

    public abstract List<CoreNode> getChildrenByCategory(int category);

    public abstract List<CoreNode> getChildrenByCategory(int category, boolean showCloned);

    public abstract boolean isInCategory(int cat);

    public abstract String getDisplayPath();

    public abstract String getDisplayPath(int maxDepth);

    public abstract String getDisplayPath(Locale loc);

    public abstract List<CoreNode> getAncestryToNode(CoreNode inAncestor);

    /**
     * Final, so no subclass can override it. It always yields exactly what the subclass's getPath
     * returns.
     */
    public final String getFullPath()
    {
        return getPath();
    }
    public abstract String getPath();

    public abstract String getLongPath();

    public abstract String getRelativePath(CoreNode node);

    public abstract String getRelativePathUsingParent(CoreNode ancestor);

    public abstract CoreNode findInTree(int tree) throws CoreNotFoundException;

    public abstract boolean isInTree(int tree);

    public abstract boolean isDiscovered();

    public abstract boolean hasChildren();

    public abstract boolean hasChildrenOfCategory(int category);

    public abstract boolean hasChildrenOfType(short type);

    public abstract boolean hasViewPriv();

    public abstract boolean hasEditPriv();

    public abstract boolean hasEditPriv(NodeAttribute attribute);

    public abstract boolean hasFuncPriv(int requiredPriv);

    public abstract int getPrivilegeRequired(NodeAttribute attribute);

    public abstract void setParent(CoreNode parent) throws CoreIllegalOperationException;

    public abstract void addToTrees(int tree);

    public abstract void removeFromTrees(int tree);

    public abstract void removeFromNode(List<String> props) throws CoreDatabaseException;

    /**
     * The eval family differs mainly in return type and exceptions: string, node, node list or
     * ExpInfo. evalAndWait and evalToDisplayValueString declare the broader CJException, while the
     * others declare CoreExpressionException.
     */
    public abstract String eval(String expression) throws CoreExpressionException;

    public abstract String evalAndWait(String expression) throws CJException;

    public abstract String evalToDisplayValueString(String expression, boolean withUnits) throws CJException;

    /**
     * Takes both an expression and a value string. Like ExpInfo.set, it can fail with either an
     * expression or a data-value exception.
     */
    public abstract String evalAndSet(String expression, String valueString) throws CoreExpressionException, CJDataValueException;

    public abstract CoreNode evalToNode(String expression) throws CoreExpressionException;

    /**
     * Unlike evalToNode, this signals failure with CoreNotFoundException. It takes a raw Set named
     * sanctioned, whose element type is not fixed by this signature.
     */
    public abstract CoreNode evalToNodeStopAtEquipment(String expression, Set sanctioned) throws CoreNotFoundException;

    public abstract List<CoreNode> evalToNodes(String expression) throws CoreExpressionException;

    public abstract ExpInfo evalToExpInfo(String expression) throws CoreExpressionException;

    public abstract void clearAttribute(NodeAttribute attribute);

    public abstract String getMethod(NodeMethod method) throws CoreExpressionException;

    public abstract String getAttribute(NodeAttribute attribute, Locale loc);

    public abstract String getAttribute(NodeAttribute attribute);

    public abstract String getAttribute(NodeAttribute attribute, String defable);

    public abstract CoreNode getCoreNodeAttribute(NodeAttribute attribute) throws CoreNotFoundException;

    public abstract void setCoreNodeAttribute(NodeAttribute attribute, CoreNode link);

    public abstract void setAttribute(NodeAttribute attribute, String value) throws CJDataValueException;

    public abstract void setBooleanAttribute(NodeAttribute attribute, boolean val);

    public abstract boolean getBooleanAttribute(NodeAttribute attribute);

    public abstract boolean getBooleanAttribute(NodeAttribute attribute, boolean defable);

    public abstract void setIntAttribute(NodeAttribute attribute, int val);

    public abstract int getIntAttribute(NodeAttribute attribute);

    public abstract int getIntAttribute(NodeAttribute attribute, int defable);

    /**
     * The three clone variants differ in whether a new name is supplied and whether temporary
     * notification is requested. Each takes the parent under which the copy is placed.
     */
    public abstract CoreNode clone(CoreNode parent);

    public abstract CoreNode clone(CoreNode newParent, String newName);

    public abstract CoreNode cloneWithTempNotification(CoreNode newParent);

    public abstract int getNextSortNumber(CoreNode child);

    public abstract int getLevel();

    public abstract boolean isAncestorOf(CoreNode descend);

    public abstract List<NodeAttribute> getAttributes();

    public abstract boolean canReadFromField() throws CoreNotFoundException;

    public abstract boolean canWriteToField() throws CoreNotFoundException;

    public abstract boolean canEditParameters() throws CoreNotFoundException;

    public abstract FieldStatus getFieldStatus() throws CoreNotFoundException;

    public abstract String toStringMoreVerbose();

    public abstract String toStringVerbose();

    /**
     * Redeclaring toString as abstract forces every concrete subclass to provide its own override
     * instead of inheriting one from a superclass.
     */
    @Override
    public abstract String toString();

    /**
     * Produces a node tied to another CoreDataSession, as opposed to the clone methods, which take
     * a parent node. A failed lookup surfaces as CoreNotFoundException.
     */
    public abstract CoreNode copyToOtherSession(CoreDataSession sess) throws CoreNotFoundException;

    /**
     * Finds a color object applying to this current point, if present.
     *
     * @return the color CoreNode, or null if none.
     * @throws CoreNotFoundException if there was no such color.
     */
    public abstract CoreNode findMyColor() throws CoreNotFoundException;

    /**
     * Finds the PRIME strategy for our container (aka parent object or grandparent definition).
     *
     * @return the curent PRIME CoreNode.
     * @throws CoreNotFoundException if there was no prime.
     */

    public abstract CoreNode findMyPrime() throws CoreNotFoundException;

    /**
     * Tells whether we should worry about renaming points referred to by this
     * value string, when our name changes.  Generally only true when the value string
     * is composed of user generated links, anyway.
     *
     * @return <b>true</b> if it might be appropriate to update the value string if our name is changed.
     */

    public abstract boolean areUserMaintainedLinksAffectedByRename();

    public abstract String makeUniqueRefName(String ref);

    /**
     * Overload of makeUniqueRefName that takes a base name, a prefix, a maximum suffix and a raw
     * Collection. Callers pass the collection untyped, so its element type is not checked at
     * compile time.
     */
    public abstract String makeUniqueRefName(String basename, String argprefix, int maxsuffix, Collection compMap);

}
