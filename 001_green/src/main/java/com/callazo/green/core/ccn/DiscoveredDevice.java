package com.callazo.green.core.ccn;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a discovered device in the field. It is both scanned
 * information about a field device and the contents of a <code>CcnDevice</code>
 * object. DO NOT confuse this information with the discovered hardware nodes in
 * the ION database.
 * <p>
 * Once Discovery/Refresh is complete, these objects are used to send the field
 * device information back to the browser.
 */
@SuppressWarnings("WeakerAccess")
public class DiscoveredDevice implements Cloneable {
    /**
     * This device is not discovered yet.
     */
    public static final short NEW = 0;
    /**
     * This device is in the network already.
     */
    public static final short EXISTING = 1;
    /**
     * This device is no longer in the network.
     */
    public static final short NO_COMM = 2;
    /**
     * This device is in the network but the Model number does not match what is in the database.
     */
    public static final short MISMATCH = 3;

    /**
     * The action set files for this device are available on disk but the EQ_DEF
     * has not been added to the database yet by GQLGenerate tool.
     */
    public static final short EQ_DEF_MISMATCH = 4;

    /**
     * No comment describes this state. Unlike the states above, it has no static getter.
     */
    public final static short UNKNOWN = 5;
    /**
     * Multistate MicroGate
     */
    public final static short TYPE_MISMATCH = 6;

    //This device is found by UI scan when the IVU refresh is run as a service. The user will have to
    //run the UI scan to populate ActionSetFileInfo under the hood.
    public final static short RESCAN_REQUIRED = 7;

    /**
     * Currently not in ION, but will be used only for tables
     */
    public static final int USE_FOR_TABLES = 0;

    /**
     * Currently in ION, but will be used only for tables
     */
    public static final int USE_FOR_INTEGRATOR = 1;

    /**
     * Currently in ION, but not used anywhere in ION, can be deleted.
     */
    public static final int USE_DELETE = 2;

    //Values are in emums of USE_FOR_TABLES, USE_FOR_INTEGRATOR, USE_DELETE
    private int usage;
    /**
     * One of the short state constants above, NEW through RESCAN_REQUIRED.
     */
    private short state;
    private boolean isRouter;
    private boolean isGateway;
    private boolean isEthernetType;
    private boolean isDefaultEqAssinged;
    private int bus;
    private int element;
    private int driverType;
    /**
     * The string fields start as "" rather than null, so callers can call length() or equals on
     * them without a null check.
     */
    private String deviceName = "";
    private String defaultDeviceName = "";
    private String eqDisplayName = "";
    private String model = "";
    private String defaultModel = "";
    private String equDef = "";
    private String defaultEquDef = "";
    //default view will be set only for devices loaded from discovery service/ODM file
    private ActionSetFileInfo defaultView = null;
    private String geoGqlLoc = "";
    private String ivuIntegrator = "";
    /**
     * This stays "" until the device is stored in the database. It is reset to "" when the device
     * is deleted.
     */
    private String refPath = ""; // The path to the corresponding ION device
    private String gatewayIp = "";
    /**
     * A raw List. clone() makes the copy share this same list instance.
     */
    private List viewList = new ArrayList();

	// The following 2 fields are related and used for LON/MicroGate pairs in ION.
	// The DBID corresponds to the HWDevice.
	// The equipmentDbid corresponds to the Equipment node.
    private Long dbid = null;
    private Long equipmentDbid = null;

    /**
     * Filled lazily by addressToString and then cached. It is not cleared by setBus or setElement,
     * so a later address change is not reflected once this has been computed.
     */
    private String address = ""; //The complete address (including network) used in JS
    private String modelName = "";
    private String description = "";

    /**
     * Indicates whether or not the location has changed.
     */
    private boolean hasLocChanged;

    /**
     * Indicates whether or not a IVU integrator name has changed.
     */
    private boolean hasIntegratorChanged;

    /**
     * Indicates whether or not an EquDef has changed.
     */
    private boolean hasEquDefChanged;

    /**
     * Indicates whether or not an associated model number has changed.
     */
    private boolean hasModelChanged;

    /**
     * Indicates whether or not a usage has changed.
     */
    private boolean hasUsageChanged;

    /**
     * Indicates whether or not a default view has changed.
     */
    private boolean hasViewChanged;

    /**
     * Indicates whether the device has multiple equipments associated with it
     */
    private boolean hasMultipleEquipments;

    /**
     * Indicates whether or not the display name has changed
     */
    private boolean hasDisplayNameChanged;

    /**
     * Indicates whether or not the LON or microgate type for this device has been resolved into a real
     */
    private boolean hasTypeBeenResolved;

    //Related and used for LON/MicroGate pairs in ION.
    // The DBID corresponds to the HWDevice.
    public Long getDbid() {
        // This is null until the HWDevice exists in the database. applyChanges sets it back to
        // null after a delete.
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    // The equipmentDbid corresponds to the Equipment node.
    public Long getEquipmentDbid() {
        return equipmentDbid;
    }

    /**
     * Here we have addressToString() instead of toString() since Javascript calls
     * toString(obj) under the hood while parsing the message back to web browser. Default toString(obj)
     * looks like net.controlj.views.context.impl.SelectListManager.DiscoveredDevice@6be7b610 and
     * when this is parsed to locate this device when user makes changes, we have a problem. We would
     * must rather use getBus() and getElement() like UserChangeRunnable method.
     * @return an address string
     */
    public final String addressToString(){
        // Built only on the first call. For example, bus 3 and element 12 give "(3,12)".
        if (address.length() == 0) {
            StringBuffer buf = new StringBuffer(100);
            buf.append("(");
            buf.append(bus);
            buf.append(",");
            buf.append(element);
            buf.append(")");
            this.address = buf.toString();
        }
        return address;
    }

    public void setEquipmentDbid(Long equipmentDbid) {
        this.equipmentDbid = equipmentDbid;
    }

    public void setEqDisplayName(String eqDisplayName) {
        this.eqDisplayName = eqDisplayName;
        // The public setter marks the field as a user change. setEqDisplayNameInternal sets the
        // value without touching the flag.
        hasDisplayNameChanged = true;
    }

    public void setEqDisplayNameInternal(String eqDisplayName) {
        this.eqDisplayName = eqDisplayName;
    }

    public String getEqDisplayName() {
        return eqDisplayName;
    }
    public String getRefPath() {
        return refPath;
    }

    public void setRefPath(String refPath) {
        this.refPath = refPath;
    }

    public boolean getIsEthernetType() {
        return isEthernetType;
    }

    public void setIsEthernetType(boolean isEthernetType) {
        this.isEthernetType = isEthernetType;
    }

    public boolean getHasLocChanged() {
        return hasLocChanged;
    }

    public boolean getHasModelChanged() {
        return hasModelChanged;
    }

    public boolean getHasIntegratorChanged(){
        return hasIntegratorChanged;
    }

    public boolean getHasEquDefChanged() {
        return hasEquDefChanged;
    }

    public boolean getHasUsageChanged() {
        return hasUsageChanged;
    }

    public boolean getHasViewChanged() {
        return hasViewChanged;
    }

    public boolean getHasDisplayNameChanged(){
        return hasDisplayNameChanged;
    }

    public boolean getHasMultipleEquipments() {
        return hasMultipleEquipments;
    }

    public boolean getHasTypeBeenResolved(){
        return hasTypeBeenResolved;
    }

    public int getUsage(){
        return usage;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDefaultDeviceName() {
        return defaultDeviceName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDescription(){
        return description;
    }

    public int getBus(){
        return bus;
    }

    public int getElement(){
        return element;
    }

    public int getDriverType(){
        return driverType;
    }

    public boolean getIsGateway() {
        return isGateway;
    }

    public boolean getIsRouter() {
        return isRouter;
    }

    public short getState(){
        return state;
    }

    public String getModel(){
        return model;
    }

    public String getDefaultModel(){
        return defaultModel;
    }

    public String getEquDef(){
        return equDef;
    }

    public String getDefaultEquDef(){
        return defaultEquDef;
    }

    public ActionSetFileInfo getDefaultView(){
        return defaultView;
    }

    public String getGeoGqlLoc(){
        return geoGqlLoc;
    }

    public String getIvuIntegrator(){
        return ivuIntegrator;
    }

    /**
     * Public setters set the value and raise the matching change flag. The *Internal variants only
     * set the value. applyChanges reads these flags to decide what to write, then clears them.
     */
    public void setUsage(int usage){
        setUsageInternal(usage);
        this.hasUsageChanged = true;
    }

    public void setUsageInternal(int usage){
        this.usage = usage;
    }

    public void setEquDef(String equDef) {
        setEquDefInternal(equDef);
        this.hasEquDefChanged = true;
    }

    public void setDefaultEquDef(String defaultEqDef) {
        this.defaultEquDef = defaultEqDef;
    }

    public void setDefaultView(ActionSetFileInfo view) {
        this.defaultView = view;
    }

    public void setEquDefInternal(String equDef) {
        this.equDef = equDef;
    }

    public void setGeoGqlLoc(String loc) {
        setGeoGqlLocInternal(loc);
        this.hasLocChanged = true;
    }

    public void setGeoGqlLocInternal(String loc) {
        this.geoGqlLoc = loc;
    }

    public void setIvuIntegrator(String integrator) {
        setIvuIntegratorInternal(integrator);
        this.hasIntegratorChanged = true;
    }

    public void setHasMultipleEquipments(boolean hasMultipleEquipments) {
        this.hasMultipleEquipments = hasMultipleEquipments;
    }

    public void setIvuIntegratorInternal(String integrator){
        this.ivuIntegrator = integrator;
    }

    public void setModel(String model){
        setModelInternal(model);
        this.hasModelChanged = true;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setDescription(String strDescription){
        this.description = strDescription;
    }

    /**
     * There is no Internal counterpart. The flag is reset only by clearChangedFlags.
     */
    public void setTypeResolved() {
        hasTypeBeenResolved = true;
    }

    public void setModelInternal(String model){
        this.model = model;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDefaultDeviceName(String defaultDeviceName) {
        this.defaultDeviceName = defaultDeviceName;
    }

    public void setBus(int bus){
        this.bus = bus;
    }

    public void setElement(int element){
        this.element = element;
    }

    public void setDriverType(int driverType){
        this.driverType = driverType;
    }

    public void setIsGateway(boolean isGateway) {
        this.isGateway = isGateway;
    }

    public void setIsRouter(boolean isRouter) {
        this.isRouter = isRouter;
    }

    public void setState(short state) {
        this.state = state;
    }

    public void setDefaultModel(String defaultModel) {
        this.defaultModel = defaultModel;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    /**
     * Stores the given list reference as it is. It does not copy it and does not raise
     * hasViewChanged.
     */
    public void setViewListInternal(List viewList) {
        this.viewList = viewList;
    }

    public void setViewList(List viewList) {
        setViewListInternal(viewList);
        this.hasViewChanged = true;
    }

    public List getViewList(){
        return viewList;
    }

    public boolean getIsDefaultEqAssinged(){
        return isDefaultEqAssinged;
    }

    /**
     * The field and method names are spelled "Assinged" and must be used exactly as they stand.
     */
    public void setIsDefaultEqAssinged(boolean isDefaultEqAssigned){
        this.isDefaultEqAssinged = isDefaultEqAssigned;
    }

    @Override
    public Object clone(){
        // If cloning fails, the fault is logged and null is returned. Callers must handle a null
        // result.
        Object clonedObj =  null;
        try{
            // super.clone copies fields shallowly, so the two copies share their strings,
            // defaultView and the ActionSetFileInfo. The view list is set to the same instance on
            // purpose.
            clonedObj = super.clone();
            //the clone shares the same view list
            ((DiscoveredDevice)clonedObj).setViewListInternal(this.getViewList());
        }catch(CloneNotSupportedException cse){
            CJProduct.logFault("Failed to clone DiscoveredDevice for address " + addressToString());
        }
        return clonedObj;
    }

    /**
     * Call this only after the changes have been persisted. Once cleared, the earlier edits can no
     * longer be detected. hasMultipleEquipments is not a change flag, so it is left as it is.
     */
    public void clearChangedFlags(){
        hasLocChanged = false;
        hasEquDefChanged = false;
        hasIntegratorChanged = false;
        hasModelChanged = false;
        hasUsageChanged = false;
        hasDisplayNameChanged = false;
        hasViewChanged = false;
        hasTypeBeenResolved = false;
    }

    public static short getNewState() {
        return NEW;
    }

    public static short getExistingState() {
        return EXISTING;
    }

    public static short getNoCommState() {
        return NO_COMM;
    }

    public static short getMismatchState() {
        return MISMATCH;
    }

    public static short getEqDefMismatchState() {
        return EQ_DEF_MISMATCH;
    }

    public static int getTablesOnlyAction() {
        return USE_FOR_TABLES;
    }

    public static int getInIntegratorAction() {
        return USE_FOR_INTEGRATOR;
    }

    public static int getNotUsedAction() {
        return USE_DELETE;
    }

    /**
     * A new CcnAddress is built on every call from the current bus and element, not from the
     * cached address string.
     */
    public CcnAddress getCcnAddress() {
        return new CcnAddress(bus, element);
    }
}
