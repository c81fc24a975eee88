package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * A class that is used to actually perform the specific rule actions on the individual source link objects.
 */
abstract class RuleEngine {
    private static final String SOURCE_TREE_TOOL_LOCK_KEY = "sourcetree";
    protected Rule rule;

    protected RuleEngine(Rule rule) {
        this.rule = rule;
    }
    /**
     * Returns the unique identifier used to define this rule on a given source link.
     * @return String identifier.
     */
    String getRuleIdentifier() {
        return rule.getChildRef();
    }
    /**
     * Marks the child for download.
     * @param parent The parent equipment object.
     * @param child The child source object.
     */
    void markForDownload(CoreEquipmentNode parent, CoreEquipmentNode child) {
        // The flags are fixed for every rule; subclasses may override this to mark differently.
        child.markForDownload(false, true, false);
    }

    /**
     * @param parent The parent equipment object.
     * @param child The child source object.
     * @return True if a point was updated.
     * @throws DoesNotApplyException if the rule cannot apply.
     * @throws CannotApplyException if the rule can apply, but there is some unrecoverable reason why it cannot do the apply.
     */
    abstract boolean apply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException;

    /**
     * @param parent The parent equipment object.
     * @param child The child source object.
     * @return True if a point was updated.
     * @throws DoesNotApplyException if the rule cannot apply.
     * @throws CannotApplyException if the rule can apply, but there is some unrecoverable reason why it cannot do the clear.
     */
    abstract boolean clear(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException;

    /**
     * @param parent The parent equipment object.
     * @param child The child source object.
     * @return True if a point was updated.
     * @throws DoesNotApplyException if the rule cannot apply.
     * @throws CannotApplyException if the rule can apply, but there is some unrecoverable reason why it cannot do the unapply.
     */
    abstract boolean unapply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException;

    /**
     * @param parent The parent equipment object.
     * @param child The child source object.
     * @return True if this rule applies to the designated child.
     */
    abstract boolean doesApply(CoreEquipmentNode parent, CoreEquipmentNode child);

    /**
     * Looks up the microblock named by the rule's parent reference; a missing child means the rule
     * does not apply here rather than a failure.
     */
    protected CoreNode getParentMicroblock(CoreEquipmentNode node) throws DoesNotApplyException {
        try {
            return node.getChild(rule.getParentRef());
        } catch (CoreNotFoundException e) {
            throw new DoesNotApplyException("Parent microblock \""+ rule.getParentRef() +"\" not found");
        }
    }

    protected CoreNode getChildMicroblock(CoreEquipmentNode node) throws DoesNotApplyException {
        try {
            return node.getChild(rule.getChildRef());
        } catch (CoreNotFoundException e) {
            throw new DoesNotApplyException("Child microblock \""+ rule.getChildRef() +"\" not found");
        }
    }

    /**
     * Writes the value and tags the node as locked by the source tree; returns false when the node
     * already holds this value with that lock, so no download is triggered for an unchanged node.
     */
    protected boolean setToolLockValue(CoreNode node, String value) {
        if(isToolLockValue(node, value))
            return false;

        node.setValueString(value);
        try {
            // The value is already written when this throws, so a false return here can still
            // leave the node's value changed but without the lock tag.
            node.setAttribute(CoreNode.TOOLS_LOCKED, SOURCE_TREE_TOOL_LOCK_KEY);
            return true;
        } catch (CJDataValueException e) {
            return false;
        }
    }

    protected boolean isToolLockValue(CoreNode node, String testValue) {
        // True only when the value matches and the lock tag is exactly the source tree key; a node
        // locked by another tool does not count.
        return testValue.equals(node.getValueString()) && SOURCE_TREE_TOOL_LOCK_KEY.equals(node.getAttribute(CoreNode.TOOLS_LOCKED));
    }

    /**
     * Matches a node holding the value with no lock at all, meaning the value was not set by any
     * tool.
     */
    protected boolean isNonToolLockValue(CoreNode node, String testValue) {
        return testValue.equals(node.getValueString()) && !node.hasAttribute(CoreNode.TOOLS_LOCKED);
    }

    /**
     * Resets the value and removes any tool lock, whichever tool set it; returns false only when
     * the node already holds the reset value and carries no lock.
     */
    protected boolean clearToolLockValue(CoreNode node, String resetValue) {
        if(resetValue.equals(node.getValueString()) && !node.hasAttribute(CoreNodeConstants.TOOLS_LOCKED)){
            // if we are already in the reset state return false to indicate that we made no changes
            return false;
        } else {
            // Clear rule values on microblock
            node.setValueString(resetValue);
            node.clearAttribute(CoreNodeConstants.TOOLS_LOCKED);
            return true;
        }
    }
}
