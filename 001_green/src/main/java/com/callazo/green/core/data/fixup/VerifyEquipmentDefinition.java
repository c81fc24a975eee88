/*
 * From server revision 6 on, walks every node of an equipment definition and checks each non-null
 * default value string with the node's own validate. A failed check is logged to trace and to the
 * session's error log rather than thrown. So the walk continues, and one bad default does not fail
 * the fixup.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;

public class VerifyEquipmentDefinition implements EquipmentDefinitionFixup {

    private static final CJTrace trace = new CJTrace(VerifyEquipmentDefinition.class);

    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(final CoreEquipmentNode eqDef, final Context context) throws Exception {
        TreeWalker myWalker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception {
                try {
                    String value = node.getValueString();
                    if (value != null)
                          node.validate(CoreNode.VALUE, value);  // Validates the default value of the node
                }
                catch (CJDataValueException ex) {
                    // A bad value on a node named wkeyinputtype is ignored, and this early return
                    // also skips walking that node's children.
                    if (node.getReferenceName().equals("wkeyinputtype"))
                        return;
                    String msg = "Control program " + context.equipmentName + " has bad default value at " + node.getRelativePath(eqDef);
                    if (VerifyEquipmentDefinition.trace.on) VerifyEquipmentDefinition.trace.error(msg, ex);
                    node.getSession().logError(ErrorNumber.CONTROL_PROGRAM_ERROR, msg, ex);
                }
                // Recursion happens after the node's own check, so each parent is validated before
                // its children.
                walkChildrenList(node.getChildren());
            }
        };
        myWalker.start(eqDef);
    }
}
