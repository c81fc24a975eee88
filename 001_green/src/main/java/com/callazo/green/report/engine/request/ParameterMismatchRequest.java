/*
 * Builds a report of equipment whose stored parameters differ from the values in the field device.
 * doOutput loads the user's message resources, switches the session to field data and starts an
 * UploadWalker at the location. The walker descends the network and geographic trees to equipment
 * nodes and decides from each one's field status whether to query the field. For equipment that is
 * out of sync, it hands a ParameterMismatchProcessor to ParameterUpload. The processor fills this
 * request's expression, value and reason fields and writes one "parameter-mismatch" item per
 * difference, plus one version item per equipment.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.Request;

import java.util.Locale;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Field objects declared here are shared with the inner processor, which sets them just before
 * each testAndOutput call.
 */
public class ParameterMismatchRequest  extends Request {
    private Field expression = createField("expression", STRING, EvaluationCost.HIGH, null, null);
    private Field dbValue = createField("database-value", STRING, EvaluationCost.HIGH, null, null);
    private Field fieldValue = createField("field-value", STRING, EvaluationCost.HIGH, null, null);
    private Field reason = createField("reason", STRING, EvaluationCost.HIGH, null, null);
    /**
     * Set only by parseWhereElement when the where clause holds a show-details element; it is
     * passed to the walker once doOutput runs.
     */
    private boolean showDetails = false;

    private PropertyResource infoResources;

    public ParameterMismatchRequest() {
        createField("equipment-definition", STRING, EvaluationCost.LOW);
    }

    @Override
    protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException {
        if(whereClause != null) {
            // The show-details marker is detached so the base where parser never sees it. If it
            // was the only child, no predicate is built and every item passes.
            Element showDetailsElem = whereClause.getChild("show-details");
            if(showDetailsElem != null) {
                showDetails = true;
                showDetailsElem.detach();
            }
            if(whereClause.getChildren().size() != 0) {
                return super.parseWhereElement(whereClause);
            }
        }
        return PredicateFactory.TRUE_PREDICATE;
    }



    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception {

        // Message codes are resolved in the operator's locale; the processor's lookupReason reads
        // this field, so it must be set before the walk starts.
        infoResources = new PropertyResource(location.getSession().getOperator().getUserLocale(), "MessageLanguageResource");

        location.getSession().useFieldDataSession();

        ParameterMismatchProcessor consumer = new ParameterMismatchProcessor(context);
        UploadWalker walker = new UploadWalker(consumer, showDetails);

        walker.start(location);
    }

    /**
     * Returns the text after the last '/', so "a/b/c" gives "c"; with no slash, lastIndexOf gives
     * -1 and the whole string is returned.
     */
    public String getEquipmentDefinition ( CoreNode eqNode ) {
        String defFullPath = eqNode.getAttribute( CoreNode.DEFINITION );
        return(defFullPath.substring(defFullPath.lastIndexOf('/') + 1));
    }



    @Override
    protected Class getTargetObjectClass() {
        return CoreNode.class;
    }

    /**
     * Class to override the default do nothing methods of the ParameterMismatchConsumer
     *
     */
    private class ParameterMismatchProcessor implements ParameterUpload.ParameterMismatchConsumer {
        private CoreNode loc;
        private Context myContext;
        private Exception exception = null;
        private String reasonStr = null;
        private boolean isVersionWrittenOut = false;

        public ParameterMismatchProcessor(Context context)
        {
            myContext = context;
        }

        /**
         * The pseudo expression "_VERSION_" is routed to outputVersion, which marks the version as
         * written. Any other expression is written with a null reason, using the current equipment
         * as both location and target.
         */
        public void process(CoreNode node, String exp, String dbVal, String fieldVal) throws Exception {
            if (!exp.equals("_VERSION_")) {
                setFields(exp, dbVal, fieldVal, null);
                testAndOutput(myContext, "parameter-mismatch", loc, loc);
            } else {
                //we have a version mismatch
                outputVersion(dbVal, fieldVal, reasonStr);
            }
        }

        public boolean doCommit() {
            return false;
        }

        /**
         * A stored error is not thrown here; outputVersion appends its message to the reason of
         * the version item.
         */
        public void setError(Exception e) {
            exception = e;
        }

        public void setReasonStr( String reasonStr ) {
            this.reasonStr = reasonStr;
        }

        private void setFields(String exp, String dbVal, String fieldVal, String reasonStr) {
            expression.setValue(exp);
            dbValue.setValue(dbVal);
            fieldValue.setValue(fieldVal);
            reason.setValue(reasonStr);
        }

        /**
         * Clears the error, reason and version flag left from the previous equipment.
         */
        public void setLocation(CoreNode location) {
            loc = location;
            clearState();
        }

        private void clearState() {
            isVersionWrittenOut = false;
            exception = null;
            reasonStr = null;
        }

        /**
         * Formats the version numbers into date strings, and outputs the version fields
         */
        public void outputVersion(String dbVersion, String fieldVersion, String reasonStr) throws Exception {

            // for devices in this category translate the parameter stamp from the internal form into readable form
            if(loc.isInCategory(256)) {
                // Only for category 256 are both stamps converted with the user's locale and date
                // and time formats. fieldVersion may be null when the field was not queried and is
                // then left as is.
                Locale locale = loc.getSession().getOperator().getUserLocale();
                int timeFormat = loc.getSession().getUserSession().getTimeFormat();
                int dateFormat = loc.getSession().getUserSession().getDateFormat();
                dbVersion = CoreBACnetEquipmentNode.convertParStampToString(locale, dbVersion, dateFormat, timeFormat);
                if (fieldVersion != null) {
                    fieldVersion = CoreBACnetEquipmentNode.convertParStampToString(locale, fieldVersion, dateFormat, timeFormat);
                }
            }

            if (exception != null) {
                if (reasonStr == null) {
                    reasonStr = exception.getMessage();
                } else {
                    reasonStr = reasonStr + System.getProperty("line.separator") + exception.getMessage();
                }
            }
            setFields("Version", dbVersion, fieldVersion, reasonStr);
            testAndOutput(myContext, "parameter-mismatch", loc, loc);
            isVersionWrittenOut = true;
        }

        /**
         * Gets the field status string from the message resources file (from the fieldstatus code)
         */
        public String lookupReason(String msgCode) {
            return infoResources.lookup(msgCode);
        }

        public boolean getIsVersionWrittenOut() {
            return isVersionWrittenOut;
        }

    } // ParameterMismatchProcessor

    /**
     * Static nested class, so it reaches the message resources only through
     * processor.lookupReason.
     */
    private static class UploadWalker extends TreeWalker {
        private ParameterMismatchProcessor processor;
        private boolean showDetails = false;

        public UploadWalker(ParameterMismatchProcessor consumer, boolean showParameters) {
            super(true);
            processor = consumer;
            showDetails = showParameters;
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            // Nodes of type 2 or 71 are replaced by their TARGET node before the category checks.
            if (node.getNodeType() == 2 ||
                    node.getNodeType() == 71) {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }

            if (node.isInCategory(8192) ||
                    node.isInCategory(64) ||
                    node.isInCategory(1048576)) {
                boolean doShowDetails = showDetails;
                boolean talkToField = true;
                CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();
                // Five statuses allow a field query; any other status skips the field and
                // suppresses details. parState then stays UNKNOWN, so such equipment is always
                // reported.
                FieldStatus status = eqNode.getFieldStatus();
                //decide whether to talk to field based on the status
                if (status == FieldStatus.GOOD || status == FieldStatus.PARAMETER_MISMATCH ||
                        status == FieldStatus.EQU_FIELD_WRITE_DISABLED || status == FieldStatus.DEV_FIELD_WRITE_DISABLED ||
                        status == FieldStatus.FIELD_SCHED_DOWNLOAD) {
                    talkToField = true;
                } else {
                    talkToField = false;
                    doShowDetails = false;
                }
                String dbVersion = eqNode.getParStampValue();
                String reasonStr = null;
                // The status code builds the message key: a status whose getInteger() is 5 gives
                // "i5s". GOOD and FIELD_SCHED_DOWNLOAD carry no reason.
                if ( status != FieldStatus.GOOD && status != FieldStatus.FIELD_SCHED_DOWNLOAD ) {
                    reasonStr = processor.lookupReason("i" + status.getInteger() + "s");
                }
                int parState = CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
                if (talkToField) {
                    parState = eqNode.areParametersInSync(eqNode);
                    // An unknown sync result replaces any status reason with the "i4009s" message
                    // and suppresses details.
                    if (parState == CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN) {
                        reasonStr = processor.lookupReason("i4009s");
                        doShowDetails = false;
                    }
                }

                //if the to-be-checked device is not in sync with the field or not uploaded, send mismatch fields
                if (parState != CoreEquipmentNode.PARAMETER_SYNC_GOOD) {
                    // The field stamp is read again after the sync check, but only when the field
                    // was queried; otherwise it is null.
                    String fieldVersion = talkToField ? eqNode.getParStampValue() : null;
                    processor.setLocation(eqNode);
                    processor.setReasonStr(reasonStr);

                    // Details go through the processor's process callback, which may already write
                    // the version item. The check below then skips the duplicate.
                    if (doShowDetails) {
                        //also if the device is out of sync output the field details
                        ParameterUpload.getDetailsList(eqNode, false, false, processor);
                    }
                    //output the versions if no version mismatch was found during other parameter checks
                    if (!processor.getIsVersionWrittenOut()) {
                        processor.outputVersion(dbVersion, fieldVersion, reasonStr);
                    }
                }
            } else if (node.isInTree(TreeType.NET)) {
                // Non-equipment nodes recurse into sorted children: category 32 in the network
                // tree, category 16 in the geographic tree. Nodes in neither tree stop here.
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32)));
            } else if (node.isInTree(TreeType.GEO)) {
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(16)));
            }
        }
    }
}
