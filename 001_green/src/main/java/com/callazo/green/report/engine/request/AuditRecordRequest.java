package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Report request for audit log records. The where clause is read once in init to narrow the
 * database query, and each returned record is then filtered against the requested location.
 */
public class AuditRecordRequest extends Request {

    private Field location;
    private Field operatorName;
    private Field date;
    private Field description;
    private Field detail;
    private Field reason;

    private Field dispPath;

    private List<String> operators;
    private Date afterDate;
    private Date beforeDate;

    private Exception exception;

    /**
     * Database ids of equipment found under a network tree location. They are consulted only when
     * isNetTree is set.
     */
    private Collection<Long> eqDbids = new HashSet<>();

    private boolean isNetTree = false;

    private static final CJTrace trace = new CJTrace(AuditRecordRequest.class);

    public AuditRecordRequest(){
        super();

        location = createField("location", STRING, EvaluationCost.MEDIUM, null, null);
        operatorName = createField("operator-name", STRING, EvaluationCost.MEDIUM, null, null);
        date = createField("date", DATETIME, EvaluationCost.MEDIUM, null, null);

        description = createField("description", STRING, EvaluationCost.MEDIUM, null, null);
        detail = createField("detail", STRING, EvaluationCost.MEDIUM, null, null);
        reason = createField("reason", STRING, EvaluationCost.MEDIUM, null, null);

        dispPath = createField("display-path", STRING, EvaluationCost.MEDIUM, null, null);
    }

    /**
     * This override will examine the where clause to retrieve the audit records after the specific afterDate and
     * before a beforeDate.  If there are criteria stating a specific operator name, then only records corresponding to
     * that operator name will be returned
     * @param elem - element to evaluate
     * @throws MalformedQueryException - thrown if the query cannot be parsed
     */
    @Override
    protected void init(Element elem) throws MalformedQueryException {
        // The where clause is built by super.init, so it must run before the visitor below reads
        // it.
        super.init(elem);

        // Now that we have our where clause, we can evaluate it to find what operator audit records we want.
        where.accept(new Predicate.Visitor(){

            @Override
            public void visit(Predicate pred) {
                if (pred instanceof FieldEquals){
                    FieldEquals fp = (FieldEquals) pred;
                    // An equality on date widens both bounds to include that instant. Several
                    // equalities give a range spanning all of them, not an exact match.
                    if (fp.getField() == date) {
                        try {
                            Date d =  DateTimeField.parse(fp.getValue());
                            // Bounds only ever widen. The earliest "after" date and the latest
                            // "before" date win, so several conditions give the loosest range.
                            if (afterDate == null || d.before(afterDate)){
                                afterDate = d;
                            }
                            if (beforeDate == null || d.after(beforeDate)){
                                beforeDate = d;
                            }
                        } catch (ParseException e) {
                            // unparseable dates are ignored
                        }
                    } else if (fp.getField() == operatorName){
                        // operators stays null when no operator condition is present. The audit
                        // query then gets null rather than an empty list.
                        if (operators == null){
                            operators = new ArrayList<>();
                        }
                        operators.add(fp.getValue());
                    }
                } else if (pred instanceof Before) {
                    Before fp = (Before) pred;
                    if (beforeDate == null || fp.getDate().after(beforeDate)){
                        beforeDate = fp.getDate();
                    }
                }
                else if (pred instanceof After) {
                    After fp = (After) pred;
                    if (afterDate == null || fp.getDate().before(afterDate)){
                        afterDate = fp.getDate();
                    }
                }
            }
        });
    }

    /**
     * In order for a location to be included in an Audit report for a selected NetworkTree, it must be
     * a descendant of an Equipment in the NetworkTree or of an Equipment directly connected to a child InputOutput
     * of that NetworkTree.  As such, a separate discovery routine must be written.
     *
     * @param location - current node
     */
    private void findDescendantEquipments(CoreNode location) {
        // Equipment nodes end their branch. Devices contribute their attached equipment and then
        // walk only children of category 32768. Every other node walks its category 4 children.
        TreeWalker walker = new TreeWalker(true) {
            @Override
            protected void process(CoreNode node) throws Exception {
                if (node.isInCategory(3145728)) {
                    CoreEquipmentNode eq = (CoreEquipmentNode) node;
                    eqDbids.add(eq.getDbidObject());
                } else if (node.isInCategory(4096)){
                    List eqForDevice = ((CoreHWDevice)node).getEquipment();
                    Iterator it = eqForDevice.iterator();
                    while (it.hasNext()) {
                        CoreEquipmentNode eq = (CoreEquipmentNode) it.next();
                        eqDbids.add(eq.getDbidObject());
                    }

                    // walk the device's children for any equipment
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else {
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(4, true)));
                }
            }
        };
        try {
            walker.start(location);
        } catch (TreeWalkerException e) {
            // The walk error is only recorded here. It is thrown at the end of doOutput once the
            // audit query completes.
            exception = e;
        }
    }

    // Generates the audit records
    @Override
    public void doOutput(Context context, CoreNode location, Object targetobject) throws Exception {
        long startTime = System.currentTimeMillis();
        // Cleared before the equipment walk, so only a walk failure or a consumer error of this
        // location is thrown below, and only equipment found under this location is kept.
        exception = null;
        isNetTree = false;
        eqDbids.clear();

        // Only locations in tree 2 collect descendant equipment. Records outside the location are
        // otherwise always rejected.
        if (location.isInTree(TreeType.NET)){
            isNetTree = true;
            findDescendantEquipments(location);
        }

        String locPath = null;
        // A path filter is passed to the audit query only for locations in category 2105344.
        // Otherwise locPath stays null.
        if (location.isInCategory(2105344)){
            locPath = location.getPath();
        }

        AuditRecordConsumer consumer = new AuditRecordConsumer(context, location);
        AuditDB auditDB = CoreDatabaseServer.getAuditDB();
        auditDB.getAuditLogInfo(operators, afterDate, beforeDate, locPath, consumer);
        traceInfo("Dead record count " + consumer.deadRecordCount, location);
        traceInfo("Rejected record count " + consumer.rejectedRecordCount, location);
        traceInfo("Size of bad paths set is " + consumer.badPaths.size(), location);
        traceInfo("Time running " +(System.currentTimeMillis() - startTime)/1000 + "s", location);
        if (exception != null) {
            // Errors caught inside the consumer or the walk are rethrown here, after the trace
            // counts are logged.
            throw exception;
        }
    }

    /**
     * Receives each audit row from the database. It returns true to continue and false to stop
     * after an output failure.
     */
    public class AuditRecordConsumer implements AuditDB.AuditLogConsumer {
        Context myContext;
        CoreNode loc;
        CoreNode geoRoot;
        private Set badPaths = new HashSet();
        long deadRecordCount = 0;
        long rejectedRecordCount = 0;
        boolean ignoreSystemRecords;

        public AuditRecordConsumer(Context context, CoreNode location) {
            myContext = context;
            loc = location;
            geoRoot = loc.getSession().getSystemLocation();

            // "System" records (path "-") are kept only when the target location is the system
            // location or one of its ancestors.
            ignoreSystemRecords = loc != geoRoot && !loc.isAncestorOf(geoRoot);
        }


        public boolean process(Date dateStamp, String operator, String locPath, String displayPath, String descr, String changeDetail, String changeReason){
            myContext.reportProgress();

            CoreNode recordLoc;

            // A path of "-" marks a system-wide record. It is attributed to the system location
            // instead of being resolved.
            if (locPath.trim().equals("-")){
                if (ignoreSystemRecords){ // record refers to objects outside scope of our original location
                    rejectedRecordCount++;
                    return true;
                }
                recordLoc = geoRoot;
            }
            else{
                try{
                    // Path evaluation stops at equipment. Unresolvable paths are collected in
                    // badPaths, and only their count is logged.
                    recordLoc = loc.evalToNodeStopAtEquipment(locPath, badPaths);
                }
                catch(CoreNotFoundException e){
                    // Fields are reset before skipping so stale values from a prior record cannot
                    // leak into the next output.
                    reset();
                    deadRecordCount++;
                    return true; // keep going
                }
            }
            date.setValue(dateStamp);
            operatorName.setValue(operator);
            dispPath.setValue(displayPath);
            location.setValue(locPath);
            description.setValue(descr);
            // Blank detail and reason are stored as null, not as whitespace strings.
            if(changeDetail.trim().length() == 0)
                detail.setValue(null);
            else
                detail.setValue(changeDetail);
            if(changeReason.trim().length() == 0){
                reason.setValue(null);
            }
            else
                reason.setValue(changeReason);
            try{
                // A null recordLoc is output unconditionally, as are records at or below the
                // target location.
                if (recordLoc == null || loc == recordLoc || loc.isAncestorOf(recordLoc)){
                    testAndOutput(myContext, "audit-record", recordLoc, recordLoc);
                    return true;
                }
                // record lies outside the target; on a network tree it is kept only if it is one of the discovered equipment
                if (isNetTree && (recordLoc instanceof  CoreEquipmentNode)){
                    // Equipment outside the target is kept only if the network tree walk
                    // discovered it.
                    if (eqDbids.contains(recordLoc.getDbidObject())){
                        testAndOutput(myContext, "audit-record", recordLoc, recordLoc);
                    } else {
                        reset();
                        rejectedRecordCount++;
                    }
                } else {
                    reset();
                    rejectedRecordCount++;
                }
                return true;
            }catch(SAXException e){
                exception = e;
                // Returning false stops the database from feeding further records; the stored
                // exception is thrown by doOutput.
                return false;
            } catch (MaxCountExceededException e) {
                exception = e;
                return false;
            }
        }
    }

    private void traceInfo(String msg, CoreNode location){
        if (trace.general){
            trace.info(msg + " for location " + location);
        }
    }

}
