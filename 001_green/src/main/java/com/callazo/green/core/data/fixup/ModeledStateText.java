/*
 * For modeled definitions of node type 205, finds each child of node type 249, 250 or 251 that has
 * no visible state text. It points that child's value nodes at one shared generic binary state
 * text definition. The fixup applies from server revision 7. hasVisibleStateText decides which
 * children qualify, and redirectDefinition rewrites one path at a time.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentClassification;

import java.util.List;

public class ModeledStateText implements EquipmentDefinitionFixup {
    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 7;
    }

    /**
     * Nineteen relative paths: three value nodes plus the sixteen Priority_Array slots.
     */
    private String[] pathsToFix = {
            "present_value",
            "alarm_value",
            "feedback_value",
            "Priority_Array/priority1",
            "Priority_Array/priority2",
            "Priority_Array/priority3",
            "Priority_Array/priority4",
            "Priority_Array/priority5",
            "Priority_Array/priority6",
            "Priority_Array/priority7",
            "Priority_Array/priority8",
            "Priority_Array/priority9",
            "Priority_Array/priority10",
            "Priority_Array/priority11",
            "Priority_Array/priority12",
            "Priority_Array/priority13",
            "Priority_Array/priority14",
            "Priority_Array/priority15",
            "Priority_Array/priority16"
    };

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.getNodeType() == 205 &&
            eqDef.getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED) {

            List<CoreNode> children = eqDef.getChildren();
            for (CoreNode child : children) {
                short nodeType = child.getNodeType();
                // Only direct children are examined, and a child whose state text is visible keeps
                // its own definitions.
                if ((nodeType == 249 || nodeType == 250 || nodeType == 251)
                        && !hasVisibleStateText(child)) {

                    // Point the values at the generic binary state text definition
                    for (int i = 0; i < pathsToFix.length; i++) {
                        redirectDefinition(child, pathsToFix[i]);
                    }
                }
            }

        }
    }

    /**
     * True only when a state_text child exists and has a child whose IS_ABSENT attribute is
     * "false". A node with no state_text child at all counts as not visible.
     */
    private boolean hasVisibleStateText(CoreNode node) {
        if (node.hasChild("state_text")) {
            CoreNode children = node.getExpectedChild("state_text");
            return children.hasChildByAttribute(CoreNode.IS_ABSENT, "false");
        }
        return false;
    }

    /**
     * A path that fails to resolve throws CJException, which is swallowed. So a point without,
     * say, alarm_value still gets its other paths redirected.
     */
    private void redirectDefinition(CoreNode node, String path) {        
        try {
            CoreNode valNode = node.evalToNode(path);
            valNode.setAttribute(CoreNode.DEFINITION, "$dcmbc/generic_binary_state_text");
        } catch (CJException ignored) {
        }
    }
}
