/*
 * Turns the report query's date filters into a list of calendar days, then walks the node tree
 * from the report location to find equipment. For each usable piece of equipment, each schedule
 * category it takes part in, and each day, it resolves the effective daily schedule. Each
 * non-empty result goes out as an "effective-schedule" record wrapped in EqSchedWrapper. The
 * getters below read fields from that wrapper, and the transitions sub-request writes its
 * transition list. The dates list must be filled by init before doOutput runs, because every piece
 * of equipment is checked against the same list.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.sched.BACnetResolver;
import com.callazo.green.core.sched.CMnetResolver;
import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.core.sched.ResolutionPoint;
import com.callazo.green.core.sched.Resolver;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class EffectiveSchedulesRequest extends Request {

    /**
     * Days to report on. It is filled once by populateDates and then only read during the walk.
     */
    private List dates = new ArrayList();
    private Date beforeDate = null;
    private Date afterDate = null;

    public EffectiveSchedulesRequest() {
        createField("schedule-category", I18N_STRING, EvaluationCost.LOW);
        createField("effective-date", DATETIME, EvaluationCost.LOW);
        createField("equipment-definition", STRING, EvaluationCost.MEDIUM);

        // The transitions field is backed by a sub-request that gets this request as its parent,
        // and it is registered in outputItems along with the fields created above.
        Field transitionsField = createField("transitions", new EffectiveTransitionsSubRequest(this));
        outputItems.add(transitionsField);
    }

    @Override
    protected void init(Element elem) throws MalformedQueryException {
        // The where clause is only available after super.init, so the dates can only be collected
        // after it.
        super.init(elem);
        populateDates();
    }

    /**
     * Visits every predicate in the where clause. Each datetime equality adds one day. Before and
     * After only record a bound, and if either appears more than once the last one visited wins.
     * Equality days and range days are combined with no removal of duplicates, so a day can be
     * reported twice.
     */
    private void populateDates(){
        where.accept(new Predicate.Visitor() {
            public void visit(Predicate pred) {
                if (pred instanceof FieldEquals){
                    FieldEquals fp = (FieldEquals)pred;
                    // Only equality filters on datetime fields add a day. Equality on any other
                    // field is ignored here.
                    if (fp.getFieldDataType().equals("datetime")){
                        String sDate = fp.getValue();
                        CJDateContent date = formatStringToDate(sDate);
                        dates.add(date);
                    }
                }
                else if(pred instanceof Before){
                    Before fp = (Before)pred;
                    beforeDate = fp.getDate();
                } else if (pred instanceof After){
                    After fp = (After)pred;
                    afterDate = fp.getDate();
                }
            }
        });
        // The range is expanded after all predicates have been seen, because it needs both bounds.
        findRange();
        // With no usable date filter the report covers the current day only.
        if (dates.isEmpty()){
            // no range or datetime filters so default to current day
            Calendar cal = Calendar.getInstance();
            CJDateContent today = CJDateContent.fromCalendar(cal);
            dates.add(today);
        }
    }

    private void findRange(){
        // A range is used only when both ends are set. A lone Before or After adds no days.
        if (beforeDate == null || afterDate == null){
            return;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(afterDate);
            Date testDate = afterDate;
            // add all consecutive dates
            while( testDate.before(beforeDate) || testDate.equals(beforeDate) ){
                CJDateContent myDate = CJDateContent.fromCalendar(cal);
                dates.add(myDate);
                // increment calendar by one day
                cal.add(Calendar.DATE, 1);
                // get date
                testDate = cal.getTime();
            }
        }
    }

    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception {
        final CoreDataSession session = location.getSession();

        final List allCats = ScheduleCategory.getAllCategoryObjects(session);

        EquipmentFinder myFinder = new EquipmentFinder(context, allCats, session);
        myFinder.start(location);
    }

    /**
     * Target object for each output record. It pairs the resolved schedule for one category and
     * day with the equipment it was resolved for.
     */
    protected static class EqSchedWrapper{
        DailyScheduleEntry sched;
        CoreNode eq;

        public EqSchedWrapper(DailyScheduleEntry sched, CoreNode eq) {
            this.sched = sched;
            this.eq = eq;
        }

        public DailyScheduleEntry getSched() {
            return sched;
        }

        public CoreNode getEq() {
            return eq;
        }
    }

    @SuppressWarnings({"unchecked"})
    private class EquipmentFinder extends TreeWalker{
        private Context context;
        private List allCats;
        private CoreDataSession mySession;

        public EquipmentFinder(Context context, List allCategories, CoreDataSession session){
            super(true);
            this.context = context;
            this.allCats = allCategories;
            this.mySession = session;
        }
        @Override
        protected void process(CoreNode node) throws Exception {
            context.reportProgress();
            // Nodes in category 8192 are handled as equipment, and their children are not walked.
            // Every other node only passes the walk down to its sorted children of category 2.
            if (node.isInCategory(8192))
                processEquipment((CoreEquipmentNode)node, context);
            else 
                this.walkChildrenList(CoreNode.sort(node.getChildrenByCategory(2)));
        }

        private void processEquipment(CoreEquipmentNode eq, Context context) throws Exception {

            // check to see if equipment is a valid device - not phantom, not discovered, etc.
            if (!eq.isAttached() || eq.isPhantom() || eq.isDiscovered()){
                return; // don't process this device
            }

            // otherwise, go through each category to see if device is a part of that category
            Iterator catIt = allCats.iterator();
            while(catIt.hasNext()){
                ScheduleCategory cat = (ScheduleCategory)catIt.next();
                // apply device test first
                // if device is not a participant, move to next category
                if (!ScheduleUtility.SchedCatCache.hasSchedulableNodes(eq, cat.getReferenceName())){
                    // skip forward
                } else { // device is a participant, so put it in the result set
                    Iterator dateIt = dates.iterator();
                    while (dateIt.hasNext()){
                        CJDateContent dc = (CJDateContent) dateIt.next();
                        DailyScheduleEntry effSched = findDailyScheduleForEq(cat, mySession, eq, dc);
                        // A schedule with no transitions is dropped, so each equipment yields at
                        // most one record per participating category per day.
                        if (!effSched.getTransitions().isEmpty())   { // remove empty fields from table
                            testAndOutput(context, "effective-schedule", eq, new EqSchedWrapper(effSched, eq));
                        }
                    }
                }
            }
        }

    }

    @SuppressWarnings({"unchecked"})
    private static DailyScheduleEntry findDailyScheduleForEq(ScheduleCategory cat, CoreDataSession session,
                                                       CoreEquipmentNode eq, CJDateContent dc) throws CoreNotFoundException {
        Resolver res;
        // Node type 207 is resolved with BACnetResolver. Every other type uses CMnetResolver.
        if (eq.getNodeType() == 207)
            res = new BACnetResolver();
        else res = new CMnetResolver();

        ScheduleResolutionManager srm = new ScheduleResolutionManager(session, res, cat);
        ResolutionPoint rp = srm.getResolutionPoint(eq);
        List schedules = rp.applicableSchedules;

        DailyScheduleEntry effSched;

        // With no applicable schedules, an empty entry for the category is returned. Its
        // transitions are then tested by the caller and usually filtered out.
        if (schedules.size() == 0){
            effSched = new DailyScheduleEntry(cat);
        } else {
            // Schedules are ordered by priority before the ones that do not cover the requested
            // day are removed. The remaining order is what applySchedules works from, together
            // with the category's default value node.
            List sortedSchedules = CoreNode.sortByAttribute(schedules, CoreNode.PRIORITY);
            // remove schedules that do not apply to the given date
            Iterator<CoreScheduleNode> it = sortedSchedules.iterator();
            while (it.hasNext()) {
                CoreScheduleNode sched = it.next();
                if (!sched.appliesToDate(dc.toCalendar()))
                    it.remove();
            }
            CoreNode defaultValue = cat.getDefaultValueNode();
            effSched = DailyScheduleEntry.applySchedules(sortedSchedules, defaultValue, dc);
        }
        return effSched;
    }

    /**
     * Expects a string in year/month/day order split on "/". Calendar months start at zero, so a
     * month of 3 becomes index 2. The time of day stays at the current clock time from
     * Calendar.getInstance.
     */
    private static CJDateContent formatStringToDate(String sDate){
        //get integer values
        String[] myArray = sDate.split("/");
        int year = Integer.parseInt(myArray[0]);
        int month = Integer.parseInt(myArray[1]); month--; // needs to be subtracted by one
        int day = Integer.parseInt(myArray[2]);
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return CJDateContent.fromCalendar(cal);
    }

    @Override
    protected Class getTargetObjectClass() {
        return EqSchedWrapper.class;
    }

    /**
     * Returns null when the schedule entry has no category. Otherwise it returns the display name
     * along with the system-language name used for testing.
     */
    public I18NField.Values getScheduleCategory(EqSchedWrapper schedWrap) throws Exception {
        ScheduleCategory cat = schedWrap.getSched().getScheduleCategory();
        if (cat == null) {
            return null;
        }
        I18NField.Values holder = new I18NField.Values();
        holder.value = cat.getDisplayName();
        holder.testValue = cat.getSysLangDisplayName();
        return holder;
    }

    public Date getEffectiveDate(EqSchedWrapper schedWrap){
        CJDateContent dc = schedWrap.getSched().getEffectiveDate();
        if (dc == null)
            return null;
        return dc.toCalendar().getTime();
    }

    /**
     * Keeps only the text after the last "/" of the definition path, so "a/b/c" gives "c". A path
     * with no "/" is returned whole, since lastIndexOf gives -1 and the substring then starts at
     * 0. If the equipment node cannot be found, the fault is logged and null is returned.
     */
    public String getEquipmentDefinition(EqSchedWrapper schedWrap){
        try {
            CoreNode eqNode = schedWrap.getEq().findMyEquipment();
            String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
            return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cant find definition for "+schedWrap.getEq(), e);
        }
        return null;
    }
}
