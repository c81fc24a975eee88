/*
 * Ties equipment and driver nodes to a shared definition, keeping each node's differences as a
 * DeltaInfo of per-node attribute overrides and added subtrees. Binding, changing, reloading and
 * reverting a definition all run through resetChildren, setDefinitionHelper, updateOverrides and
 * the session's eqAndDeviceCache, then mark the affected nodes for download and refresh event
 * caches. Attachment to a device or control device is tracked three ways: link children on the
 * device, the DEVICE and CONTROL_DEVICE attributes, and the cached myDeviceCache reference.
 * Definition files are checked by recomputing a rolling hash into the shared signature field and
 * comparing it with the stored auto_version. Subclasses supply parstamps, adapters, microblock
 * sets and limits through abstract methods and no-op hooks.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.event.EventPointCache;
import com.callazo.green.core.gcp.GcpWalker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instances and definitions share this class, so most methods first test a category.
 * revertToDefinition rejects category 4194304 as a definition, assertIsEquipment requires 8192 and
 * assertIsDriver requires 1048576; the other masks are used as given.
 */
public abstract class CoreEquipmentNode extends WeakNode
{
    private static final CJTrace trace = new CJTrace(CoreEquipmentNode.class);

    public static final int PARAMETER_SYNC_GOOD = 0;
    public static final int PARAMETER_VERSION_MISMATCH = 1;
    public static final int PARAMETER_GFB_MISMATCH = 2;
    public static final int PARAMETER_SYNC_UNKNOWN = 3;

    /**
     * Holds the device that findMyDevice resolved. It is cleared whenever the DEVICE attribute
     * changes, on detachFromDevice and in deleteNode, and assignToDeviceHelper sets it directly.
     */
    private CoreNode myDeviceCache = null;
    /**
     * Set only by dontSetParstamp() and never cleared here; callers read it through
     * getDontSetParstamp().
     */
    protected boolean dontSetParstamp = false;

    protected CoreEquipmentNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Drops the cached device only when the DEVICE attribute changed, so the next findMyDevice
     * call resolves it again. Other changes leave the cache in place.
     */
    protected void handleChange(DirtyData dirtyData)
    {
        if(myDeviceCache == null)
            return;
        if(dirtyData.hasAttrChanged(DEVICE))
            myDeviceCache = null;
    }

    /**
     * Each of the three public finders passes a category mask to getAllInstances; -1 skips
     * filtering.
     */
    public static List<CoreEquipmentNode> getAllEquipmentInstances(CoreDataSession session)
    {
        return getAllInstances(session, 2105344);
    }

    public static List<CoreEquipmentNode> getAllDeviceInstances(CoreDataSession session)
    {
        return getAllInstances(session, 3145728);
    }

    public static List<CoreEquipmentNode> getAllEquipmentAndDeviceInstances(CoreDataSession session)
    {
        return getAllInstances(session, -1);
    }

    // a category of -1 returns all instances unfiltered
    private static synchronized List<CoreEquipmentNode> getAllInstances(CoreDataSession session, int category)
    {
        // The list comes from the session cache and is then filtered in place with
        // Iterator.remove, so it must be a list that supports removal.
        List<CoreEquipmentNode> allInstances = session.eqAndDeviceCache.getAllInstances();
        if (category != -1)
        {
            Iterator it = allInstances.iterator();
            while (it.hasNext())
            {
                CoreEquipmentNode instNode = (CoreEquipmentNode)it.next();
                if (!instNode.isInCategory(category))
                    it.remove();
            }
        }
        return allInstances;
    }

    public static List<CoreEquipmentNode> getAllEquipmentAndDeviceDefinitions(CoreDataSession session)
    {
        // The raw cast treats every child of the equipment definition base as a CoreEquipmentNode;
        // nothing here checks node types.
        return (List)EquipmentDefinitionBuilder.getEquipmentDefinitionBase(session).getChildren();
    }

    public static List<CoreEquipmentNode> getEquipmentInstances(CoreNode eqDefNode)
    {
        // The session cache is looked up by definition node, so the argument must be the
        // definition itself, not an instance.
        return eqDefNode.getSession().eqAndDeviceCache.getInstances(eqDefNode);
    }

    public boolean hasInstances()
    {
        return getSession().eqAndDeviceCache.hasInstances(this);
    }

    public void setRequiresChangeReason(boolean requiresChange)
    {
        // A false value clears the attribute instead of storing false; the getter's default of
        // false makes the two cases read the same.
        if (requiresChange)
            setBooleanAttribute(REQUIRES_CHANGE_REASON, true);
        else
            clearAttribute(REQUIRES_CHANGE_REASON);
    }

    public boolean getRequiresChangeReason()
    {
        return getBooleanAttribute(REQUIRES_CHANGE_REASON, false);
    }

    public boolean isModeled()
    {
        return isModeled(false);
    }

    public boolean isModeled(boolean checkEquipSignature)
    {
        // Nodes outside category 256 are never modeled, whatever their other categories.
        if(!isInCategory(256))
            return false;

        // For equipment the answer comes from the classification; any lookup or signature failure
        // is taken as "not modeled" rather than thrown.
        if (isInCategory(8192))
        {
            try {
                return getEquipmentClassification(checkEquipSignature) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED;
            }
            catch (CJException ex) {
                return false; // assume not
            }
        }

        // For category 3145728 the parent must be a device in category 4096, and the result is
        // that device's isModeledDevice().
        if (isInCategory(3145728))
        {
            CoreNode device = getParent();
            if(!device.isInCategory(4096))
                throw new CoreIntegrityException("Parent of driver is not a device");
            return ((CoreHWDevice)device).isModeledDevice();
        }

        // Nodes that match none of the categories above reach this throw.
        throw new UnsupportedOperationException("isModeled for driver definitions not supported");
    }

    public boolean isAttached()
    {
        return isInTree(TreeType.NET);
    }

    public boolean isAttachedToDevice()
    {
        return hasAttribute(DEVICE);
    }

    public boolean isAttachedToControlDevice()
    {
        return hasAttribute(CONTROL_DEVICE);
    }

    public boolean isToolLocked()
    {
        try
        {
            // A missing tool_locked node, or missing equipment_info, counts as not locked.
            return getEquipmentInfoNode("tool_locked").asBoolean().getValue(false);
        } catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    public boolean isAutoDiscovered()
    {
        // Only tool-locked equipment can be auto-discovered. It then also needs last-edited-by
        // equal to the fixed marker string; a missing node gives false.
        if (isToolLocked())
        {
            try
            {
                String lastEditedBy = getEquipmentInfoNode("last-edited-by").getValueString();
                return "CcnAutoDiscover".equals(lastEditedBy);
            } catch (CoreNotFoundException e)
            {
                return false;
            }
        }
        return false;
    }

    public CoreNode getEquipmentInfoNode(String item) throws CoreNotFoundException
    {
        // Info items live under equipment_info in the GCP definition, so any missing level throws
        // CoreNotFoundException.
        return getGCPDefinition().getChild("equipment_info").getChild(item);
    }

    public CoreNode getGCPDefinition() throws CoreNotFoundException
    {
        // Phantom nodes all share the GCP definition named "phantom" instead of the one named by
        // getDefinitionName().
        String gcpName = isPhantom() ? "phantom" : getDefinitionName();
        return EquipmentDefinitionBuilder.getGcpDefinitionBase(session).getChild(gcpName);
    }

    /**
     * canAttachToDriver calls this first, passing the equipment's own path, before it checks the
     * equipment count limit.
     */
    public abstract void validateAttachment(CoreEquipmentNode driverNode, String path) throws EquipmentValidationException;

    public abstract void updateAccess(MicroblockOrderHelper orderHelper);

    public abstract int areParametersInSync(CoreNode equipmentNode);

    /**
     * The parstamp methods are supplied by subclasses; dontSetParstamp records a flag that they
     * can read through getDontSetParstamp.
     */
    public abstract boolean isMyParStamp(CoreNode hwDevice);

    public abstract void setParStamp(BaseNode hwDevice);

    public abstract String getParStampValue();

    public abstract void setParStampValue(String parstamp);

    public static List getMicroblockAdapters(CoreNode mb) throws CoreIllegalOperationException
    {
        try {
            // Finds the equipment above the microblock and delegates to that equipment's
            // getAdapters. A microblock outside any equipment becomes a
            // CoreIllegalOperationException.
            return ((CoreEquipmentNode)mb.findMyEquipment()).getAdapters(mb);
        }
        catch(CoreNotFoundException ex) {
            throw new CoreIllegalOperationException(mb + " in not under an equipment", ex);
        }
     }

    protected abstract List getAdapters(CoreNode mb)  throws CoreIllegalOperationException;

    public abstract List getAllMicroblocks();

    public abstract Map getPointDisplayNames() throws CJException;

    public abstract Map getEnabledTrendDisplayNames() throws CJException;

    public abstract int getDriverMaxCps() throws CJException;

    public void canAttachToDriver(CoreEquipmentNode driverNode, int numEquips)
            throws EquipmentValidationException, CJException
    {
        // Type-specific validation runs first, so its exception wins over a limit failure.
        validateAttachment(driverNode, getPath());
        /**
         * check for attach limit
         */
        CoreHWDevice device = (CoreHWDevice)driverNode.findMyDevice();
        // The limit counts equipment already on the driver's device plus the ones being added.
        // Example: 3 attached, numEquips 2, max 4 gives 5 > 4, which throws.
        int curNumCps = device.getEquipment(false).size();
        int maxNumCps = driverNode.getDriverMaxCps();
        if (curNumCps + numEquips > maxNumCps)
        {
            String driverString = driverNode.getGCPDefinition().getReferenceName();
            String deviceLabel;
            // A device in category 524288 is labelled by its own display name, any other by its
            // definition's display name.
            if(device.isInCategory(524288))
                deviceLabel = device.getDisplayName();
            else
                deviceLabel = device.getCoreNodeAttribute(CoreNode.DEFINITION).getDisplayName();
            throw new EquipmentValidationException(ErrorNumber.DEVICE_MAX_CPS_EXCEEDED,
                    deviceLabel + " (" + driverString + ")" +
                    " allows only " + maxNumCps + " equipment(s)");
        }
    }

    public void canAttachToControlDriver(CoreEquipmentNode driverNode, int numEquips)
            throws EquipmentValidationException, CJException
    {
        // This check verifies the signature, because it uses the no-argument
        // getEquipmentClassification.
        EquipmentClassification cls = getEquipmentClassification();
        boolean ok = false;
        // Two pairings pass. Carrier equipment needs a driver in category 134217728. Modeled
        // equipment needs a driver in category 256 that itself reports isModeled(). Every other
        // classification is rejected.
        if(cls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER && driverNode.isInCategory(134217728)) ok = true;
        else if(cls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED
                && driverNode.isInCategory(256) && driverNode.isModeled()) ok = true;
        if(!ok) throw new EquipmentValidationException(ErrorNumber.CANNOT_ATTACHED_TO_MODELED,
                "Equipment failed to attach to this device");

        /**
         * check for attach limit
         */
        CoreHWDevice device = (CoreHWDevice)driverNode.findMyDevice();
        // Same count rule as canAttachToDriver, but the message always uses the device's own
        // display name.
        int curNumCps = device.getEquipment(false).size();
        int maxNumCps = driverNode.getDriverMaxCps();
        if (curNumCps + numEquips > maxNumCps)
            throw new EquipmentValidationException(ErrorNumber.DEVICE_MAX_CPS_EXCEEDED,
                    device.getDisplayName() + " (" + driverNode.getGCPDefinition().getReferenceName() + ")" +
                            " allows only " + maxNumCps + " equipment(s)");
    }

    protected String getDriverSupportMbString() throws CJException
    {
        // The category assertion and the signature check sit outside the try, so their exceptions
        // reach the caller unwrapped. Only lookup failures below are wrapped in a new CJException.
        assertIsDriver("Supported MBs is found on the driver node. ");
        checkDriverSignature();
        try
        {
            return getGCPDefinition().getChild("driver_info").getChild("limits").getChild("supported_mbs")
                    .getValueString();
        } catch (CJException e)
        {
            String msg = "Supported MB codes for " + toString() + " cannot be determined: " + e.getMessage();
            if (trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }

    }


    public String getEquipmentClassifications() throws CJException {
        // A bad signature still throws from here, but lookup and node-type problems below are
        // logged and turned into an empty string.
        checkDriverSignature();
        // Only these three node types read classifications from driver_info/limits; every other
        // type logs and returns "".
        if(getNodeType()== 603 || getNodeType()== 306 || getNodeType()== 253){
            try{
                CoreNode gcpDefNode = getGCPDefinition();
                CoreNode driver = gcpDefNode.getChild("driver_info");
                CoreNode driverLimits = driver.getChild("limits");
                return driverLimits.getChild("equipment_classifications").getValueString();
            }catch(CJException ex){
                String msg = "Equipment Classifications for "+toString()+" cannot be determined: "+ex.getMessage();
                if(trace.on) trace.error(msg, ex);
                getSession().logError(ErrorNumber.DRIVER_DEFINITION_ERROR, msg);
                return "";
            }
        }else{
            String msg = "Equipment Classifications are in the driver node. " +
                        toString()+" is not a driver node. ";
            if(trace.on) trace.error(msg);
            getSession().logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, msg);
            return "";
        }
    }

    public String getDriverClassifications() throws CJException {
        assertIsEquipment("Driver Classifications are in an equipment node.");
        // The signature check is outside the try, so a bad signature throws; a missing
        // driver_classifications item returns "" after tracing.
        checkSignature();
        try{
            return getEquipmentInfoNode("driver_classifications").getValueString();
        }catch(CJException e){
            String msg = "Driver Classifications for "+toString()+" cannot be determined: "+e.getMessage();
            if(trace.on) trace.error(msg, e);
            return "";
        }
    }

    public boolean hasDriverIntegrationLimit() throws CJException{
        // The assertion can throw, but any lookup failure inside the try just means no limit.
        assertIsDriver("Product Integration Limit is found on driver node");
        try{
            CoreNode gcpDefNode = getGCPDefinition();
            CoreNode driver = gcpDefNode.getChild("driver_info");
            CoreNode driverLimits = driver.getChild("limits");
            return driverLimits.hasChild("product_integration_limit");
        }catch(CJException e){
            return false;
        }
    }

    public DriverClassification getDriverClassification() throws CJException {
        assertIsDriver("Driver classification is found on the driver node. ");
        checkDriverSignature();
        try
        {
            // The enumerated value is mapped through DriverClassification.findConstant. A missing
            // node or an unknown value is rethrown with this node named in the message.
            int classification = ((CoreEnumeratedNode) getGCPDefinition().getChild("driver_info").
                    getChild("limits").
                    getChild("driver_classification")).getValue();
            return DriverClassification.findConstant(classification);
        }
        catch (CJException e)
        {
            String msg = "Driver Classification for " + toString() + " cannot be determined: " + e.getMessage();
            if (trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }
    }

    private void assertIsEquipment(String reason) throws CJException {
        // Shared guard for equipment-only accessors: traces and throws a CJException that names
        // the node and the caller's reason.
        if(!isInCategory(8192)){
            String msg = reason+" "+ toString()+" is not an equipment. ";
            if(trace.on) trace.error(msg);
            throw new CJException(msg);
        }
    }

    protected void assertIsDriver(String reason) throws CJException {
        // Counterpart of assertIsEquipment for driver-only accessors.
        if(!isInCategory(1048576)){
            String msg = reason+" "+ toString()+" is not a driver. ";
            if(trace.on) trace.error(msg);
            throw new CJException(msg);
        }
    }

    public EquipmentClassification getEquipmentClassification() throws CJException {
        return  getEquipmentClassification(true);
    }

    public EquipmentClassification getEquipmentClassification(boolean checkSignature) throws CJException {
        assertIsEquipment("Equipment Classification on an equipment node. ");

        // Phantoms report NORMAL before any signature check or info lookup, because they use the
        // shared "phantom" GCP definition.
        if (isPhantom()){
            return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
        }

        // When checkSignature is false, an edited or corrupted definition file is not detected
        // here.
        if (checkSignature)
            checkSignature();

        try
        {
            // The info node is cast to CoreEnumeratedNode, so it must be an enumerated node for
            // the lookup to work.
            int classification = ((CoreEnumeratedNode) getEquipmentInfoNode("equipment_classification")).getValue();
            return EquipmentClassification.findConstant(classification);
        }
        catch (CJException e)
        {
            String msg = "Equipment Classification for " + toString() + " cannot be determined: " + e.getMessage();
            if (trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }
    }

    public boolean controlsModeledDevice()
    {
        // Without a DEFINITION there is no info to read, so the answer is false.
        if (!hasAttribute(DEFINITION))
        {
            return false;
        }

        try
        {
            // The signature is not checked here. Non-equipment nodes fail the assertion inside,
            // which is logged as a fault and gives false.
            EquipmentClassification eqCls = getEquipmentClassification(false);
            return isPhantom() || (eqCls == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER);
        }
        catch (CJException e)
        {
            CJProduct.logFault(e.getMessage(), e);
            return false;
        }
    }

    public int getEquipmentAutoversion() throws CJException {
        // The signature is verified before the stored auto_version is read, so a mismatched file
        // throws instead of returning its value.
        checkSignature();
        try{
            return getEquipmentInfoNode("auto_version").asInteger().getValue();
        }catch(Exception e){
            String msg = "Equipment Autoversion for "+toString()+"cannot be determined: "+e.getMessage();
            if(trace.on) trace.error(msg, e);
            throw new CJException(msg+e.getMessage(), e);
        }
    }

    /**
     * Rolling hash shared by checkDriverSignature, checkEquipmentSignature and addToSignature.
     * Each check resets it to 0 before accumulating, so its value only means something right after
     * one of those checks.
     */
    private int signature;

    private void checkDriverSignature() throws EquipmentValidationException
    {
        // Nodes in category 524288 skip the driver signature check entirely.
        if (isInCategory(524288)) return;
        final int auto_version;

        CoreNode gcpDef;
        try{
            gcpDef = getGCPDefinition();
            // A missing auto_version only traces and returns, so a driver without one passes. An
            // unreadable value throws instead.
            auto_version = gcpDef.getChild("driver_info").getChild("auto_version").asInteger().getValue();
        }catch(CoreNotFoundException e){
            String msg = "Cannot determine \"auto_version\" for "+toString()+": ";
            if(trace.general) trace.info(msg+" Error="+e.getMessage());
            return;
        }catch(CJDataValueException e){
            String msg = "Error computing signature of the driver.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg, e);
            throw new EquipmentValidationException(msg+e.getMessage(), e);
        }

        try{
            // Hash order matters, because each step multiplies by 13: reference name, then
            // MIN_SERVER_REVISION, then the values under driver_info in sorted depth-first order.
            signature = 0;
            String refName = gcpDef.getReferenceName();
            // A leading "%" is dropped, so a definition whose reference name carries that prefix
            // hashes the same as one without it.
            if(refName.startsWith("%")) addToSignature(refName.substring(1));
            else addToSignature(refName);
            addToSignature(gcpDef.getAttribute(CoreNode.MIN_SERVER_REVISION));

            // Visits every node under driver_info. Each VALUE is hashed except auto_version's own,
            // since that node stores the expected result.
            TreeWalker myWalker = new TreeWalker()
            {
                protected void process(CoreNode node) throws CJException {
                    if(node.hasAttribute(CoreNode.VALUE) && !node.getReferenceName().equals("auto_version"))
                        addToSignature(node.getValueString());
                    walkChildrenList(node.getSortedChildren());
                }
            };
            // Any failure during hashing, including a null attribute passed to addToSignature,
            // surfaces as an EquipmentValidationException.
            myWalker.start(gcpDef.getChild("driver_info"));

        }catch(Exception e){
            String msg = "Error computing signature of the driver.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg, e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }


        // A mismatch throws unless the stored value is 0 and the product runs in developer mode,
        // where it is only printed.
        if(auto_version != signature){
            if(auto_version == 0 && CJProduct.isDeveloper())
                System.out.println("0 signature ignored in developer mode");
            else{
                String msg = "Signature of the driver is bad.  The file may have been edited or otherwise corrupted.";
                if(trace.on) trace.error(msg);
                throw new EquipmentValidationException(msg);
            }
        }
    }

    public void checkSignature() throws EquipmentValidationException
    {
        // Dispatches on category: equipment uses the microblock hash, drivers use the driver_info
        // hash, and category 524288 or anything else is not checked.
        if (isInCategory(524288)) return;
        if(isInCategory(8192))
            checkEquipmentSignature();
        else if(isInCategory(1048576))
            checkDriverSignature();
    }

    private void checkEquipmentSignature() throws EquipmentValidationException {
        // Phantoms have no signature of their own to check.
        if (isPhantom() || isInCategory(524288))
            return;
        
        final int auto_version;
        int c;
        try{
            // Unlike the driver check, a missing auto_version here is an error.
            auto_version = getEquipmentInfoNode("auto_version").asInteger().getValue();
            // c starts at -1, so the unsupported-classification message shows -1 when the
            // enumerated lookup itself failed before c was set.
            c = -1;
        }catch(CoreNotFoundException e){
            String msg = "Cannot determine \"auto_version\": ";
            if(trace.on) trace.error(msg, e);
            throw new EquipmentValidationException(msg + e.getMessage());
        }catch(CJDataValueException e){
            String msg = "Error computing signature of the equipment.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg, e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }


        try{
            c = ((CoreEnumeratedNode) getEquipmentInfoNode("equipment_classification")).getValue();
            EquipmentClassification classification = EquipmentClassification.findConstant(c);
            signature = 0;
            // Classifications in encodeAsNormalList all hash as "normal", so moving between them
            // leaves the signature unchanged.
            String encodeString = EquipmentClassification.encodeAsNormalList.contains(classification) ?
                                  "normal" : classification.toString();

            addToSignature(encodeString);
            // For each definition microblock, hashes the reference name and then the inputs and
            // xdata values when present, in walk order.
            GcpWalker.walkDefinitionMicroblocks(this, new GcpWalker.NodeCallback()
            {

                public void gcpNodeCallback(CoreNode node) throws CJException
                {
                    // The node named "program" contributes nothing to the hash.
                    if(node.getReferenceName().equals("program")) return;
                    addToSignature(node.getReferenceName());
                    if(node.hasChild("inputs")) addToSignature(node.getChild("inputs").getValueString());
                    if(node.hasChild("xdata")) addToSignature(node.getChild("xdata").getValueString());
                }
            });
        }catch(CJDataValueException dj){
            // An unknown classification number is reported separately from the other hashing
            // failures below.
            String msg = "Unsupported equipment classification "+c+" found in equipment.";
            if(trace.on) trace.error(msg, dj);
            throw new EquipmentValidationException(msg+dj.getMessage(), dj);
        }catch(Exception e){
            String msg = "Error computing signature of the equipment.  The file may have been edited or otherwise corrupted.";
            if(trace.on) trace.error(msg, e);
            throw new EquipmentValidationException(msg + e.getMessage(), e);
        }

        // Same comparison and developer-mode exception as in checkDriverSignature.
        if(auto_version != signature){
            if(auto_version == 0 && CJProduct.isDeveloper())
                System.out.println("0 signature ignored in developer mode");
            else{
                String msg = "Signature of the equipment is bad.  The file may have been edited or otherwise corrupted.";
                if(trace.on) trace.error(msg);
                throw new EquipmentValidationException(msg);
            }
        }
    }

    private void addToSignature(String s){
        // Empty strings add nothing, so a missing optional value and an empty one hash alike.
        if(s.length() == 0) return;
        // Lowercasing makes the hash case-insensitive: "AHU" and "ahu" give the same signature.
        s = s.toLowerCase();
        for(int i=0; i<s.length(); i++){
            // Each character folds in as signature*13 + code, wrapping on int overflow. Example
            // from 0 with "ab": 0*13+97 = 97, then 97*13+98 = 1359.
            signature = (signature * 13) + s.charAt(i);
        }
    }

    public void setAttribute(NodeAttribute attr, String value)
            throws CJDataValueException
    {
        super.setAttribute(attr, value);
        // getCategories depends on PHANTOM and on tree membership, so a change to either can alter
        // this node's categories. The parent's summary of its children's categories is then
        // refreshed.
        if (attr == TREES || attr == PHANTOM)
            ((BaseNode)getParent()).refreshChildrenCats();
    }
    /**
     * This method immediately assigns an equipment instance to the specified definition.  A definition is able
     * to back-fill any missing properties that the instance may lack (e.g. display names, point termination
     * strings, and the like).  This method will likely follow up with working
     * on the delta info so clients are advised to subsequently do a save() on the document, which
     * will cause this information to be committed.
     * @throws CJException if the instance is already assigned to a definition
     */
    public void setDefinition(String eqDefName) throws CJException
    {
        // Only a node without a definition can take one; reassignment goes through
        // changeDefinition.
        if (hasAttribute(DEFINITION))
            throw new CJException("Equipment already has a definition");
        BaseNode newDef;
        try
        {
            // An existing definition is reused only if validateDefinitionType accepts it for this
            // node type. If none is found, one is built with phantom creation allowed.
            newDef = EquipmentDefinitionBuilder.findEquipmentDefinition(eqDefName, session);
            // make sure the definition being attached is of the correct type
            EquipmentDefinitionBuilder.validateDefinitionType(newDef, getNodeType(), true);
        }
        catch (CoreNotFoundException e)
        {
            // create a new definition
            newDef = buildDefinition(eqDefName, eqDefName, false, true, CJProduct.getServerRevision());
        }

        /*
         * Make a delta with no overrides, then set node to point at that delta.
         */
        setDeltaInfo(new DeltaInfo(), newDef);
        // The empty DeltaInfo is installed first, so the helper merges definition data onto a node
        // with no overrides.
        setDefinitionHelper(newDef);

        // For category 3145728, the device then makes the object ids of this node unique among its
        // contents.
        if (isInCategory(3145728))
        {
            CoreHWDevice hwDevice = (CoreHWDevice)findMyDevice();
            hwDevice.makeUniqueObjectIds(this);
        }
    }

    // This method forces the session to get fresh deltas/children of this node (discarding any loaded
    // and dirty stuff).  Must be called before setting the delta info on a node.
    // If the node was previously loaded, the current dirty info on the node will be marked
    // to reflect the fact that children have changed (with a dirty data entry tagged with the given attribute).
    private void resetChildren(NodeAttribute reasonAttr)
    {
        session.resetDeltaMasterChildren(getDbid());
        session.modifyCoreNode(this, CoreNode.CHILD);
        session.addToDirtyDataList(this, reasonAttr, false);
        setFlag(HAS_CHILDREN, true);
        setHasAllChildren(false);
        // Dropping the loaded children forces the next access to reload them, together with the
        // fresh deltas.
        children = null;
    }

    private void setDefinitionHelper(CoreNode eqDefNode)
    {
        try
        {
            // Cache removal has to happen while DEFINITION still names the old definition; setting
            // the attribute first would leave a stale cache entry.
            if (hasAttribute(DEFINITION))
            {
                CoreNode oldDefNode = getCoreNodeAttribute(DEFINITION);
                session.eqAndDeviceCache.removeFromCache(this, oldDefNode);
            }
        }
        catch (CoreNotFoundException e)
        {
            // should never happen but this is not a fatal condition so just log it.
            CJProduct.logFault(e.getMessage(), e);
        }

        // Identity, placement and tree attributes of this node are excluded from the merge, so
        // only definition-supplied data is copied onto it.
        final NodeAttribute[] skipRootAttrs =  NodeAttribute.expandListByExtensions(new NodeAttribute[]
            {NODE_TYPE, DISPLAY_NAME, VALUE, SORT, REFERENCE_NAME, INSTANCE_NUMBER, TREES, DEFINITION, NEXT_BLOB_DBID, HAS_SECURITY, HAS_SCHEDULE, ALT_ICON});
        mergeNodeData(this, null, eqDefNode, skipRootAttrs, null);
        setCoreNodeAttribute(DEFINITION, eqDefNode);

        // Registering with the new definition keeps getEquipmentInstances and hasInstances
        // consistent with DEFINITION.
        session.eqAndDeviceCache.addToCache(this, eqDefNode);        
        setIntAttribute(CHILDREN_CATS, eqDefNode.getChildrenCats());

        // Each rebinding marks a version mismatch, whether or not the definition content actually
        // changed.
        setBooleanAttribute(VERSION_MISMATCH, true);
    }

    /**
     * This method reassigns this equipment instance to the given definition.
     * This method will likely follow up with working
     * on the delta info so clients are advised to subsequently do a save() on the document, which
     * will cause this information to be committed.
     * @throws CJException if the equipment does not have a definition
     * @param newDefName name of the new definition
     * @param mergeRules the merge rules to apply to this operation.  may be null if no rules need to be applied
     * @param cleanupOldDefinition if set to true, the old definition will be deleted if no other equipment are assigned
     * to it.
     */
    public void changeDefinition(String newDefName, AttributeMergeRule mergeRules, boolean cleanupOldDefinition) throws CJException
    {
        // An unbound node must use setDefinition instead.
        if(!hasAttribute(DEFINITION))
            throw new CJException("Equipment does not have a definition");
        // The helper runs on the old definition node, so inside it "this" is the old definition
        // and supplies the node type and the comparison base.
        CoreEquipmentNode oldDef = (CoreEquipmentNode)getCoreNodeAttribute(DEFINITION);
        oldDef.changeDefinitionHelper(Collections.singletonList(this), newDefName, mergeRules);
        // Cleanup happens only after the instance has been moved, so the old definition is no
        // longer referenced by it.
        if (cleanupOldDefinition)
            EquipmentDefinitionBuilder.removeDefinitionIfUnused(oldDef);
    }

    /**
     * This method reassigns a group of equipment instances to the a given definition.  The "this" instance
     * is used to determine which equipment instances to re-assign.
     * This method will likely follow up with working
     * on the delta info so clients are advised to subsequently do a save() on the document, which
     * will cause this information to be committed.
     * @param newDefName name of the new definition
     * @param mergeRules the merge rules to apply to this operation.  may be null if no rules need to be applied
     */
    public void changeDefinitionForAll(String newDefName, AttributeMergeRule mergeRules) throws CJException
    {
        // allows either an instance or a definition to be passed to this method for maximum flexibility.
        CoreEquipmentNode oldDef = (CoreEquipmentNode)(isInCategory(4194304) ? this : getCoreNodeAttribute(DEFINITION));
        // Every instance of the old definition is moved, then the old definition is removed
        // without checking for remaining users.
        oldDef.changeDefinitionHelper(CoreEquipmentNode.getEquipmentInstances(oldDef), newDefName, mergeRules);
        EquipmentDefinitionBuilder.removeDefinition(oldDef);
    }

    private void changeDefinitionHelper(List eqInstances, String newDefName, AttributeMergeRule mergeRules) throws CJException
    {
        // the instance node will be locked by client.  here we lock the rest of the nodes
        try
        {
            // Locking all instances up front means a failure leaves none of them half-changed; the
            // lock exception is rethrown with a clearer message.
            EquipmentDefinitionBuilder.lockAllEquipmentInstances(eqInstances);
        }
        catch (CoreNodeLockedException e)
        {
            throw new CoreNodeLockedException("Cannot remake control program because one or more instances are currently being changed.", e);
        }

        CoreEquipmentNode newDef;
        try
        {
            newDef = EquipmentDefinitionBuilder.findEquipmentDefinition(newDefName, session);
            // make sure the definition being attached to is of the correct type
            EquipmentDefinitionBuilder.validateDefinitionType(newDef, getNodeType(), false);
        }
        catch (CoreNotFoundException e)
        {
            newDef = (CoreEquipmentNode)buildDefinition(newDefName, newDefName, false, false, CJProduct.getServerRevision());
        }

        // Drivers never trigger reclassification. For equipment, the classification must match and
        // the new definition must add no microblock paths.
        boolean sameClassification = isInCategory(1048576) ||
                (areSameClassification(this, newDef) && hasNoNewMicroblocks(this, newDef));
        // Computed once, because all instances move to the same newDef.
        boolean sameVersion = areDefinitionsSameVersion(this, newDef);

        Iterator it = eqInstances.iterator();
        while (it.hasNext())
        {
            CoreEquipmentNode eqInst = (CoreEquipmentNode)it.next();
            // Children must be reset before the new definition and delta are applied, as
            // resetChildren requires.
            eqInst.resetChildren(CoreNode.EQUIP_CHANGEDEF);
            eqInst.setDefinitionHelper(newDef);
            eqInst.updateOverrides(newDef, this, mergeRules);
            // Only attached instances are marked for download, renamed and checked against their
            // driver. Unattached ones just get the new definition and overrides.
            if (eqInst.isAttached())
            {
                eqInst.markEquipmentForDownload(sameVersion);
                eqInst.fixupObjectNames();
                EventPointCache.refreshCacheOnCommit("equipment_reset", eqInst);

                // check for reclassification
                if (!sameClassification)
                    checkReclassification(eqInst);
            }
            // Runs for attached and unattached instances alike.
            refreshControlDeviceInfo(eqInst);
        }

        // all instances share the definitions, so check the object IDs once here
        if (EquipmentDefinitionBuilder.definitionsDifferInObjectIds(newDef, this))
             EquipmentDefinitionBuilder.updateObjectIDsForEquipments(eqInstances);

        // Registered once per session, after all instances have been changed.
        Core.ensureResetCacheOnCommitHandler(session);
    }

    private void refreshControlDeviceInfo(CoreEquipmentNode eqInst)
    {
        // Hands the current control device to the subclass hook without requesting a download; the
        // base hook does nothing.
        if (eqInst.isAttachedToControlDevice())
        {
            try
            {
                CoreHWDevice device = (CoreHWDevice)eqInst.findMyControlDevice();
                eqInst.controlLinkChanged(device, false);
            }
            catch (CoreNotFoundException e){
                CJProduct.logFault("Couldn't find expected control device for " + eqInst, e);
            }
        }
    }
    
    private static void checkReclassification(CoreEquipmentNode eqInst) throws CJException
    {
        final CoreEquipmentNode driver;
        try
        {
            // An instance with no device or no driver is skipped.
            driver = ((CoreHWDevice)eqInst.findMyDevice()).getDriver();
        }
        catch (CoreNotFoundException e)
        {
            // not attached or no driver
            return;
        }

        try
        {
            // Passing 0 re-validates the current attachment without adding any equipment, so only
            // type checks or an existing overload can fail.
            eqInst.canAttachToDriver(driver, 0);
        }
        catch (EquipmentValidationException e)
        {
            e.addInfo("Classification has changed for equipment \"" + eqInst.getDisplayName() +
                    "\" and can no longer be attached to device \"" + driver.getParent().getDisplayName() + "\".");
            // Validation failures are logged with extra context and do not stop the caller. Other
            // CJExceptions propagate.
            eqInst.getSession().logError(ErrorNumber.EQUIPMENT_VALIDATION_ERROR, e.getMessage());
        }
        catch (CJException e)
        {
            /* validation problems isolated to this equip are logged above;
               any other types of exception we will simply pass to the caller up the chain
             */
            throw e;
        }
    }

    private BaseNode buildDefinition(String realDefName, String logicalDefName, boolean reuseExistingGcp,
                                     boolean createPhantom, int serverRevisionOfFixups) throws CJException
    {
        // Audit notifications are off while the new definition is built and are restored in
        // finally, even when loading throws.
        boolean auditWasEnabled = session.isAuditEnabled();
        session.setAuditEnabled(false);     // no audit notification since this is a new node
        try
        {
            EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(session);
            CoreNode eqDefNode;
            // Reuse rebuilds from the existing GCP; otherwise the definition is loaded from its
            // file.
            if (reuseExistingGcp)
                eqDefNode = edb.recreateEquipmentDefinition(realDefName, logicalDefName, serverRevisionOfFixups);
            else
            {
                try
                {
                    eqDefNode = edb.loadEquipmentDefinition(getNodeType(), realDefName, logicalDefName, serverRevisionOfFixups);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file becomes a phantom definition only when phantom creation is
                    // allowed and the node type is 207; any other case rethrows as CJException.
                    if (createPhantom && getNodeType() == 207)
                        eqDefNode = edb.makePhantomDefinition(realDefName);
                    else
                        throw new CJException(e.getMessage(), e);
                }
            }

            return (BaseNode)eqDefNode;
        }
        finally
        {
            session.setAuditEnabled(auditWasEnabled);
        }
    }

    public void revertToDefinition()
    {
        // Preconditions: an instance (not a definition) that already has a DEFINITION.
        if (!hasAttribute(DEFINITION))
            throw new CJRuntimeException("Equipment does not have a definition");

        if (isInCategory(4194304))
            throw new CJRuntimeException("Must revert instance and not definition");

        // Everything read before resetChildren comes from the root session or is captured here:
        // the program number always, and the device number for drivers, so both can be reapplied
        // afterwards.
        final CoreNode rootSessionDef;
        CoreNode myDevice = null;
        int deviceNumber = 0; 
        final CoreNode rootSessionEqNode;
        final int saveProgramNumber;
        try
        {
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            rootSessionDef = CoreDataSession.getRootSession().getCorrespondingCoreNode(defNode);
            rootSessionEqNode = CoreDataSession.getRootSession().getCorrespondingCoreNode(this);
            saveProgramNumber = getProgramNumber();
            // Only drivers record a device, so myDevice stays null for equipment and the device
            // number is not restored for them.
            if (isInCategory(1048576)) {
                myDevice = findMyDevice();
                deviceNumber = ((CoreHWDevice)myDevice).getDeviceNumber();
            }            
        }
        catch (CoreNotFoundException e)
        {
            String msg = "Cannot revert to definition - ";
            CJProduct.logFault("Cannot revert to definition - ", e);
            getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
            return;
        }

        // Preserve the blob ~action.
        // Set of unique parts (unique to the parent!) of the delta-block-parents 
        final TLongHashSet deltaBlobParentsToKeep = new TLongHashSet();
        // The ~actions subtree is kept. A definition without ~actions is logged and reverting
        // continues with nothing kept.
        try {
            // Preserve the delta-blob under ~actions
            final long unique = CoreDbid.getUniquePartOfComputedDbid(rootSessionDef.getChild("~actions").getDbid());
            deltaBlobParentsToKeep.add(unique);
        } catch(CoreNotFoundException e) {
            CJProduct.logFault("Encountered exception :", e);
        }
        
        // The root session's delta info is edited directly, so its children must be loaded first.
        rootSessionEqNode.getSession().loadChildren(rootSessionEqNode);
        DeltaInfo deltaInfo = ((BaseNode)rootSessionEqNode).getDeltaInfo();
        // Clearing the overrides map drops every attribute override of this instance.
        deltaInfo.getOverridesMap().clear();
        // The reset must follow the override clearing, so the reloaded children see the cleared
        // delta.
        resetChildren(CoreNode.EQUIP_REVERTDEF);
        /**
         * Walk thru delta tree and delete all sub trees added that do not delta blob children under the
         * corresponding nodes in the original definition tree.
         */
        final TLongObjectIterator it = deltaInfo.getSubtreesMap().iterator();
        // Walk thru all subtree deltas
        while(it.hasNext()) {
            // Trove iterators need advance() before key() can be read.
            it.advance();
            final long dbid = it.key();
            if(deltaBlobParentsToKeep.contains(dbid)) {
                continue;   // Skip the ~actions
            }
            
            else if(dbid == 0) {
                // dbid 0 signals that deltas for the delta-master are affected
                // This code only expects deltas on the delta master; in particular
                // it also does not check that delta-blob-children don't have
                // block-children.
                final List subTrees = deltaInfo.getSubtrees(dbid);
                final Iterator it2 = subTrees.iterator();
                while(it2.hasNext()) {
                    final CoreNode subTreeRoot = (CoreNode)it2.next();
                    // Entries keyed 0 are kept. Each of their subtree roots must have a reference
                    // name starting with "~", otherwise UnsupportedOperationException is thrown.
                    if(!subTreeRoot.getReferenceName().startsWith("~")) {
                        throw new UnsupportedOperationException("Child with reference name starting with ~ ("
                                                               + subTreeRoot.getReferenceName()
                                                               + ") found under non delta master.");
                    }
                }
                continue;   // Skip this delta
            } else {
                // The key is only the unique part, so it is joined with the definition root's dbid
                // to find the parent node in the definition.
                final long defDbid = CoreDbid.getComputedDbidFromParts(dbid, rootSessionDef.getDbid());
                final CoreNode defTreeParent = rootSessionEqNode.getSession().getExpectedNode(new Long(defDbid).longValue());
                // Subtrees under ordinary definition nodes are removed from the map; a parent
                // whose name starts with "~" throws instead.
                if(!defTreeParent.getReferenceName().startsWith("~")) {
                    // Must not be delta-blob-child; delete this delta
                    // Without a predecessor the sub tree cannot be moved in children since the delta info
                    // does not contain the order
                    it.remove();
                } else {
                    throw new UnsupportedOperationException("Unexpected delta-blob under node starting with ~ ("
                                                               + defTreeParent.getReferenceName()
                                                               + ").");
                }
            }
        }

        // Restore the definition's icon.
        try
        {
            // The icon is copied from the definition; a failure is logged as a fault and reverting
            // continues.
            setAttribute(ALT_ICON, rootSessionDef.getAttribute(ALT_ICON));
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Failed to revert equipment icon :", e);
        }

        boolean wasAuditEnabled = session.isAuditEnabled();
        // Audit stays off for all follow-up changes and is turned back on in finally only if it
        // had been on.
        session.setAuditEnabled(false);     // no audit notification
        try
        {
            if (isAttached())
            {
                // Forcing the saved number with sameVer true reapplies it after the reset and
                // marks parameters for download; for drivers only the download marking happens.
                setProgramNumber(saveProgramNumber, true, true);
                updateObjectIDs();
                EventPointCache.refreshCacheOnCommit("equipment_reset", this);
            }

            try
            {
                RuleManager.applySourceRulesForEquipment(this);
            }
            catch (CJException e)
            {
                getSession().logError(ErrorNumber.DATABASE_OPERATION_FAILED, "Cannot apply source tree rules for " +
                        toString() + " - ", e);
            }

            // The device number saved earlier is restored only for drivers.
            if(myDevice != null)
                ((CoreHWDevice)myDevice).setDeviceNumber(deviceNumber, true);
             
            try
            {
                updateManagedParameters();
            }
            catch (CJException e)
            {
                getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, "Cannot update managed parameters " +
                        toString() + " - ", e);
            }
        }
        finally
        {
            if(wasAuditEnabled)
                session.setAuditEnabled(true);
        }
    }

    private void updateManagedParameters()
            throws CoreNotFoundException, CoreExpressionException
    {
        // Only nodes in category 1048832 whose device is a group cache act here.
        if (isInCategory(1048832))
        {
            CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice)findMyDevice();
            if (myDevice.isGroupCache())
            {
                myDevice.setCacheAllNetworksParameter(true);    // this will update all network equipment on this device
            }
        }
    }

    public int getCategories()
    {
        // Starts from the node type's categories and clears bits 0x10 and 0x20 when the node is
        // phantom or not in the NET tree. Example: 0x3F becomes 0x0F.
        int rval = NodeType.getCategories(getNodeType());
        if (isPhantom() || !isAttached())
            rval &= ~0x30;
        return rval;
    }

    /**
     * This method reloads the control program (from disk) for the equipment.  The merge rules
     * are applied to the new image.
     */
    public void reloadDefinition(AttributeMergeRule mergeRules)
            throws CoreNodeLockedException, EquipmentValidationException, CoreDatabaseException, CJException
    {
        // Reloading builds from disk files, applies the merge rules, and goes through the
        // download, renaming and control-device steps.
        remakeDefinition(mergeRules, false, CJProduct.getServerRevision());
    }

    /**
     * This method makes a new definition clone of the current definition.  Useful when they are modified in a project.
     */
    public void rebuildDefinition() throws CJException
    {
        // Rebuilding reuses existing GCPs with no merge rules, which skips the download marking,
        // name fixups, control-device refresh and object-id updates in remakeDefinition.
        remakeDefinition(null, true, CJProduct.getServerRevision());
    }

    /**
     * Rebuild the definition for use with a non-current server revision.
     */
    public void rebuildDefinition(int serverRevisionOfFixups) throws CJException
    {
        // Same as rebuildDefinition(), but fixups use the given server revision instead of the
        // current one.
        remakeDefinition(null, true, serverRevisionOfFixups);
    }

    private void remakeDefinition(AttributeMergeRule mergeRules, boolean reuseExistingGcps, int serverRevisionOfFixups)
            throws CoreNodeLockedException, EquipmentValidationException, CoreDatabaseException, CJException
    {
        // Works from either an instance or its definition, and always acts on every instance of
        // that definition.
        final CoreEquipmentNode oldDef = (CoreEquipmentNode)(isInCategory(4194304) ? this : getCoreNodeAttribute(DEFINITION));

        // make sure we can lock them all and no other client has locked them.  lock them so they can't be changed
        // while updating their definitions.
        final List eqList;
        try
        {
            // The instance list is read-only here; it is locked as a whole before anything
            // changes.
            eqList = Collections.unmodifiableList(getEquipmentInstances(oldDef));
            EquipmentDefinitionBuilder.lockAllEquipmentInstances(eqList);
        }
        catch (CoreNodeLockedException e)
        {
            throw new CoreNodeLockedException("Cannot remake control program because one or more instances are currently being changed.", e);
        }

        // build new definition
        final CoreEquipmentNode newDef = (CoreEquipmentNode)buildDefinition(
                oldDef.getReferenceName(), "%" + oldDef.getReferenceName(), reuseExistingGcps, false, serverRevisionOfFixups);
        // if they don't have the same classifications or they have new MBs, file a notice after changes are committed

        final boolean sameClassification = areSameClassification(oldDef, newDef) && hasNoNewMicroblocks(this, newDef);
        // newDef was built with the old name as its real name and a "%"-prefixed logical name.
        // Both comparisons are against oldDef and are computed once for all instances.
        final boolean sameVersion = areDefinitionsSameVersion(oldDef, newDef);

        boolean wasAuditEnabled = session.isAuditEnabled();
        // Audit stays off for the whole per-instance update and the final definition swap, and is
        // restored in finally.
        session.setAuditEnabled(false);     // no audit notification

        try
        {
            // update the definitions for each instance
            Iterator it = eqList.iterator();
            while (it.hasNext())
            {
                CoreEquipmentNode eqInst = (CoreEquipmentNode)it.next();
                // Each instance is reset and rebound before its overrides are carried over, the
                // same order used by changeDefinitionHelper.
                eqInst.resetChildren(CoreNode.EQUIP_RELOADDEF);
                eqInst.setDefinitionHelper(newDef);
                eqInst.updateOverrides(newDef, oldDef, mergeRules);
                // Only a disk reload marks downloads: memory as well when the versions differ,
                // parameters always.
                if (!reuseExistingGcps) eqInst.markEquipmentForDownload(sameVersion);
                if (!reuseExistingGcps && eqInst.isAttached())
                    eqInst.fixupObjectNames();

                // Event-cache refresh and the reclassification check apply to attached instances
                // in both modes.
                if (eqInst.isAttached())
                {
                    EventPointCache.refreshCacheOnCommit("equipment_reset", eqInst);

                    // check for reclassification
                    if (!sameClassification)
                        checkReclassification(eqInst);
                }
                if (!reuseExistingGcps)
                    refreshControlDeviceInfo(eqInst);
            }

            // Object-id renumbering runs once for all instances, and only on a disk reload where
            // the ids differ.
            if (!reuseExistingGcps && EquipmentDefinitionBuilder.definitionsDifferInObjectIds(newDef, oldDef))
                 EquipmentDefinitionBuilder.updateObjectIDsForEquipments(eqList);

            Core.ensureResetCacheOnCommitHandler(session);

            // update any gcps and gfbs
            oldDef.delete();
            // The old definition is deleted only after every instance has been moved off it;
            // updateDefinitionForEquipment then gets its reference name.
            EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(session);
            edb.updateDefinitionForEquipment(eqList, newDef, oldDef.getReferenceName());
        }
        finally
        {
            session.setAuditEnabled(wasAuditEnabled);
        }
    }
    private boolean areSameClassification(CoreEquipmentNode oldDef, CoreEquipmentNode newDef) throws CJException
    {
        // Drivers are treated as always matching, so a driver definition swap never triggers
        // reclassification.
        if (oldDef.isInCategory(1048576))
            return true;    // drivers have no equipment classification

        EquipmentClassification oldClassification = oldDef.getEquipmentClassification(false);
        EquipmentClassification newClassification = newDef.getEquipmentClassification(false);
        // Both classifications are read without a signature check, so a definition that fails its
        // check can still be compared.
        return oldClassification == newClassification;
    }

    private boolean hasNoNewMicroblocks(CoreEquipmentNode oldDef, CoreEquipmentNode newDef)
    {
        Set oldTypes = oldDef.getMicroblockPathSet();
        Set newTypes = newDef.getMicroblockPathSet();
        // True when the new set is a subset of the old. Example: old {a,b}, new {a} gives true;
        // new {a,c} gives false. With the base empty set, both are empty and the result is true.
        return oldTypes.containsAll(newTypes);
    }

    protected Set getMicroblockPathSet()
    {
        // Returns an empty set unless a subclass overrides it.
        return Collections.EMPTY_SET;
    }

    private void updateOverrides(CoreNode newDef, CoreNode oldDef, AttributeMergeRule mergeRules) throws CJException
    {
        // A new node with no delta has nothing to carry over.
        if (getNewlyCreated() && getDeltaInfo() == null)
            return; // building new equipment - no overrides so nothing to do.

        // "mark" this node and everything under it has having changed members
        session.modifyCoreNode(this, CoreNode.CHILD);

        // Old nodes are taken from the root session so their saved data is read. Newly created
        // ones exist only in this session and are used as they are.
        CoreDataSession rootSession = CoreDataSession.getRootSession();

        // compute the new "correspondingCoreNode" versions of the old nodes that work in this project.
        CoreNode workingOldDef = oldDef.getNewlyCreated() ? oldDef :
                rootSession.getCorrespondingCoreNode(oldDef);
        // The same rule applies to the instance whose delta is being read.
        CoreNode workingEqNode = getNewlyCreated() ? this :
                rootSession.getCorrespondingCoreNode(this);
        // load all of the children from session to source.
        workingOldDef.getSession().loadChildren(workingOldDef);
        // Both trees must be fully loaded, because the helpers walk them and resolve dbids inside
        // them.
        workingEqNode.getSession().loadChildren(workingEqNode);

        // get the corresponding delta info from the root session so we don't modify it
        DeltaInfo oldDeltaInfo = ((BaseNode)workingEqNode).getDeltaInfo();
        DeltaInfo newDeltaInfo;
        // With no merge rules, every still-valid override is carried over. With rules, only the
        // attributes the rules keep are re-encoded.
        if (mergeRules == null)
            newDeltaInfo = updateOverridesForRealHelper(workingOldDef, newDef, oldDeltaInfo);
        else
            newDeltaInfo = updateOverridesForPhantomHelper(mergeRules, workingOldDef, newDef, oldDeltaInfo);

        // The new delta is installed against the new definition, which re-applies it to this node.
        setDeltaInfo(newDeltaInfo, (BaseNode)newDef);
    }

    private DeltaInfo updateOverridesForPhantomHelper(final AttributeMergeRule mergeRules,
                                                      final CoreNode rootSessionOldDef, final CoreNode rootSessionNewDef,
                                                      DeltaInfo oldDeltaInfo)
            throws TreeWalkerException, CoreNotFoundException
    {
        // Display names are encoded together with their extension attributes; point terminations
        // are encoded as VALUE alone.
        final NodeAttribute[] dispNameAttrs = NodeAttribute.expandListByExtensions(new NodeAttribute[]{DISPLAY_NAME});
        final NodeAttribute[] valueAttr = new NodeAttribute[]{VALUE};
        final DeltaInfo newDeltaInfo = new DeltaInfo();

        // walk the old tree looking for changes to display names or PTS's
        TreeWalker walker = new TreeWalker()
        {
            protected void process(CoreNode oldDefChild) throws Exception
            {
                // When the rules keep both for a node, keeping the display name takes precedence.
                NodeAttribute[] encodeAttrs = null;

                // encode display names for certain points
                if (mergeRules.shouldKeepDisplayName(oldDefChild))
                    encodeAttrs = dispNameAttrs;
                else if (mergeRules.shouldKeepPointTerminations(oldDefChild))
                    encodeAttrs = valueAttr;

                // if attributes to encode were found
                if (encodeAttrs != null)
                {
                    // for nodes we want to potentially replace
                    // find its corresponding node in the new definition
                    CoreNode newDefChild = findNewDefChild(oldDefChild, rootSessionOldDef, rootSessionNewDef);
                    // Nodes with no matching counterpart in the new definition lose their kept
                    // attributes.
                    if (newDefChild != null)
                    {
                        // we need to encode the user's view so updated the display name with the overrides
                        DbNodeData tmp = (DbNodeData)oldDefChild.getDbNodeData().clone();
                        // The encoded value is the user's view: definition data with the
                        // instance's old override applied, not the raw override string.
                        tmp.applyOverrides(oldDeltaInfo.getOverride(oldDefChild.getDbid()));
                        String newOverride = tmp.encodeOverrides(encodeAttrs);
                        if (newOverride != null)
                        {
                            long uniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                            // Overrides are stored under the new node's unique part, because the
                            // new definition's dbids differ from the old ones.
                            newDeltaInfo.putOverride(uniquePart, newOverride);
                        }
                    }
                }
                // Every node in the old definition is visited, including nodes that had nothing to
                // encode.
                walkChildrenList(oldDefChild.getChildren());
            }
        };

        // walk the root of the old equipment
        walker.start(rootSessionOldDef);

        // now move over every subtree in the delta that still exists in the new definition.
        moveSubTreesToNewDeltaInfo(oldDeltaInfo.getSubtreesMap(), newDeltaInfo, rootSessionOldDef, rootSessionNewDef, false, null);

        // Every override not selected by the merge rules is dropped. Subtrees were moved without
        // link cleanup.
        return newDeltaInfo;
    }

    private DeltaInfo updateOverridesForRealHelper(final CoreNode rootSessionOldDef, final CoreNode rootSessionNewDef,
                                                   DeltaInfo oldDeltaInfo)
            throws CoreNotFoundException, CoreDatabaseException
    {
        // The set records each removed microblock's dbid, so its links are cleaned only once
        // across both phases.
        DeltaInfo newDeltaInfo = new DeltaInfo();
        // keep track of any microblock that had a topology change
        Set mbsWithLinksCleaned = new TreeSet();

        // iterate over dbids that have overrides
        TLongObjectIterator it = oldDeltaInfo.getOverridesMap().iterator();
        while(it.hasNext())
        {
            it.advance();
            long dbidObj = it.key();
            String oldOverride = (String)it.value();

            // compute the old node that the override relates to
            Long oldDefChildDbid = new Long(CoreDbid.getComputedDbidFromParts(dbidObj, rootSessionOldDef.getDbid()));
            // The override key is only the node's unique part, so the old definition node is
            // rebuilt from it and the old root's dbid.
            CoreNode oldDefChild = CoreDataSession.getRootSession().getNode(oldDefChildDbid.longValue());
            // find the same node in the new definition (or null)
            CoreNode newDefChild = findNewDefChild(oldDefChild, rootSessionOldDef, rootSessionNewDef);

            if (newDefChild != null)
            {
                // new definition also has same node so copy override to the new output delta info
                // the "getNewOverride" strips out any overrides that match the new definition.
                String newOverride = newDefChild.getDbNodeData().
                        getNewOverride(oldOverride, oldDefChild.getDbNodeData().getAllFlagBits());
                // A null result means every override now matches the new definition, so nothing is
                // stored.
                if (newOverride != null)
                {
                    long uniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                    newDeltaInfo.putOverride(uniquePart, newOverride);
                }
            }
            else
            {
                // new definition *does not* contain this node so clean up the original microblock's links.
                CoreNode microblock = findMyMicroblock(rootSessionOldDef, oldDefChild);
                CoreNode newDefMicroblock = findNewDefChild(microblock, rootSessionOldDef, rootSessionNewDef);
                // If the microblock survives, only the missing node's links are cleaned, since the
                // rest of the block remains valid.
                if (newDefMicroblock != null)
                {
                    // microblock still exists so clean up this node's links (to prevent orphan links)
                    session.linkTable.cleanupAllLinks(session, getPath() + "/" + oldDefChild.getRelativePath(rootSessionOldDef));
                }
                else if (mbsWithLinksCleaned.add(microblock.getDbidObject()))
                {
                    // microblock removed in new definition so clean up all of its links once
                    session.linkTable.cleanupAllLinks(session, getPath() + "/" + microblock.getReferenceName());
                }
            }
        }

        // now move over every subtree in the delta that still exists in the new definition.
        moveSubTreesToNewDeltaInfo(oldDeltaInfo.getSubtreesMap(), newDeltaInfo, rootSessionOldDef, rootSessionNewDef, true,
                                   mbsWithLinksCleaned);

        // The same set goes to the subtree phase, so microblocks already cleaned here are not
        // cleaned again.
        return newDeltaInfo;
    }

    private void moveSubTreesToNewDeltaInfo(TLongObjectHashMap oldSubTreesMap, DeltaInfo newDeltaInfo,
                                            CoreNode rootSessionOldDef, CoreNode rootSessionNewDef,
                                            boolean cleanLinks, Set mbsWithLinksCleaned)
            throws CoreNotFoundException
    {
        // Each entry maps a parent's unique part to either a single subtree node or a List of
        // them.
        TLongObjectIterator it = oldSubTreesMap.iterator();
        while(it.hasNext())
        {
            it.advance();
            long dbidObj = it.key();
            Object value = it.value();

            CoreNode oldDefChild;
            CoreNode newDefChild;
            // Key 0 addresses the definition root, so the two roots pair directly without a path
            // lookup.
            if (dbidObj == 0)
            {
                // dbid of 0 signals that a sibling was added to the root of the definition so map to root
                oldDefChild = rootSessionOldDef;
                newDefChild = rootSessionNewDef;
            }
            else
            {
                // dbid is unique to the parent node in definition so compute the parent of the deltas in the def tree.
                Long oldDefChildDbid = new Long(CoreDbid.getComputedDbidFromParts(dbidObj, rootSessionOldDef.getDbid()));
                // get the node that has subtree deltas
                oldDefChild = CoreDataSession.getRootSession().getNode(oldDefChildDbid.longValue());
                // get the corresponding node in the new definition (if it exists)
                newDefChild = findNewDefChild(oldDefChild, rootSessionOldDef, rootSessionNewDef);
            }

            if (newDefChild != null)
            {
                // the same node exists in the new definition.
                long uniquePart;
                long instParentDbid;
                // A blob-master target is addressed by key 0 and parented to this instance itself;
                // other targets get an instance dbid built from the new unique part.
                if (newDefChild.getIsBlobMaster())
                {
                    uniquePart = 0;   // the root is marked by a zero dbid.
                    instParentDbid = getDbid();
                }
                else
                {
                    uniquePart = CoreDbid.getUniquePartOfComputedDbid(newDefChild.getDbid());
                    instParentDbid = CoreDbid.getComputedDbidFromParts(uniquePart, getDbid());
                }

                // A single subtree is stored with putSubtree; a list is re-parented entry by entry
                // and stored with setSubtrees.
                if (value instanceof CoreNode)
                {
                    // There is just one sub-tree (i.e. a single point) so just set this point's parent to be
                    // the node in the instance and move onto new delta info.
                    CoreNode subTree = (CoreNode)value;
                    // An added subtree may not shadow a child the new definition now supplies
                    // under the same reference name.
                    if (newDefChild.hasChild(subTree.getReferenceName()))
                        throw new UnsupportedOperationException("Attempting to replace delta-blob-child with delta-child. (Node in conflict: " + newDefChild + "/" + subTree.getReferenceName() + ".)");
                    // Re-parenting by PARENT_DBID makes the subtree hang under the matching node
                    // in this instance.
                    subTree.getDbNodeData().setLong(CoreNode.PARENT_DBID, instParentDbid);
                    newDeltaInfo.putSubtree(uniquePart, subTree);
                }
                else
                {
                    // replace each subtree's parent dbid with the current dbid.
                    Iterator it2 = ((List)value).iterator();
                    while(it2.hasNext())
                    {
                        CoreNode subTree = (CoreNode)it2.next();
                        if (newDefChild.hasChild(subTree.getReferenceName()))
                            throw new UnsupportedOperationException("Attempting to replace delta-blob-child with delta-child. (Node in conflict: " + newDefChild + "/" + subTree.getReferenceName() + ".)");
                        subTree.getDbNodeData().setLong(CoreNode.PARENT_DBID, instParentDbid);
                    }
                    newDeltaInfo.setSubtrees(uniquePart, (List)value);
                }
            }
            else
            {
                // the same node *does not* exist in the new definition.  check if the microblock still does.
                if (cleanLinks)
                {
                    // Subtrees with no counterpart are dropped. When cleanLinks is set, their
                    // microblock's links are also cleaned once; mbsWithLinksCleaned is only used
                    // in this case.
                    CoreNode microblock = findMyMicroblock(rootSessionOldDef, oldDefChild);
                    if (mbsWithLinksCleaned.add(microblock.getDbidObject()))
                    {
                        CoreNode newDefMicroblock = findNewDefChild(microblock, rootSessionOldDef, rootSessionNewDef);
                        // If the microblock survived, the missing node should have matched above,
                        // so a surviving block here is reported as an integrity error.
                        if (newDefMicroblock != null)
                        {
                            // microblock still exists in new definition - we should never get here since every node
                            // under a microblock would have been detected in the "if" clause above.
                            throw new CoreIntegrityException("Structure of microblock \"" +
                                    microblock.getReferenceName() + "\" differ in old and new definitions.");
                        }
                        
                        // microblock removed in new definition so clean up links left in previous program
                        session.linkTable.cleanupAllLinks(session, getPath() + "/" + microblock.getReferenceName());
                    }
                }
            }
        }
    }

    private CoreNode findNewDefChild(CoreNode oldDefChild, CoreNode oldDef, CoreNode newDef)
    {
        // Matching is done by path relative to the definition root, not by dbid, because the two
        // definitions have different dbids.
        String defChildPath = oldDefChild.getRelativePath(oldDef);
        try
        {
            // A path that no longer resolves means the node is gone, so the method returns null.
            CoreNode newDefChild = newDef.evalToNode(defChildPath);
            // A node counts as the same only if its merge family is unchanged.
            if (NodeType.getMergeFamily(oldDefChild.getNodeType()) != NodeType.getMergeFamily(newDefChild.getNodeType()))
                return null;

            // both old and new still have this node so check that the microblocks are still the same.
            try
            {
                // The enclosing microblocks must also share a merge family. A node with no
                // microblock is treated as a broken tree and raises an integrity error.
                CoreNode oldDefMB = findMyMicroblock(oldDef, oldDefChild);
                CoreNode newDefMB = findMyMicroblock(newDef, newDefChild);
                if (NodeType.getMergeFamily(oldDefMB.getNodeType())
                        == NodeType.getMergeFamily(newDefMB.getNodeType()))
                    return newDefChild;
                return null;
            }
            catch (CoreNotFoundException e)
            {
                throw new CoreIntegrityException("Microblock not found for node: " + e.getMessage(), e);
            }
        }
        catch (CoreExpressionException e)
        {
            return null;
        }
    }

    private CoreNode findMyMicroblock(CoreNode eqDefNode, CoreNode node) throws CoreNotFoundException
    {
        // Requires at least two entries in the ancestry; the entry at index 1 is taken as the
        // microblock.
        List ancestors = node.getAncestryToNode(eqDefNode);
        if (ancestors.size() < 2) throw new CoreNotFoundException("Node " + node + " not under a microblock");

        CoreNode firstDescendant = (CoreNode)ancestors.get(1);

        // For a category 524288 definition whose index-1 entry is "legacy_fb", the microblock is
        // at index 3. Example: [def, legacy_fb, x, mb, point] gives mb.
        if (eqDefNode.isInCategory(524288) && firstDescendant.getReferenceName().equals("legacy_fb"))
        {
            // find the microblock under this since legacy_fb is added by CMnet.
            if (ancestors.size() < 4)
                throw new CoreNotFoundException("Node " + node + " not under CMnet microblock");
            return (CoreNode)ancestors.get(3);
        }

        return firstDescendant;
    }

    /**
     * Called when the control device changes, with that device or null, and whether a download
     * should be requested.
     */
    protected void controlLinkChanged(CoreHWDevice device, boolean markDownload)
    {
        // by default do nothing
    }

    private void updateObjectIDs()
    {
        // Unattached nodes are left alone; a missing device is logged and no exception is thrown.
        if(isAttached())
            try{
                CoreHWDevice hwDevice = (CoreHWDevice)findMyDevice();
                if(trace.detail) trace.info("Fixing object IDs for reloaded device");
                hwDevice.makeUniqueObjectIds(this);
            }catch(CoreNotFoundException ex){
                String msg = "Cannot find attached device for "+toString()+" : ";
                if(trace.on) trace.error(msg, ex);
                getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, ex);
            }
    }

    public void markForDownload(boolean memory, boolean parameters, boolean schedules) {
    	// The short form never requests bbmd, upload or version handling.
    	markForDownload(memory, parameters, schedules, false, false, false);
    }

    public void markForDownload(boolean memory, boolean parameters, boolean schedules, boolean bbmd, boolean upload,
    		boolean version)
    {
        // Only attached, non-phantom nodes are marked.
        if(isAttached() && !isPhantom()){
            try{
                CoreHWDevice device = (CoreHWDevice)findMyDevice();
                // Memory, schedule or bbmd requests are passed to the device as a whole. bbmd
                // itself is not forwarded; only memory, parameters and schedules are.
                if (memory || schedules || bbmd)
                {
                    device.markForDownload(memory, parameters, schedules); // device handles network logic
                    return;
                }
                CoreNode refNode = DownloadServiceUtility.getTaskNode(device, false);
                // If the device's task node already has flag 4 or 2, this equipment is not marked
                // separately.
                if(refNode != null && (DownloadServiceUtility.hasTaskFlag(refNode, 4) ||
                    DownloadServiceUtility.hasTaskFlag(refNode, 2) )){
                    if(trace.general) trace.info("Not marking equipment "+this+" because device "+device+" already marked.");
                    return;
                }
                // Equipment on a modeled device is not marked individually.
                if (!device.isModeledDevice())
                    DownloadServiceUtility.markForDownload(this, true, false, parameters, false, false, upload, version);
            }catch(DownloadIllegalOperationException de){
                String msg = "Could not mark node for download "+toString()+" : ";
                if(trace.on) trace.error(msg, de);
                getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, de);
            }catch(CoreNotFoundException ex){
                String msg = "Cannot find attached device for "+toString()+" : ";
                if(trace.on) trace.error(msg, ex);
                getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, ex);
            }
        }
    }

    protected void deleteNode() throws CoreDatabaseException {
        // Definitions have no attachment or trees, so deletion skips this cleanup for them.
        if(isInCategory(4194304)) return;
        if(isInCategory(8192)){
            // The device download is requested before detaching, while the device can still be
            // found.
            markForDownload(true, true, false);
            deleteFromAllTrees();
            // The control link's TARGET is cleared before it is deleted.
            if(hasAttribute(CoreNode.CONTROL_DEVICE)){
                CoreHWDevice hwDevice = (CoreHWDevice)getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);
                deleteLinkHelper(hwDevice, (short)71, true);
            }
        }
        if (hasAttribute(DEFINITION))
        {
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            session.eqAndDeviceCache.removeFromCache(this, defNode);
            // The cache entry is removed before checking whether the definition is still used;
            // DEFINITION is cleared only afterwards.
            EquipmentDefinitionBuilder.removeDefinitionIfUnused(defNode);   // remove definition if this was the last reference
            clearAttribute(DEFINITION);
        }
        myDeviceCache = null;
    }

    private void deleteFromAllTrees() throws CoreDatabaseException {
        // Delete any "reflected" source nodes that cause this node to be mapped
        // delete regardless of the tree type that it is in
        Collection myLinks = session.linkTable.findLinksTo(getPath(), (short)0);
        // Nodes that link to this path are deleted, except those in the CFG tree or already marked
        // for delete.
        Iterator it = myLinks.iterator();
        while(it.hasNext()){
            LinkTable.LinkData linkData = (LinkTable.LinkData)it.next();
            try{
                // A link that no longer resolves is skipped.
                CoreNode linkedFromNode = evalToNode(linkData.getFrom());
                if(linkedFromNode.getTreeType() != TreeType.CFG &&
                   !linkedFromNode.getMarkedForDelete()){
                    // TARGET is cleared before deletion.
                    linkedFromNode.clearAttribute(TARGET);
                    linkedFromNode.delete();
                }
            }catch(CoreExpressionException e){
                // ignore if link no longer points to me
            }
        }

        // now delete myself from all trees
        if (!getMarkedForDelete())
        {
            // Clearing TREES drops the node from every tree in one step, unless the node is
            // already marked for delete.
            clearAttribute(TREES);
        }
    }
    public boolean isPhantom() {
        // A missing PHANTOM attribute means not phantom.
        return getBooleanAttribute(PHANTOM, false);
    }

    public List getAllObjectNodes(){
        try{
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);
            // Object references are listed under the definition's "~objnodes" child in sorted
            // order. Each value is a path evaluated relative to this node, so the results are this
            // instance's nodes.
            List objRefs = defNode.getChild("~objnodes").getSortedChildren();
            if(trace.general) trace.info(toString()+" has "+objRefs.size()+" objects");
            List allObjectNodes = new ArrayList(objRefs.size());
            for(int i=0; i<objRefs.size(); i++){
                CoreNode ref = (CoreNode)objRefs.get(i);
                allObjectNodes.add(evalToNode(ref.getValueString()));
            }
            return allObjectNodes;
        }catch(CJException ex){
            String msg = "Error evaluating object nodes :";
            if(trace.on) trace.error(msg, ex);
            getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, ex);
            // Any failure is logged and yields an empty list, never null.
            return new ArrayList(0);
        }
    }

    /**
     * This method finds the equipment nodes that can be scheduled by the equipment defined.
     *
     * If no nodes are found, or an error occurs, null is returned.
     *
     * @return a possibly null list of equipment nodes.
     */
    public List getSchedulableNodes(String scheduleCat)
    {
        List schedNodes = null;
        CoreDataSession tmpSession = null;
        try
        {
            CoreNode defNode = getCoreNodeAttribute(DEFINITION);

            // we may be getting schedule nodes from a session that has unsaved changes so lets
            // do this all in a temp session.
            tmpSession = CoreDataSession.open(session.getUserSession());
            // A newly created definition exists only in this session, so it is used directly.
            // Otherwise the temporary session's copy is read, ignoring unsaved changes.
            CoreNode tmpDefNode = defNode.getNewlyCreated() ? defNode : tmpSession.getCorrespondingCoreNode(defNode);

            // grab all references defined in the table of contents so we can build the list of nodes
            List schedRefs = tmpDefNode.getChild("~schednodes").getChildren();
            if(trace.general) trace.info(toString()+" has "+schedRefs.size()+" schedulable nodes");
            // This early return still passes through finally, so the temporary session is closed.
            if(schedRefs.size() == 0) return null;

            schedNodes = new ArrayList(schedRefs.size());
            for(int i=0; i<schedRefs.size(); i++)
            {
                CoreNode ref = (CoreNode)schedRefs.get(i);
                // A null category accepts every entry; otherwise the entry's SCHEDULE_CAT must
                // match exactly.
                if(scheduleCat == null || scheduleCat.equals(ref.getAttribute(SCHEDULE_CAT)))
                    schedNodes.add(evalToNode(ref.getValueString()));
            }
        }
        catch(CJException ex)
        {
            String msg = "Error evaluating schedulable nodes :";
            if(trace.on) trace.error(msg, ex);
            getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, ex);
        }
        finally
        {
            // The temporary session is closed on every path, including errors.
            if (tmpSession != null)
               tmpSession.close();
        }

        // An empty result and an error both give null, as the javadoc says.
        if (schedNodes == null || schedNodes.isEmpty())
            return null;
        return schedNodes;
    }

    public CoreObjectNode getProgramNode()
    {
        try
        {
            // Every instance is expected to have a "program" child; its absence becomes a runtime
            // CoreMissingDataException.
            return (CoreObjectNode)getChild("program");
        }
        catch(CoreNotFoundException e)
        {
            // this child shouldn't be missing on an instance so rethrow a runtime exception
            String msg = "Cannot find 'program' child for " + toString();
            if(trace.on) trace.error(msg, e);
            throw new CoreMissingDataException(msg, e);
        }
    }

    public int getProgramNumber()
    {
        // Node types 253 and 306 have fixed program numbers, 0 and 15; all others read
        // INSTANCE_NUMBER.
        if (getNodeType() == 253)
            return 0;
        if(getNodeType() == 306)
            return 15;
        return getIntAttribute(INSTANCE_NUMBER);
    }

    public boolean setProgramNumber(int val)
    {
        // The public form never forces and always treats the version as changed.
        return setProgramNumber(val, false, false);
    }

    private void markEquipmentForDownload(boolean sameVersion)
    {
        // Example: a driver with a new version marks its parent device for memory and parameters.
        // In every other case this node is marked, with memory only when the version changed.
        if (!sameVersion && isInCategory(1048576))
        { // everything needs download including the device
            ((CoreHWDevice)getParent()).markForDownload(true,true,false);
        }
        else
            markForDownload(!sameVersion,true,false);
    }

    private boolean setProgramNumber(int val, boolean force, boolean sameVer)
    {
        // Drivers store no number; they only mark downloads and always report a change.
        if (isInCategory(1048576))
        {
            if(sameVer) markForDownload(false,true,false);
            else ((CoreHWDevice)getParent()).markForDownload(true,true,false);
            return true;
        }

        if(trace.detail) trace.info("setProgramNumber val="+val+" force="+force+" oldval="+getProgramNumber());
        // Without force, setting the current value changes nothing and returns false.
        if(!force && getProgramNumber() == val) return false;
        if(trace.detail) trace.info("setting program number for \""+toString()+"\"  to "+val);
        setIntAttribute(INSTANCE_NUMBER, val);
        // The attribute and the program node's instance number are kept in step.
        getProgramNode().setInstanceNumber(val);

        // fixup the object IDs uniquely.
        fixupObjectNames(val);
        // Example: sameVer false marks memory and parameters, sameVer true marks parameters only.
        markForDownload(!sameVer, true, false);
        return true;
    }

    /**
     * Both fixupObjectNames overloads are no-op hooks here; definition changes and program-number
     * changes call them.
     */
    public void fixupObjectNames() {
    	// NO-OP;
    }

    public void fixupObjectNames(int eqProgNum) {
        // NO-OP
    }

    public CoreNode findMyDevice() throws CoreNotFoundException
    {
        // Resolved once and then cached until the DEVICE attribute changes or the node is detached
        // or deleted.
        if(myDeviceCache == null){
            if(!isAttached())
                throw new CoreNotFoundException(toString()+" is not attached to a device");
            // In the GEO tree the device comes from the DEVICE attribute; otherwise it is the
            // parent of this node's NET tree entry.
            if(isInTree(TreeType.GEO) && hasAttribute(CoreNode.DEVICE))
                myDeviceCache = getCoreNodeAttribute(CoreNode.DEVICE);
            else
                myDeviceCache = findInTree(TreeType.NET).getParent();
        }
        return myDeviceCache;
    }

    public CoreNode findMyControlDevice() throws CoreNotFoundException {
        // CONTROL_DEVICE must be set, or CoreNotFoundException is thrown.
        if(!isAttachedToControlDevice())
            throw new CoreNotFoundException(toString()+" is not attached to a control device");
        return getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);
    }

    public CoreNode findCrDeviceMb(String crMicroblock) throws CoreNotFoundException  {
        // The name only gates on existence: the node returned is the child found by type 608, not
        // by the given name.
        if(!hasChild(crMicroblock)){
            throw new CoreNotFoundException(crMicroblock+" does not exist under "+toString());
        }
        return getChildByType((short)608);
    }

    public CoreNode findMyControlLink() throws CoreNotFoundException
    {
        CoreNode ctrlDevice = findMyControlDevice();
        // The link is the control device's child whose TARGET equals this node's path.
        return ctrlDevice.getChildByAttribute(TARGET, getPath());
    }

    public CoreNode findMyDownloadLink() throws CoreNotFoundException
    {
        CoreNode device = findMyDevice();
        // Same lookup as findMyControlLink, on the device found by findMyDevice.
        return device.getChildByAttribute(TARGET, getPath());
    }

    public String getObjectId(){
        // Without a definition there is no program node, so both identity getters return "".
        if(!hasAttribute(DEFINITION))
            return "";
        return getProgramNode().getObjectId();
    }

    public String getObjectName(){
        if(!hasAttribute(DEFINITION))
            return "";
        return getProgramNode().getObjectName();
    }

    void assignToControlDeviceHelper(CoreHWDevice hwDevice)
    {
        String linkRefName = hwDevice.makeUniqueRefName("control_program");
        // Creates a type-71 link child under a unique name derived from "control_program";
        // deleteLinkHelper later finds it by type and TARGET.
        CoreNode ctrlLinkNode = hwDevice.createChild((short)71, linkRefName);
        ctrlLinkNode.setCoreNodeAttribute(TARGET, this);
        setCoreNodeAttribute(CONTROL_DEVICE, hwDevice);

        // The hook runs after CONTROL_DEVICE is set, and asks for a download.
        controlLinkChanged(hwDevice, true);
    }

    void assignToDeviceHelper(CoreHWDevice hwDevice, boolean tryExisting){
        if(trace.general) trace.info("Assigning "+toString()+" to device "+hwDevice);
        int programNumber;
        /**
         * The program number here needs to take into account the presets.
         * Check if program object id is preset, if yes then program number should be
         * equal to what the preset value is. If its not a preset then the device
         * picks the next program number.
         */
        CoreObjectNode program = this.getProgramNode();
        // A preset object id fixes the program number; otherwise the device chooses one, possibly
        // reusing an existing slot when tryExisting is set.
        if (program.isPresetObjectId())
        {
            programNumber = program.getInstanceNumber();
        }
        else
        {
            programNumber = hwDevice.getNextProgramNumberForEquipment(this, tryExisting);
        }
        // The link name joins the program number and this node's reference name, for example
        // "program" + numToString(3) + "_" + refName.
        String linkRef = "program"+ CJIO.numToString(programNumber)+"_"+getReferenceName();
        CoreNode linkNode = hwDevice.createChild((short)2, linkRef);
        linkNode.setCoreNodeAttribute(TARGET, this);
        // The cache is set directly, so findMyDevice does not have to resolve the new attachment.
        myDeviceCache = hwDevice;
        setCoreNodeAttribute(DEVICE, hwDevice);
        // Joining the device's tree type changes this node's categories, so the parent's category
        // summary is refreshed next.
        addToTrees(hwDevice.getTreeType());
        ((BaseNode)getParent()).refreshChildrenCats();  // force cats to be correct for new equipment location.

        // we force program number when changed.
        setProgramNumber(programNumber, true, false);

        // if microblock is modeled then either copy device properties to microblock or set microblock properties
        // to be the same as the device (depending on some factors).
        processAssignmentRules(hwDevice);

        // The order matters: link, attributes and trees first, then the forced program number
        // (memory and parameters download), then the assignment-rule hook, then the event cache.
        EventPointCache.refreshCacheOnCommit("equipment_add", this);
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    public void processAssignmentRules(CoreHWDevice hwDevice)
    {
        // by default do nothing
    }

    public CoreNode assignToSource(CoreNode source){
        if(trace.general) trace.info("Assigning "+toString()+" to source "+source);
        // The reference child is named "source_" plus this node's reference name.
        return CoreReferenceNode.createReferenceNode(source, this, "source_"+getReferenceName());
    }

    protected void linkToThisDeleted(CoreLinkNode theDeletedLink){
        // Only NET-tree links matter. Type 2 is the device link and type 71 the control link that
        // the assign helpers create.
        if(theDeletedLink.getTreeType() == TreeType.NET){
            if(theDeletedLink.getNodeType() == 2)
            {
                CoreHWDevice device = (CoreHWDevice)theDeletedLink.getParent();
                // The link is already being deleted, so the detach must not delete it again.
                detachFromDevice(device, false);
            }
            else if(theDeletedLink.getNodeType() == 71)
            {
                CoreHWDevice device = (CoreHWDevice)theDeletedLink.getParent();
                detachFromControlDevice(device, false);
            }
        }
    }

    protected void referenceToThisDeleted(CoreReferenceNode theDeletedReference){
        int treeType = theDeletedReference.getTreeType();
        // Only deletions in source trees unassign the node; any failure while unassigning is
        // ignored.
        if(TreeType.isSourceTree(treeType)){
            try{
                CoreNode parent = theDeletedReference.getParent();
                unassignFromSource(parent, false);
            }catch(Exception e){
                // ignore
            }
        }
    }

    public void detachFromDevice(CoreHWDevice hwDevice, boolean deleteLink){
        if(trace.general) trace.info("Detaching "+toString()+" from device "+hwDevice);
        // The cache and DEVICE are cleared before tree removal, so findMyDevice cannot return the
        // old device.
        myDeviceCache = null;
        clearAttribute(DEVICE);
        removeFromTrees(hwDevice.getTreeType());
        ((BaseNode)getParent()).refreshChildrenCats();  // force cats to be correct for new equipment location.
        // The device is notified before its link is removed.
        hwDevice.notifyEquipmentDetachment();
        if(deleteLink)
            deleteLinkHelper(hwDevice, (short)2, false);
        // Phantom equipment never requests a device download.
        if(!isPhantom())
            hwDevice.markForDownload(true,true,false);
        EventPointCache.refreshCacheOnCommit("equipment_delete", this);
    }

    public void detachFromControlDevice(CoreHWDevice hwDevice, boolean deleteLink){
        // Cleared before the hook runs, so findMyControlDevice already fails inside it.
        clearAttribute(CONTROL_DEVICE);
        if(deleteLink)
            deleteLinkHelper(hwDevice, (short)71, false);

        // The hook gets null as the device and asks for a download.
        controlLinkChanged(null, true);
    }

    private void deleteLinkHelper(CoreHWDevice hwDevice, short linkType, boolean clearLinkBeforeDelete){
        String thisTargetString = getPath();
        List children = hwDevice.getChildren();
        Iterator it = children.iterator();
        while(it.hasNext()){
            CoreNode child = (CoreNode)it.next();
            // Every child of the given type whose TARGET is this path is deleted, not just the
            // first.
            if(child.getNodeType() != linkType || !thisTargetString.equals(child.getAttribute(TARGET))) continue;
            if(trace.general) trace.info("Found "+NodeType.toString(linkType)+" to "+thisTargetString+", deleting "+NodeType.toString(linkType));
            try{
                // Only the control-link case in deleteNode clears TARGET before deleting.
                if(clearLinkBeforeDelete)
                    child.clearAttribute(TARGET);
                child.delete();
            }catch(CoreDatabaseException ex){
                // A failed delete is logged and the scan goes on to the remaining children.
                String msg = "Cannot delete device "+NodeType.toString(linkType)+" to "+thisTargetString;
                if(trace.on) trace.error(msg, ex);
                getSession().logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg, ex);
            }
        }
    }

    public void unassignFromSource(CoreNode parent, boolean deleteReference){
        if(trace.general) trace.info("Detaching "+toString()+" from source "+parent);
        // Tree membership is dropped even when the reference children are kept.
        removeFromTrees(parent.getTreeType());
        if(deleteReference){
            String thisTargetString = getPath();
            List children = parent.getChildren();
            int size = children.size();
            for(int i=0; i<size; i++){
                CoreNode child = (CoreNode)children.get(i);
                // Only type-3 children whose TARGET equals this path are deleted; failures are
                // logged.
                if(child.getNodeType() != 3 ||
                        !thisTargetString.equals(child.getAttribute(TARGET))) continue;
                if(trace.general) trace.info("Found REF to "+thisTargetString+", deleting REF");
                try{
                    child.delete();
                }catch(CoreDatabaseException ex){
                    String msg = "Cannot delete source REF to "+thisTargetString;
                    if(trace.on) trace.error(msg, ex);
                    getSession().logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg, ex);
                }
            }
        }
    }

    public void rebuildJspFromXml() throws CJException
    {
        try
        {
            final String eqRefName = getDefinitionName();
            EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(session);
            CoreNode tmpGcpNode;
            CoreNode orgGcpNode;
            CoreNode equDefNode;
            try
            {
                // The GCP is loaded from XML into a temporary location; a missing file becomes a
                // CJException.
                tmpGcpNode = edb.loadGcpFromXml(getNodeType(), eqRefName, eqRefName, true);
                orgGcpNode = null;
                equDefNode = null;
            }
            catch (FileNotFoundException e)
            {
                throw new CJException(e.getMessage(), e);
            }

            try
            {
                // The temporary copy is looked up again under "/tmp/". If that or a later lookup
                // fails, the remaining nodes stay null and the check below stops the rebuild.
                tmpGcpNode = evalToNode("/tmp/" + eqRefName);
                orgGcpNode = getGCPDefinition();
                equDefNode = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(session).getChild(eqRefName);
            }
            catch (CoreExpressionException ex)
            {
                // it is okay if control program not in tmp
            }

            // All three nodes are required: the temporary GCP, the current GCP and the equipment
            // definition.
            if (tmpGcpNode == null || orgGcpNode == null || equDefNode == null)
            {
                String errMsg = "Cannot find control program for " + eqRefName +
                        " under one of these nodes /tmp, /defs/gcp or /defs/equipment";
                if (trace.on) trace.error(errMsg);
                session.logCriticalError(ErrorNumber.CONTROL_PROGRAM_ERROR, errMsg);
                return;
            }

            try
            {
                // The rebuild stops, with a logged error, if the download structure differs.
                okToReplaceGcp(orgGcpNode, tmpGcpNode);
            }
            catch (CJException cjex)
            {
                String errMsg = "Equipment \"" + eqRefName + "\" has changed too much to allow a rebuild ";
                if (trace.on) trace.error(errMsg, cjex);
                session.logError(ErrorNumber.CONTROL_PROGRAM_ERROR, errMsg, cjex);
                return;
            }

            try
            {
                // Display refresh failures are logged but do not stop the rebuild.
                ActionSetFileManager.refreshDisplaysForNode(this);
            }
            catch (CJException ex1)
            {
                trace.error("Cannot convert graphics files: ", ex1);
                session.logError(ErrorNumber.UNKNOWN_UI_ERROR, "Cannot convert graphics files: ", ex1);
            }

            // build the equipment pages from the new control program
            EquipmentPageMaker.makeEquipmentPages(tmpGcpNode, equDefNode, eqRefName, edb, new MicroblockOrderHelper(tmpGcpNode));
            CoreNode gcpParent = orgGcpNode.getParent();
            boolean wasAuditEnabled = orgGcpNode.getSession().isAuditEnabled();
            // The current GCP is replaced by a clone of the temporary one under the same parent,
            // with audit off; audit is turned back on in finally only if it had been on.
            orgGcpNode.getSession().setAuditEnabled(false);     // no audit notification
            try
            {
                orgGcpNode.delete();
                CoreNode.cloneCoreNode(tmpGcpNode, gcpParent);
            }
            finally
            {
                if (wasAuditEnabled)
                    orgGcpNode.getSession().setAuditEnabled(true);
            }
            // The temporary GCP is deleted only after its clone is in place.
            tmpGcpNode.delete();
        }
        catch (CoreDatabaseException ex)
        {
            // Database errors anywhere above are logged as critical and not thrown.
            String msg = "Cannot find control program for " + toString() + ": ";
            if (trace.on) trace.error(msg, ex);
            getSession().logCriticalError(ErrorNumber.CONTROL_PROGRAM_ERROR, msg + ex);
        }
    }

    private void okToReplaceGcp(CoreNode orgGcpNode, CoreNode newGcpNode) throws CJException
    {
        // Both GCPs are compared by their filtered execution orders, with the same flag on both
        // sides.
        List orgList = GcpWalker.getFilteredExecutionOrder(orgGcpNode, true);
        List newList = GcpWalker.getFilteredExecutionOrder(newGcpNode, true);

        // Counts must match first. Then each position must have the same reference name and the
        // same DEFINITION. Example: [a,b] vs [a,c] fails at position 2 on the name.
        if(orgList.size() != newList.size())
            throw new CJException("Some downloadable microblocks were added or removed");

        Iterator orgIter = orgList.iterator();
        Iterator newIter = newList.iterator();

        while(orgIter.hasNext())
        {
            CoreNode orgNode = (CoreNode)orgIter.next();
            CoreNode newNode = (CoreNode)newIter.next();

            if(!orgNode.getReferenceName().equals(newNode.getReferenceName()))
            {
                throw new CJException("Execution order is different: expected \"" + orgNode.getReferenceName()
                        + "\" but got \"" + newNode.getReferenceName() + "\"");
            }

            String orgDefinition = orgNode.getAttribute(CoreNode.DEFINITION);
            String newDefinition = newNode.getAttribute(CoreNode.DEFINITION);

            // orgDefinition is dereferenced directly, so every listed microblock is expected to
            // carry DEFINITION.
            if(!orgDefinition.equals(newDefinition))
            {
                throw new CJException("Microblock \"" + orgNode.getReferenceName()
                        + "\" is not the same type expected \"" + orgDefinition
                        + "\" but got \"" + newDefinition + "\"");
            }
        }
    }

    public static List getAvailableDefinitions(){
        // Accepts every file.
        return getAvailableDefinitions(
        new FileFilter(){
            public boolean accept(File pathname){
                return true;
            }
        });
    }

    public static List getAvailableDefinitions(FileFilter acceptFilter){
        // The product and system "programs" directories are both searched. The set merges names
        // found in both, and the result list has no defined order.
        File productProgramsDir = new File(CJProduct.baseDir, "programs");
        Set files = getAvailableDefinitions(productProgramsDir, acceptFilter);
        File systemProgramsDir = new File(Core.getSystemDirectory(), "programs");
        files.addAll(getAvailableDefinitions(systemProgramsDir, acceptFilter));
        return new ArrayList(files);
    }

    private static Set getAvailableDefinitions(File programsDir, FileFilter acceptFilter){
        Set files = new HashSet();
        // Escaping the dot gives the regex ".*\.equipment" for findFiles.
        String searchPattern = ".*"+".equipment".replace(".", "\\.");
        List productDrivers = FileHelper.findFiles(programsDir, searchPattern, false);
        Iterator it = productDrivers.iterator();
        while(it.hasNext()){
            File drv = (File)it.next();
            String name = drv.getName();
            if(acceptFilter.accept(drv)){
                // Only the last extension is stripped: "ahu.equipment" becomes "ahu".
                name = name.substring(0,name.lastIndexOf('.'));
                files.add(name);
            }
        }
        return files;
    }

    /**
     * Returns the path (relative to definitions tree root) of the definition for this node.
     * @return the definition name for this node
     */
    public String getDefinitionName()
    {
        // The full DEFINITION path is returned unless it starts with the matching definition base
        // path.
        String defPath = getAttribute(DEFINITION);
        String eqDefBaseStr = null;

        // The base path comes from the root session: the equipment base for category 2097152, the
        // GCP base for 4194304.
        if(isInCategory(2097152))
        {
            CoreNode eqDefBase = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(CoreDataSession.getRootSession());
            eqDefBaseStr = eqDefBase.getPath();
        }
        else if(isInCategory(4194304))
        {
            CoreNode eqDefBase = EquipmentDefinitionBuilder.getGcpDefinitionBase(CoreDataSession.getRootSession());
            eqDefBaseStr = eqDefBase.getPath();
        }

        // The base and its separator are removed. Example: with base "/b" and path "/b/ahu", the
        // result is "ahu".
        if(eqDefBaseStr != null && defPath.startsWith(eqDefBaseStr))
        {
            return defPath.substring(eqDefBaseStr.length()+1);
        }
        return defPath;
    }

    public void setParameter(String relativePath, NodeAttribute attr, String newVal) throws CJException {
        // The definition's saved copy in the root session is used unless it is newly created, and
        // its children are loaded before the helper walks into it.
        CoreNode def = getCoreNodeAttribute(DEFINITION);
        if(!def.getNewlyCreated()){
            def = CoreDataSession.getRootSession().getCorrespondingCoreNode(def);
            CoreDataSession.getRootSession().loadChildren(def);
        }
        // Writes go to this instance's delta; the definition itself is not changed.
        setParameterHelper(def, relativePath, attr, newVal);
    }

    protected void setParameterHelper(CoreNode def, String relativePath, NodeAttribute attr, String newVal) throws CJException
    {
        // Without a delta on this node, the root session's delta for the same node is loaded and
        // used.
        DeltaInfo dInfo = getDeltaInfo();
        if(dInfo == null){
            // did not have a delta previously... create it
            RootNode rootSessionEqNode = (RootNode)CoreDataSession.getRootSession().getCorrespondingCoreNode(this);
            CoreDataSession.getRootSession().loadChildren(rootSessionEqNode);
            dInfo = rootSessionEqNode.getDeltaInfo();
        }

        // The path is evaluated in the definition, and overrides are keyed by that node's unique
        // part.
        CoreNode correspDefNode = def.evalToNode(relativePath);
        DbNodeData defData = correspDefNode.getDbNodeData();
        DbNodeData instData = (DbNodeData)defData.clone();
        long uniquePart = CoreDbid.getUniquePartOfComputedDbid(correspDefNode.getDbid());
        // Starting from definition data plus the current override means earlier overrides of other
        // attributes are kept.
        instData.applyOverrides(dInfo.getOverride(uniquePart));
        instData.setString(attr, newVal);

        // The override is recomputed against the plain definition data, so it reflects every
        // difference, not just the new attribute.
        String newOverride = instData.computeOverrides(defData);
        dInfo.putOverride(uniquePart, newOverride);
        // Reinstalling the delta applies the new override to this node's attributes.
        setDeltaInfo(dInfo, (BaseNode)def); // re-assign delta to set the attributes correctly
        // "mark" this node as having been modified.
        session.modifyCoreNode(this, CoreNode.CHILD);
    }

    public String getParameter(String relativePath, NodeAttribute attr, String defaultValue) throws CJException {
        CoreNode def = getCoreNodeAttribute(DEFINITION);
        if(!def.getNewlyCreated()){
            def = CoreDataSession.getRootSession().getCorrespondingCoreNode(def);
            CoreDataSession.getRootSession().loadChildren(def);
        }
        return getParameterHelper(def, relativePath, attr, defaultValue);
    }

    protected String getParameterHelper(CoreNode def, String relativePath, NodeAttribute attr, String defaultValue)
            throws CJException
    {
        // Reads follow the same steps as setParameterHelper, without modifying anything.
        DeltaInfo dInfo = getDeltaInfo();
        if(dInfo == null){
            RootNode rootSessionEqNode = (RootNode)CoreDataSession.getRootSession().getCorrespondingCoreNode(this);
            CoreDataSession.getRootSession().loadChildren(rootSessionEqNode);
            dInfo = rootSessionEqNode.getDeltaInfo();
        }

        CoreNode correspDefNode = def.evalToNode(relativePath);
        long uniquePart = CoreDbid.getUniquePartOfComputedDbid(correspDefNode.getDbid());
        String override = dInfo.getOverride(uniquePart);
        DbNodeData defData = correspDefNode.getDbNodeData();
        DbNodeData instData = (DbNodeData)defData.clone();
        instData.applyOverrides(override);
        // The definition value with the override applied is returned; defaultValue is passed to
        // getString.
        return instData.getString(attr, defaultValue);
    }

    /**
     * Validates the parstamp value; does nothing by default.
     */
    public void validateParstamp() throws CJException
    {
    }

    public void dontSetParstamp() {
        // Sets the flag that getDontSetParstamp reports.
        dontSetParstamp = true;
    }

    public boolean getDontSetParstamp() {
        return dontSetParstamp;
    }

    public boolean inModeledDevice()
    {
        try
        {
            // An unattached node is never in a modeled device.
            return((CoreHWDevice)findMyDevice()).isModeledDevice();
        }
        catch (CoreNotFoundException ex)
        {
            return false;
        }
    }
    
    /**
     *  Not implemented on equipment
     */
    public CoreNode findMyColor() throws CoreNotFoundException {
        throw new CoreNotFoundException("Color is not supported for equipment "+toString());
    }

    /**
     * Not implemented on equipment
     */
    public CoreNode findMyPrime() throws CoreNotFoundException {
        throw new CoreNotFoundException("Prime is not supported for equipment "+toString());
    }

    public boolean isCREquipment() throws CJException
    {
        // The signature is not checked here.
        return getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER;
    }

    public boolean isGeneric()
    {
        try
        {
            // A missing is-generic node counts as not generic.
            return getEquipmentInfoNode("is-generic").asBoolean().getValue(false);
        } catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Does this equip allow the user to assign GFXs and/or expressions?
     * @return true is all allowed
     */
    public boolean canUserAssignGraphics() throws CJException
    {
        // The base always allows assignment; subclasses can override.
        return true;    // most equipment can have user assigned graphics
    }

    /**
     * Does this equip have its network points already defined or do users have to create their own?
     * @return true is pre-engineered
     */
    public boolean hasPreEngineeredNetworkPoints()
    {
        try
        {
            // Only carrier equipment attached to a control device can qualify. Failures are traced
            // and give false.
            if (!isCREquipment())
                return false;   // doesn't matter if pre-engineered or not

            if(!isAttachedToControlDevice())
                return false;

            // Pre-engineered means the control device's model and the generic flag both rule it
            // out.
            return !is_CC_UC_or_Generic();
        }
        catch (CJException e)
        {
            if (trace.general) trace.error("hasPreEngineeredNetworkPoints failed ", e);
            return false;   // assume
        }
    }

    // true if the control device is a 64CC or 125UX model, or this equipment is generic
    private boolean is_CC_UC_or_Generic() throws CJException
    {
        // The control device is cast to CoreCcnHWDevice, and only model numbers starting with
        // "64CC" or "125UX" are matched.
        CoreCcnHWDevice ccnDevice = (CoreCcnHWDevice)findMyControlDevice();
        String picType = ccnDevice.getModelNumber();
        return picType.startsWith("64CC") || picType.startsWith("125UX") || isGeneric();
    }

    /**
     * This method answers *if the newDefinition is different* from the current definition.
     * @param newDefinition the fully-qualified definition name
     * @return true if the equipment is auto-discovered and its definition is *not* the same as what is specified
     */
    public boolean shouldChangeDefinition(String newDefinition)
    {
        // Only auto-discovered equipment is ever proposed for a change.
        if (isAutoDiscovered())
        {
            // The names are compared ignoring case, so "AHU" and "ahu" count as the same
            // definition.
            return !newDefinition.equalsIgnoreCase(getDefinitionName());
        }
        return false;
    }
    
    public static boolean canAddNewEquipmentToDevice(CoreHWDevice device)
    {
        try
        {
            // A device without a driver, or an error reading the limit, is logged and gives false.
            CoreEquipmentNode driverNode = device.getDriver();
            int curNumCps = device.getEquipment(false).size();
            int maxNumCps = driverNode.getDriverMaxCps();
            // Room is checked for exactly one more equipment. Example: 4 attached with a max of 4
            // gives 5 > 4, so false.
            if(curNumCps + 1 > maxNumCps)
                return false;
       }
       catch (CJException e)
       {
           CJProduct.logFault("Unexpected Exception: ", e);
           return false;
       }
       return true;
    }
}
