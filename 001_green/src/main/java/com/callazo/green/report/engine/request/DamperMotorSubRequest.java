/*
 * Writes a deferred "damper-motor" list holding a single "list-item" for the target node, with
 * "time" and "clockwise" fields. getTime returns the "stroke" child's value string, and
 * getClockwise turns the stored direction value into a readable label.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

class DamperMotorSubRequest extends SubRequest {

    public DamperMotorSubRequest(Request parent) {
        super(parent);

        createField("time", INT, EvaluationCost.LOW);
        createField("clockwise", STRING, EvaluationCost.LOW);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "damper-motor");
        processOutputItems(context, "list-item", location, targetObject);
        context.endDeferredItem(deferred);
    }

    public String getTime(CoreNode node) throws Exception {
        return node.getChild("stroke").getValueString();
    }

    /**
     * Looks up the direction child's definition node, then the definition child whose KEY
     * attribute equals the direction value, and returns that child's display name.
     */
    public String getClockwise(CoreNode node) throws Exception {
        CoreNode direction = node.getChild("direction");
        CoreNode directionDef = direction.getCoreNodeAttribute(CoreNode.DEFINITION);
        CoreNode keyNode = directionDef.getChildByAttribute(CoreNode.KEY, direction.getValueString());
        return keyNode.getDisplayName();
    }

    @Override
    protected Class getTargetObjectClass(){
        return CoreNode.class;
    }
}
