/*
 * Turns a report query into trend-sample output. The where clause supplies a date range, an
 * interval in seconds, a sample mode and optional name paths. The select clause picks a first,
 * last, minimum or maximum value, or falls back to the base handling. The outer doOutput finds
 * trend logs, either under qualifying equipment or at the given paths, sets the display name and
 * hands each TrendAdapter to the nested Sample subrequest. Sample queries the trend historian and
 * emits "sample" rows that are raw records, nearest-at-interval picks, interpolated values or one
 * calculated value. The parsed flags, dates and interval are instance state read by Sample, so
 * both parse methods must run before any output.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.BooleanField;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Report request whose rows are trend logs ("trend-sample"), each with a nested list of samples
 * produced by the Sample subrequest below.
 */
public class TrendSampleRequest extends Request{

    //This is the list of trend types that can be retrieved.
    private short[] trendTypes = {230, 342
                                        , 343, 344
                                        , 345, 252};

    /**
     * Field backed by the nested Sample subrequest; parseSelectElement adds it to outputItems when
     * an aggregate value element is selected.
     */
    private Field sample;
    /**
     * Set for each trend log just before testAndOutput, so every trend-sample row carries the name
     * of its own log.
     */
    private Field displayName;
    //These are values that needs to get passed to the trend historian. A Start date and time of null will
    //cause it to use the very beginning of the log.
    private Timestamp startDate = null;
    /**
     * Parsed from the where clause's "before" element; in last-value mode it is moved 200 ms
     * earlier before querying.
     */
    private Timestamp endDate = null;
    /**
     * The four has* flags are set by parseSelectElement; one parse sets at most one of them,
     * because the loop stops at the first recognized element.
     */
    private boolean hasFirst = false;
    private boolean hasLast = false;
    private boolean hasMin = false;
    private boolean hasMax = false;
    /**
     * Seconds between output samples, taken from the where clause; the sampling rules receive it
     * multiplied by 1000, so 900 becomes 900000 ms.
     */
    private long interval = 0;
    /**
     * At most one of the two sample-type flags is set by a parse; with neither set and no
     * aggregate selected, every record in the range is returned.
     */
    private boolean requestedNearest = false;
    private boolean requestedCalculate = false;
    /**
     * Path strings from reference-name-path elements; when non-empty they replace the equipment
     * walk in doOutput.
     */
    private List myLocations = new ArrayList();
    private final static short skipNumber = 12; //number of samples to skip when picking samples at an interval
    /**
     * Single-slot array passed to getCalculatedData; parseSelectElement fills it with the minimum
     * or maximum calculation.
     */
    private TrendHistorianService.CalculationType[] calcs = new TrendHistorianService.CalculationType[1];


    /**
     * Registers the output fields; the sample field wraps a Sample subrequest whose parent is this
     * request, so Sample can read this request's parsed state.
     */
    public TrendSampleRequest() {
        sample = createField("sample", new Sample(this));
        displayName = createField("display-name", I18N_STRING, EvaluationCost.MEDIUM, null, null);
    }

    /**
     * Pulls the trend-specific elements out of the where clause and stores them in fields, then
     * leaves whatever remains to the base predicate parser. A null clause is rejected with
     * MalformedQueryException.
     */
    protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException {
        if (whereClause != null) {
            Element before = whereClause.getChild("before");
            String endValue = before.getTextTrim();
            Element after = whereClause.getChild("after");
            String startValue = after.getTextTrim();

            // Detaching removes these elements from the clause, so the later children check and
            // super.parseWhereElement only see ordinary predicate elements.
            before.detach();
            after.detach();

            // parse the dates passed in and if unparsable, throw parse exception
            try {
                // DateTimeField.parseForDb turns the text into a Timestamp; a ParseException from
                // either date is rethrown as MalformedQueryException.
                if (endValue != null)
                    endDate = DateTimeField.parseForDb(endValue);
                if (startValue != null)
                    startDate = DateTimeField.parseForDb(startValue);
            } catch (ParseException e) {
                throw new MalformedQueryException("The value is not in a proper format", e);
            }

            Element intervalElem = whereClause.getChild("interval");
            if (intervalElem != null) {
                // The text is read as whole seconds, e.g. "900" for a sample every 15 minutes.
                interval = Long.parseLong(intervalElem.getTextTrim());
                intervalElem.detach();
            }

            Element sampleTypeElem = whereClause.getChild("sample-type");
            if (sampleTypeElem != null) {
                String type = sampleTypeElem.getTextTrim();
                // Any other sample-type text sets neither flag, which leaves the
                // return-all-samples behaviour in force.
                if (type.equals("calculated"))
                    requestedCalculate = true;
                else if (type.equals("nearest"))
                    requestedNearest = true;
                sampleTypeElem.detach();
            }

            // JDOM returns a live child list, so it.remove() below takes each path element out of
            // the where clause, just as detach does for the others.
            List refNamePathList = whereClause.getChildren("reference-name-path");
            for (Iterator it = refNamePathList.iterator(); it.hasNext();) {
                Element pathElem = (Element) it.next();
                String path = pathElem.getTextTrim();
                myLocations.add(path);
                it.remove();
            }

            // When only custom elements were present, nothing is left to filter on, so every row
            // passes.
            List children = whereClause.getChildren();
            if (children.isEmpty())
                return PredicateFactory.TRUE_PREDICATE;

            return super.parseWhereElement(whereClause);

        }
        throw new MalformedQueryException( "Missing required element 'where'");
    }

    /**
     * Scans the select children for one aggregate element; when found, only the sample field is
     * output and the base select parsing is skipped.
     */
    protected void parseSelectElement(Element selectClause) throws MalformedQueryException {
        for (Iterator it = selectClause.getChildren().iterator(); it.hasNext();) {
            Element selectElem = (Element) it.next();
            String name = selectElem.getName();
            if (name.equals("first-value")) {
                hasFirst = true;
                // detach changes the list being iterated, so each branch breaks right away instead
                // of advancing the iterator.
                selectElem.detach();
                break;
            } else if (name.equals("last-value")) {
                hasLast = true;
                selectElem.detach();
                break;
            } else if(name.equals("minimum-value")) {
                hasMin = true;
                // The calculation type chosen here is what Sample.doOutput later passes to
                // getCalculatedData.
                calcs[0] = TrendHistorianService.CALC_MINIMUM;
                selectElem.detach();
                break;
            } else if(name.equals("maximum-value")) {
                hasMax = true;
                calcs[0] = TrendHistorianService.CALC_MAXIMUM;
                selectElem.detach();
                break;
            }
        }
        if (hasFirst || hasLast || hasMin || hasMax)
            outputItems.add(sample);
        else
            super.parseSelectElement(selectClause);
    }

    /**
     * Produces nothing while the trend historian is not running. Without paths it looks only at
     * equipment in either of two categories. With paths, each one is resolved from the given
     * location.
     */
    public void doOutput(Context context, CoreNode location, Object targetObject)
                                                        throws SAXException, MaxCountExceededException, Exception {
        if (!TrendHistorianService.isRunning()) return;

        if (myLocations.isEmpty()) {
            if (location.isInCategory(2105344) || location.isInCategory(3145728)) {
                CoreEquipmentNode eq = (CoreEquipmentNode)location;
                // Equipment that is detached, discovered or phantom contributes no rows.
                if (!eq.isAttached() || eq.isDiscovered() || eq.isPhantom()) return;

                if (eq.isInCategory(524288)) {
                    // Children whose type is in trendTypes are sorted before output, so rows come
                    // out in CoreNode.sort order.
                    List trendLogs = CoreNode.sort(location.getChildrenByType(trendTypes));
                    for (Iterator it = trendLogs.iterator(); it.hasNext();) {
                        CoreNode trendLog = (CoreNode) it.next();
                        processTrendLog(trendLog, context);
                    }
                } else if (eq.isInCategory(256)) {
                    // Each microblock is handed to processTrendAdapter, which ignores any that are
                    // not BACnet points or that have no trend adapter.
                    List mbAdapters = eq.getAllMicroblocks();
                    for (Iterator it = mbAdapters.iterator(); it.hasNext();) {
                        MicroblockAdapter mbAdapter = (MicroblockAdapter) it.next();
                        processTrendAdapter(mbAdapter, context);
                    }
                }
            }

        } else { // locations given by reference-name-path
            for (Iterator it = myLocations.iterator(); it.hasNext();) {
                String fullPath = (String) it.next();
                //At this point fullPath will be the absolute name path minus the device which is
                //the location passed in.
                CoreNode locNode = location.evalToNode(fullPath);
                // A path that names a trend node is output directly; any other node is treated as
                // a container whose trend-type children are output.
                if(TrendAdapter.isTrendNode(locNode)){
                    processTrendLog(locNode, context);
                    continue;
                }
                List trendLogs = CoreNode.sort(locNode.getChildrenByType(trendTypes));

                for (Iterator trendLogIter = trendLogs.iterator(); trendLogIter.hasNext();) {
                    CoreNode trendLog = (CoreNode) trendLogIter.next();
                    processTrendLog(trendLog, context);
                }
            }
        }
    }

    /**
     * A helper method to enable processing of a trendlog inside the same loop
     * @param trendLog
     * @param context
     * @throws CJException
     * @throws SAXException
     */
    private void processTrendLog(CoreNode trendLog, Context context)
            throws CJException, SAXException {
        // The display name holds a locale-free value plus a test value in the system locale; it is
        // set before testAndOutput, whose target object becomes the adapter Sample.doOutput
        // receives.
        TrendAdapter ta = TrendAdapter.getMyAdapter(trendLog);
        I18NField.Values holder = new I18NField.Values();
        holder.value = ta.getReportDisplayName(null);
        holder.testValue = ta.getReportDisplayName(LanguageManager.getSystemLocale());
        displayName.setValue(holder);

        testAndOutput(context, "trend-sample", ta.getReportIdentityNode(), ta);
    }


    /**
     * A helper method to enable processing of a trendadapter inside the same loop. Takes an already
     * known microblock adapter and looks up the trending adapter for it.
     * @param mbAdapter The microblock adapter of interest. The method only has an effect if the mbAdapter
     *                  is a bacnet point and that bacnet point has a trend adapter.
     * @param context - the report context
     * @throws MaxCountExceededException
     * @throws SAXException
     */
    private void processTrendAdapter(MicroblockAdapter mbAdapter, Context context) throws MaxCountExceededException, SAXException {
        // Same output steps as processTrendLog, but the adapter is reached through the BACnet
        // microblock instead of a trend node.
        TrendAdapter ta = null;
        if (mbAdapter.isBacnet()) {
            ta = ((BACnetMicroblockAdapter) mbAdapter).getTrendAdapter();
            if (ta != null) {
                I18NField.Values holder = new I18NField.Values();
                holder.value = ta.getReportDisplayName(null);
                holder.testValue = ta.getReportDisplayName(LanguageManager.getSystemLocale());
                displayName.setValue(holder);
                testAndOutput(context, "trend-sample", ta.getReportIdentityNode(), ta);
            }
        }
    }

    /**
     * Nested subrequest that emits one "sample" row per selected record. Exceptions raised inside
     * the sampling-rule callback are kept in the exception field and rethrown at the end of
     * processTrendRecords.
     */
    private class Sample extends SubRequest {
        private Field origin;
        private Field timeField;
        private ValueField valueField;
        /**
         * State texts of the current trend log, cleared and reloaded in doOutput whenever the
         * historian returns records, and used by getValue to label boolean and enum values.
         */
        private String activeText = null;
        private String inactiveText = null;
        private Exception exception = null;

        public Sample(Request parentRequest) {
            super(parentRequest);
            timeField = createField("time", DATETIME, EvaluationCost.MEDIUM);
            // The value field uses the ValueField class with type "variant", so its data type
            // follows each record's value type.
            valueField = (ValueField)createField("value", ValueField.class, "variant", EvaluationCost.MEDIUM);
            origin = createField("origin", STRING, EvaluationCost.FREE, null, null);
        }

        /**
         * Callback used by the nearest and computed sampling rules: each sample they pick is
         * output with the origin string they supply. doWork catches the SAX and max-count failures
         * and stores them in the enclosing exception field instead of throwing, and a later
         * failure overwrites an earlier one.
         */
        private class TrendSampleReporter implements TrendSampleRule.SampleProcessor {
            private Context context;
            private CoreNode location;

            public TrendSampleReporter(Context context, CoreNode location) {
                this.context = context;
                this.location = location;
            }

            public void doWork(CoreTrendRecord sample, String value) {
                try {
                    outputSample(sample, value, context, location);
                    context.reportProgress();
                } catch (SAXException e) {
                    exception = e;
                } catch (MaxCountExceededException e) {
                    exception = e;
                }
            }

            private void outputSample(CoreTrendRecord curRecord, String value, Context context, CoreNode location) throws SAXException, MaxCountExceededException {
                origin.setValue(value);
                testAndOutput(context, "sample", location, curRecord);
            }
        }


        public void doOutput(Context context, CoreNode location, Object targetObject)
                                                                 throws SAXException, MaxCountExceededException, Exception {
            // Only historical or enabled adapters are queried. First and last value fetch one
            // record, minimum and maximum go through getCalculatedData and emit their row
            // directly, and every other case fetches the whole range.
            TrendAdapter ta = (TrendAdapter)targetObject;
            if (ta.isHistorical() || ta.isEnabled()) {
                TrendResponseObject respObj = null;
                if (hasFirst)
                    //only use 1 record
                    respObj = TrendHistorianService.getByRange(ta.getNode(), startDate, endDate, 1, true, true, true, -1);
                else if (hasLast) { //since getByRange is exclusive checking an endDate would hit if something was logged exactly on given endDate
                    // For example, an end of 12:00:00.000 becomes 11:59:59.800.
                    Timestamp newEndDate = new Timestamp(endDate.getTime() - 200);
                    //only use 1 record
                    respObj = TrendHistorianService.getByRange(ta.getNode(), startDate, newEndDate, 1, false, true, true, -1);
                } else if (hasMax || hasMin) { // when calculating max - min values no need for any interval stuff
                    Object[] results = TrendHistorianService.getCalculatedData(ta.getNode(), startDate, endDate,
                                                                                        calcs);
                    if(results != null && results.length > 0) {
                        TrendDB.TrendSample trendSample = (TrendDB.TrendSample) results[0];
                        // An infinite result is skipped, so no row is emitted for this adapter;
                        // respObj stays null, so the record handling below is skipped as well.
                        if(trendSample.value != Float.NEGATIVE_INFINITY && trendSample.value != Float.POSITIVE_INFINITY) {
                            valueField.setValueType(CoreTrendRecord.DATUM_TYPE_REAL);
                            valueField.setValue(String.valueOf(trendSample.value));
                            timeField.setValue(trendSample.time);
                            // A calculated value has no source record, so origin is cleared and
                            // testAndOutput gets a null target.
                            origin.setValue(null);
                            testAndOutput(context, "sample", location, null);
                        } //else no data for the given date range
                    }
                } else
                    respObj = TrendHistorianService.getByRange(ta.getNode(), startDate, endDate, 0, true, true, true, -1);

                if (respObj != null) {
                    List trendRecords = respObj.getResultList();
                    // State text is looked up only when there are records to label.
                    if(trendRecords.size() > 0) {
                        activeText = null;
                        inactiveText = null;
                        findDigitalTrendStateText(ta);
                    }
                    CoreTrendRecord frontBookend = null;
                    //find the sample before the given start date if it exists
                    if(respObj.isFirstRecordBookend()) {
                        //now see if there is a sample just before the start date
                        respObj = TrendHistorianService.getByRange(ta.getNode(), null, startDate, 1, false, true, true, -1);
                        List result = respObj.getResultList();
                        if( result != null && !result.isEmpty())
                            frontBookend = (CoreTrendRecord) result.get(0);
                    }
                    processTrendRecords(trendRecords, frontBookend, context, location);
                }
            }
        }

        /**
         * Looks for a state_text node on the trend node, then on its parent. Each label prefers
         * the node's value string and falls back to its display name. A CoreNotFoundException ends
         * the lookup and keeps whatever was already assigned.
         */
        private void findDigitalTrendStateText(TrendAdapter ta) {
            try {
                CoreNode trendNode = ta.getNode();
                CoreNode stateText = null;

                if(trendNode.hasChild("state_text"))
                    stateText = trendNode.getChild("state_text");
                else if(trendNode.getParent().hasChild("state_text"))
                    stateText = trendNode.getParent().getChild("state_text");

                if(stateText != null) {
                    CoreNode activeTextNode = stateText.getChild("active_text");
                    CoreNode inactiveTextNode = stateText.getChild("inactive_text");

                    activeText = activeTextNode.getValueString();
                    inactiveText = inactiveTextNode.getValueString();
                    if(activeText == null)
                        activeText = activeTextNode.getDisplayName();
                    if(inactiveText == null)
                        inactiveText = inactiveTextNode.getDisplayName();
                }
            } catch(CoreNotFoundException e) {
                return;
            }
        }

        /**
         * Dispatches on the mode flags set during parsing. After the chosen path runs, any
         * exception stored by the reporter callback is rethrown.
         */
        private void processTrendRecords(List filteredRecords, CoreTrendRecord frontBookend, Context context, CoreNode location) throws SAXException, MaxCountExceededException, Exception {
            // if requested first or last value then theres only 1 but its returned in an arrayList anyway
            if(hasFirst || hasLast) {
                if(!filteredRecords.isEmpty()) {
                    CoreTrendRecord record = (CoreTrendRecord)filteredRecords.get(0);
                    origin.setValue(null);
                    testAndOutput(context, "sample", location, record);
                    return;
                }
            } else if(requestedNearest) { //nearest samples requested
                // The nearest and computed modes both need at least two records; with fewer,
                // nothing is emitted for this log.
                if(filteredRecords.size() > 1) //at least 2 samples required
                    findNearestSamplesWithInterval(filteredRecords, context, location);
            } else if(requestedCalculate) { //calculate requested
                if(filteredRecords.size() > 1) { //at least 2 samples required
                    CoreTrendRecord firstComputedRecord = null;
                    // With a sample before startDate, a value at exactly startDate is interpolated
                    // between it and the first in-range record, so the first interval has a
                    // starting point.
                    if(frontBookend != null) //take care of the edge case if front book end exists
                        firstComputedRecord = interpolateFirstRecord(frontBookend, (CoreTrendRecord) filteredRecords.get(0));

                    interpolateSamplesWithInterval(filteredRecords, firstComputedRecord, context, location);
                }
            } else { //no sample type set, means return all samples in the given range
                Iterator it = filteredRecords.iterator();
                while(it.hasNext()) {
                    CoreTrendRecord record = (CoreTrendRecord)it.next();
                    origin.setValue(null);
                    testAndOutput(context, "sample", location, record);
                }
            }

            if(exception != null)
                throw exception;
        }

        /**
         * The rule is built with no reporter and is used only for its interpolator, which is fed
         * the two surrounding records and the target time startDate in milliseconds.
         */
        private CoreTrendRecord interpolateFirstRecord(CoreTrendRecord frontBookend, CoreTrendRecord firstRealSample) {
            //always interpolate
            ComputedTrendSampleRule rule = new ComputedTrendSampleRule(interval * 1000, skipNumber, null);
            ComputedTrendSampleRule.Interpolator interpolator = rule.getInterpolator();
            interpolator.feed(frontBookend, firstRealSample, startDate.getTime());
            return interpolator.interpolateTrendSample();
        }

        private void findNearestSamplesWithInterval(List trendRecords, Context context, CoreNode location) {
            long myInterval = interval * 1000;// interval stored in seconds convert to milliseconds
            TrendSampleReporter reporter = new TrendSampleReporter(context, location);
            NearestTrendSampleRule rule = new NearestTrendSampleRule(myInterval, skipNumber, reporter);
            // checkedList wraps the raw list so the rule gets a typed view; inserting a
            // non-CoreTrendRecord through the view would throw ClassCastException.
            List<CoreTrendRecord> samplesIn = Collections.checkedList(trendRecords, CoreTrendRecord.class);
            rule.getSamplesUsingNearest(samplesIn, startDate, endDate);
        }

        private void interpolateSamplesWithInterval(List trendRecords, CoreTrendRecord frontBookend, Context context, CoreNode location) {
            long myInterval = interval * 1000;// interval stored in seconds convert to milliseconds
            TrendSampleReporter reporter = new TrendSampleReporter(context, location);
            ComputedTrendSampleRule rule = new ComputedTrendSampleRule(myInterval, skipNumber, reporter);
            List<CoreTrendRecord> samplesIn = Collections.checkedList(trendRecords, CoreTrendRecord.class);
            // The frontBookend passed in here is the interpolated record from
            // interpolateFirstRecord, or null, not the raw sample before the range.
            rule.interpolateSamplesWithInterval(samplesIn, frontBookend, startDate);
        }

        /**
         * Maps a record to its output string and, as a side effect, sets the value field's type
         * for formatting. For example, a false boolean with inactiveText "Off" returns "Off" typed
         * as enum; with no usable text it stays boolean and returns the raw value.
         */
        public String getValue(CoreTrendRecord record){
            valueField.setValueType(record.getValueType());
            if(record.getValueType() == CoreTrendRecord.DATUM_TYPE_BOOLEAN){
                boolean bval = record.getValueAsBoolean();
                valueField.setValueType(CoreTrendRecord.DATUM_TYPE_ENUM);
                if(!bval && inactiveText != null && inactiveText.length() > 0)
                    return inactiveText;
                if(bval && activeText != null && activeText.length() > 0)
                    return activeText;

                valueField.setValueType(CoreTrendRecord.DATUM_TYPE_BOOLEAN);
                return record.getRawValue(); //always want to return a value of 0 or 1 if it is boolean
            } else if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_ENUM) {
                int ival = record.getValueAsEnum();
                // Unlike the boolean case, an empty but non-null state text is still returned
                // here.
                if(ival == 0 && inactiveText != null)
                    return inactiveText;
                if(ival == 1 && activeText != null)
                    return activeText;
            }
            return record.getRawValue();
        }

        public Date getTime(CoreTrendRecord record) {
            return record.getTimestamp();
        }

        protected Class getTargetObjectClass() {
            return CoreTrendRecord.class;
        }
    }

    /**
     * Field whose format call records the output data type as a side effect: the valueType set
     * beforehand picks the type, and getDataType reports the type from the last format call,
     * starting as STRING.
     */
    public static class ValueField extends Field{
        private String dataType = BaseRequest.STRING.toString();
        private int valueType;
        protected String format(Object obj) {
            String s = (String)obj;
            return format(s);
        }
        public String format(String value){
            if(value == null) return null;
            switch(valueType){
                // Unsigned and signed integers both report the INT data type and pass the text
                // through unchanged.
                case CoreTrendRecord.DATUM_TYPE_UNS:
                case CoreTrendRecord.DATUM_TYPE_INT:
                    dataType = BaseRequest.INT.toString();
                    return value;
                case CoreTrendRecord.DATUM_TYPE_REAL:
                    dataType = BaseRequest.REAL.toString();
                    return value;
                case CoreTrendRecord.DATUM_TYPE_BOOLEAN:
                    dataType = BaseRequest.BOOLEAN.toString();
                    // Boolean text is normalized by BooleanField.format; the REAL, INT and default
                    // branches return the text unchanged.
                    return BooleanField.format(value);
                default:
                    dataType = BaseRequest.STRING.toString();
                    return value;
            }
        }

        public void setValueType(int valueType){
            this.valueType = valueType;
        }

        public String getDataType(){
            return dataType;
        }
    }
}
