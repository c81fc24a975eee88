/*
 * Models one CCN network device at a bus and element address while discovery runs, keeping what
 * the database holds beside what the field device reports. The fields are filled in one of two
 * ways. A DiscoveredDevice bean can supply them, or findInDatabase and findInField can read them,
 * and the hasDifferent checks then compare the two sides. The work for each device goes to the
 * current DeviceState singleton through doWork and applyUserChanges. Database writes go through a
 * DatabaseDelegate and bean building through a BeanDelegate, both created in initialize. Many
 * methods also refresh cached fields such as dbid, eqDbid and the equipment flags, so later calls
 * can use them without another lookup.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.SystemFileIntrospector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds the database view and the field view of one device, plus one current state
 * that decides how doWork and applyUserChanges behave.
 */
public class CcnDevice
{
    /**
     * determineType derives these kinds from the gateway, router and ethernet flags and from the
     * bus number.
     */
    public static enum Type
    {
        GATEWAY, ROUTER_ETHERNET, ROUTER_CCN, DEVICE_ETHERNET, DEVICE_CCN, DEVICE_CCN_ON_BUS_ZERO, UNKNOWN
    }

    /**
     * Each state is a single shared instance, so every device in a given state points to the same
     * object.
     */
    public static final DeviceState NEW = new NewDeviceState();
    public static final DeviceState EXISTING = new ExistingDeviceState();
    public static final DeviceState NO_COMM = new NoCommDeviceState();
    public static final DeviceState TYPE_MISMATCH = new TypeMismatchDeviceState();
    public static final DeviceState MODEL_MISMATCH = new ModelMismatchDeviceState();
    public static final DeviceState VERSION_MISMATCH = new VersionMismatchDeviceState();
    public static final DeviceState NOT_FOUND = new NotFoundDeviceState();
    /**
     * Filled once in the static block; the keys are the short state codes that
     * DiscoveredDevice.getState returns.
     */
    private static final Map<Short, DeviceState> statesMap = new HashMap<Short, DeviceState>();


	// Communication fields
    int bus = -1;
    /**
     * Both stay -1 only until a constructor assigns the real address.
     */
    int elem = -1;
    /**
     * Built lazily by getAddress; an empty string means it has not been built yet.
     */
    String address = ""; // formatted as (bus,elem)
    
    // fields determined by examining the database
    Long dbid;
    /**
     * A null dbid makes findInDatabase look the device up by address instead of by id.
     */
    boolean isRouterInDb;
    
    // fields determined by running discovery
    boolean isRouterInField;
    boolean isGateway;
    boolean isEthernetType;
    /**
     * hasDifferentVersion compares this with new_eq_def, and resolveVersionMismatch copies
     * new_eq_def into it once the mismatch is handled.
     */
    String old_eq_def =  ""; // the current control program in the database
    String new_eq_def =  ""; // the new control program as found by discovery 
    String modelInDB = ""; // what's in the database
    String modelInField = ""; // what discovery found
    String modelName = "";
    String description = "";
    
    // information supplied with the device bean
    String gatewayIP = "";
	private final static String NAMELESS = "Nameless";
    /**
     * findInField replaces this placeholder, or an empty name, with the name read from the device.
     */
    String deviceName = NAMELESS; // the device name used for display purpose
    String deviceNameInField = ""; // the name read from the device
    Long eqDbid;	
    boolean hasEquipment;
    boolean hasMultipleEquipment; // if a device has more than one equipment
	boolean hasGenericEquipment; // indicates if the control program is generic 
    String geoLocation = ""; // the GEO location to which the equipment must be member of 
    String iVuIntegrator = ""; // the iVU integrator to which the equipment must be assigned  
    String eqDisplayName = ""; // the equipment name used for display purpose
    ActionSetFileInfo defaultView = null; // the default view page for the equipment
    List viewList = new ArrayList(); // contains all the views to be attached to the equipment
    private Type type = Type.UNKNOWN;

	// supporting info
	boolean inDB; 
	boolean inField;

	// current State
	DeviceState state = NOT_FOUND;
	
	// strategy objects
	private DatabaseDelegate dbDelegate = null;
	private BeanDelegate beanDelegate = null;
	private TraceDelegate tracer = null;
	private AuditLog audit = null;
	
	// internal
    CcnDeviceTable devTable = null;
    /**
     * Read by mustGenerateEquipment; set from the equipment node in getEquipments and
     * createAndAttachEquipment.
     */
    private boolean isAutoDiscovered = false;
    boolean isALCType = false;
    boolean isProgrammable = false;
    private EquipmentBuilderData ebData = new EquipmentBuilderData();
    
    // error msg related data
    String errorMsg = null;

    // maps the bean state codes to device states
    static 
    {
    	// Codes 0, 1 and 7 all map to EXISTING; any code without an entry makes mapDeviceState
    	// return null.
    	statesMap.put((short)0, EXISTING);
    	statesMap.put((short)1, EXISTING);
    	statesMap.put((short)3, MODEL_MISMATCH);
    	statesMap.put((short)4, VERSION_MISMATCH);
    	statesMap.put((short)2, NO_COMM);
    	statesMap.put((short)5, NOT_FOUND);
    	statesMap.put((short)6, TYPE_MISMATCH);
    	statesMap.put((short)7, EXISTING);
    }
    
    /**
     * Creates a device at the given bus and element.
     * @param bus
     * @param elem
     * @param log
     * @param tracer
     */
    public CcnDevice(int bus, int elem, AuditLog log, TraceDelegate tracer)
    {
    	// audit and tracer must be assigned before initialize, because the DatabaseDelegate is
    	// built from them.
    	this.bus = bus;
    	this.elem = elem;
        audit = log;
        this.tracer = tracer;
        initialize();
    }

    /**
     * Creates a device from the data of a discovered device bean.
     * @param bean
     * @param log
     * @param tracer
     */
    public CcnDevice(DiscoveredDevice bean, AuditLog log, TraceDelegate tracer)
    {
        // bus must be set before determineType runs below, since a plain CCN device is classed by
        // whether its bus is zero.
        bus = bean.getBus();
        elem = bean.getElement();
        audit = log;
        this.tracer = tracer;
        initialize();
        
        // populate fields from device bean
        dbid = bean.getDbid();
        type = determineType(bean.getIsGateway(), bean.getIsRouter(), bean.getIsEthernetType());
    	deviceName = bean.getDeviceName();
        deviceNameInField = bean.getDefaultDeviceName();
        modelInDB = bean.getModel();
        modelInField = bean.getDefaultModel();
        modelName = bean.getModelName();
        description = bean.getDescription();
        isRouterInDb = bean.getIsRouter();
        isGateway = bean.getIsGateway();
        isEthernetType = bean.getIsEthernetType();
        gatewayIP = bean.getGatewayIp();
        eqDbid = bean.getEquipmentDbid();
        // hasEquipment becomes true only when the bean carries an equipment dbid; otherwise it
        // keeps its default of false.
        if (eqDbid != null) {
            hasEquipment = true;
        }
        hasMultipleEquipment = bean.getHasMultipleEquipments();
        hasGenericEquipment = bean.getIsDefaultEqAssinged();
        eqDisplayName = bean.getEqDisplayName();
        old_eq_def = bean.getEquDef();
        new_eq_def = bean.getDefaultEquDef();
        defaultView = bean.getDefaultView();
        viewList = bean.getViewList();
        geoLocation = bean.getGeoGqlLoc();
        iVuIntegrator = bean.getIvuIntegrator();
        // State comes from the bean's state code through statesMap.
        state = mapDeviceState(bean);
    }

    private void initialize()
    {
        // Both delegates are created per device; dbDelegate keeps the audit log and tracer that
        // were assigned just before.
        beanDelegate = new BeanDelegate();
        dbDelegate = new DatabaseDelegate(audit, tracer);
    }

    public void setState(DeviceState myState) {
    	this.state = myState;
    }
    
    public DeviceState getState() {
    	return state;
    }
    
    /**
     * isRouterInField stays false until findInField runs, so before discovery this reports a
     * mismatch whenever the database marks the device as a router.
     */
    public boolean  hasDifferentType() {
    	return (isRouterInDb != isRouterInField);
    }

    public boolean hasDifferentModel() {

    	// An empty model on either side counts as no difference; "ABC" against "abc" is equal
    	// because case is ignored.
    	if (modelInDB.length() == 0) {
    		return false;
    	}

    	if (modelInField.length() == 0) {
    		return false;
    	}

    	return !modelInDB.equalsIgnoreCase(modelInField);
    }

	boolean hasDifferentVersion() {
		// Same rule as the model check: a missing control program name on either side never counts
		// as a version mismatch.
		if (old_eq_def.length() == 0) {
			return false;
		}

		if (new_eq_def.length() == 0) {
			return false;
		}

		return !old_eq_def.equalsIgnoreCase(new_eq_def);
	}

	boolean hasDescendantDevices(CoreDataSession session) throws CoreNotFoundException {
    	
    	// A device that is no longer in the database throws here, and the exception reaches the
    	// caller; a node of type 602 returns false before any bus lookup.
    	CoreHWDevice devNode = findInDatabase(session);
    	if (devNode.getNodeType() == 602) return false;

    	try {
    		CoreNode busNode = devNode.getChildByType((short)600); // the device's bus node
    		boolean children_exist = busNode.hasChildrenOfCategory(134221824); // hardware devices
    		return children_exist;
    	}
    	catch(CoreNotFoundException e) {
    	}
    	return false;
    }

	/**
	 * Returns true only for a device that is not at the gateway address, has no equipment and has
	 * no hardware devices under its bus. Any lookup failure returns false, so the device is kept.
	 */
	boolean shouldBeCleanedUp(CoreDataSession session) throws CJException {

    	if (isGateway()){
    		return false;
    	}
    	
    	try {
    		// Besides listing the equipment, getEquipments refreshes the cached equipment fields
    		// of this device.
    		List<CoreEquipmentNode> eqs = getEquipments(session);
        	if (eqs.isEmpty() == false) {
        		return false;
        	}
    	}
    	catch(CoreNotFoundException e) {
    		return false;
    	}
    	
		try{
			boolean children_exist = hasDescendantDevices(session);
			return children_exist == false;
		}
		catch (CoreNotFoundException e) {
		}
    	
    	return false;
    }

    /**
     * Decided by address alone: bus 0 with the gateway element number from CvuUtility, independent
     * of the isGateway flag set by discovery.
     */
    boolean isGateway() throws CJException {
    	return (bus == 0) && (elem == CvuUtility.getGatewayElementNumber());
    }
    
    private boolean isModelNumberInDBMissing()
    {
        // A model number made only of whitespace counts as missing.
        return modelInDB.trim().length() == 0;
    }

    private boolean isModelNameInDBMissing(CoreDataSession session) throws CcnDiscoveryException
    {
        try {
            CoreHWDevice devNode = findInDatabase(session);
            String modelName = devNode.getAttribute(CoreNode.MODEL_NAME, "");
            boolean missing = modelName.trim().length() == 0;
            return missing;
        }
        catch(CoreNotFoundException e) {
            // A not-found error becomes a discovery exception that carries the device address.
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.ERROR_NOT_DEFINED, "Device at " + getAddress() + " is no longer in database");
        }
    }

    boolean shouldModelBeUpdated(CoreDataSession session) throws CcnDiscoveryException
    {
        // The second check runs only when the model number is present, because || short-circuits;
        // only that check reads the database.
        return isModelNumberInDBMissing() || isModelNameInDBMissing(session);
    }

    void resetNeedsDiscoveryFlag(CoreDataSession session) throws CoreNotFoundException, CJDataValueException
    {
        CoreHWDevice devNode = findInDatabase(session);
        // Setting the attribute to null clears the flag, and the commit writes it at once.
        devNode.setAttribute(CoreNode.NEEDS_DISCOVERY, null);
        session.commit();
    }

    /**
     * The first call finds the device by address and caches its dbid; later calls go straight to
     * the id. Each call refreshes modelInDB, deviceName and isRouterInDb from the node, which must
     * be a CoreCcnHWDevice.
     */
    public CoreHWDevice findInDatabase(CoreDataSession session) throws CoreNotFoundException
    {

        CoreHWDevice devNode;
        if (dbid == null)
        {
            devNode = dbDelegate.findDevice(bus, elem, session);
            dbid = devNode.getDbidObject();
        } else {
            devNode = dbDelegate.findDevice(dbid, session);
        }
        inDB = true;
        modelInDB = devNode.getAttribute(CoreNode.MODEL_NUMBER, "");
        deviceName = devNode.getDisplayName();
        isRouterInDb = ((CoreCcnHWDevice)devNode).isRouter();
        return devNode;
    }
    
    public void findInField(CcnDiscoveryHelper helper) throws CJException
    {
    	devTable = helper.readDeviceTable(bus, elem);
        
        inField = true;
        
        modelInField = devTable.getUniqueId();
        // Only ALC devices supply the model name and description; for other devices the earlier
        // values stay.
        if (devTable.isAlcType())
        {
        	modelName = devTable.getModelNumber();
            description = devTable.getDeviceDescription();
        }
        isGateway = devTable.isGateway();
        isRouterInField = devTable.isRouter();

        isEthernetType = devTable.isEthernetType();
        isProgrammable = devTable.isProgrammableController();
        isALCType = devTable.isAlcType();
        type = determineType(isGateway, isRouterInField, isEthernetType);
        deviceNameInField = devTable.getDeviceName();
        // A name already taken from the database or the bean is kept; only the placeholder or an
        // empty name is replaced.
        if (deviceName.equals(NAMELESS) || deviceName.length() == 0) {
        	deviceName = deviceNameInField;
        }

        audit.addDetail("Found device " + getAddress() + " in the field");
    }
    
    /**
     * Fills in the default location and integrator, creates or finds the node, then takes the
     * display name and router flag from it. Afterwards the field model counts as the database
     * model.
     */
    public CoreHWDevice findOrCreate(CvuDiscoveryContext context) throws CJException
    {
    	addDefaultInfo(context);
        if (deviceName.length() == 0) {
        	deviceName = deviceNameInField;
        }
        CoreHWDevice node = dbDelegate.findOrCreateDiscoveredDevice(this, context);
        inDB = true;
        dbid = node.getDbidObject();
        deviceName = node.getDisplayName();
        isRouterInDb = ((CoreCcnHWDevice)node).isRouter();
        modelInDB = modelInField;
        return node;
    }

    void addDefaultInfo(CvuDiscoveryContext context)
    {
    	// Only blank values are replaced; a bean that gave "" for the location takes
    	// context.geoLocation, while a non-empty one is kept.
    	if (geoLocation.length() == 0) {
    		geoLocation = context.geoLocation;
    	}
    	if (iVuIntegrator.length() == 0) {
    		iVuIntegrator = context.integrator;
    	}
    }

    public CoreHWDevice findDeviceForEquipment(CoreEquipmentNode eq, int gatewayElem) throws CJException
    {
        // The type is forced to a plain CCN device here, whatever discovery reported, so the
        // delegate creates that kind of node.
        type = Type.DEVICE_CCN;
        if (bus == 0) {
        	type = Type.DEVICE_CCN_ON_BUS_ZERO;
        }
        deviceName = eq.getDisplayName();     
        CoreHWDevice node = dbDelegate.findOrCreateDevice(type, this, eq.getSession(), gatewayElem);

        inDB = true;
        dbid = node.getDbidObject();
        deviceName = node.getDisplayName();
        isRouterInDb = ((CoreCcnHWDevice)node).isRouter();
        // The equipment is tied to the device node before the integrator is assigned.
        dbDelegate.assignToCcnDevice(eq, node);
        dbDelegate.assignToIVuIntegrator(node, iVuIntegrator, eq);
        return node;
    }
    
    public void deleteEquipments(CoreDataSession session) throws CJException
    {
        // Needs a cached dbid; afterwards the equipment cache is cleared so the device reads as
        // having no equipment.
        CoreHWDevice devNode = dbDelegate.getExistingDeviceNode(dbid, session);
    	dbDelegate.deleteEquipmentsForDevice(devNode);
    	eqDbid = null;
    	hasMultipleEquipment = false;
    	hasEquipment = false;
    	hasGenericEquipment = false;
    	eqDisplayName = "";
    }

	public void setModelNumber(CvuDiscoveryContext context) throws CJException {
		dbDelegate.setModelNumber(dbid, modelInField, modelName, description, context.getSession());
		context.notifyUser("changed_model_number", new String[]{getAddress(), modelInField}, true);
		// Keeping modelInDB in step with the written value makes hasDifferentModel report no
		// difference afterwards.
		modelInDB = modelInField;
	}

    /**
     * With exactly one equipment link, the equipment's details are cached on this device. With
     * several, only the flags are set and the targets collected. With no links the result is empty
     * and the flags stay as they were.
     */
    public List<CoreEquipmentNode> getEquipments(CoreDataSession session) throws CoreNotFoundException {
    	
    	CoreHWDevice devNode = findInDatabase(session);
    	List<CoreEquipmentNode> eqs = new ArrayList<CoreEquipmentNode>();
    	
    	try {
			List links = devNode.getChildrenByType((short)71); // equipment link nodes
	    	if (links.size() == 1)	{
	    		CoreNode linkNode =(CoreNode)links.get(0); 
		        CoreEquipmentNode eqNode = (CoreEquipmentNode)linkNode.getCoreNodeAttribute(CoreNode.TARGET);
		        eqDbid = eqNode.getDbidObject();
		        eqDisplayName = eqNode.getDisplayName();
		        // The location is the path of the equipment's parent, and the integrator is the
		        // path of its DEVICE attribute.
		        geoLocation = eqNode.getParent().getPath();
		        iVuIntegrator = eqNode.getCoreNodeAttribute(CoreNode.DEVICE).getPath();
		        eqs.add(eqNode);
		        hasEquipment = true;
		        old_eq_def = eqNode.getDefinitionName();
		        hasGenericEquipment = isControlProgramGeneric(eqNode);
		        isAutoDiscovered = eqNode.isAutoDiscovered();
	    	}
	    	else if (links.size() > 1) {
	    		hasEquipment = true;
	    		hasMultipleEquipment = true;
	    		Iterator it = links.iterator();
	    		while(it.hasNext()){
		    		CoreNode linkNode = (CoreNode)it.next(); 
		    		CoreEquipmentNode eqNode = (CoreEquipmentNode)linkNode.getCoreNodeAttribute(CoreNode.TARGET);
		    		eqs.add(eqNode);
	    		}
	    	}
		} 
    	catch (CoreNotFoundException e) {
			// A link whose target cannot be found is traced, and the equipment gathered so far is
			// still returned.
			tracer.traceError("Error finding equipment for device " + getAddress(), e);
		}
		
    	return eqs;
    }

	boolean mustGenerateEquipment() {
		// Only equipment that exists and was not auto-discovered blocks regeneration; a device
		// without equipment, or with auto-discovered equipment, gets new equipment.
		if (hasEquipment && !isAutoDiscovered) {
			return false;
		}
		return true;
	}

    CoreEquipmentNode getEquipment(CoreDataSession session) throws CoreNotFoundException
    {
		// Uses only the cached eqDbid, so getEquipments or createAndAttachEquipment must have
		// filled it first.
		if (eqDbid != null) {
			return (CoreEquipmentNode)session.getNode((long)eqDbid);
		}
		
        throw new CoreNotFoundException("Ccn device doesn't have equipment attached");
    }
    
    /**
     * Get the address of the device, formatted as (bus,elem).
     * The address is built if it is empty.
     * @return the address of the device.
     */
    public final String getAddress()
    {
		// Built once; for example bus 2 and element 15 give "(2,15)". bus and elem are assigned
		// only in the constructors, so the cached value stays correct.
		if (address.length() == 0) {
			StringBuffer sb = new StringBuffer(100);
			sb.append("(");
			sb.append(bus);
			sb.append(",");
			sb.append(elem);
			sb.append(")");
			address = sb.toString();
		}
		return address;
    }
 
    /**
     * Checks run in priority order: gateway, then router, then ethernet, then bus zero. A router
     * that is also ethernet gives ROUTER_ETHERNET, and a plain device on bus 0 gives
     * DEVICE_CCN_ON_BUS_ZERO.
     */
    private Type determineType(boolean isGateway, boolean isRouter, boolean isEthernet){
    	
    	if (isGateway) {
    		return Type.GATEWAY;
    	}
    	
    	if (isRouter) {
	    	if (isEthernet) {
	    		return Type.ROUTER_ETHERNET;
	    	}
	    	else {
	    		return Type.ROUTER_CCN;
	    	}
    	}

    	if (isEthernet){
    		return Type.DEVICE_ETHERNET;
    	}
    	
    	if (bus == 0){
    		return Type.DEVICE_CCN_ON_BUS_ZERO;
    	}
    	
    	return Type.DEVICE_CCN;
    }
    Type getType(){
    	
    	// Computed only while the type is unknown, using the flags from the last field read.
    	if (type == Type.UNKNOWN) {
    		type = determineType(isGateway, isRouterInField, isEthernetType);
    	}
		return type;
    }

    private DeviceState mapDeviceState(DiscoveredDevice bean)
    {
        short beanState = bean.getState();
        // HashMap.get returns null for a code that has no entry.
        DeviceState state = statesMap.get(beanState);
        return state;
    }

	public void doWork(CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate) throws CJException {
		// What happens depends on the current state object; this call adds nothing of its own.
		state.processDeviceState(this, context, ebDelegate);
	}

    /**
     * Applies the user's edits from the bean to the database device. Equipment is created when
     * none exists, comfort-controller handling is used when there are several, and otherwise the
     * first equipment is changed.
     */
    public void change(DiscoveredDevice bean, CoreDataSession session, DiscoveryObserver observer) throws CJException {
	    
    	CoreHWDevice device = findInDatabase(session);
	    // An existing model number is never overwritten here; only a missing one is set from the
	    // field value.
	    if (device.hasAttribute(CoreNode.MODEL_NUMBER) == false) {
	    	device.setAttribute(CoreNode.MODEL_NUMBER, modelInField);
		}
	    
		List eqs = device.getEquipment(false);
	    if (eqs.isEmpty()) { // no equipment exist
	    	createAndAttachEquipment(device);
	    }
	    else { 
			if (hasMultipleEquipment) {
				changeComfortController(bean, session, device, eqs);
			}
			else {
		    	CoreEquipmentNode eq = (CoreEquipmentNode)eqs.get(0);
		    	changeNormalDevice(bean, eq, observer);
			}
	    }
	}

    /**
     * Each change flag is applied on its own, so any mix of location, integrator, version and name
     * changes can go through in one call.
     */
    private void changeNormalDevice(DiscoveredDevice bean, CoreEquipmentNode eq, DiscoveryObserver observer) throws CJException {

    	if (bean.getHasLocChanged()) { // Location was changed
    		dbDelegate.changeGeoLocation(geoLocation, eq);
    	}
    	if (bean.getHasIntegratorChanged()) { // iVu Integrator was changed
    		dbDelegate.changeIntegrator(iVuIntegrator, eq);
    	}
    	if (bean.getHasEquDefChanged()) { // version mis-match
    		resolveVersionMismatch(eq, observer);
    	}
    	if (bean.getHasDisplayNameChanged()) { // equipment name has changed    			
    		eq.setDisplayName(eqDisplayName);
    	}
    }

    private void changeComfortController(DiscoveredDevice bean, CoreDataSession session, CoreHWDevice device, List eqs) throws CJException {
	    
    	// With several equipments, the equipment to rename is taken from the bean's equipment
    	// dbid, not from the cached eqDbid.
    	if (bean.getHasDisplayNameChanged()) { 
	    	Long myEqDbid = bean.getEquipmentDbid(); 
	    	CoreEquipmentNode eq = (CoreEquipmentNode)session.getNode((long)myEqDbid);
	    	eq.setDisplayName(eqDisplayName);
	    }
	    if (bean.getHasModelChanged()) { 
	    	resolveModelMismatch(device, eqs);
	    }
	}

    /**
     * Deletes every tool-locked equipment and then reads the device's equipment again. New
     * equipment is created only when none is left.
     */
    private void resolveModelMismatch(CoreHWDevice device, List eqs) throws CJException {

    	Iterator it = eqs.iterator();
    	while (it.hasNext()) {
    		CoreEquipmentNode eq = (CoreEquipmentNode)it.next();
    		if (eq.isToolLocked()) { // system defined equipment 
    			audit.addDetail("Deleted equipment " + eq.getDisplayPath() + " assigned to device " + getAddress());
    			eq.delete();
    		}
    	}
    	List<CoreEquipmentNode> myEqs = getEquipments(device.getSession());
    	if (myEqs.isEmpty()) {
    		// Copying new_eq_def first means the device passed to the delegate already carries the
    		// new control program name.
    		old_eq_def = new_eq_def;
    		createAndAttachEquipment(device);
    	}
	}

	/**
	 * Attaches the default view and the view list to the equipment.
	 * @param eq
	 * @throws CJException
	 */
	private void changeViews(CoreEquipmentNode eq) throws CJException {
		// The default view is appended to viewList, and the whole list is then sent to the
		// delegate.
		if (defaultView != null) {
			viewList.add(defaultView);
		}
		dbDelegate.changeViewsForEquipment(eq, viewList);
	}

	/**
	 * After the delegate creates the equipment, the cached equipment fields are refreshed from the
	 * new node; the integrator path is read only when the node is attached.
	 */
	public CoreEquipmentNode createAndAttachEquipment(CoreHWDevice device) throws CJException {
		
		CoreEquipmentNode eqNode = dbDelegate.createAndAttachEquipment(device, this);
		
		hasEquipment = true;
		isAutoDiscovered = eqNode.isAutoDiscovered();
		eqDbid = eqNode.getDbidObject();
        old_eq_def = eqNode.getDefinitionName();
        hasGenericEquipment = isControlProgramGeneric(eqNode);
        geoLocation = eqNode.getParent().getPath();
        eqDisplayName = eqNode.getDisplayName();
        if (eqNode.isAttached()) {
        	iVuIntegrator = eqNode.getCoreNodeAttribute(CoreNode.DEVICE).getPath();
        }
		return eqNode;
	}

	/**
	 * Clears the ids and cached names after the delegate deletes the device; resetting the type to
	 * UNKNOWN makes getType work it out again.
	 */
	public void deleteDevice(CoreDataSession session) throws CoreDatabaseException {
		dbDelegate.deleteExistingDevice(this, session);
		dbid = null;
		eqDbid = null;
		hasMultipleEquipment = false;
		hasGenericEquipment = false;
		deviceName = "";
		eqDisplayName = "";
		modelInDB = "";
		type = Type.UNKNOWN;
	}
	
	/**
	 * Equipment not attached to a control device is deleted alone. For a device that has several
	 * equipments, only the given equipment goes. A single equipment on a device that is not a
	 * router and is not the gateway node deletes the whole device; otherwise only the equipment is
	 * deleted.
	 */
	void delete(CoreEquipmentNode eq) throws CJException {

		if (eq.isAttachedToControlDevice() == false) {
			eq.delete();
			return;
		}

		// Loads the dbid and equipment flags when this device has not been looked up yet, because
		// the checks below depend on them.
		if (dbid == null) {
			findInDatabase(eq.getSession());
			getEquipments(eq.getSession());
		}

		if (hasMultipleEquipment) {
			eq.delete();
			eqDbid = null;
			return;
		}
		
		if (isRouterInDb == false) {
			CoreNode routerNode = CcnUtility.findCcnGateway(eq.getSession());
			if (!dbid.equals(routerNode.getDbidObject())) {
				deleteDevice(eq.getSession());
				return;
			}
		}
			
		eq.delete();
	}

	/**
	 * Builds one bean for each equipment link, so a device with no links gives an empty list. The
	 * device info is collected again for every link, giving each bean its own copy before the
	 * equipment data is added.
	 */
	public List populateFromDb(CoreCcnHWDevice devNode) throws CJException {
    

    	List<DiscoveredDevice> assignedDevices = new ArrayList<DiscoveredDevice>();
    	List links = devNode.getChildrenByType((short)71); // equipment link nodes
    	Iterator it = links.iterator();
    	while (it.hasNext()) {
			CoreNode linkNode = (CoreNode)it.next();
			DiscoveredDevice bean = beanDelegate.collectDeviceInfo(devNode);
			CoreEquipmentNode eqNode = (CoreEquipmentNode)linkNode.getCoreNodeAttribute(CoreNode.TARGET);
			bean = beanDelegate.collectEquipmentInfo(eqNode, bean);
			// A device marked for discovery gets the rescan-required state; every other device
			// gets the unknown state.
			if (devNode.isMarkedForDiscovery()) {
				bean.setState((short)DiscoveredDevice.RESCAN_REQUIRED);
			}
			else {
				bean.setState((short)DiscoveredDevice.UNKNOWN);
			}
			assignedDevices.add(bean);
		}

    	return assignedDevices;
    }

	BeanDelegate getBeanDelegate() {
		return beanDelegate;
	}

	void applyUserChanges(DiscoveredDevice bean, CvuDiscoveryContext context) throws CJException {
		state.applyUserChanges(this, bean, context);
	}

	void resolveVersionMismatch(CoreEquipmentNode eq, DiscoveryObserver observer) throws CJException {
		String oldDef = eq.getDefinitionName();
		// An empty new control program deletes the equipment. Otherwise the definition changes,
		// and the views are replaced only when no custom view is attached.
		if (new_eq_def.equals("")) { // no new control program: delete the equipment
			audit.addDetail("Deleted equipment " + eq.getDisplayPath());
		    eq.delete();
		    eqDbid = null;
		    }		
		else { // change control program 
		    eq.changeDefinition(new_eq_def, null, true);
		    if (containsCustomView(eq) == false) {
		    	changeViews(eq); 
		    }		    	
		    audit.addDetail("Changed equipment definition from " + oldDef + " to " + eq.getDefinitionName());
		    }
		// The user is told the address, the old definition and the definition the equipment now
		// reports; afterwards old_eq_def matches new_eq_def, so hasDifferentVersion returns false.
		observer.notifyUser("changed_control_program", new String[]{getAddress(), oldDef, eq.getDefinitionName()}, true);
		old_eq_def = new_eq_def;
		hasGenericEquipment = isControlProgramGeneric(eq);
	}

	/**
	 * Only the first attached view is checked; it counts as custom when its file exists and is not
	 * tools-locked. Without attached views the result is false.
	 */
	boolean containsCustomView(CoreEquipmentNode eq) {
		
		boolean isCustomView = false;
		ActionSetFileManager fileManager = new ActionSetFileManager(eq);
		List views = fileManager.getAttachedViews(ActionSetFileInfo.TYPE_VIEW);
		if (views.size() > 0) {
			ActionSetFileInfo viewFileInfo = (ActionSetFileInfo)views.get(0);
			isCustomView = viewFileInfo.getFile().exists() && !SystemFileIntrospector.isToolsLocked(viewFileInfo.getFile());
		}
		return isCustomView;
	}

	boolean isControlProgramGeneric(CoreEquipmentNode eq) {

		// Without a node, the check falls back to a substring test on the cached control program
		// name.
		if (eq == null) {
			return old_eq_def.contains("ccn_generic");
		}
		return eq.isGeneric();
		
	}


	/**
	 * Each value goes on its own line, and every line begins with CRLF, so the text starts with a
	 * line break.
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();
		appendLine(buf, "Device Name: ", deviceName);
		appendLine(buf, "Address: ", getAddress());
		appendLine(buf, "Dbid: ", dbid);
		appendLine(buf, "isRouterInDb: ", isRouterInDb);
		appendLine(buf, "isRouterInField: ", isRouterInField);
		appendLine(buf, "isGateway: ", isGateway);
		appendLine(buf, "isEthernetType: ", isEthernetType);
		appendLine(buf, "Current eq. def: ", old_eq_def);
		appendLine(buf, "New eq. def: ", new_eq_def);
		appendLine(buf, "Model In DB: ", modelInDB);
		appendLine(buf, "Model In Field: ", modelInField);
		appendLine(buf, "gateway IP: ", gatewayIP);
		appendLine(buf, "Eq. Dbid: ", eqDbid);
		appendLine(buf, "hasEquipment: ", hasEquipment);
		appendLine(buf, "hasGenericEquipment: ", hasGenericEquipment);
		appendLine(buf, "hasManyEquipments: ", hasMultipleEquipment);
		appendLine(buf, "GEO location: ", geoLocation);
		appendLine(buf, "Ivu-Integrator: ", iVuIntegrator);
		appendLine(buf, "State: ", state);

		return buf.toString();
	}
	private void appendLine(StringBuffer buf, String description, Object value) {
		buf.append("\r\n");
		buf.append(description);
		buf.append(value);
		
	}

	/**
	 * Until this is called, the properties are an empty immutable list.
	 */
	void setEBProperties(List props) {
		ebData.properties = props;		
	}
	List getEBProperties() {
		return ebData.properties;		
	}
	/**
	 * Holds the equipment-builder properties; it is an inner class, so each instance belongs to
	 * its device.
	 */
	class EquipmentBuilderData {
		
		private List properties = Collections.EMPTY_LIST;
	}

}
