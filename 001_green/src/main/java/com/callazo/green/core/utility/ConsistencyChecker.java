/*
 * Checks that two node trees hold the same data, throwing ConsistencyException with a message
 * naming the first difference found. compareDefOrGcp first compares the two root nodes with
 * compareCoreNodes. It then hands both trees to CoreNodeUtility.walkTwoTrees with a
 * ComparisonWalker. The walker's callbacks compare each matched pair the same way and raise the
 * private unchecked ConsistencyRuntimeException for any node found on one side only, in a
 * different family, or with differing attributes. compareDefOrGcp turns that back into the checked
 * exception.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ConsistencyChecker {
    private static final CJTrace trace = new CJTrace(ConsistencyChecker.class);

    /**
     * The roots ignore SORT, PARENT_DBID and DBID, while nodes met during the walk ignore
     * IS_BLOB_CHILD, CHILDREN_CATS, PARENT_DBID and DBID, so the roots' SORT is skipped but a
     * child's SORT is compared.
     */
    public static void compareDefOrGcp(CoreNode sourceDefOrGcp, CoreNode targetDefOrGcp) throws ConsistencyException {
        if (trace.general) trace.info("Comparing DefOrGcp: source=" + sourceDefOrGcp + ", target=" + targetDefOrGcp);
        NodeAttribute[] ignoreAttrs = { CoreNodeConstants.SORT, CoreNodeConstants.PARENT_DBID, CoreNodeConstants.DBID };
        compareCoreNodes(sourceDefOrGcp, targetDefOrGcp, Arrays.asList(ignoreAttrs));
        try {
            // Attrs ignored while walking both trees
            NodeAttribute[] defOrGcpIgnoreAttrs = { CoreNodeConstants.IS_BLOB_CHILD, CoreNodeConstants.CHILDREN_CATS,
                           CoreNodeConstants.PARENT_DBID, CoreNodeConstants.DBID };
            CoreNodeUtility.walkTwoTrees(new ComparisonWalker(Arrays.asList(defOrGcpIgnoreAttrs)),
                    sourceDefOrGcp, targetDefOrGcp);
        } catch (ConsistencyRuntimeException e) {
            // Only the message text of the runtime exception is kept, and the walk ends at the
            // first mismatch because the callback's throw propagates out of walkTwoTrees.
            throw new ConsistencyException(e.toString());
        }
    }

    /**
     * Builds the union of attributes present in either node, drops the ignored ones, and fails on
     * the first attribute whose value differs or that only one node has. The union is a HashSet,
     * so when several attributes differ, which one is reported is not fixed. Example: source has A
     * and B, target has A and C, nothing ignored: the set is A, B, C, and the exception names
     * either B (only source) or C (only target).
     */
    public static void compareCoreNodes(CoreNode source, CoreNode target, List ignoreAttrs) throws ConsistencyException {
        List sourceAttrs = source.getDbNodeData().getNodeAttributes();
        List targetAttrs = target.getDbNodeData().getNodeAttributes();
        Set NAset = new HashSet(sourceAttrs);
        NAset.addAll(targetAttrs);
        NAset.removeAll(ignoreAttrs);
        for (Iterator it = NAset.iterator(); it.hasNext(); ) {
            NodeAttribute na = (NodeAttribute) it.next();
            String sourceVal = source.getAttribute(na);
            String targetVal = target.getAttribute(na);
            if (source.hasAttribute(na) && target.hasAttribute(na)) {
                if (!sourceVal.equals(targetVal)) {
                    String msg = "Nodes differ in attr \"" + na + "\"";
                    if (trace.general)
                        trace.info("In compareCoreNodes: " + msg + " (source node: " + source +
                                ")" + ": source value = \"" + sourceVal + "\", target value = \"" + targetVal + "\"");
                    throw new ConsistencyException(msg);
                }
            } else {
                if (!source.hasAttribute(na)) {
                    String msg = "Only target (" + target + ") has attr \"" + na + "\"";
                    if (trace.general) trace.info("In compareCoreNodes: " + msg + " (value \"" + targetVal + "\")");
                    throw new ConsistencyException(msg);
                } else {
                    String msg = "Only source (" + source + ") has attr \"" + na + "\"";
                    if (trace.general) trace.info("In compareCoreNodes: " + msg + " (value \"" + sourceVal + "\")");
                    throw new ConsistencyException(msg);
                }
            }
        }
    }

    private static class ComparisonWalker extends CoreNodeUtility.TwoTreeWalker {
        private List ignoreAttrsList;

        public ComparisonWalker(List attrsList) {
            super();
            ignoreAttrsList = attrsList;
        }

        /**
         * Every walker callback except nodeInBoth fails unconditionally, so any structural
         * difference between the trees ends the comparison.
         */
        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode sourceNode) {
            String msg = "Node only in source: " + sourceNode;
            if (trace.general) trace.info(msg);
            throw new ConsistencyRuntimeException(msg);
        }

        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode targetNode) {
            String msg = "Node only in target: " + targetNode;
            if (trace.general) trace.info(msg);
            throw new ConsistencyRuntimeException(msg);
        }

        /**
         * A checked failure from compareCoreNodes is rethrown unchecked with the source node
         * prefixed, and compareDefOrGcp converts it back again.
         */
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {
            try {
                compareCoreNodes(sourceNode, targetNode, ignoreAttrsList);
                return targetNode;
            } catch (ConsistencyException e) {
                String msg = "Source node \"" + sourceNode + "\": " + e.toString();
                throw new ConsistencyRuntimeException(msg);
            }
        }

        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode,
                CoreNode targetParent, CoreNode targetNode) {
            // Both nodes must be BaseNode instances, or these casts throw ClassCastException.
            String msg = "Node in both but different family: " + sourceNode + " (source family: " +
                    ((BaseNode)sourceNode).getMergeFamily() +
                    ", target family: " + ((BaseNode)targetNode).getMergeFamily() + ")";
            if (trace.general) trace.info(msg);
            throw new ConsistencyRuntimeException(msg);
        }
    }

    private static class ConsistencyRuntimeException extends CJRuntimeException {
        public ConsistencyRuntimeException(String msg) {
            super(msg);
        }
    }
}
