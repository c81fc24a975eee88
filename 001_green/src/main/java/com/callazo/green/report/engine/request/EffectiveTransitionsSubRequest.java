/*
 * Writes the transition list for one effective-schedule record as a deferred "transitions" list.
 * The record's schedule transitions are turned into intervals, each with a start, a state and a
 * stop, by makeProperTransitions. For each interval, the three shared fields are set and then
 * processOutputItems writes a "list-item". The fields are overwritten on each pass, so they must
 * be set before each processOutputItems call.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.Transition;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;
import com.callazo.green.report.engine.TimeOfDayField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

class EffectiveTransitionsSubRequest extends SubRequest {

    private final Field stateField = createField("state", STRING, EvaluationCost.LOW, null, null);
    private final TimeOfDayField startTimeField = (TimeOfDayField)createField("start-time", TIMEOFDAY, EvaluationCost.LOW, null, null);
    private final TimeOfDayField stopTimeField = (TimeOfDayField)createField("stop-time", TIMEOFDAY, EvaluationCost.LOW, null, null);


    public EffectiveTransitionsSubRequest(Request parent){
        super(parent);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException {
        // Opens the deferred list before any items are written. It is closed by endDeferredItem
        // only after the loop has written every item.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "transitions");
        // get transitions list
        EffectiveSchedulesRequest.EqSchedWrapper effSchedWrap = (EffectiveSchedulesRequest.EqSchedWrapper)targetObject;
        List properTrans = makeProperTransitions(effSchedWrap.getSched().getTransitions());

        Iterator it = properTrans.iterator();
        while(it.hasNext()){
            ProperTransition pt = (ProperTransition)it.next();
            // set static values, test filters as necessary
            startTimeField.setValue(pt.startTime);
            stateField.setValue(pt.state);
            stopTimeField.setValue(pt.endTime);
            processOutputItems(context, "list-item", location, location);
        }

        context.endDeferredItem(deferred);
    }

    private static CJTimeContent getTime(int secondsSinceMidnight){
        int hour = secondsSinceMidnight / 60;
        int min = secondsSinceMidnight % 60;
        return new CJTimeContent(hour,min,0,0);
    }

    @Override
    protected Class getTargetObjectClass() {
        return CoreNode.class;
    }

    private List makeProperTransitions(List transitions){
        int size = transitions.size();
        List properTrans = new ArrayList(size);
        CJTimeContent endTime = getTime(0); // end of day for the last transition
        // Walks the transitions from last to first so each one can take the start time of the next
        // one as its end. The last transition ends at getTime(0). For example, transitions at
        // times a and b, with a earlier than b, give the intervals a to b and b to getTime(0).
        for (int i = (size - 1); i >= 0; i--){
            Transition myTran = (Transition)transitions.get(i);
            // get start time
            CJTimeContent startTime = getTime(myTran.getTime());
            // get state
            String state = myTran.getValue().getDisplayName();
            // create ProperTransition
            ProperTransition properTran = new ProperTransition(startTime, state, endTime);
            // add to list
            properTrans.add(properTran);
            // set new endTime
            endTime = startTime;
        }
        // The backward walk built the list latest-first, so it is reversed into ascending time
        // order.
        Collections.reverse(properTrans); // reverse, so it is ascending time order
        return properTrans;
    }

    /**
     * One output row: a state held from startTime until endTime.
     */
    private static class ProperTransition {
        private String state;
        private CJTimeContent startTime;
        private CJTimeContent endTime;

        public ProperTransition(CJTimeContent start, String tranState, CJTimeContent end){
            this.state = tranState;
            this.startTime = start;
            this.endTime = end;
        }
    }
}
