/*
 * Sets the equipment alarm-source flag on event-capable nodes, and on CMnet alarm nodes also
 * attaches post-write handlers to their enable parameters, for old server revision 7 or later.
 * fixupDefinition sends category 256 definitions to the modeled or BACnet walk and category 524288
 * definitions to the CMnet pass; definitions in neither are untouched. Both walks use
 * CoreNodeUtility.treeNodeWalker with callbacks that never stop early, while the CMnet pass loops
 * over direct children of type 309.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;
import java.util.List;

public class EventParameters implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        return serverRevision >= 7;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(256)) {
            // The initial false is always replaced: definitions in category 4202496 ask
            // isModeled(), and others count as modeled when they have any child of type 259.
            boolean isModeled = false;
            if (eqDef.isInCategory(4202496)) {
                isModeled = eqDef.isModeled();
            } else {
                isModeled = eqDef.hasChildrenOfType((short) 259);
            }
            if (isModeled) {
                fixUpModeledEquipments(eqDef);
            } else {
                fixUpBACnetEventParameters(eqDef);
            }
        } else if (eqDef.isInCategory(524288)) {
            fixUpCMnetEventParameters(eqDef);
        }
    }

    /**
     * The purpose of this is to clear the Equipment Alarm Source property for modeled equipments whose event
     * enable node is absent
     *
     * @param equipment the equipment to walk
     */
    public static void fixUpModeledEquipments(CoreNode equipment) {
        // Only clears the flag, and only for category 1024 nodes whose event_enable child is
        // marked absent; nodes without event_enable are left as they are.
        CoreNodeUtility.INodeTester modeledObjWalker = new CoreNodeUtility.INodeTester() {
            public List processThisNode(CoreNode node) {
                if (node.isInCategory(1024)) {
                    if (node.hasChild("event_enable")) {
                        CoreNode eventEnableNode = node.getExpectedChild("event_enable");

                        if (eventEnableNode.getBooleanAttribute(CoreNode.IS_ABSENT)) {
                            node.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, false);
                        }
                    }
                }
                // Hands back the children in category 16384 for the walk to continue with, whether
                // or not this node was changed.
                return node.getChildrenByCategory(16384);
            }

            public boolean doneWalking() {
                return false;
            }
        };
        CoreNodeUtility.treeNodeWalker(modeledObjWalker, equipment);
    }

    public static void fixUpBACnetEventParameters(CoreNode node) {
        CoreNodeUtility.INodeTester alarmSrcWalker = new CoreNodeUtility.INodeTester() {
            public List processThisNode(CoreNode node) {
                // Category 1024 nodes are fixed up one at a time; a failure on one is logged
                // inside fixupBACnetEventSource, so the walk goes on.
                if (node.isInCategory(1024)) {
                    fixupBACnetEventSource(node);
                }
                return node.getChildrenByCategory(108, true);
            }

            public boolean doneWalking() {
                return false;
            }
        };
        CoreNodeUtility.treeNodeWalker(alarmSrcWalker, node);
    }

    private static void fixupBACnetEventSource(CoreNode node) {
        try {
            boolean networkVisible = true;
            try {
                networkVisible = node.getChild(RefName.NETWORK_VISIBLE).getBooleanAttribute(CoreNode.VALUE);
            } catch (CoreNotFoundException ignored) {
                // missing network visible is treated as visible
            }
            if (networkVisible) {
                if (node.hasChild("event_enable")) {
                    // The flag is only ever set to true here, never cleared. The checks
                    // short-circuit: with to_offnormal false and to_normal true, to_fault is not
                    // evaluated and the flag becomes true.
                    if (node.evalToNode("event_enable/to_offnormal").getBooleanAttribute(CoreNode.VALUE)
                            || node.evalToNode("event_enable/to_normal").getBooleanAttribute(CoreNode.VALUE)
                            || node.evalToNode("event_enable/to_fault").getBooleanAttribute(CoreNode.VALUE)) {
                        node.getChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, true);
                    }
                }
            }
        } catch (CoreExpressionException e) {
            // Lookup and expression errors are logged as faults for this node only, and the node
            // keeps whatever alarm-source value it had.
            CJProduct.logFault("Cannot fix up event parameters for " + node.getFullPath(), e);
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot fix up event parameters for " + node.getFullPath(), e);
        }
    }

    /**
     * The purpose of this is to set the Equipment Alarm Source property for CMnet equipmemts
     *
     * @param equipment the equipment whose alarm nodes are fixed up
     */
    public static void fixUpCMnetEventParameters(CoreNode equipment) {
        List cAlertNodes = equipment.getChildrenByType((short) 309);
        Iterator it = cAlertNodes.iterator();

        while (it.hasNext()) {
            CoreNode cAlertNode = (CoreNode) it.next();
            try {
                // Handlers go on idal first, then on nabl and retn, so a later lookup failure can
                // leave idal with a handler while the flag below is not updated.
                CoreNode idal = cAlertNode.evalToNode("~parameters/idal");
                idal.setAttribute(CoreNode.VALUE_POST_WRITE, "eventparameterchange");

                // The boolset name is the node's reference name plus _boolset1; for a node named
                // a1 the enable flag is read from ~parameters/a1_boolset1/nabl.
                String boolSetNodeRefName = cAlertNode.getReferenceName() + "_boolset1";
                CoreNode alarmEnable = cAlertNode.evalToNode("~parameters/" + boolSetNodeRefName + "/nabl");
                alarmEnable.setAttribute(CoreNode.VALUE_POST_WRITE, "eventparameterchange");

                CoreNode returnEnable = cAlertNode.evalToNode("~parameters/" + boolSetNodeRefName + "/retn");
                returnEnable.setAttribute(CoreNode.VALUE_POST_WRITE, "eventparameterchange");

                // if alarms and returns are disabled for a given alarm node, then that alarm node cannot generate an alarm. Thus, it is not "an alarm source".
                boolean canGenerateAlarms = (alarmEnable.getBooleanAttribute(CoreNode.VALUE) || returnEnable.getBooleanAttribute(CoreNode.VALUE));
                // Unlike the BACnet path, this both sets and clears the flag: it is false exactly
                // when nabl and retn are both false.
                cAlertNode.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, canGenerateAlarms);
            } catch (CJException e) {
                CJProduct.logFault("Cannot set display-name-post-write handler for " + cAlertNode.getFullPath(), e);
            }
        }
    }
}
