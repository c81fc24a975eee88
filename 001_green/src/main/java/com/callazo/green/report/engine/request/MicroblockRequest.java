/*
 * Turns microblocks into report items: doOutput hands a location of node type 72 straight to
 * processMicroblock, and otherwise walks the tree beneath it, collecting microblock adapters from
 * equipment, and passes each one to testAndOutput as a "microblock" item. MEDIUM-cost fields are
 * read by one-argument getters straight from the adapter or its node. Each HIGH-cost field flagged
 * true has three methods: a makeFresh method refreshes a node (or a list) and returns it, and a
 * comError method and a two-argument getter cast that same object back and read it. The nested
 * NetAddressListSubRequest and the has-error field both take their data from findNetAddresses,
 * which describes each network address of a point as a NetAddressStruct. While it outputs each
 * list item, the sub-request keeps the current struct's nodes in instance fields, so its makeFresh
 * methods depend on doOutput having set those fields first.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CMnetMicroblockAdapter;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.MappedBacnetObject;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;
import com.callazo.green.report.engine.VariantField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * The getters below take the MicroblockAdapter that testAndOutput receives as its target object,
 * which is the type getTargetObjectClass declares.
 */
public class MicroblockRequest extends Request
{
    public MicroblockRequest()
    {
        // Each field name has a getter whose name is its camel-cased form, for example
        // "lock-expiration-time" and getLockExpirationTime, and each is given a value type and an
        // evaluation cost.
        createField("reference-name", STRING, EvaluationCost.MEDIUM);
        createField("equipment-definition", STRING, EvaluationCost.MEDIUM);
        createField("display-name", I18N_STRING, EvaluationCost.MEDIUM);
        createField("display-path", I18N_STRING, EvaluationCost.MEDIUM);
        createField("io-number", VARIANT, EvaluationCost.MEDIUM);
        createField("channel", HEXINT, EvaluationCost.MEDIUM);
        createField("expander", INT, EvaluationCost.MEDIUM);
        createField("io-type", STRING, EvaluationCost.MEDIUM);
        createField("locked", BOOLEAN, EvaluationCost.MEDIUM);
        createField("locked-value", STRING, EvaluationCost.MEDIUM);
        createField("lock-type", STRING, EvaluationCost.MEDIUM);
        createField("lock-expiration-time", DATETIME, EvaluationCost.MEDIUM);
        createField("lock-start-time", DATETIME, EvaluationCost.MEDIUM);
        createField("offset", REAL, EvaluationCost.MEDIUM);
        createField("gain", REAL, EvaluationCost.MEDIUM);
        createField("sensor-actuator-type", STRING, EvaluationCost.MEDIUM);
        createField("minimum", REAL, EvaluationCost.MEDIUM);
        createField("maximum", REAL, EvaluationCost.MEDIUM);
        createField("resolution", REAL, EvaluationCost.MEDIUM);
        createField("polarity", STRING, EvaluationCost.MEDIUM);
        createField("checkout-status", BOOLEAN, EvaluationCost.MEDIUM);
        createField("checkout-operator", I18N_STRING, EvaluationCost.MEDIUM);
        createField("checkout-time", DATETIME, EvaluationCost.MEDIUM);
        createField("checkout-notation", STRING, EvaluationCost.MEDIUM);
        createField("type", STRING, EvaluationCost.MEDIUM);
        createField("object-id", STRING, EvaluationCost.MEDIUM);
        createField("device-id", STRING, EvaluationCost.MEDIUM);
        createField("object-name", STRING, EvaluationCost.MEDIUM);
        createField("is-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-bacnet-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-physical-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-net-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-totalizer", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-enabled-point", BOOLEAN, EvaluationCost.MEDIUM);

        // Every field created here with the extra true argument has a makeFreshX, comErrorX and
        // two-argument getX trio further down.
        createField("value", VARIANT, EvaluationCost.HIGH, true);
        createField("units", STRING, EvaluationCost.HIGH, true);
        createField("in-alarm", BOOLEAN, EvaluationCost.HIGH, true);
        createField("in-fault", BOOLEAN, EvaluationCost.HIGH, true);
        createField("valid", STRING, EvaluationCost.HIGH, true);

        // net-address-list is registered as a nested sub-request instead of a typed value, and its
        // list rows come from the same findNetAddresses call that makeFreshHasError uses.
        createField("net-address-list", new NetAddressListSubRequest(this));
        createField("has-error", BOOLEAN, EvaluationCost.HIGH, true);
    }

    /**
     * The walker is built first but only started when location's node type is not 72; for type 72
     * the location alone goes to processMicroblock and nothing beneath it is walked.
     */
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception
    {
        // process decides, node by node, whether to emit microblocks or to descend, and
        // walkChildrenList continues the walk into the children it is given, sorted with
        // CoreNode.sort.
        TreeWalker walker  = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                // This branch never calls walkChildrenList, and equipment that is not attached
                // yields nothing.
                if( node.isInCategory(2105344)) // equipment
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode)node;
                    if(eq.isAttached())
                        processEquipment(eq, context);
                }
                else if( node.isInCategory(4096)) // hardware device
                {
                    // The new ArrayList is replaced at once by getEquipment's list; this equipment
                    // is processed without the isAttached check used above, and the walk then
                    // continues into the device's children of category 32768.
                    List equipment = new ArrayList();
                    equipment = ((CoreHWDevice)node).getEquipment();
                    for (Iterator iterator = equipment.iterator();iterator.hasNext();)
                    {
                        CoreEquipmentNode eq =(CoreEquipmentNode)iterator.next();
                        processEquipment(eq,context);
                    }
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else
                {
                    // Any other node yields nothing itself and only descends into the sorted
                    // children returned by getChildrenByCategory(6, true).
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6,true)));
                }
            }
        };

        /*
          Either we actually have @tree-root pointing to a microblock, or it is pointing to something else and we need to process the
          tree.
         */
        
        if (location.getNodeType() == 72)
            processMicroblock(location, context);
        else
            walker.start(location);
    }

    /**
     * Equipment with no microblocks outputs nothing; each adapter is emitted with its own node as
     * location and the adapter as the target object.
     */
    private void processEquipment(CoreEquipmentNode node, Context context) throws SAXException, MaxCountExceededException
    {
        // Phantom and discovered equipment is skipped whole, even when it is reached through a
        // hardware device.
        if (node.isPhantom() || node.isDiscovered())
            return;
        List mbAdapters = node.getAllMicroblocks();
        Iterator it = mbAdapters.iterator();
        while(it.hasNext())
        {
            MicroblockAdapter adapter = (MicroblockAdapter)it.next();
            testAndOutput(context, "microblock", adapter.getNode(), adapter);
        }
    }

    /*
    If the current node is a microblock, we are here
     */

    private void processMicroblock(CoreNode location, Context context) throws CoreNotFoundException, MaxCountExceededException, SAXException
    {
        // The location is wrapped in a MappedBacnetObject to get its adapter;
        // CoreNotFoundException is declared and not caught here, so it reaches the caller of
        // doOutput.
        MappedBacnetObject mapper = new MappedBacnetObject(location);
        MicroblockAdapter mbAdapter = mapper.getMicroblockAdapter();
        testAndOutput(context,"microblock", mbAdapter.getNode(), mbAdapter);
    }

    protected Class getTargetObjectClass()
    {
        return MicroblockAdapter.class;
    }

    /**
     * The response class is Object because the makeFresh methods return a CoreNode for most fields
     * but a List for has-error.
     */
    protected Class getComResponseClass()
    {
        return Object.class;
    }

    public String getReferenceName(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getReferenceName();
    }

    /**
     * Keeps only the last segment of the equipment's DEFINITION path, so "lib/ahu/vav.equip" gives
     * "vav.equip"; with no '/', lastIndexOf gives -1 and the whole string comes back. A
     * CoreNotFoundException is logged and gives null.
     */
    public String getEquipmentDefinition(MicroblockAdapter mbAdapter)
    {
        try
        {
            CoreNode eqNode = mbAdapter.getNode().findMyEquipment();
            String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
            return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Cant find definition for " + mbAdapter.getNode(), e);
            return null;
        }
    }

    /**
     * Fills both slots of the I18N pair: value gets the adapter's display name and testValue its
     * system-language form.
     */
    public I18NField.Values getDisplayName(MicroblockAdapter mbAdapter)
    {
        I18NField.Values holder = new I18NField.Values();
        holder.value = mbAdapter.getDisplayName();
        holder.testValue = mbAdapter.getSysLangDisplayName();
        return holder;
    }

    /**
     * Same pairing as getDisplayName, but with the node's display path, the second one rendered
     * for LanguageManager.getSystemLocale().
     */
    public I18NField.Values getDisplayPath(MicroblockAdapter mbAdapter)
    {
        I18NField.Values holder = new I18NField.Values();
        holder.value = mbAdapter.getNode().getDisplayPath();
        holder.testValue = mbAdapter.getNode().getDisplayPath(LanguageManager.getSystemLocale());
        return holder;
    }

    /**
     * Returns the IO node's value string together with its node type, as VariantField.Result takes
     * it; gives null when the adapter has no IO node.
     */
    public VariantField.Result getIoNumber(MicroblockAdapter mbAdapter)
    {
        CoreNode ioNode = mbAdapter.getIONode();
        if (ioNode != null)
            return new VariantField.Result(ioNode.getValueString(), ioNode.getNodeType());
        return null;
    }

    public String getChannel(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getChannel();
    }

    public String getExpander(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getExpander();
    }

    /**
     * The is-* getters forward the adapter's flags; isNetworkPoint also gates makeFreshValid,
     * findNetAddresses and the output of the sub-request.
     */
    public Boolean getIsPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isPoint();
    }

    public Boolean getIsBacnetPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isBacnetPoint();
    }

    public Boolean getIsPhysicalPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isPhysicalPoint();
    }

    public Boolean getIsNetPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isNetworkPoint();
    }

    public Boolean getIsTotalizer(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isTotalizer();
    }

    public Boolean getIsEnabledPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isEnabledPoint();
    }

    public String getIoType(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getIOType();
    }

    /**
     * Only BACnet adapters that have a units node get a refresh; in every other case the null
     * response makes comErrorUnits report no error.
     */
    public Object makeFreshUnits(MicroblockAdapter mbAdapter) throws Exception
    {
        if( mbAdapter.isBacnet())
        {
            CoreNode mbUnitsNode = mbAdapter.getUnitsNode();
            if(mbUnitsNode != null)
            {
                mbUnitsNode.makeFresh(MakeFreshConstants.DEFAULT);
                return mbUnitsNode;

            }
        }
        
        return null;
    }
    
    public CJException comErrorUnits(Object responseObj) 
    {
        return (responseObj==null)?null:((CoreNode)responseObj).getError();
    }

    /**
     * comResponseObject is not read; the units come from the adapter whether or not makeFreshUnits
     * refreshed anything.
     */
    public String getUnits(MicroblockAdapter mbAdapter, Object comResponseObject) throws Exception
    {
        return mbAdapter.getUnits();
    }

    /**
     * For a network point, the error node of each address struct is refreshed (structs without one
     * are skipped) and the struct list itself becomes the response object; otherwise an empty list
     * is returned, for which getHasError answers FALSE.
     */
    public List makeFreshHasError(MicroblockAdapter mbAdapter) throws Exception
    {
        NetAddressStruct myStruct;
        List structs;
        if(mbAdapter.isNetworkPoint() == Boolean.TRUE)
        {
            structs = NetAddressListSubRequest.findNetAddresses(mbAdapter);
            for (Iterator it = structs.iterator(); it.hasNext();)
            {
                myStruct = (MicroblockRequest.NetAddressStruct)it.next();
                CoreNode errNode = myStruct.getErrorNode();
                if( errNode != null)
                    myStruct.getErrorNode().makeFresh(MakeFreshConstants.DEFAULT);
            }
            return structs;
        }
        return Collections.EMPTY_LIST;
    }


    /**
     * Only the first struct's error node is checked for a communication error; a null or empty
     * list, or a first struct without an error node, means no error.
     */
    public CJException comErrorHasError(Object responseObj)
    {

        if( (responseObj==null || ((List)responseObj).isEmpty()) )
            return null;
        else
        {
            List structs =(List) responseObj ;
            NetAddressStruct myStruct = (MicroblockRequest.NetAddressStruct)structs.get(0);
            CoreNode errNode = myStruct.getErrorNode();
            if( errNode != null)
                return myStruct.getErrorNode().getError();
        }

            return null;
    }


    public Boolean getHasError(MicroblockAdapter mbAdapter, Object comResponseObject) throws Exception
    {
        List netStructures = (List) comResponseObject;
        for (Iterator it = netStructures.iterator(); it.hasNext();)
        {
            NetAddressStruct myStruct = (NetAddressStruct) it.next();
            // The error node is cast to CoreUnsignedNode, so the error number is read as an
            // unsigned integer.
            CoreUnsignedNode errNode = (CoreUnsignedNode) myStruct.getErrorNode();
            if (errNode != null)
            {
                int errorNumber = errNode.getValue();
                if (myStruct.isValidAddress() && errorNumber != 0)
                {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

        /**
         * When the adapter has no value node the result is null, and then comErrorValue and
         * getValue both return null too.
         */
        public Object makeFreshValue(MicroblockAdapter mbAdapter) throws Exception
    {
        CoreNode mbValueNode = mbAdapter.getValueNode();
        if( mbValueNode != null)
        {
            mbValueNode.makeFresh(MakeFreshConstants.DEFAULT);
            return mbValueNode;
        }

        return null;
    }

    public CJException comErrorValue(Object responseObj)
    {
        return (responseObj==null)?null:((CoreNode)responseObj).getError();
    }

    /**
     * For CMnet adapters of types 4 and 5, the value is replaced by OFF/ON and flagged as having a
     * display string; every other case uses the node's own display string and
     * hasDisplayValueString flag, tagged with its node type.
     */
    public VariantField.Result getValue(MicroblockAdapter mbAdapter,
                                        Object comResponseObject) throws Exception
    {
        CoreNode comResponseNode = (CoreNode) comResponseObject;
        if (comResponseNode != null)
        {
            if (mbAdapter.isCMnet())
            {
                String displayValue = findLegacyNetPointDisplayValue(comResponseNode,
                        (CMnetMicroblockAdapter) mbAdapter);
                if (displayValue != null)
                    return new VariantField.Result(displayValue, true, comResponseNode.getNodeType());
            }
            return new VariantField.Result(comResponseNode.getDisplayValueString(),
                    comResponseNode.hasDisplayValueString(), comResponseNode.getNodeType());
        }
        return null;
    }

    // Maps the value of legacy CMnet digital net points to "OFF"/"ON"; null for other adapter types.
    private String findLegacyNetPointDisplayValue(CoreNode valueNode,
                                                  CMnetMicroblockAdapter adapter)
    throws CJDataValueException {
        // Type 4 reads the node as an unsigned integer and type 5 as a real; any nonzero reading,
        // such as 1 or 0.5, becomes ON and only exactly zero gives OFF. Other types leave null so
        // getValue falls back to the node's display string.
        String displayValue = null;
        int adapterType = adapter.getAdapterType();
        if (adapterType == 4) {
            int value = ((CoreUnsignedNode) valueNode).getValue();
            if (value == 0) {
                displayValue = "OFF";
            }
            else {
                displayValue = "ON";
            }
        }
        else if (adapterType == 5) {
            float value = ((CoreRealNode) valueNode).getValue();
            if (value == 0) {
                displayValue = "OFF";
            }
            else {
                displayValue = "ON";
            }
        }
        return displayValue;
    }

    /**
     * Alarm status is refreshed only when alarms are enabled; otherwise the null response makes
     * getInAlarm return null rather than FALSE.
     */
    public Object makeFreshInAlarm(MicroblockAdapter mbAdapter) throws Exception
    {
        if( mbAdapter.isAlarmEnabled())
        {
            CoreNode alarmStatusNode = mbAdapter.getAlarmStatusNode();
            if(alarmStatusNode != null)
            {
                alarmStatusNode.makeFresh(MakeFreshConstants.DEFAULT);
                return alarmStatusNode;
            }
        }
        return null;
    }

    public CJException comErrorInAlarm(Object responseObj)
    {
        return (responseObj==null)? null : ((CoreNode)responseObj).getError();
    }


    /**
     * Reads the VALUE attribute of the refreshed alarm-status node as a Boolean.
     */
    public Boolean getInAlarm(MicroblockAdapter mbAdapter, Object comResponseObject)
    {
        CoreNode comResponseNode = (CoreNode) comResponseObject;
        if (comResponseNode != null)
        {
            return comResponseNode.getBooleanAttribute(CoreNode.VALUE);
        }
        return null;
    }


    /**
     * The cast to BACnetMicroblockAdapter is guarded by isBacnet(); non-BACnet adapters, and those
     * without a fault-status node, report in-fault as null.
     */
    public Object makeFreshInFault(MicroblockAdapter mbAdapter) throws Exception
    {
        if( mbAdapter.isBacnet())
        {
            CoreNode faultStatusNode = ((BACnetMicroblockAdapter)mbAdapter).getFaultStatusNode();
            if(faultStatusNode != null)
            {
                faultStatusNode.makeFresh(MakeFreshConstants.DEFAULT);
                return faultStatusNode;
            }
        }
        return null;

    }

    public CJException comErrorInFault(Object responseObj)
    {
        return (responseObj==null)? null : ((CoreNode)responseObj).getError();
    }

    public Boolean getInFault(MicroblockAdapter mbAdapter,
                              Object comResponseObject)
    {
        CoreNode comResponseNode = (CoreNode) comResponseObject;
        if (comResponseNode != null)
        {
            return comResponseNode.getBooleanAttribute(CoreNode.VALUE);
        }
        return null;
    }


    /**
     * Returns null when isNetworkPoint is FALSE or the node has no "valid" child; otherwise that
     * child is refreshed and becomes the response.
     */
    public Object makeFreshValid(MicroblockAdapter mbAdapter) throws Exception
    {
        if( mbAdapter.isNetworkPoint()==Boolean.FALSE) return null;
        CoreNode mbNode = mbAdapter.getNode();
        if( mbNode.hasChild("valid"))
        {
            CoreNode nodeValid = mbNode.getChild("valid");
            nodeValid.makeFresh(MakeFreshConstants.DEFAULT);
            return nodeValid;
        }
        return null;
    }

    public CJException comErrorValid(Object responseObj)
    {
        return (responseObj==null)? null :((CoreNode)responseObj).getError();
    }

    /**
     * Reports the display string of the refreshed "valid" child.
     */
    public String getValid(MicroblockAdapter mbAdapter,Object comResponseObject) throws Exception
    {
        CoreNode comResponseNode = (CoreNode) comResponseObject;
        if( comResponseNode != null)
        {
            return comResponseNode.getDisplayValueString();
        }
        return null;
    }

    /**
     * The lock, calibration and range getters from here on only forward the adapter's own values.
     */
    public Boolean getLocked(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getLocked();
    }

    public String getLockedValue(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getLockedValue();
    }

    public String getLockType(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getLockType();
    }

    public Date getLockExpirationTime(MicroblockAdapter mbAdapter)
    throws Exception
    {
        return mbAdapter.getLockExpirationTime();
    }

    public Date getLockStartTime(MicroblockAdapter mbAdapter)
    throws Exception
    {
        return mbAdapter.getLockStartTime();
    }

    public String getOffset(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getOffset();
    }

    public String getGain(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getGain();
    }

    public String getSensorActuatorType(MicroblockAdapter mbAdapter)
    throws Exception
    {
        return mbAdapter.getSensorActuatorType();
    }

    public String getMinimum(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getMinimum();
    }

    public String getMaximum(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getMaximum();
    }

    public String getResolution(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getResolution();
    }

    public String getPolarity(MicroblockAdapter mbAdapter)
    throws Exception
    {
        return mbAdapter.getPolarity();
    }

    /**
     * Node type 272 never reports checkout data, and neither does a node without a "~checkout"
     * child; otherwise the status is the boolean in its "done" child.
     */
    public Boolean getCheckoutStatus(MicroblockAdapter mbAdapter) throws Exception
    {
        CoreNode mbNode = mbAdapter.getNode();
        if (mbNode.getNodeType() == 272)
            return null;
        if( mbNode.hasChild("~checkout"))
        {
            CoreBooleanNode sNode = (CoreBooleanNode)mbNode.getChild("~checkout").getChild("done");
            return sNode.getValue();
        }
        return null;
    }

    /**
     * The "operator" child holds a key: a blank or whitespace-only key gives null, otherwise
     * Operator.getOperatorNode resolves it in the node's session and its display names fill the
     * I18N pair (default and system locale).
     */
    public I18NField.Values getCheckoutOperator(MicroblockAdapter mbAdapter)
    throws CJException
    {
        CoreNode mbNode = mbAdapter.getNode();
        if (mbNode.getNodeType() == 272)
            return null;
        if( mbNode.hasChild("~checkout"))
        {
            CoreNode oNode = mbNode.getChild("~checkout").getChild("operator");
            String key = oNode.getValueString();
            if (key != null && key.trim().length() != 0)
            {
                CoreNode opNode = Operator.getOperatorNode(mbNode.getSession(), key);
                I18NField.Values holder = new I18NField.Values();
                holder.value = opNode.getDisplayName();
                holder.testValue = opNode.getDisplayName(LanguageManager.getSystemLocale());
                return holder;
            }
            return null;
        }
        return null;
    }



    /**
     * Combines the separate "date" and "time" children into a CJTimeStamp and returns its Date; if
     * either value cannot be read (CJDataValueException), null is returned instead of failing the
     * report.
     */
    public Date getCheckoutTime(MicroblockAdapter mbAdapter)
    throws Exception
    {
        CoreNode mbNode = mbAdapter.getNode();
        if (mbNode.getNodeType() == 272)
            return null;
        if( mbNode.hasChild("~checkout"))
        {
            CoreNode cNode = mbNode.getChild("~checkout");
            CoreDateNode dateNode = (CoreDateNode)cNode.getChild("date");
            CoreTimeNode timeNode = (CoreTimeNode)cNode.getChild("time");
            try
            {
                CJDateContent dateVal = dateNode.getValue();
                CJTimeContent timeVal = timeNode.getValue();
                CJTimeStamp timeStamp = new CJTimeStamp(dateVal,timeVal);
                return timeStamp.getDate();
            }
            catch(CJDataValueException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the raw value string of "~checkout/notation", with the same rules as the other
     * checkout getters for type 272 and a missing child.
     */
    public String getCheckoutNotation(MicroblockAdapter mbAdapter)
    throws CJException
    {
        CoreNode mbNode = mbAdapter.getNode();
        if (mbNode.getNodeType() == 272)
            return null;
        if( mbNode.hasChild("~checkout"))
        {
            CoreNode noteNode = mbNode.getChild("~checkout").getChild("notation");
            return noteNode.getValueString();
        }
        return null;
    }


    /**
     * The identity getters forward the adapter's strings and pass on any exception it throws.
     */
    public String getType(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getType();
    }

    public String getObjectId(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getObjectId();
    }

    public String getDeviceId(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getDeviceId();
    }

    public String getObjectName(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getObjectName();
    }


    /**
     * Groups the four nodes that describe one network address: address, error number, error
     * description and current value. The address node is null for CMnet type 6 points and for node
     * type 615.
     */
    private static  class NetAddressStruct
    {
        private CoreNode addrNode;
        private CoreNode errNode;
        private CoreNode errStrNode;
        private CoreNode curValueNode;

        public NetAddressStruct(CoreNode addressNode, CoreNode errorNode, CoreNode errorDescrNode, CoreNode valueNode)
        {
            this.addrNode = addressNode;
            this.errNode = errorNode;
            this.errStrNode = errorDescrNode;
            this.curValueNode = valueNode;
        }

        public CoreNode getErrorNode() {return errNode;    }
        public CoreNode getAddressNode() {return addrNode;    }
        public CoreNode getErrorStringNode() {return errStrNode;    }
        public CoreNode getCurrentValueNode() {return curValueNode;    }
        /**
         * A missing address node counts as valid, so getHasError and the sub-request treat such
         * structs as real addresses.
         */
        public boolean isValidAddress()
        {
            if (addrNode == null) return true;
            return NetAddressListSubRequest.isValidAddress(addrNode);
        }
    }

    /**
     * Writes one "list-item" for each address struct of a network point, inside a deferred "list"
     * element. The four node fields hold the current struct while testAndOutput runs, and the
     * makeFresh methods read those fields, not their argument.
     */
    public static class NetAddressListSubRequest extends SubRequest
    {
        private CoreNode addrNode;
        private CoreNode errNode;
        private CoreNode errStrNode;
        private CoreNode curValueNode;
        /**
         * The field references are kept so that doOutput can call setValue on them directly.
         */
        private  Field addressField = createField("address", STRING, EvaluationCost.MEDIUM);
        private Field errorField = createField("error", INT, EvaluationCost.HIGH, true);
        private Field errorStrField = createField("error-string", STRING, EvaluationCost.HIGH, true);
        private Field curValueField = createField("cur-value", STRING, EvaluationCost.HIGH, true);

        public NetAddressListSubRequest(Request parent)
        {
            super(parent);
        }

        public void doOutput(Context context, CoreNode location, Object targetObject)
        throws SAXException, MaxCountExceededException, Exception
        {
            MicroblockAdapter mbAdapter = (MicroblockAdapter)targetObject;
            // Points whose isNetworkPoint is FALSE write no list element at all, not even an empty
            // one.
            if( mbAdapter.isNetworkPoint()==Boolean.FALSE) return;
            // The deferred item opened here is closed by endDeferredItem only after all list items
            // have been written.
            Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list","net-adresses");
            List structures = findNetAddresses(mbAdapter);
            for (Iterator it = structures.iterator(); it.hasNext(); )
            {
                NetAddressStruct item = (NetAddressStruct)it.next();
                // A valid address loads all four nodes for the makeFresh methods; for an invalid
                // one only the address node is loaded, and error, error-string and cur-value are
                // given fixed values through setValue.
                if( item.isValidAddress() )
                {
                    this.addrNode = item.getAddressNode();
                    this.errNode = item.getErrorNode();
                    this.errStrNode = item.getErrorStringNode();
                    this.curValueNode = item.getCurrentValueNode();
                }
                else
                {
                    this.addrNode = item.getAddressNode();
                    errorField.setValue("0");
                    errorStrField.setValue("No Error");
                    curValueField.setValue(null);
                }
                // For CMnet adapters the address field is set from the adapter's network address
                // instead of from a node.
                if (mbAdapter.isCMnet())
                {
                    addressField.setValue(((CMnetMicroblockAdapter)mbAdapter).getNetworkAddress());
                }
                // The address node is passed as the target object, but getAddress reads
                // this.addrNode, not that argument.
                testAndOutput(context, "list-item", location, this.addrNode);
            }
            context.endDeferredItem(deferred);

        }

        private static boolean isValidAddress(CoreNode addressNode)
        {
            String address = addressNode.getValueString().trim();
            if (address.length() == 0 || address.toLowerCase().equals("bacnet://"))
            {
                return false;
            }
            return true;
        }


        /**
         * Returns null when the current struct has no address node.
         */
        public String getAddress(CoreNode node) throws Exception
        {
            if (this.addrNode == null)
                return null;
            return this.addrNode.getValueString();
        }


        /**
         * The argument is ignored; the current struct's error node is refreshed and returned, or
         * null if it has none, which makes getError return null.
         */
        public CoreNode makeFreshError(CoreNode dontCare)throws Exception
        {
            if( errNode != null)
            {
                errNode.makeFresh(MakeFreshConstants.DEFAULT);
            }

            return errNode;

        }

        /**
         * Reports the error number as the node's raw value string.
         */
        public String getError(CoreNode node, CoreNode comResponseNode)
        {
            if (comResponseNode != null)
            {
                return comResponseNode.getValueString();
            }
            return null;
        }


        /**
         * Works like makeFreshError but on the error-string node of the current struct.
         */
        public CoreNode makeFreshErrorString(CoreNode node) throws Exception
        {

            if( errStrNode != null)
            {
                errStrNode.makeFresh(MakeFreshConstants.DEFAULT);
            }

            return errStrNode;

        }

        /**
         * Uses the display string rather than the raw value; for structs built from category
         * 134217728 the error and error-string node are the same, so the two fields show its raw
         * and display forms.
         */
        public String getErrorString(CoreNode node, CoreNode comResponseNode)
        {
            if (comResponseNode != null)
            {
                return comResponseNode.getDisplayValueString();
            }
            return null;
        }

        /**
         * Refreshes the current struct's value node if it has one, and returns it or null.
         */
        public CoreNode makeFreshCurValue(CoreNode node) throws Exception
        {

            if( curValueNode!=null)
                curValueNode.makeFresh(MakeFreshConstants.DEFAULT);  
            return curValueNode;
        }

        public String getCurValue(CoreNode node, CoreNode comResponseNode)
        {
            if (comResponseNode != null)
            {
                return comResponseNode.getDisplayValueString();
            }
            return null;

        }

        /**
         * Both the target and the response objects of the sub-request are CoreNodes, which matches
         * the two-argument getters above.
         */
        protected Class getTargetObjectClass(){  return CoreNode.class; }

        protected Class getComResponseClass() {return CoreNode.class; }



        /**
         * Builds the struct list by kind of point, tested in this order: totalizers, CMnet
         * adapters, nodes in category 134217728, then nodes with "address" or
         * "primary"/"secondary" children. A FALSE network flag gives the shared immutable
         * Collections.EMPTY_LIST, and a network point matching none of the shapes gives an empty
         * ArrayList.
         */
        public static List findNetAddresses(MicroblockAdapter adapter) throws CJException
        {
            if (adapter.isNetworkPoint() == Boolean.FALSE)
                return Collections.EMPTY_LIST;   // network points only

            List netAddressList = new ArrayList();
            // Each sorted child of "avsaddress" is paired by position with the "item_status" child
            // at the same index, so the second URL node goes with the second status entry, whose
            // bp_error, bp_error_string and current_value children fill the struct.
            if (adapter.isTotalizer() == Boolean.TRUE)
            {
                CoreNode totNode = adapter.getNode();
                CoreNode avsAddressNode = totNode.getChild("avsaddress");
                if (avsAddressNode.hasChildren())
                {
                    List urlNodes = avsAddressNode.getSortedChildren();
                    List itemStatusList = totNode.getChild("item_status").getSortedChildren();

                    for (int i = 0;i < urlNodes.size();i++)
                    {
                        CoreNode statusParent = (CoreNode) itemStatusList.get(i);
                        CoreNode addrNode = (CoreNode) urlNodes.get(i);
                        CoreNode errNode = statusParent.getChild("bp_error");
                        CoreNode errStrNode = statusParent.getChild("bp_error_string");
                        CoreNode curValueNode = statusParent.getChild("current_value");
                        NetAddressStruct structure = new NetAddressStruct(addrNode, errNode, errStrNode, curValueNode);
                        netAddressList.add(structure);
                    }
                }
            }
            else if(adapter.isCMnet())
            {
                CMnetMicroblockAdapter cmAdapter = (CMnetMicroblockAdapter)adapter;
                // Only CMnet adapter type 6 yields a struct, built from the adapter's own error,
                // error-string and value nodes with no address node; other CMnet types give an
                // empty list.
                if (cmAdapter.getAdapterType() == 6)
                {
                    CoreNode errNode = cmAdapter.getErrorNode();
                    CoreNode errStrNode = cmAdapter.getErrorStringNode();
                    CoreNode curValueNode = cmAdapter.getValueNode();
                    NetAddressStruct structure = new NetAddressStruct(null, errNode, errStrNode, curValueNode);
                    netAddressList.add(structure);
                }
            }
            else if(adapter.getNode().isInCategory(134217728))
            {
                CoreNode pointNode = adapter.getNode();
                CoreNode addrNode = null;
                // Node type 615 gets no address node, so its struct counts as valid; type 619
                // takes its current value from "ccn_disp_text" and the others from
                // "present_value", and the "error" child serves as both the error and the
                // error-string node.
                if( pointNode.getNodeType() != 615) addrNode = pointNode.getChild("ccn_path");
                CoreNode errNode = pointNode.getChild("error");
                CoreNode errStrNode = errNode;
                CoreNode curValueNode;
                if( pointNode.getNodeType() == 619)
                    curValueNode = pointNode.getChild("ccn_disp_text");
                else
                    curValueNode = pointNode.getChild("present_value");

                NetAddressStruct structure = new NetAddressStruct(addrNode,errNode, errStrNode,curValueNode);
                netAddressList.add(structure);
            }
            else
            {
                CoreNode pointNode = adapter.getNode();
                // A single "address" child gives one struct built from the point itself; otherwise
                // "primary" and "secondary" children give two structs, primary first, which makes
                // primary the one comErrorHasError inspects.
                if (pointNode.hasChild("address"))
                {
                    NetAddressStruct structure = prepareNetAddressStruct(pointNode);
                    netAddressList.add(structure);
                }
                else if (pointNode.hasChild("primary") && pointNode.hasChild("secondary"))
                {
                    NetAddressStruct primaryStruct = prepareNetAddressStruct(pointNode.getChild("primary"));
                    NetAddressStruct secondaryStruct = prepareNetAddressStruct(pointNode.getChild("secondary"));
                    netAddressList.add(primaryStruct);
                    netAddressList.add(secondaryStruct);
                }
            }
            return netAddressList;
        }

        /**
         * Reads four fixed child names from the given node, which is either the point itself or
         * its primary or secondary child; CoreNotFoundException is declared and passed to the
         * caller.
         */
        private static NetAddressStruct prepareNetAddressStruct(CoreNode pointNode) throws CoreNotFoundException
        {
            CoreNode addrNode = pointNode.getChild("address");
            CoreNode errNode = pointNode.getChild("bp_error");
            CoreNode errStrNode = pointNode.getChild("bp_error_string");
            CoreNode curValueNode = pointNode.getChild("present_value");
            NetAddressStruct structure = new NetAddressStruct(addrNode,errNode, errStrNode,curValueNode);
            return structure;
        }

    }






}
