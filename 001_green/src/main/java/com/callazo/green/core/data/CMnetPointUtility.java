/*
 * Builds the list of CMnet microblock adapters for an equipment node by inspecting which children
 * each microblock's parameter node has. getAdapters handles one microblock under an equipment, and
 * findCMnetPointsAndAlerts handles every child of the equipment's legacy_fb/parameters; both
 * funnel into getAdaptersInternal. That method picks one classification branch, and each branch
 * appends CMnetMicroblockAdapter objects to the caller's list with a numeric adapter type or a
 * found channel node. The ChanFinder tree walk and getIntValue decide whether a generic microblock
 * counts as a point.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CMnetPointUtility {
    private static final CJTrace trace = new CJTrace(CMnetPointUtility.class);
    /**
     * Child names probed by findAirflowPoints, in this order; each one present yields its own
     * adapter.
     */
    private static final String[] airflowNames = {"fsp", "heat", "fan", "open", "clos"};

    private CMnetPointUtility() {
    }

    /**
     * @return a non-null list of adapters for this microblock, and or a CMnet point object
     * @throws CoreIllegalOperationException thrown when a point is not a 'direct child of an equipment'
     */
    public static List getAdapters(CoreCMnetEquipmentNode eq, CoreNode mb)
    		throws CoreIllegalOperationException
    {
        // Precondition: the microblock's parent must be in category 8192, otherwise the call fails
        // before any lookup.
        if (!mb.getParent().isInCategory(8192)) {
            throw new CoreIllegalOperationException(mb.getFullPath() + " is not a direct child of an equipment, which is required");
        }
        List list = new ArrayList();
        try {
            CoreNode paramNode = mb.evalToNode("~parameters");
            getAdaptersInternal(eq, paramNode, list);
        } catch (CoreExpressionException e) {
            if (trace.on) {
                trace.error("Did not find parameter of node: " + mb.getFullPath(), e);
            }
        }
        return list;
    }

    /**
     * The branches are tested in order and the first match wins, so a node with both "flow" and
     * "id" children is treated as airflow only. Any node matching none of them falls back to the
     * channel search.
     */
    private static void getAdaptersInternal(CoreCMnetEquipmentNode eq, final CoreNode mb, List list) {
        // pick the adapter type from the children the microblock has
        if (mb.hasChild("flow")) {
            findAirflowPoints(mb, list);
        } else if (mb.hasChild("cmfb") && mb.getExpectedChild("cmfb").hasChild("ovs")) {
            int adapterType = getAdapterTypeForLANPoint(mb);
            createMbAdapterAndAddToList(adapterType, mb, list);
        } else if (mb.hasChild("id")) {
            // An "id" child of node type 335 gives adapter type 6 directly; any other "id" child
            // needs the channel walk to decide.
            if (mb.getExpectedChild("id").getNodeType() == 335) {
                createMbAdapterAndAddToList(6, mb, list);
            } else {
                findPointWithChannel(new ChanFinder(), mb, list);
            }
        } else if (mb.hasChild("bgnd") && mb.hasChild("bgnt")) {
            int adapterType = findWirelockType(eq, mb);
            createMbAdapterAndAddToList(adapterType, mb, list);
        } else if (mb.hasChild("madj")) {
            createMbAdapterAndAddToList(1, mb, list);
        } else if (mb.hasChild("idal")) {
            createMbAdapterAndAddToList(11, mb, list);
        } else if (mb.hasChild("open") || mb.hasChild("clos")) {
            findFloatingMotorPoints(mb, list);
        } else {
            findPointWithChannel(new ChanFinder(), mb, list);
        }
    }

    public static List findCMnetPointsAndAlerts(CoreCMnetEquipmentNode eq) {
        CoreNode tildePar;
        try {
            tildePar = eq.evalToNode("legacy_fb/parameters");
        } catch (CoreExpressionException e) {
            CJProduct.logFault("Didn't find expected node ~parameters for equipment " + eq, e);
            // Collections.EMPTY_LIST is immutable, so callers must not add to the result in this
            // case.
            return Collections.EMPTY_LIST;
        }
        List points = new ArrayList(tildePar.getChildren().size());
        Iterator it = tildePar.getChildren().iterator();
        while (it.hasNext()) {
            CoreNode mb = (CoreNode) it.next();
            // All microblocks append into the one shared list, so the result holds every adapter
            // in child order.
            getAdaptersInternal(eq, mb, points);
        }
        return points;
    }

    /**
     * The adapters wrap the open and clos child nodes themselves, not the microblock, giving zero,
     * one or two type-17 entries.
     */
    private static void findFloatingMotorPoints(CoreNode mb, List points) {
        if (mb.hasChild("open")) {
            createMbAdapterAndAddToList(17, mb.getExpectedChild("open"), points);
        }
        if (mb.hasChild("clos")) {
            createMbAdapterAndAddToList(17, mb.getExpectedChild("clos"), points);
        }
    }

    /**
     * Returns 8 unless the ospace node has a child named after the microblock whose output1 child
     * has node type 330, which gives 9.
     */
    private static int findWirelockType(CoreEquipmentNode equipment, CoreNode mb) {
        CoreNode oSpace = getOSpaceNode(equipment);
        int adapterType = 8;
        if (null != oSpace) {
            try {
                CoreNode outputNode = oSpace.getChild(mb.getReferenceName()).getChild("output1");
                if (outputNode.getNodeType() == 330) {
                    adapterType = 9;
                }
            } catch (CoreNotFoundException e) {
                // keep the default adapter type
            }
        }
        return adapterType;
    }

    private static void createMbAdapterAndAddToList(int adapterType, CoreNode point, List adapters) {
        MicroblockAdapter mbAdapter;
        mbAdapter = new CMnetMicroblockAdapter(point, adapterType);
        adapters.add(mbAdapter);
    }

    /**
     * Maps two flags to four types: a "fail" child with ovs type 340 gives 2, "fail" without 340
     * gives 4, no "fail" with 340 gives 3, and neither gives 5. The caller has already checked
     * that cmfb/ovs exists.
     */
    private static int getAdapterTypeForLANPoint(CoreNode mb) {
        boolean isInput = false;
        boolean isAnalog = false;

        if (mb.hasChild("fail")) {
            isInput = true;
        }

        // Read from cmfb/ovs, the same node the caller's check looked at.
        if (mb.getExpectedChild("cmfb").getExpectedChild("ovs").getNodeType() == 340) {
            isAnalog = true;
        }
        int adapterType;
        if (isInput) {
            if (isAnalog) {
                adapterType = 2;
            } else {
                adapterType = 4;
            }
        } else {
            if (isAnalog) {
                adapterType = 3;
            } else {
                adapterType = 5;
            }
        }
        return adapterType;
    }

    /**
     * Adds at most one adapter, built from the microblock and the first chan node found, and only
     * when the walk marks it as a point; a walk failure is logged and adds nothing.
     */
    private static void findPointWithChannel(ChanFinder finder, final CoreNode mb, List points) {
        try {
            finder.start(mb);
            if (finder.isPoint) {
                MicroblockAdapter childAdapter;

                childAdapter = new CMnetMicroblockAdapter(mb, finder.chanNode);

                points.add(childAdapter);

            }
        } catch (TreeWalkerException e) {
            CJProduct.logFault(e.getMessage());
        }
    }

    private static void findAirflowPoints(final CoreNode mb, List adapters) {
        // Names that are missing throw and are skipped, so this adds between zero and five type-10
        // adapters before the optional ldam one.
        for (int i = 0; i < airflowNames.length; i++) {
            try {
                CoreNode myPoint = mb.getChild(airflowNames[i]);
                createMbAdapterAndAddToList(10, myPoint, adapters);
            } catch (CoreNotFoundException e) {
        	// keep trying the other names
            }
        }

        if (mb.hasChild("ldam")) {
            createMbAdapterAndAddToList(16, mb.getExpectedChild("ldam"), adapters);
        }
    }

    /**
     * Tree walk that stops at the first node named "chan"; done() returns true once that node has
     * been handled.
     */
    private static class ChanFinder extends TreeWalker {
        private boolean isPoint;
        private boolean isDone;
        private CoreNode chanNode;

        public ChanFinder() {
            super(true);
        }

        public void start(CoreNode node) throws TreeWalkerException {
            // Resets all results so nothing from an earlier walk carries into this one.
            isPoint = false;
            isDone = false;
            chanNode = null;
            super.start(node);
        }

        protected void process(CoreNode node) throws Exception {
            if (node.getReferenceName().equals("chan")) {
                chanNode = node;
                int val = CMnetPointUtility.getIntValue(node, 0);
                // A chan value of 0, or one that cannot be parsed, never makes a point. A nonzero
                // chan is a point when its sibling xad0 is absent or parses below 80; an
                // unparsable xad0 defaults to 80 and so is not a point.
                if (val != 0) {
                    try {
                        CoreNode expNode = node.getParent().getChild("xad0");
                        if (CMnetPointUtility.getIntValue(expNode, 80) < 80) {
                            isPoint = true;
                        }
                    } catch (CoreNotFoundException e) {
                        isPoint = true;
                    }
                }
                // Set whether or not the chan qualified, so deeper or later chan nodes are never
                // examined.
                isDone = true;
            } else {
                walkChildrenList(node.getChildren());
            }

        }

        protected boolean done() {
            return isDone;
        }
    }

    private static CoreNode getOSpaceNode(CoreEquipmentNode eq) {
        CoreNode oSpace;
        try {
            oSpace = eq.evalToNode("legacy_fb/ospace");
        } catch (CoreExpressionException e) {
            return null;
        }
        return oSpace;
    }

    /**
     * Gets integer value of node.  Works for both numbers and octetstrings.
     *
     * @param node       the node to get the value from
     * @param defaultVal the value to return if val isn't an int
     * @return the int representing either is numeric value or the hex value, or the default value
     */
    public static int getIntValue(CoreNode node, int defaultVal) {
        // Octet-string nodes are read as hex, others as decimal; for example "1A" gives 26 for an
        // octet string but falls to defaultVal for a number node, and a null value string also
        // returns defaultVal.
        String val = node.getValueString();
        if (val == null) {
            return defaultVal;
        }
        try {
            if (node instanceof CoreOctetStringNode) {
                return Integer.parseInt(val, 16);
            } else {
                return Integer.parseInt(val);
            }
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
