/*
 * Outputs one "trend-log" entry per trend log found by walking the tree below the request
 * location. Each entry describes that log's configuration and its stored samples. A TreeWalker
 * reaches equipment, directly or through the devices that own it. processTrends then hands each
 * trend log's TrendAdapter to testAndOutput, and the public get methods compute the values from
 * that adapter. Stored-sample metadata is fetched once per trend log into the shared meta field
 * and cleared after each log.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.CMnetEnhancedTrend;
import com.callazo.green.core.trend.CMnetExtendedTrend;
import com.callazo.green.core.trend.CMnetNewTrend;
import com.callazo.green.core.trend.CMnetStandardTrend;
import com.callazo.green.core.trend.CMnetTrend;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class TrendLogRequest extends Request {

    /**
     * Fetched once at the start of doOutput and used by every sample-metadata lookup.
     */
    private TrendDB trendDB;
    /**
     * A cache shared by getFirstSample, getLastSample and getSamplesInDatabase, so the database is
     * queried at most once per trend log.
     */
    private MetaDataObject meta;
    /**
     * These node types are the ones picked out as trend logs. getSampleInterval switches on the
     * same codes.
     */
    private short[] trendTypes = new short[]
            {
                    230,
                    342,
                    343,
                    344,
                    345,
                    252
            };

    /**
     * Set for each trend log before testAndOutput so the where clause can evaluate it.
     */
    private Field displayName = createField("display-name", STRING, EvaluationCost.MEDIUM, null, null);

    @SuppressWarnings({"UnusedDeclaration"})
    public TrendLogRequest() {

        // Add the outputs in the order in which they should be output
        createField("sample-interval", INT, EvaluationCost.MEDIUM);
        createField("cov-increment", REAL, EvaluationCost.MEDIUM);
        createField("maximum-samples", INT, EvaluationCost.MEDIUM);
        createField("trend-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("historian-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("stop-when-full", BOOLEAN, EvaluationCost.MEDIUM);
        createField("historian-trigger", INT, EvaluationCost.MEDIUM);
        createField("equipment-definition", STRING, EvaluationCost.MEDIUM);
        // The last three fields are rated HIGH cost because each one reads stored-sample metadata
        // from the trend database.
        createField("first-sample", DATETIME, EvaluationCost.HIGH);
        createField("samples-in-database", INT, EvaluationCost.HIGH);
        createField("last-sample", DATETIME, EvaluationCost.HIGH);
    }

    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception {

        trendDB = CoreDatabaseServer.getTrendDB();
        // Nodes in the equipment categories are handed to processEquipment without walking their
        // children. Device nodes output their equipment and then walk only the children of one
        // category. Every other node walks its children of the categories selected by the argument
        // 6 with true.
        TreeWalker walker = new TreeWalker(true) {

            @Override
            protected void process(CoreNode node) throws Exception {

                if (node.isInCategory(8192) || node.isInCategory(1048576)) {
                    processEquipment(node, context);
                }
                else if (node.isInCategory(4096)) {
                    List eqForDevice = ((CoreHWDevice) node).getEquipment();
                    for (Iterator it = eqForDevice.iterator(); it.hasNext();) {
                        CoreEquipmentNode eq = (CoreEquipmentNode) it.next();
                        processEquipment(eq, context);
                    }
                    // Children are sorted before walking so the output order stays stable from run
                    // to run.
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else {
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
                }
            }
        };

        walker.start(location);
    }

    private void processEquipment(CoreNode eqNode, Context context) throws Exception {

        CoreEquipmentNode eq = (CoreEquipmentNode) eqNode;
        // Equipment that is detached, discovered-only or phantom produces no trend logs.
        if (!eq.isAttached() || eq.isDiscovered() || eq.isPhantom())
            return;

        if (eqNode.isInCategory(256)) {
            // first output trend logs in equipment
            processTrends(eqNode, context);

            // now output points in microblocks and their trend logs
            List mbAdapters = eq.getAllMicroblocks();
            for (Iterator it = mbAdapters.iterator(); it.hasNext();) {
                MicroblockAdapter adapter = (MicroblockAdapter) it.next();
                CoreNode mb = adapter.getNode();
                processTrends(mb, context);
            }
        }

        if (eqNode.isInCategory(524288)) {
            // Equipment in this category has trend logs only directly beneath it, with no
            // microblocks to visit.
            processTrends(eqNode, context);
        }
    }

    private void processTrends(CoreNode node, Context context) throws CJException, SAXException {

        // output the trend logs directly below the node
        List trends = CoreNode.sort(node.getChildrenByType(trendTypes));

        for (Iterator trendIter = trends.iterator(); trendIter.hasNext();) {
            CoreNode trendNode = (CoreNode) trendIter.next();

            TrendAdapter ta = TrendAdapter.getMyAdapter(trendNode);
            // The entry is written against the adapter's report identity node rather than the
            // trend log node itself.
            CoreNode myLocation = ta.getReportIdentityNode();

            String dispName = ta.getReportDisplayName(null);
            displayName.setValue(dispName);   // need to set this for evaluation

            testAndOutput(context, "trend-log", myLocation, ta);

            // Cleared after each log so the next log loads its own metadata instead of reusing
            // this one's.
            meta = null;
        }
    }

    @Override
    protected Class getTargetObjectClass() {
        // The TrendAdapter passed to testAndOutput in processTrends is the target object of this
        // request.
        return TrendAdapter.class;
    }

    public String getSampleInterval(TrendAdapter ta) throws CoreNotFoundException, TrendHistorianServiceException {

        // Change-of-value logs have no fixed interval, so no value is given.
        if (isCOV(ta)) return null;

        CoreNode trendLog = ta.getNode();
        short type = trendLog.getNodeType();

        switch (type) {
            case 230:
            case 252:
                if (trendLog.hasChild("log_interval"))
                    return trendLog.getChild("log_interval").getValueString();
                else
                    return null;

            case 342:
            case 343:
            case 344:
            case 345:
                // For these types the adapter's interval is divided by 10 with integer division.
                // For example, an interval of 605 gives "60".
                long interval = ((CMnetTrend) ta).getInterval() / 10;
                return String.valueOf(interval);
        }

        // Node types not listed above give no interval.
        return null;
    }

    private boolean isCOV(TrendAdapter ta) {
        if (ta instanceof BACnetTrend) {
            try {
                // A missing cov_enable child raises CJException and the log is treated as not
                // change-of-value. Logs that are not BACnet are never change-of-value.
                return ((CoreBooleanNode) ta.getNode().getChild("cov_enable")).getValue();
            } catch (CJException e) { /* do nothing */ }
        }
        return false;
    }

    public Boolean getTrendEnabled(TrendAdapter ta) {
        return ta.isEnabled();
    }

    public Boolean getHistorianEnabled(TrendAdapter ta) {
        return ta.isHistorical();
    }

    public String getHistorianTrigger(TrendAdapter ta) throws CoreNotFoundException {
        if (ta instanceof BACnetTrend) {
            CoreNode trigger = ta.getNode().getChild("notification_threshold");
            // A BACnet log without a notification_threshold child makes this method throw
            // CoreNotFoundException instead of returning null.
            return trigger.getValueString();
        }
        return null;
    }

    public Boolean getStopWhenFull(TrendAdapter ta) throws CoreNotFoundException {
        if (ta instanceof BACnetTrend) {
            CoreNode node = ta.getNode().getChild("stop_when_full");
            // Boolean.valueOf gives true only for the text "true" in any letter case, so any other
            // stored text reads as false.
            return Boolean.valueOf(node.getValueString());
        }
        if (ta instanceof CMnetStandardTrend)
            return Boolean.FALSE;
        return null;
    }

    public String getMaximumSamples(TrendAdapter ta) throws CoreNotFoundException {
        if (ta instanceof BACnetTrend) {
            CoreNode node = ta.getNode().getChild("buffer_size");
            return node.getValueString();
        }
        // These adapter types have a fixed buffer size returned as a constant, not read from the
        // node.
        if (ta instanceof CMnetNewTrend ||
                ta instanceof CMnetEnhancedTrend ||
                ta instanceof CMnetExtendedTrend)
            return "288";
        if (ta instanceof CMnetStandardTrend)
            return "60";
        return null;
    }

    public String getCovIncrement(TrendAdapter ta) {
        // The increment is given only for change-of-value logs.
        if (!isCOV(ta)) return null;
        try {
            CoreNode node = ta.getNode().evalToNode("client_cov_increment/real_increment");
            return node.getValueString();
        } catch (CoreExpressionException e) { /* do nothing */ }
        return null;
    }

    public String getSamplesInModule(TrendAdapter ta) {
        return null;
    }

    public Date getFirstSample(TrendAdapter ta) throws TrendRecordManagerException {

        CoreNode trendLog = ta.getNode();
        CoreDataSession session = trendLog.getSession();

        try {
            // The first of the three metadata getters to run loads meta; the others reuse it.
            if (meta == null) {
                meta = trendDB.selectMetaData(session, trendLog.getFullPath(), false);
            }

            // A log with no metadata row in the database yields null rather than a date.
            if (meta == null)
                return null;

            return meta.getOldestSampleTime();
        } catch (DatabaseException e) { /* ignore */ }
        return null;
    }

    public Date getLastSample(TrendAdapter ta) {

        CoreNode trendLog = ta.getNode();
        CoreDataSession session = trendLog.getSession();

        try {
            if (meta == null)
                meta = trendDB.selectMetaData(session, trendLog.getFullPath(), false);
            if (meta == null)
                return null;

            return meta.getNewestSampleTime();
        } catch (DatabaseException e) { /* ignore */ }
        return null;
    }

    public String getSamplesInDatabase(TrendAdapter ta) {

        CoreNode trendLog = ta.getNode();
        CoreDataSession session = trendLog.getSession();

        try {
            if (meta == null)
                meta = trendDB.selectMetaData(session, trendLog.getFullPath(), false);
            // A null meta means no metadata was found, so no count is output.
            if (meta == null)
                return null;

            return String.valueOf(meta.getRecordCount());
        } catch (DatabaseException e) {
            return null;
        }
    }

    public String getEquipmentDefinition(TrendAdapter ta) {
        try {
            CoreNode eqNode = ta.getNode().findMyEquipment();
            String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
            // Keeps only the part after the last '/', so "/a/b/ahu" gives "ahu". A path without
            // '/' is returned whole.
            return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
        } catch (CoreNotFoundException e) {
            // A log whose equipment cannot be found is logged and reported as having no
            // definition.
            CJProduct.logFault("Cant find definition for " + ta.getNode(), e);
            return null;
        }
    }
}
