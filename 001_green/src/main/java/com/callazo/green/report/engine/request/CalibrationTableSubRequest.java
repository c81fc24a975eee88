/*
 * Builds a deferred "calibration-table" list of four "list-item" entries, one per calibration
 * condition, each carrying a translated condition label, a measured value string and, as its
 * target, the matching raw sensor child node. Condition labels are looked up from the context's
 * property resources on the first doOutput and kept for later calls. For a node of type 270,
 * measured values come from the "ameasured" child and raw nodes from the "arawsensor" child of its
 * "flow_tab" child; otherwise both come straight from the target.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

class CalibrationTableSubRequest extends SubRequest {
    private Field condition;
    private Field measured;
    /**
     * Index i labels loop pass i, so this order must match the child-name pairs chosen in
     * doOutput, e.g. "Max" labels the cl_ht_max_flow pair read in pass 2.
     */
    private String[] keys = {"Zero", "Full_Open", "Max", "Min"};
    /**
     * Null until translateConditions fills it; after that the first lookup results are reused for
     * this instance.
     */
    private String[] conditions = null;

    public CalibrationTableSubRequest(Request parent) {
        super(parent);

        condition = createField("condition", STRING, EvaluationCost.FREE, null, null);
        measured = createField("measured", REAL, EvaluationCost.LOW, null, null);
        createField("raw", REAL, EvaluationCost.MEDIUM, true);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        CoreNode targetNode = (CoreNode)targetObject;
        CoreNode measuredBase = targetNode;
        CoreNode rawBase = targetNode;
        // Runs before the loop so that conditions holds four labels when it is indexed below.
        translateConditions(context);

        if (targetNode.getNodeType() == 270) {
            targetNode = targetNode.getExpectedChild("flow_tab");

            measuredBase = targetNode.getChild("ameasured");
            rawBase = targetNode.getChild("arawsensor");
        }

        CoreNode rawValueNode = null;
        String meas_value = null;

        // Every item written in the loop lands inside this list, which is closed only after the
        // fourth pass.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "calibration-table");

        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                meas_value = fetchValue(measuredBase, "zero_flow_meas");
                rawValueNode = rawBase.getChild("zero_flow_sens");
            }
            if (i == 1) {
                meas_value = fetchValue(measuredBase,  "damp_full_open_meas");
                rawValueNode = rawBase.getChild("damp_full_open_sens");
            }
            if (i == 2) {
                meas_value = fetchValue(measuredBase, "cl_ht_max_flow_meas");
                rawValueNode = rawBase.getChild("cl_ht_max_flow_sens");
            }
            if (i == 3) {
                meas_value = fetchValue(measuredBase, "occ_min_flow_meas");
                rawValueNode = rawBase.getChild("occ_min_flow_sens");
            }

            // Only condition and measured are set here; the raw sensor node goes to
            // processOutputItems as the item's target.
            setOutputValues(conditions[i], meas_value);
            // make the numbers
            processOutputItems(context, "list-item", location, rawValueNode);
            this.reset();
        }

        context.endDeferredItem(deferred);
    }

    private String fetchValue(CoreNode node, String refName) throws CJException {
        CoreNode child = node.getChild(refName);
        return child.getValueString();
    }

    private void setOutputValues(String cond_name, String meas_value){
        condition.setValue(cond_name);
        measured.setValue(meas_value);
    }

    @Override
    protected Class getComResponseClass(){
        return CoreNode.class;
    }

    @Override
    protected Class getTargetObjectClass(){
        return CoreNode.class;
    }

    public CoreNode makeFreshRaw(CoreNode node) throws CJException {
        node.makeFresh(MakeFreshConstants.DEFAULT);
        return node;
    }

    /**
     * Returns null when there is no com response node.
     */
    public String getRaw(CoreNode node, CoreNode comResponseNode){
        if(comResponseNode != null)
            return comResponseNode.getValueString();
        return null;
    }

    private void translateConditions(Context context){
        if(conditions == null){
            conditions = new String[4];
            for (int i = 0; i < 4; i++)
                conditions[i] = context.getPropertyResource().lookup(keys[i]);
        }
    }
}
