package com.callazo.green.report.engine.request;

import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.DiscoveryUtility;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.Request;

/*
 * Class used to run queries for devices
 */
public class DeviceRequest extends Request {


    private PropertyResource infoResources;

    private Field color;
    private Field colorNumber;
    private Field driverVersion;
    private Field bootVersion;

    /**
     * Used to hold messages when device is offline or there are other errors
     */
    private String noCommStatus = null;

    /*
     * Default Constructor
     */
    public DeviceRequest() {
        createField("name", I18N_STRING, EvaluationCost.MEDIUM);
        createField("status", STRING, EvaluationCost.HIGH, true);
        color = createField("color", STRING, EvaluationCost.HIGH, true);
        bootVersion = createField("boot-version", STRING, EvaluationCost.HIGH, true);
        driverVersion = createField("driver-version", STRING, EvaluationCost.HIGH, true);
        colorNumber = createField("color-number", STRING, EvaluationCost.HIGH, true);

    }

    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception {

        // The resource bundle follows the operator's locale, so "i<status>s" lookups return text
        // in that user's language.
        infoResources = new PropertyResource(location.getSession().getOperator().getUserLocale(), "MessageLanguageResource");
        TreeWalker walker = new TreeWalker(true)
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                // Called for every node visited, not only devices, so progress advances even in
                // subtrees without hardware.
                context.reportProgress();
                if (node.isInCategory(4096)){
                    CoreHWDevice device = (CoreHWDevice)node;
                    if (device.isOutOfService()
                            || 
                            !DeviceEquipmentStatusList.canReadFromField(device.getDbidObject())){
                        // The field status number selects the message key, so status 3 looks up
                        // "i3s".
                        int status = device.getFieldStatus().getInteger();
                        noCommStatus = infoResources.lookup("i" + status + "s");
                    } else { // reset noCommStatus
                        // noCommStatus is shared across the whole walk; without this reset, a
                        // previous offline device's message would leak onto this one.
                        noCommStatus = null;
                    }
                    // This runs after noCommStatus is set above, so for carrier devices the
                    // message is always replaced by the result of reading the device table.
                    if (device.isInCategory(134221824)){ // additional processing for carrier devices
                        processCarrierDevice((CoreCcnHWDevice)device);
                    }
                    // Output happens after noCommStatus is settled, because the makeFresh and get
                    // methods for this row read it.
                    testAndOutput(context, "device", node, node);
                }
                // Nodes in category 1048576 are not descended into; all others have their category
                // 4 children walked in sorted order.
                if (!node.isInCategory(1048576))
                    this.walkChildrenList(CoreNode.sort(node.getChildrenByCategory(4)));
            };
        };
        walker.start(location);
    }

    // this the main function in device request for carrier devices
    private void processCarrierDevice(CoreCcnHWDevice device)
    {
        // Displayed as "(bus,mac)", for example "(0,12)".
        String displayAddress = "("+ device.getBusNumber() +","+ device.getMacAddress() +")";

        try
        {
            CcnDeviceTable devTable = getDeviceTable(device);

            // set the fields
            driverVersion.setValue(devTable.getModelNumber());

            // Reaching here leaves noCommStatus non-null, so the makeFresh methods skip live reads
            // and getStatus shows this text.
            noCommStatus = "Found device " + displayAddress;
            colorNumber.setValue("10");

        } catch (CcnException e)
        {
            // report the reason of the communication issue
            noCommStatus = e.getMessage();
            // A CcnException is a CJException, so it must be caught first to keep its specific
            // message.
            colorNumber.setValue(null);
        } catch (CJException e)
        {
            // for all other exceptions
            noCommStatus = "Failed to communicate to device " + displayAddress;
            colorNumber.setValue(null);
        }       
        // Carrier devices always report no color and no boot version, whichever branch ran.
        color.setValue(null);
        bootVersion.setValue(null);
    }

    // read the device table for this device
    private CcnDeviceTable getDeviceTable(CoreCcnHWDevice ccnDevice) throws CJException 
    {
        Connection myConn = DiscoveryUtility.getConnectionForDevice(ccnDevice);
        // Devices with no usable connection fail here as CcnException, which is reported with its
        // own message.
        if (myConn instanceof NoConnectConnection)
            throw new CcnException("No connection");

        // Any connection that is not NoConnectConnection is assumed to be a CCN IP connection;
        // another type throws ClassCastException.
        CcnIPConnection conn = (CcnIPConnection)myConn;
        CJService s = conn.getClientService();
        if (s == null)
            throw new CJException("Service for Ccn IP connection is not found");

        CcnDiscoveryHelper helper = new CcnDiscoveryHelper((CcnClientService)s);
        return helper.readDeviceTable(ccnDevice.getBusNumber(), ccnDevice.getMacAddress());
    }


    @Override
    protected Class getTargetObjectClass() {
        return CoreNode.class;
    }

    @Override
    protected Class getComResponseClass() {
        return CoreNode.class;
    }

    /*
     * Get the Display Name for this device
     */
    public I18NField.Values getName(CoreNode deviceNode)  {
        I18NField.Values holder = new I18NField.Values();
        holder.value = deviceNode.getDisplayName();
        holder.testValue = deviceNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
    }

    /*
     * Force a fresh reading from the device
     */
    public CoreNode makeFreshColor(CoreNode deviceNode) throws CJException {
        // Devices already marked offline or in error are skipped, so no fresh reading is requested
        // from them.
        if (noCommStatus != null)
            return null;

        // find the "color" point of the device and freshen the point
        try{
            // Throws CoreNotFoundException when the device has no color point; this yields a null
            // response.
            CoreNode color = deviceNode.findMyColor();
            color.makeFresh(MakeFreshConstants.DEFAULT);
            return color;
        }catch(CoreNotFoundException cnfe){
            return null;
        }
    }

    /*
     * Get the color of the device
     */
    public String getColor(CoreNode deviceNode, CoreNode comResponseNode) {

        if (comResponseNode != null)
            return comResponseNode.getDisplayValueString();
        return null;
    }

    /*
     * Force a fresh reading from the device
     */
    public CoreNode makeFreshColorNumber(CoreNode deviceNode) throws CJException {

        if (noCommStatus != null)
            return null;

        // find the "color" point of the device and freshen the point
        try{
            // This reads the same color point as makeFreshColor; only the getter differs, using
            // the raw value rather than the display value.
            CoreNode colorNumber = deviceNode.findMyColor();
            colorNumber.makeFresh(MakeFreshConstants.DEFAULT);
            return colorNumber;
        }catch(CoreNotFoundException cnfe){
            return null;
        }

    }

    /*
     * Get the Color Number for this device
     */
    public String getColorNumber(CoreNode deviceNode, CoreNode comResponseNode) {

        // Check for the field returned by the following
        if (comResponseNode != null)
            return comResponseNode.getValueString();
        else{
            // With no response node, carrier devices give null and all others default to "15".
            int category = 134221824;
            // carrier devices get no default color number
            if (deviceNode.isInCategory(category)) {
                return null;
            } else{
                return "15";
            }
        }
    }


    /*
     * Force a fresh reading from the device
     */
    public CoreNode makeFreshStatus(CoreNode deviceNode) throws CJException {

        if (noCommStatus != null)
            return null; //return immediately - used during queries of non responsive devices

        try {
            // find the "status" point of the device and freshen the point
            CoreNode status = deviceNode.evalToNode("driver/device/system_status");
            status.makeFresh(MakeFreshConstants.DEFAULT);
            return status;
        } catch (CoreExpressionException e) {
            // Will throw this when evalToNode cannot get device status point    
        }
        return null;
    }

    /*
     * Get the Status for this device
     */
    public String getStatus(CoreNode deviceNode, CoreNode comResponseNode) {
        // noCommStatus takes precedence over any read value, so offline and carrier devices show
        // their message.
        if (noCommStatus != null)
            return noCommStatus;

        if (comResponseNode != null)
            return comResponseNode.getDisplayValueString();

        return null;
    }


    public CoreNode makeFreshBootVersion(CoreNode deviceNode) throws CJException {

        if (noCommStatus != null)
            return null;

        CoreNode frNode = null;
        // Only category 256 devices have a firmware revision node; category 524288 and others
        // return null.
        if (deviceNode.isInCategory(256)) {
            frNode = deviceNode.evalToNode("driver/device/firmware_revision");
        } else if (deviceNode.isInCategory(524288)){
            //no special handling for this device type
        }
        try{
            if (frNode != null)
                frNode.makeFresh(MakeFreshConstants.DEFAULT);
        }catch (CJException e)  {
            // A failed refresh is recorded on the node and the node is still returned, so the
            // getter reads whatever value it holds.
            frNode.setError(e);
        }

        return frNode;
    }

    /*
     * Get the boot version for this device
     */
    public String getBootVersion(CoreNode deviceNode, CoreNode frNode) {

        if (frNode == null)
            return null;

        // Get the basic display string
        String fwr = frNode.getValueString();
        if (fwr == null)
            return null;

        if (deviceNode.isInCategory(256)) {
            // look for the segment of the string that starts with the identifier "BOOT("
            int mainIdx = fwr.indexOf("BOOT(");
            if (mainIdx != -1) {
                // look for a string in this segment that has a certain identifier "ver="
                // everything that follows this identifier is the version, which ends in a ','
                int startIdx = fwr.indexOf("ver=",mainIdx);
                // Takes the text between "ver=" and the next comma, e.g. "BOOT(ver=2.1,x)" gives
                // "2.1". If "ver=" or the comma is absent, the whole firmware revision is
                // returned.
                int endIdx = startIdx == -1 ? -1 : fwr.indexOf(",",startIdx);
                if (endIdx != -1)
                    return fwr.substring(startIdx+4,endIdx);
            }
            // otherwise, if we dont find the boot, just return the whole firmware revision
            return fwr;
        } else if (deviceNode.isInCategory(524288)){
            return fwr;
        }

        return null;
    }

    /*
     * Force a fresh reading from the device
     */
    public CoreNode makeFreshDriverVersion(CoreNode deviceNode) throws CJException {

        if (noCommStatus != null)
            return null;

        CoreNode frNode = null;

        if (deviceNode.isInCategory(256)) {
            frNode = deviceNode.evalToNode("driver/device/firmware_revision");
        } else if (deviceNode.isInCategory(524288)){
            //no special handling for this device type
        }

        try{
            if (frNode != null)
                frNode.makeFresh(MakeFreshConstants.DEFAULT);
        }catch (CJException e){
            frNode.setError(e);
        }

        return frNode;
    }

    /*
     * Get the driver for this device
     */
    public String getDriverVersion(CoreNode deviceNode, CoreNode frNode) throws CJException {

        if (frNode == null) {
            return null;
        }

        // Get the basic display string
        String fwr = frNode.getValueString();
        if (fwr == null)
            return null;

        if (deviceNode.isInCategory(256)) {
            // look for the segment of the string that starts with the identifier "MAIN("
            int mainIdx = fwr.indexOf("MAIN(");
            if (mainIdx != -1) {
                // look for a string in this segment that has a certain identifier "ver="
                // everything that follows this identifier is the version, which ends in a ','
                int startIdx = fwr.indexOf("ver=",mainIdx);
                // Takes the text between "ver=" and the next comma after the MAIN( marker, e.g.
                // "MAIN(ver=6.0,...)" gives "6.0". As for the boot version, the whole firmware
                // revision is returned if "ver=" or the comma is absent.
                int endIdx = startIdx == -1 ? -1 : fwr.indexOf(",",startIdx);
                if (endIdx != -1)
                    return fwr.substring(startIdx+4,endIdx);
            }
            // otherwise, if we dont find the main segment, just return the whole firmware revision
            return fwr;
        } else if (deviceNode.isInCategory(524288)){
            return fwr;
        }

        return null;
    }
}
