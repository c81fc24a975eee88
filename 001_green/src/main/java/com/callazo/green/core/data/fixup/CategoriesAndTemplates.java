/*
 * Lower-cases the stored values of event-template, event-category and schedule-category nodes
 * throughout an equipment definition, for old server revision 6 or later. fixupDefinition runs a
 * TreeWalker subclass whose process method rewrites matching nodes and walks into all others. A
 * walk failure is traced and logged to the session instead of being rethrown.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

public class CategoriesAndTemplates implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(CategoriesAndTemplates.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        try {
            TreeWalker eqDefWalker = new CategoriesAndTemplatesFixer();
            eqDefWalker.start(eqDef);
        } catch (TreeWalkerException e) {
            // Reports the wrapped cause when there is one, so the logged text names the underlying
            // failure rather than the walker exception.
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            String msg = "Cannot convert event template/event category for node \"" + eqDef.getFullPath() + "\" to lower case";

            if (trace.on)
                trace.error(msg, cause);

            eqDef.getSession().logError(ErrorNumber.UNKNOWN, msg + cause.getMessage());
        }
    }

    private static class CategoriesAndTemplatesFixer extends TreeWalker {
        private CategoriesAndTemplatesFixer() {
            super(true);
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            String refName = node.getReferenceName();
            // A matching node ends the walk on its branch: after its value is rewritten the method
            // returns without visiting its children, while any other node has its children walked.
            if (refName.length() > 0 && refName.startsWith("~")) {
                if (refName.equals(RefName.EQ_EVENT_TEMPLATE) || refName.equals(RefName.EQ_EVENT_CATEGORY) || refName.equals(RefName.SCHEDULE_CATEGORY)) {
                    String val = node.getValueString();

                    if (val != null)
                        node.setValueString(val.toLowerCase());

                    return;
                }
            }
            walkChildrenList(node.getChildren());
        }
    }
}
