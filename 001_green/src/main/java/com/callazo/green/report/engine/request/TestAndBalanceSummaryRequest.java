/*
 * Reports test-and-balance data for child nodes of type 270 or 256 that belong to equipment under
 * a location. doOutput sets the session to deferred, non-cached field data access and starts an
 * EquipmentFinder walk. Equipment nodes, and equipment belonging to hardware devices, go to
 * processEquipment. It skips detached, discovered or phantom equipment and equipment with no
 * matching children, tries a parameter upload when field status shows a mismatch, and then writes
 * one "test-and-balance-summary" record for each matching child. The get methods and the three
 * sub-requests fill that record from the child node. uploadedPars is shared state that is set
 * before each record.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.ParameterUploadUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Test and Balance Summary
 *
 * Calibration Status: "Uncalibrated" if no technician name is defined for the airflow microblock, otherwise blank.
 *
 * Calibration Technician: the technician name, if one has been entered, otherwise blank.
 *
 * Calibration Organization: the company or organization name, if one has been entered, otherwise blank.
 *
 * Calibration Time: the date and time of the last calibration. If the date has not been entered, this field is blank.
 *
 * Loop: the loop associated with this control module.
 */
public class TestAndBalanceSummaryRequest extends Request
{
    /**
     * Child node types that become records; getLoop and the calibration getters branch on the same
     * two values.
     */
    private short[] types = new short[]{270, 256};
    /**
     * Pushed in by processEquipment for each record and set to whether a parameter upload
     * succeeded for the owning equipment.
     */
    private Field uploadedPars;

    public TestAndBalanceSummaryRequest()
    {
        createField("calibration-status", STRING, EvaluationCost.LOW);
        createField("calibration-technician", STRING, EvaluationCost.LOW);
        createField("calibration-organization", STRING, EvaluationCost.LOW);
        createField("calibration-time", DATETIME, EvaluationCost.LOW);
        createField("loop", STRING, EvaluationCost.LOW);
        // Each sub-request gets this request as its parent.
        createField("design-flows", new DesignFlowsSubRequest(this));
        createField("damper-motor", new DamperMotorSubRequest(this));
        createField("calibration-table", new CalibrationTableSubRequest(this));

        // Kept as a member so processEquipment can set it; the other fields are only created.
        uploadedPars = createField("uploaded-pars", BOOLEAN, EvaluationCost.FREE, null, null);
    }

    public void doOutput(final Context context, final CoreNode location, Object targetObject) throws Exception
    {
        // The session setup comes before the walk, so every node read during the walk goes through
        // the field data session, with deferred access and cache access turned off.
        location.getSession().useFieldDataSession();

        location.getSession().getFieldDataSession().deferAccess();
        location.getSession().getFieldDataSession().useCacheAccess(false);

        EquipmentFinder finder = new EquipmentFinder(context);
        finder.start(location);
    }

    /**
     * Holds the report context because TreeWalker's process step receives only the node.
     */
    private class EquipmentFinder extends TreeWalker
    {
        Context myContext;

        public EquipmentFinder(Context context)
        {
            super(true);
            myContext = context;
        }

        protected void process(CoreNode node) throws Exception
        {
            // The tests run in order: a node in category 2105344 is treated as equipment and its
            // children are not walked; a hardware device outputs its equipment list and then walks
            // only category-32768 children; any other node descends into its category-6 children.
            if (node.isInCategory(2105344))
            {
                CoreEquipmentNode eq = (CoreEquipmentNode)node;
                processEquipment(eq);
            }
            else if (node.isInCategory(4096))
            {
                List eqForDevice = ((CoreHWDevice)node).getEquipment(false);
                Iterator it = eqForDevice.iterator();
                while (it.hasNext())
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode)it.next();
                    processEquipment(eq);
                }
                //noinspection unchecked
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
            }
            else
            {
                //noinspection unchecked
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
            }
        }

        private void processEquipment(CoreEquipmentNode eq) throws SAXException, MaxCountExceededException
        {
            // Each early return comes before the parameter check, so skipped equipment causes no
            // upload attempt and no output.
            if (!eq.isAttached())
                return;

            // skip discovered equipment
            if (eq.isDiscovered())
                return;

            // skip phantom equipment
            if (eq.isPhantom())
                return;

            //noinspection unchecked
            List<CoreNode> bafs = CoreNode.sort(eq.getChildrenByType(types));
            // Equipment with no child of either type is skipped before the field parameter check
            // and the upload.
            if (bafs.isEmpty())
            {
                return;
            }

            ParameterUpload.checkNodeAgainstField(eq);

            boolean isUploaded = false;
            final FieldStatus fieldStatus;
            // Starts as UNKNOWN, so equipment with no field data, which raises
            // CoreNotFoundException, is not treated as a mismatch and no upload is tried.
            FieldStatus tempStatus = FieldStatus.UNKNOWN;
            try
            {
                tempStatus = eq.getFieldStatus();
            }
            catch (CoreNotFoundException e)
            {
                // no field data -- leave default of UNKNOWN
            }
            fieldStatus = tempStatus;
            // Only a parameter mismatch leads to an upload. isUploaded stays false in every other
            // case and when the upload throws; in that case an error is written to the report and
            // the records are still produced.
            if (fieldStatus == FieldStatus.PARAMETER_MISMATCH)
            {
                try
                {
                    isUploaded = ParameterUploadUtility.uploadParametersIfPossible(eq);
                }
                catch (CJException e)
                {
                    myContext.writeError(ErrorNumber.UNKNOWN_FIELD_ERROR, "Error occurred while uploading parameters for equipment " + eq);
                }
            }

            for (CoreNode airflowMb : bafs)
            {
                // Set on every pass because the field is shared; all records from one piece of
                // equipment carry the same flag.
                uploadedPars.setValue(isUploaded);
                // The matching child is both the location and the target of its record.
                testAndOutput(myContext, "test-and-balance-summary", airflowMb, airflowMb);
            }
        }
    }

    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }

    /**
     * For type 270 the flow_loop node sits under flow_tab, and for 256 it is a direct child. The
     * loop's DEFINITION node is then searched for the child whose KEY equals flow_loop's value
     * string; for example, a value of "2" selects the definition child with KEY "2". Its display
     * name is returned, and any other node type gives an empty string.
     */
    public String getLoop(CoreNode node) throws Exception
    {
        short type = node.getNodeType();

        CoreNode flowLoop;
        if (type == 270)
        {
            flowLoop = node.evalToNode("flow_tab/flow_loop");
        }
        else if (type == 256)
        {
            flowLoop = node.getChild("flow_loop");
        }
        else
        {
            return "";
        }

        CoreNode loopDef = flowLoop.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        CoreNode primaryLoop = loopDef.getChildByAttribute(CoreNode.KEY, flowLoop.getValueString());

        return primaryLoop.getDisplayName();
    }

    /**
     * Only a type 270 node can be reported as uncalibrated; a non-empty technician name or any
     * other type gives null.
     */
    public String getCalibrationStatus(CoreNode node) throws CJException
    {
        if (node.getNodeType() == 270)
        {
            CoreNode flowTab = node.getChild("flow_tab");
            String techName = flowTab.getChild("tabtech_name").getValueString();
            if (techName.length() == 0)
                return "Uncalibrated";
        }
        return null;
    }

    /**
     * Complement of getCalibrationStatus: for a type 270 node exactly one of the two returns a
     * non-null value.
     */
    public String getCalibrationTechnician(CoreNode node) throws CJException
    {
        if (node.getNodeType() == 270)
        {
            CoreNode flowTab = node.getChild("flow_tab");
            String techName = flowTab.getChild("tabtech_name").getValueString();
            if (techName.length() > 0)
                return techName;
        }
        return null;
    }


    /**
     * Same pattern as the technician getter, but reads taborg_name.
     */
    public String getCalibrationOrganization(CoreNode node) throws CJException
    {
        if (node.getNodeType() == 270)
        {
            CoreNode flowTab = node.getChild("flow_tab");
            String orgName = flowTab.getChild("taborg_name").getValueString();
            if (orgName.length() > 0)
                return orgName;
        }
        return null;
    }

    /**
     * Like the other calibration getters, this one returns null for any node type other than 270.
     */
    public Date getCalibrationTime(CoreNode node) throws CJException
    {
        // The result comes from the date and time children of flow_tab/lasttab_date_time.
        if (node.getNodeType() != 270)
            return null;
        CoreNode flowTab = node.getChild("flow_tab");
        CoreNode dateTab = flowTab.getChild("lasttab_date_time");
        CoreDateNode dateNode = (CoreDateNode) dateTab.getChild("date");
        CoreTimeNode timeNode = (CoreTimeNode) dateTab.getChild("time");

        CJDateContent dateVal = null;
        CJTimeContent timeVal = null;
        try
        {
            dateVal = dateNode.getValue();
            // When hasANYField is true on the date, null is returned and the time is never read.
            if (dateVal.hasANYField())
                return null;

            timeVal = timeNode.getValue();
            // Calendar months are zero-based, so the stored month is reduced by one; a stored
            // month of 3 becomes index 2, which is March. The default time zone applies.
            Calendar cal = new GregorianCalendar(dateVal.year, dateVal.month - 1, dateVal.day,
                    timeVal.hour, timeVal.minute, timeVal.second);
            return cal.getTime();
        }
        catch (CJDataValueException e)
        {
            // A date or time value that cannot be read gives a null calibration time.
            return null;
        }
    }
}
