/*
 * Writes a deferred "design-flows" list of five "list-item" entries, each pairing a translated
 * condition label with a value string read from a named child node. For a node of type 270 the
 * values are read under its "flow_tab" child, yet each item is still output with the original
 * target object. Labels are looked up from the context's property resources once and cached.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

class DesignFlowsSubRequest extends SubRequest {

    /**
     * Index i is the label for switch case i, e.g. "Min_Unocc" goes with the "unocc_min" child
     * read in case 3.
     */
    private String[] keys = {"Max_Cool", "Max_Heat", "Min_Occ", "Min_Unocc", "Min_Aux_Heat"};

    private String[] conditions = null;
    private Field condition = createField("condition", STRING, EvaluationCost.FREE, null, null);
    private Field value = createField("value", INT, EvaluationCost.LOW, null, null);

    public DesignFlowsSubRequest(Request parent) {
        super(parent);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        translateConditions(context);
        CoreNode targetNode = (CoreNode) targetObject;
        if (targetNode.getNodeType() == 270) {
            targetNode = targetNode.getExpectedChild("flow_tab");
        }

        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "design-flows");

        // Five passes, one per key; i stays within 0 to 4, so every pass hits a case and the
        // switch needs no default.
        for (int i = 0; i < 5; i++) {
            String  myValue = null;
            switch (i) {
                case 0:
                    myValue = getValue(targetNode, "max_cool" );
                    break;
                case 1:
                    myValue = getValue(targetNode, "max_heat" );
                    break;
                case 2:
                    myValue = getValue(targetNode, "occ_min");
                    break;
                case 3:
                    myValue = getValue(targetNode, "unocc_min");
                    break;
                case 4:
                    myValue = getValue(targetNode, "aux_min");
                    break;
            }

            condition.setValue(conditions[i]);
            value.setValue(myValue);
            // make the numbers
            processOutputItems(context, "list-item", location, targetObject);
            this.reset();
        }

        context.endDeferredItem(deferred);
    }

    private String getValue(CoreNode node, String refName) throws CoreNotFoundException {
        return node.getChild(refName).getValueString();
    }

    /**
     * Filled on the first call only; later calls reuse these labels even if a different context is
     * passed.
     */
    private void translateConditions(Context context){
        if(conditions == null){
            conditions = new String[5];
            for (int i = 0; i < 5; i++)
                conditions[i] = context.getPropertyResource().lookup(keys[i]);
        }
    }
}
