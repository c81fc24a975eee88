/*
 * Writes a "schedules" list for the target node, with one "list-item" per attached schedule that
 * is a CoreScheduleNode; other nodes in the list are skipped. The getter methods compute each
 * item's description, priority, type string and category, and a transitions sub-request supplies
 * the transition details. Description and category are returned as I18N pairs: a display value and
 * a test value in the system locale.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

@SuppressWarnings({"JavaDoc", "unchecked"})
class ScheduleListSubRequest extends SubRequest {

    public ScheduleListSubRequest(Request parent) {
        super(parent);
        createField("description", I18N_STRING, EvaluationCost.LOW);
        createField("priority", STRING, EvaluationCost.LOW);
        createField("typestring", STRING, EvaluationCost.LOW);
        createField("schedule-category", I18N_STRING, EvaluationCost.LOW);

        // The transitions sub-request is given the parent request, not this sub-request.
        createField("transitions", new TransitionsSubRequest(parent));
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException {
        List schedules = ScheduleUtility.getSchedulesForNode((CoreNode) targetObject, null);
        // A null schedule list writes nothing, not even an empty list element.
        if(schedules != null) {
            Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "schedules");
            for(Iterator it = schedules.iterator(); it.hasNext();) {
                CoreNode schedNode = (CoreNode) it.next();
                if(schedNode instanceof CoreScheduleNode) {
                    testAndOutput(context, "list-item", location, schedNode);
                }
            }
            context.endDeferredItem(deferred);
        }
    }

    @Override
    protected Class getTargetObjectClass() {
        return CoreScheduleNode.class;
    }

    // value uses the default display name and testValue the system-locale name, so tests do not
    // depend on the user's language.
    public I18NField.Values getDescription(CoreScheduleNode schedNode) {
        I18NField.Values holder = new I18NField.Values();
        holder.value = schedNode.getDisplayName();
        holder.testValue = schedNode.getDisplayName(LanguageManager.getSystemLocale()); 
         
        return holder;
    }    
    
    public String getPriority(CoreScheduleNode schedNode) throws Exception {
        CoreNode catNode = schedNode.getCategoryNode();
        ScheduleCategory cat = new ScheduleCategory(catNode);

        // The numeric PRIORITY attribute is turned into the level name defined by the schedule's
        // category.
        int priority = schedNode.getIntAttribute(CoreNode.PRIORITY);
        return cat.getLevelName(priority);
    }

    public String getTypestring(CoreScheduleNode schedNode) {
        // Schedule data is loaded first because describeType works from it.
        schedNode.loadScheduleData();
        return schedNode.describeType();
    }

    
    public I18NField.Values getScheduleCategory(CoreScheduleNode schedNode) throws Exception {
        try{                  
            I18NField.Values holder = new I18NField.Values();
            CoreNode catNode = schedNode.getCategoryNode();
            holder.value = catNode.getDisplayName();
            holder.testValue = catNode.getDisplayName(LanguageManager.getSystemLocale()); 
            
            return holder;
      }catch (CoreNotFoundException e) {
          return  null;
      }
    }    
}
