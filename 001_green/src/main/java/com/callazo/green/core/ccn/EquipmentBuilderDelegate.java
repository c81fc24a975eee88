package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.CcnEquipmentBuilder;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.CcnEquipmentRequest;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderObserver;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Interface for all communication and data exchange between Discovery and Equipment Builder
 * Steps for using this class:
 *   1) Call getInstance() to delegate object.
 *   2) Call startEquipmentBuilder() to start an instance of Equipment Builder.
 *   3) Call waitForEquipmentBuilder() to wait until start up is complete.
 *   4) Call isReady() to ensure ready to generate equipment.
 *  Then, before a batch of equipment is generated, call openEquipmentBuilderConnection().
 *   5) For each device, call generateEquipment().
 *   6) Once all equipment is generated, call closeEquipmentBuilderConnection()
 *   7) Call stopEquipmentBuilder() to shut down this instance of Equipment Builder.
 */
public class EquipmentBuilderDelegate implements EquipmentBuilderObserver {
    private static final String PATH_TO_PROGRAMS = Core.getSystemDirectory() + File.separator +"programs";
    private static final String PATH_TO_VIEWS = Core.getSystemDirectory() + File.separator + "views" + File.separator + "graphics";
    private static final CJTrace trace = new CJTrace(EquipmentBuilderDelegate.class);

    private CcnDiscoveryHelper helper;
    private DiscoveryObserver observer;
    private CvuDiscoveryContext context = null;

    private CcnEquipmentBuilder ccnEquipmentBuilder;
    private CcnPropertiesQuery ccnPropertiesQuery;
    private String eqName = "", genericEqName = "", genericViewName = "", viewName = "";
    private CcnEquipmentRequest request;
    private CcnDiscoveryException storedException = null;

    private boolean hasCancelled = false;

    private static EquipmentBuilderDelegate me = null;

    /**
     * Private constructor. Creates the request and sets it up.
     */
    private EquipmentBuilderDelegate() {
        request = new CcnEquipmentRequest();
        setupRequest();
    }

    /**
     * If there is already an instance, return it.
     * @return Instance of this delegate class
     */
    public static EquipmentBuilderDelegate getInstance(){
        // Lazy creation without synchronization, so concurrent first calls could each build an
        // instance; the last assignment wins.
        if (me == null) me = new EquipmentBuilderDelegate();
        return me;
    }

    /**
     * Get the instance and set its helper and observer.
     * @param helper discovery helper used for reading from the field
     * @param observer client of this instance
     * @return Instance of this delegate class
     */
    public static EquipmentBuilderDelegate getInstance(CcnDiscoveryHelper helper, DiscoveryObserver observer){
        getInstance();
        me.helper = helper;
        // Rebinding the shared instance replaces the helper and observer for every caller, since
        // all callers hold the same object.
        me.observer = observer;
        return me;
    }

    void setContext(CvuDiscoveryContext context) {
        this.context = context;
        // Helper and observer are taken from the context, overriding any set through
        // getInstance(helper, observer).
        helper = context.helper;
        observer = context.observer;
    }

    /**
     * Start up an instance of Equipment Builder.
     * Instantiate query object
     */
    void startEquipmentBuilder(int port)
    throws CcnDiscoveryException {
        try {
            // A new builder is created on every start, so a later start replaces the earlier
            // builder and its state.
            ccnEquipmentBuilder = new CcnEquipmentBuilder(this);
            ccnEquipmentBuilder.startServer(port);
            ccnPropertiesQuery = new CcnPropertiesQuery();
            // Cleared only after the server and query both come up, so getStoredException()
            // reports just the latest start attempt.
            storedException = null;
        } catch (Exception e) {
            // Kept as well as thrown so a caller on another path can still find out why start up
            // failed.
            storedException = new CcnDiscoveryException(CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP, e);
            throw storedException;
        }
    }

    /**
     * Shut down instance of Equipment Builder.
     * Call this when discovery is complete.
     */
    void stopEquipmentBuilder()
    throws CcnDiscoveryException {
        try {
            // If closing the query connection throws, the builder is not shut down, because the
            // shutdown call is skipped.
            ccnPropertiesQuery.closeConnection();
            ccnEquipmentBuilder.shutdown();
        } catch (SalConnectionException e) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE, e);
        }
    }


    CcnDiscoveryException getStoredException(){
        return storedException ;
    }

    /**
     * Determines if Equipment Builder is ready to be used.
     * Valid states are STARTING and STARTED
     * @return boolean,  true if Equipment Builder is ready for use
     */
    public boolean isReady() {
        CcnEquipmentBuilder.State state = ccnEquipmentBuilder.getState();
        // STARTING counts as ready, so this can be true before start up has finished;
        // waitForEquipmentBuilder() covers that gap.
        return (state == CcnEquipmentBuilder.State.STARTING) || (state == CcnEquipmentBuilder.State.STARTED);
    }

    /**
     * Determines if Equipment Builder is stil starting up.
     * @return boolean,  true if it is starting up
     */
    public boolean isEquipmentBuilderStartingUp(){
        return ccnEquipmentBuilder.getState() == CcnEquipmentBuilder.State.STARTING;
    }

    private long startingTime;

    // The following methods implement the callback functions of the EquipmentBuilderObserver interface.
    // These are called by Equipment Builder at appropriate times and mostly just log what is going on.

    public void startingUp() {
        // Recorded so startupComplete() can report how long start up took, e.g. 1500 ms if it
        // completes 1.5 s later.
        startingTime = System.currentTimeMillis();
        traceDetail("Starting EquipmentBuilder");
    }

    public void startupComplete() {
        if(trace.general) trace.info("EquipmentBuilder start took " +  (System.currentTimeMillis() - startingTime) + " ms");
        traceDetail("EquipmentBuilder start up complete");
    }

    public void startingLogic(String fileName){
        traceDetail("Started generating file " + fileName);
    }

    public void finishedLogic(final String dotEquipmentFile, final boolean errorNotice, final boolean isGeneric) {
        // Every finished logic file overwrites eqName, so after one render it holds the last file
        // reported.
        eqName = dotEquipmentFile;
        if (isGeneric) genericEqName = dotEquipmentFile;
        traceDetail("Finished generating file " + dotEquipmentFile);
    }

    public void startingView(String viewFile){
        traceDetail("Started generating view " + viewFile);
    }

    public void finishedView(String viewFile, boolean isError, boolean isGeneric) {
        // Same overwrite rule as for logic files: viewName holds the last view reported by the
        // render.
        viewName = viewFile;
        if (isGeneric) genericViewName = viewFile;
        traceDetail("Finished generating view " + viewFile);
    }

    public void shuttingDown(){
        if(trace.on) trace.info("Shutting EquipmentBuilder down");
    }

    public void shutdownComplete() {
        if(trace.on) trace.info("EquipmentBuilder shut down complete");
    }

    private void beginTimestamp(String id, String msg) { if (context != null ) context.beginTimestamp(id, msg); }
    private void endTimestamp(String id) { if (context != null) context.endTimestamp(id); }

    public void receiveStatus(String status) {
        traceDetail(status);
    }

    public void receiveError(String msg){
        notifyUser(msg, null, false);
    }


    public boolean hasCancelled(){
        return hasCancelled;
    }

    public void operationHasBeenCanceled(){
        // Resets the flag to false; only checkCancelled() ever sets it to true.
        hasCancelled = false;
    }


    /**
     * Queries for the generic logic & view
     * @return list of the generic logic & view in disk
     * @throws CJException if error occurs
     */
    public List<String> getGenericLogicAndView()
    throws CJException {
        List<String> genericValues = new ArrayList<String>(2);
        // Cleared first so a failed render is detected by getEquipmentDefinition() instead of
        // returning the previous generic name.
        genericEqName = "";

        // "No_PIC" is the key passed to get the property list for the generic logic and view.
        List<CcnProperties> ccnPropertiesList = ccnPropertiesQuery.getCcnProperties("No_PIC");
        request.setMetric(CcnUtility.getIsSystemMetric());
        request.setCcnPropertiesList(ccnPropertiesList);
        // The render fills genericEqName and genericViewName through the finishedLogic and
        // finishedView callbacks.
        ccnEquipmentBuilder.render(request);
        // Order matters: element 0 is the equipment definition name and element 1 is the generic
        // view.
        genericValues.add(getEquipmentDefinition(genericEqName));
        genericValues.add(getGenericView());

        return genericValues;
    }

    /**
     * Gets name of the generic view file
     * @return Name of generic view file
     * @throws CJException if no generic view was generated
     */
    private String getGenericView() throws CJException {
        // Should never be null or empty String
        if (genericViewName == null || genericViewName.trim().length() == 0) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT
                    , "Equipment Builder failed to generate view");
        };
        return genericViewName;
    }

    /**
     * Use to verify start up of equipment builder is completed.
     * Call only after startEquipmentBuilder() is called.
     */
    void waitForEquipmentBuilder(){
        // wait till EB completes start up, then go for updating
        while (isEquipmentBuilderStartingUp ()) {
            try {
                // Polls every 100 ms with no timeout, so it blocks for as long as the builder
                // stays in STARTING. Interrupts are swallowed and polling goes on.
                Thread.sleep(100);
            } catch(InterruptedException e){ }
        }
    }

    /**
     * Generate new equipment for specified device, if there is need.
     * @param bus  bus number of device
     * @param element  element number of device
     * @param newPic  name of new PIC type in field
     * @throws CJException  if reading from the device fails or discovery is cancelled
     */
    void generateEquipment(final int bus, final int element, final String newPic)
            throws CJException {
        beginTimestamp("EB_total", " total time spent working with Equipment Builder");
        // Clears names left from the previous device so a failed render cannot reuse them.
        clearState();
        String picType = newPic;
        try {
            List<CcnProperties> ccnPropertiesList = readValuesForDevice(bus, element, newPic);

            checkCancelled();
            // Finally, make the call to create equipment and view files
            request.setMetric(CcnUtility.getIsSystemMetric());
            request.setCcnPropertiesList(ccnPropertiesList);
            beginTimestamp("EB_gen", " to generate (or not) eq and view for device (" + bus + "," + element + ") with PIC type " + picType);
            ccnEquipmentBuilder.render(request);
            endTimestamp("EB_gen");

            checkCancelled();
        } catch (CJException e) {
            // Checked failures, including cancel and skip, pass through unchanged. Any other
            // Throwable is logged and turned into a user notice, so the method returns normally.
            throw e;
        }
        catch (Throwable e){
            CJProduct.logFault("Unexpected error from Equipment Builder: ",  e);
            traceDetail("Failed to generate equipment for device with PIC type " + picType + ": " + e.getMessage());
            notifyUser("Equipment for PIC type " + picType + " is not found. ", null, false);
        }

        // Not reached when a CJException is thrown, so EB_total is left open in that case.
        endTimestamp("EB_total");
    }

    private void clearState() {
        eqName = "";
        viewName = "";
    }

    private List<CcnProperties> readValuesForDevice(final int bus, final int element, final String pic)
            throws CJException {
        CcnServiceHelper shelper = helper.getCcnServiceHelper();
        // Each table is read from the device at most once per call and is shared by all properties
        // that name it.
        HashMap<String, com.callazo.green.comm.ccn.CcnTable> cachedTables
                = new HashMap<String, com.callazo.green.comm.ccn.CcnTable>();

        beginTimestamp("EB_get_list", " to get properties from EB for PIC type" + pic);
        // Get list of properties for this PIC type
        List<CcnProperties> ccnPropertiesList = ccnPropertiesQuery.getCcnProperties(pic);
        endTimestamp("EB_get_list");
        traceDetail("Size of Properties List is " + ccnPropertiesList.size());

        beginTimestamp("EB_comm", " to get values from device at (" + bus +"," + element + ")");
        for(CcnProperties ccnProperties: ccnPropertiesList) {
            checkCancelled();
            // Throws when the observer has marked this device's whole bus to be skipped.
            checkSkipped(bus);
            String value = readCcnProperty(bus, element, ccnProperties, shelper, cachedTables);
            ccnProperties.setData(value);
        }

        endTimestamp("EB_comm");
        return ccnPropertiesList;
    }

    private String readCcnProperty(final int bus, final int element, final CcnProperties ccnProperties
            , final CcnServiceHelper shelper
            , final HashMap<String, com.callazo.green.comm.ccn.CcnTable> cachedTables)
            throws NoCommDeviceStateException {
        String value = "";
        // Table and point names are trimmed and upper-cased so that the cache key and the point
        // match ignore case and spaces.
        String table = ccnProperties.getTableName().trim().toUpperCase();
        String point = ccnProperties.getPointName().trim().toUpperCase();
        beginTimestamp("EB_read_field", " to read table " + table + " and point " + point + " for device (" + bus +"," + element + ")");

        // read it from field table
        if (table.trim().length() > 0) {
            com.callazo.green.comm.ccn.CcnTable myTable;
            if (cachedTables.containsKey(table)) {
                myTable = cachedTables.get(table);
                traceDetail("Got cached table " + myTable.getName() + " for resource " + ccnProperties.toString());
            } else {
                try {
                    myTable = shelper.getTable(bus, element, table);
                    cachedTables.put(table, myTable);
                    traceDetail("Got table " + myTable.getName() + " for resource " + ccnProperties.toString());
                } catch (CJException e) {
                    trace.error("Failed to read table " + table, e);
                    // A read failure becomes NoCommDeviceStateException, which stops the reading
                    // of the rest of this device's properties.
                    throw new NoCommDeviceStateException (CcnDiscoveryException.MSG.FAILED_TO_READ_TABLE, "while reading table " + table + ". " + e.getMessage());
                }
            }

            // obtain the value from table
            value = readPointValue(myTable, point);
            traceDetail("Read table " + table + " point " + point + " value " + value);
        }
        endTimestamp("EB_read_field");
        return value;
    }


    private String readPointValue(final com.callazo.green.comm.ccn.CcnTable ccnTable, final String point)
            throws NoCommDeviceStateException {
        String pointValue = "";
        try {
            // Every point is scanned with no early exit, so if names repeat, the last matching
            // point wins. If nothing matches, the value is "".
            List points = ccnTable.getPointList(false, null, null, false);
            for (Object object : points) {
                CcnPoint myPoint = (CcnPoint) object;
                String pointName = myPoint.getName().trim().toUpperCase();
                if (pointName.equals(point.trim())) {
                    String fieldValue = (myPoint.getValue(false));
                    pointValue = fieldValue.trim().toUpperCase();
                }
            }
        } catch (CJException e) {
            String pointName = ccnTable.getName() + ":" + point;
            trace.error("Failed to read value for point " + pointName, e);
            throw new NoCommDeviceStateException(CcnDiscoveryException.MSG.FAILED_TO_READ_POINT_VALUE, "while reading value for point " + pointName + ". " + e.getMessage());
        }
        return pointValue;
    }


    /**
     * Get the name of the equipment file without its extension
     *
     * @return Equipment file name without extension
     * @throws CcnDiscoveryException if no equipment file was generated
     */
    String getEquipmentDefinition(String eqPath)
    throws CcnDiscoveryException {
        int fsp;
        String eqDefName;

		// A null path falls back to the last equipment file reported by the render. An empty path
		// does not fall back and fails.
		if(eqPath == null) eqPath = eqName;

        if ((eqPath != null) && (eqPath.trim().length() > 0)){
            File eqFile = new File(eqPath);
            if (eqFile.exists()){
                String name = eqFile.getName();
                // Strips the extension, e.g. "abc.logic" gives "abc". A name with no '.' makes
                // lastIndexOf return -1, and substring then throws.
                fsp = name.lastIndexOf('.');
                eqDefName = name.substring(0, fsp);
                return eqDefName;
            }
        }

        // Thrown both when no name was recorded and when the named file is not on disk.
        throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT
                , "Equipment Builder failed to generate equipment");
    }

    /**
     * Gets name of default view file for selected device
     * @return Name of default view file
     * @throws CJException if no view was generated
     */
    ActionSetFileInfo getDefaultView() throws CJException {
        if (viewName == null || viewName.trim().length() == 0) {
            throw new CcnException("Equipment Builder failed to generate view");
        };
        File viewFile = new File(viewName);
        ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(viewFile);
        return fileInfo;
    }

    /**
     * Queries internal data source for a list of CcnProperties.
     * @param pic PIC type
     * @return List of CcnProperties
     * @throws CJException  if the query fails
     */
    public List requestCcnProperties(String pic) throws CJException {
        beginTimestamp("EB_get_list", " to get properties from EB for PIC type" + pic);
        List props = ccnPropertiesQuery.getCcnProperties(pic);
        endTimestamp("EB_get_list");
        return props;
    }

    /**
     * Read the CCN property values of specified device from the field
     * @param device   device specified for retrieving more details
     * @throws CJException  if error occurs
     */
    public void getCcnPropertiesFromField(CcnDevice device)
            throws CJException {
        CcnServiceHelper shelper = helper.getCcnServiceHelper();
        HashMap<String, com.callazo.green.comm.ccn.CcnTable> cachedTables
                = new HashMap<String, com.callazo.green.comm.ccn.CcnTable>();

        beginTimestamp("EB_comm", " to get values from device at " + device.getAddress());
        for (Object obj : device.getEBProperties()) {
            CcnProperties ccnProperties = (CcnProperties) obj;
            checkCancelled();
            checkSkipped(device.bus);
            String value = readCcnProperty(device.bus, device.elem, ccnProperties, shelper, cachedTables);
            ccnProperties.setData(value);
        }

        endTimestamp("EB_comm");
    }

    /**
     * gets the device model from a list of ccnProperties
     * @param ccnProps the list of ccnProperties
     * @return the device model
     */
    String getModelName(List ccnProps){
        // The model is taken from the first property only; an empty list gives "Unknown".
        if (ccnProps.size() > 0){
            CcnProperties prop = (CcnProperties)ccnProps.get(0);
            return prop.getModel();
        }
        return "Unknown";
    }

    /**
     * Queries the equipment's device description which is suppose to be displayed to enduser
     * @param pic   PIC type
     * @return The full device description
     * @throws CJException  if the query fails
     */
    String getDeviceDescription(String pic)
            throws CJException {
        return ccnPropertiesQuery.getEquipmentDisplayName(pic);
    }

    /**
     * Generate new equipment logic. The application must know any required state of the current device.
     * @throws CJException  if generation fails or discovery is cancelled
     */
    public void generateLogic(CcnDevice device)
            throws CJException {
        // do a defensive clearing of known state
        clearState();

        String picType = device.modelInField;
        try {
            checkCancelled();
            // Finally, make the call to create equipment and view files
            List props = device.getEBProperties();
            request.setMetric(CcnUtility.getIsSystemMetric());
            // checkedList makes a later insertion of a non-CcnProperties element fail at once.
            // Elements already in the list are not checked.
            request.setCcnPropertiesList(Collections.checkedList(props, CcnProperties.class));
            ccnEquipmentBuilder.render(request);

            checkCancelled();
            // Local variable shadowing the field; the field holds the path and the local holds the
            // name without its extension.
            String eqName = getEquipmentDefinition(this.eqName);
            // The first generated definition is kept as old_eq_def; later runs change only
            // new_eq_def.
            if (device.old_eq_def.length() == 0) {
                device.old_eq_def = eqName;
            }
            device.new_eq_def = eqName;
            // set default view here
            ActionSetFileInfo fileInfo = getDefaultView();

            if (fileInfo != null)
                device.defaultView = fileInfo;

        } catch (CJException e) {
            throw e;
        } catch (Throwable e) {
            CJProduct.logFault("Unexpected error from Equipment Builder: ", e);
            traceDetail("Failed to generate equipment for device with PIC type " + picType + ": " + e.getMessage());
            notifyUser("Equipment for PIC type " + picType + " is not found. ", null, false);
        }
    }

    /**
     * Sets name of folder where logic and views will be written
     * and whether or not to write equipment definition file
     */
    private void setupRequest() {
        // setup logic and view folder
        request.setLogicPath(PATH_TO_PROGRAMS);
        request.setViewPath(PATH_TO_VIEWS);
        request.setMetric(CcnUtility.getIsSystemMetric());
        request.setMakeDotLogic(true);
        // Only logic files are requested; no equipment file or EIW is made.
        request.setMakeDotEquipment(false);
        request.setMakeEiw(false);

        // Registers this delegate for the builder callbacks that fill eqName and viewName.
        request.setObserver(this);
    }

    public void openEquipmentBuilderConnection() throws CJException {
        try {
            // If the query connection opens but the file connection fails, the query connection
            // stays open.
            ccnPropertiesQuery.openConnection();
        }
        catch (SalConnectionException e) {
            throw new CJException("Error opening EB internal connection for CCN scanning", e);
        }
        try {
            ccnEquipmentBuilder.openSalFileConnection();
        }
        catch (Exception e) {
            throw new CJException("Error opening EB external connection for file generation", e);
        }
    }

    public void closeEquipmentBuilderConnection() throws CJException {
        try {
            // A failure here leaves the file connection open, because its close is skipped.
            ccnPropertiesQuery.closeConnection();
        }
        catch (SalConnectionException e) {
            throw new CJException("Error closing EB internal connection for CCN scanning", e);
        }
        try {
            ccnEquipmentBuilder.closeSalFileConnection();
        }
        catch (Exception e) {
            throw new CJException("Error closing EB external connection for file generation", e);
        }
    }

    /**
     * Get the name of current library being queried for Equipment Builder data
     * @return String name of current library
     */
    public String getCurrentLibrary() {
        if(ccnPropertiesQuery != null) {
            return ccnPropertiesQuery.getDataSource();
        }
        return null;
    }

    private static void traceDetail(String msg) {
        if (trace.detail)
            trace.info(msg);
    }

    private void notifyUser(String msg, String[] args, boolean isKey){
        if (observer != null)
           observer.notifyUser(msg, args, isKey);
    }

    private void checkCancelled()
    throws CcnOperationCancelledException {
        // Uses the observer without a null check, unlike notifyUser, so the observer must be set
        // before any generation.
        if(observer.hasCancelled()){
            hasCancelled = true;
            throw new CcnOperationCancelledException("Discovery has been cancelled by operator ");
        }
    }

     private void checkSkipped(int bus)
    throws SkipDeviceDiscoveryException {
        if (observer.getEntireBus() == bus)
            throw  new SkipDeviceDiscoveryException();
    }


    public static List ensureViewFileOnDisk(File viewFile, List views) throws CJException {
        // if file doesn't exist, add fails
        if (viewFile.exists()){
            ActionSetFileInfo newFileInfo = ActionSetFileInfo.getFileInfo(viewFile);
            // The contents of the caller's list are replaced in place by the single file info, and
            // the same list is returned.
            views.clear();
            views.add(newFileInfo);
            return views;
        }

        throw new CJException("View file " + viewFile.getName() + " doesn't exist in " + PATH_TO_VIEWS);
    }

}
