/*
 * For definitions in category 1048576 on old server revision 6 or later, walks the definition tree
 * and converts action sets with ActionSetFileManager.convertActionSet19To20. A walk failure is
 * traced and logged to the session instead of being rethrown.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

public class FixOldDriverActionSets implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(FixOldDriverActionSets.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        try {
            if (eqDef.isInCategory(1048576)) {
                TreeWalker eqDefWalker = new OldDriverActionSetFixer();
                eqDefWalker.start(eqDef);
            }
        } catch (TreeWalkerException e) {
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            String msg = "Cannot convert old action set for " + eqDef.getFullPath();

            if (trace.on)
                trace.error(msg, cause);

            eqDef.getSession().logError(ErrorNumber.UNKNOWN, msg + cause.getMessage());
        }
    }

    private static class OldDriverActionSetFixer extends TreeWalker {
        private OldDriverActionSetFixer() {
            super(false);
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            // Only nodes in category 32 or 1048576 are converted and walked into; any other node
            // ends the walk on that branch, so matching nodes below it are not reached. Each node
            // is converted before its children are visited.
            if (node.isInCategory(32) || node.isInCategory(1048576)) {
                ActionSetFileManager.convertActionSet19To20(node, false);
                walkChildrenList(node.getChildren());
            }
        }
    }
}
