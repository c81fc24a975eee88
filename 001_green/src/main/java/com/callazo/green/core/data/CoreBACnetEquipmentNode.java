package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.gcp.MpxAccessComputer;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CoreBACnetEquipmentNode extends CoreEquipmentNode
{
	private final static CJTrace trace = new CJTrace(CoreBACnetEquipmentNode.class);
	/**
	 * Becomes true once the par stamp has been refreshed from the device and read as known and not
	 * in error; from then on areParametersInSync returns good without further checks.
	 */
	private boolean amInSync = false;
    /**
     * Set on the first areParametersInSync call that gets past amInSync, so the device read is
     * attempted at most once per node object.
     */
    private boolean beenThroughCheckOnce = false;
	/**
	 * Reused until it is null or marked for delete, then looked up again as program/par_stamp.
	 */
	private BaseNode myParStampCache = null;
	
	public CoreBACnetEquipmentNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	/**
	 * Gets all objects on the equipment for the purpose of point selection
	 */
	@Override
	public List getAllMicroblocks()
	{
		List children = getSortedChildren();
		List mbList = new ArrayList(children.size());
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			CoreNode node = (CoreNode)it.next();
			// Children whose reference name begins with "~" contribute no adapters.
			if (!node.getReferenceName().startsWith("~"))
				getAdaptersInternal(node, mbList);
		}
		return mbList;
	}

	/**
	 * Returns a List of MicroblockAdapters for the given microblock.  There is always one adapter
	 * for the microblock itself.  If it has commandable children, there is also an adapter for each
	 * of them.  If it is special-cased in some way, like a MOTOR microblock which is actually implemented by two
	 * open and closed blocks, then that logic can be too.
	 *
	 * @param mb the CoreNode for the function block in question.  It must be a direct child of
	 * an equipment.
	 * @return a List of MicroblockAdapters, possibly with only one element.
	 */
	@Override
	protected List getAdapters(CoreNode mb) throws CoreIllegalOperationException
	{
		// Category 8192 is the same category that fixupObjectNames and getCompositName treat as
		// "directly under equipment".
		if (!mb.getParent().isInCategory(8192))
			throw new CoreIllegalOperationException(mb.getFullPath() + " is not a direct child of an equipment, which is required");

		List list = new ArrayList();
		getAdaptersInternal(mb, list);
		return list;
	}

	private void getAdaptersInternal(CoreNode mb, List list)
	{
		// The block itself always gets the first adapter with flag false; every adapter added
		// below is built with flag true.
		list.add(new BACnetMicroblockAdapter(mb, false));

		// Commandable children (category 64) take precedence, so the motor branch is reached only
		// when there are none.
		if (mb.hasChildrenOfCategory(64))
		{
			List subMbs = mb.getChildrenByCategory(64);
			for (Iterator subMbIt = subMbs.iterator(); subMbIt.hasNext();)
			{
				CoreNode subMbNode = (CoreNode)subMbIt.next();
				list.add(new BACnetMicroblockAdapter(subMbNode, true));
			}
		}
		// floating motors have 'open' and 'close' children instead of commandables
		else if (mb.getNodeType() == 241)
		{
			try
			{
				CoreNode openNode = mb.getChild("open");
				// Open and close adapters are built with the extra short argument 1, unlike the
				// commandable ones.
				list.add(new BACnetMicroblockAdapter(openNode, true, (short) 1));
				CoreNode closeNode = mb.getChild("close");
				list.add(new BACnetMicroblockAdapter(closeNode, true, (short) 1));
			}
			catch (CoreNotFoundException e)
			{
				// If 'open' is missing, neither child is added; if only 'close' is missing, the
				// open adapter stays in the list.
				CJProduct.logFault("Expected child with reference-name 'open' or 'close' not found under " +
						"floating motor microblock.", e);
				trace.error("Expected child with reference-name 'open' or 'close' not found under " +
						"floating motor microblock.", e);
			}
		}
	}

	@Override
	public Map getPointDisplayNames() throws CJException
	{
		Map displayNames = new HashMap();
		List adapters = getAllMicroblocks();
		for (Iterator it = adapters.iterator(); it.hasNext();)
		{
			BACnetMicroblockAdapter adapter = (BACnetMicroblockAdapter)it.next();
			// Only enabled point adapters contribute. The map goes from display name to
			// system-language display name, so a repeated display name keeps the last adapter's
			// entry.
			if (adapter.isPoint() == Boolean.TRUE && adapter.isEnabledPoint())
			{
				String displayName = adapter.getDisplayName();
                String displayNameInSysLang = adapter.getSysLangDisplayName();
                displayNames.put(displayName, displayNameInSysLang);
			}
		}
		return displayNames;
	}

	@Override
	public Map getEnabledTrendDisplayNames() throws CJException
	{
		Map displayNames = new HashMap();
		// The walker fills displayNames in place as it visits nodes below this equipment.
		TrendFinder tf = new TrendFinder(displayNames);
		try
		{
			tf.start(this);
		}
		catch (TreeWalkerException e)
		{
			// Walker failures surface as a CoreDatabaseException with the same message.
			throw new CoreDatabaseException(e.getMessage(), e);
		}
		return displayNames;
	}

	/**
	 * Records each enabled trend node. Any node that is not a trend is searched further through
	 * its category 16 children, while a trend node's own children are not walked.
	 */
	private class TrendFinder extends TreeWalker
	{
		private Map results;
		public TrendFinder(Map results)
		{
			this.results = results;
		}

		@Override
		protected void process(CoreNode node) throws Exception
		{
			if (TrendAdapter.isTrendNode(node))
			{
				TrendAdapter ta = TrendAdapter.getMyAdapter(node);
				if (ta.isEnabled())
				{
                    // The key is the name for a null locale and the value is the name for the
                    // system locale.
                    String displayName = ta.getReportDisplayName(null);
                    String displayNameInSysLang = ta.getReportDisplayName(LanguageManager.getSystemLocale());
					results.put(displayName, displayNameInSysLang);
				}
			}
			else
				walkChildrenList(node.getChildrenByCategory(16));
		}
	}

	@Override
	public void updateAccess(MicroblockOrderHelper mbOrderHelper)
	{
		if (isPhantom())
		{
			return;
		}
		if (trace.detail)
			trace.info("updating equipment access specifiers for " + getFullPath());

		try
		{
			// Failures are logged to the session rather than thrown, so callers that update many
			// equipments carry on.
			new MpxAccessComputer().updateAccess(this, mbOrderHelper);
		}
		catch (CJException e)
		{
			String msg = "Cannot update access specifiers for \"" + getFullPath() + "\" : " + e;
			if (trace.general)
				trace.error(msg, e);
			getSession().logError(ErrorNumber.EQUIPMENT_OPERATION_FAILED, msg);
		}
	}

	/**
	 * Change all auto-generated object names on all MBs from the old format to the new format.
	 */
	@Override
	public void fixupObjectNames(int eqProgNum) {

		if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE) 
		{
			return;
		}
		// The suffix is computed once and applied to every renamed object.
		String addString = getObjectNameSuffix(eqProgNum);

		// change all auto generated names
		List allObjs = getAllObjectNodes();
		int size = allObjs.size();
		for (int i = 0; i < size; i ++)
		{
			CoreObjectNode onode = (CoreObjectNode)allObjs.get(i);
			CoreNode onodeParent = onode.getParent();

			String oldName = onode.getObjectName();

			String useRef = onode.getReferenceName();
			boolean replaceName;
			// Objects nested in composite blocks may carry a plain, a new-style or an old-style
			// composite name. A match on any of them counts as generated, and the new-style
			// composite is written.
			if (!onodeParent.isInCategory(8192))
			{
				useRef = getCompositName(onode, true);
				String oldStyleUseRef = getCompositName(onode, false);

				replaceName =
						isGeneratedName(oldName, onode.getReferenceName()) ||
						isGeneratedName(oldName, useRef) ||
						isGeneratedName(oldName, oldStyleUseRef);
			}
			else
				replaceName = isGeneratedName(oldName, useRef);

			if (replaceName)
				onode.setObjectName(useRef + addString);
		}
	}

    /**
     * Returns "" only when the unitary_object_names setting is true and this device's driver
     * reports max_cps of exactly 1. Otherwise it returns "_" plus the number, for example "_5" for
     * 5. Any CJException along the way falls back to the suffixed form.
     */
    private String getObjectNameSuffix(int eqProgNum) {
        boolean useUnitaryNames = false;
        try {
            useUnitaryNames = CoreDataSession.getBooleanAttribute(
							"/trees/config/system/unitary_object_names", VALUE, false);
            if (useUnitaryNames) {
                // find driver capabity: if is max_cps=1, yes.
                CoreHWDevice device = (CoreHWDevice) findMyDevice();
                int maxCps = device.getDriver().getDriverMaxCps();
                useUnitaryNames = (maxCps == 1);
            }
        } catch (CJException e) {
            useUnitaryNames = false;
        }
        if (useUnitaryNames)
        {
            return "";
        }
        else
        {
            return "_" + eqProgNum;
        }
    }

    /**
     * Change all auto-generated object names on all MBs from the old format to the new format.
     */
    @Override
    public void fixupObjectNames() {
        // Unlike the overload above, this one edits the object_name parameters recorded in the
        // definition rather than the live object nodes.
        try {
            if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE) {
                return;
            }
            int eqProgNum = getIntAttribute(INSTANCE_NUMBER);
            String suffix = getObjectNameSuffix(eqProgNum);

            CoreNode useDefinition = getCoreNodeAttribute(DEFINITION);
            // A definition that is not newly created is replaced by its root-session counterpart,
            // so the names are written there.
            if (!useDefinition.getNewlyCreated()) {
                // get corresponding coreNode in the root session.
                useDefinition = CoreDataSession.getRootSession().getCorrespondingCoreNode(useDefinition);
            }
            // Each child of "~objnodes" holds, as its value, a path to an object relative to the
            // definition.
            List objRefs = useDefinition.getExpectedChild("~objnodes").getChildren();
            for (Iterator it = objRefs.iterator(); it.hasNext();) {
                String objectPath = ((CoreNode)it.next()).getValueString();

                CoreNode objNode = useDefinition.evalToNode(objectPath);
                CoreNode objNodeParent = objNode.getParent();

                String objectNamePath = objectPath + "/object_name";
                // A missing object name reads as "", which isGeneratedName always treats as
                // generated.
                String oldObjectName = getParameterHelper(useDefinition, objectNamePath, VALUE, "");

                String useRef = objNode.getReferenceName();
                boolean replaceName;
                if (!objNodeParent.isInCategory(8192)) {
                    useRef = getCompositName(objNode, true);
                    String oldStyleUseRef = getCompositName(objNode, false);

                    replaceName =
                            isGeneratedName(oldObjectName, objNode.getReferenceName()) ||
                            isGeneratedName(oldObjectName, useRef) ||
                            isGeneratedName(oldObjectName, oldStyleUseRef);
                } else {
                    replaceName = isGeneratedName(oldObjectName, useRef);
                }

                if (replaceName) {
                    String newObjectName = useRef + suffix;
                    // Only names that actually change are written back.
                    if (!oldObjectName.equals(newObjectName)) {
                        setParameterHelper(useDefinition, objectNamePath, VALUE, newObjectName);
                    }
                }
            }
        }
        catch (CJException e) {
            // The checked CJException is rethrown as CoreIntegrityException, which this method can
            // throw without a throws clause.
            throw new CoreIntegrityException(
                    "Expected node not found when setting object names: " + e.getMessage(), e);
        }
    }

    /**
     * Prepends every consecutive ancestor in category 16384, so object "sp" under "zone" under
     * "ahu" becomes "ahu_zone_sp". When includeCompositeMB is set and the first other ancestor is
     * not in category 8192, that ancestor's name is prepended too. This happens only if its parent
     * has more than one child of the same node type, giving for example "mb_ahu_zone_sp".
     */
    private String getCompositName(CoreNode objNode, boolean includeCompositeMB) {
		StringBuffer rval = new StringBuffer();
		rval.append(objNode.getReferenceName());
		while (true)
		{
			objNode = objNode.getParent();
			if (objNode.isInCategory(16384))
			{
				rval.insert(0, "_");
				rval.insert(0, objNode.getReferenceName());
			}
			else break;
		}

		if (includeCompositeMB && !objNode.isInCategory(8192))
		{
			CoreNode eqDef = objNode.getParent();
			if (eqDef.getChildrenByType(objNode.getNodeType()).size() > 1)
			{
				rval.insert(0, "_");
				rval.insert(0, objNode.getReferenceName());
			}
		}

		return rval.toString();
	}

	/**
	 * True for an empty old name, for refName itself, or for refName followed by "_" and only
	 * digits. For "ai1": "ai1_12" and even "ai1_" are true, while "ai1x" and "ai1_a" are false.
	 */
	private boolean isGeneratedName(String oldName, String refName)
	{
		if (oldName.length() == 0) // default to blank
			return true;

		if (!oldName.startsWith(refName))
			return false;

		if (oldName.length() > refName.length())
		{
			if (oldName.charAt(refName.length()) != '_')
				return false;
	
			for (int j = refName.length() + 1; j < oldName.length(); j ++)
			{
				if (!Character.isDigit(oldName.charAt(j)))
					return false;
			}
		}
		return true;
	}

	@Override
	public int areParametersInSync(CoreNode node)
	{
        // 0: in sync, 1: different, 2: parameter size mismatch, 3: unknown
        int returnValue;
        if (amInSync)
        {
            // IF there is a mismatch, then once in sync, we tell client that all is good.  So after this
            // happens once, we can shutt cut
            returnValue = CoreEquipmentNode.PARAMETER_SYNC_GOOD;
        }
        else
        {
            // Second and later calls made before a sync was proven return unknown without touching
            // the device.
            if (beenThroughCheckOnce)
                returnValue = CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
            else
            {
                // Set before the lookup, so even a missing par stamp uses up the single check.
                beenThroughCheckOnce = true;

                WeakNode parStampNode;
                try
                {
                    parStampNode = (WeakNode)findMyParStampNode();
                }
                catch (CoreNotFoundException ex)
                {
                    // Equipment without a par_stamp child is always reported as in sync.
                    return CoreEquipmentNode.PARAMETER_SYNC_GOOD;
                }

                if (node.equals(parStampNode) || inModeledDevice())
                {
                    returnValue = CoreEquipmentNode.PARAMETER_SYNC_GOOD;
                }
                else
                {
                    // A stamp the user changed, or one with a pending temp value, is reported as
                    // good without reading the device.
                    if (parStampNode.getHasUserChangedValue() ||
                            parStampNode.tempValueString != null)
                    {
                        returnValue = CoreEquipmentNode.PARAMETER_SYNC_GOOD;
                    }
                    else
                    {
                        // assume unknown unless proven OK
                        returnValue = CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;

                        String oldVal = parStampNode.getValueString();
                        try
                        {
                            // The refresh may report that it could not check, which leaves the
                            // result unknown.
                            boolean couldCheck = parStampNode.makeFresh(17);

                            if (couldCheck)
                            {
                                if (parStampNode.isKnown() && !parStampNode.isInError())
                                {
                                    amInSync = true;
                                    String newVal = parStampNode.getValueString();
                                    // An unchanged stamp after the refresh is good. A changed
                                    // stamp is split by comparing parameter file sizes: a size
                                    // mismatch means GFB mismatch, an equal size means version
                                    // mismatch.
                                    if (oldVal.equals(newVal))
                                    {
                                        returnValue = CoreEquipmentNode.PARAMETER_SYNC_GOOD;
                                    }
                                    else
                                    {
                                        boolean parSizeInSync = parSizeInSync();
                                        if (!parSizeInSync)
                                        {
                                            returnValue = CoreEquipmentNode.PARAMETER_GFB_MISMATCH;
                                        }
                                        else
                                        {
                                            returnValue = CoreEquipmentNode.PARAMETER_VERSION_MISMATCH;
                                        }
                                    }
                                }
                            }
                        }
                        catch (CJException e)
                        {
                            // amInSync may already be true here if parSizeInSync threw, so this
                            // call returns unknown but later calls return good.
                            if (trace.detail)
                                trace.error("Could not determine whether parameters are in sync.", e);
                        }
                    }
                }
            }
        }

        return returnValue;
	}

	private boolean parSizeInSync() throws CJException
	{
        // Category 1048576 equipment skips the file comparison and counts as matching.
        if (isInCategory(1048576))
            // can't do this for native devices
            return true;

		CoreHWDevice device = (CoreHWDevice)findMyDevice();
		MpxDeviceUtilities mpxUtil =
				new MpxDeviceUtilities(ConnectionManager.connectTo(device).getConnection());
		// The parameter file is number program*100+1, for example 401 for program 4, and its
		// device size is compared with the PARFILESIZE attribute.
		return mpxUtil.isFileSizeEqual(device, getProgramNumber() * 100 + 1, getIntAttribute(PARFILESIZE), 1);
	}

	@Override
	public String getParStampValue()
	{
		try
		{
			CoreNode parStampNode = findMyParStampNode();
			return parStampNode.getValueString();
		}
		catch (CoreNotFoundException ex)
		{
			// Null tells callers such as getParStampTime that the equipment has no stamp.
			return null;
		}
	}

	@Override
	public void setParStampValue(String value)
	{
		try
		{
			CoreNode parStampNode = findMyParStampNode();
			parStampNode.setValueString(value);
		}
		catch (CoreNotFoundException ex)
		{
			// not ideal but have to ignore
		}
	}

	/**
	 * make sure that our parameter stamp has a non zero value
	 *
	 * @throws CJException if the par stamp cannot be validated.
	 */
	@Override
	public void validateParstamp() throws CJException
	{
		try
		{
			BaseNode parStampNode = findMyParStampNode();

			String parStampValue = parStampNode.getValueString();
			// Only the exact string "0" counts as unset; it is replaced by the current time in
			// seconds and downloaded at once.
			if (parStampValue.equals("0"))
			{
				setNodeTime(parStampNode);
				parStampNode.downloadNow();
			}
		}
		catch (CJException e)
		{
			e.addInfo("Validation of par stamp failed.");
			throw e;
		}
	}

	private BaseNode findMyParStampNode() throws CoreNotFoundException
	{
		if (myParStampCache == null || myParStampCache.getMarkedForDelete())
			myParStampCache = (BaseNode)getChild("program").getChild("par_stamp");
		return myParStampCache;
	}

	@Override
	public boolean isMyParStamp(CoreNode node)
	{
		try
		{
			// Identity is decided by database id, not object equality.
			if (node.getDbid() != findMyParStampNode().getDbid())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (CoreNotFoundException e)
		{
			return false;
		}
	}

	@Override
	public void setParStamp(BaseNode node)
	{
        // Ignore parstamp updates if we're a modeled device, if we've been just sched'd for deletion, or if the node name
        // passed in is ours
        if (dontSetParstamp || inModeledDevice() || isInCategory(4194304))
            return;

		try
		{
			CoreNode parStampNode = findMyParStampNode();
			// A change to the stamp itself does not restamp it.
			if (node.equals(parStampNode))
				return;

			// Any other change stamps the current time, which areParametersInSync later compares
			// against the device.
			setNodeTime(parStampNode);
		}
		catch (CoreNotFoundException ex)
		{
			// this is the third party device constructor path, can't fail
		}
	}

	private void setNodeTime(CoreNode node) 
	{
		// Whole seconds since the epoch: 1,700,000,000,500 ms becomes "1700000000".
		int seconds = (int)(CJIO.currentTimeMillis() / 1000);
		String theTime = Integer.toString(seconds);
		node.setValueString(theTime);
	}

    /**
     * we cache tmp node per equipment because a real controlling equipment
     * may use a different property for color and prime depend on the device
     * model.
     */
    @Override
    public CoreNode findMyColor() throws CoreNotFoundException
    {
        // Category 1048576 equipment uses its real program/color child. Others share one temporary
        // node under the root "tmp" tree, keyed "color" plus the database id, for example
        // "color42". Once made, it is reused from the session map for the life of the session.
        if (isInCategory(1048576))
        {
            // doesn't need cache since the node will not get deleted until it is destroyed
            return getChild("program").getChild("color");
        }
        String tmpNodeRefName = "color" + Long.toString(getDbid());
        CoreCachedEnumNode tmpColor = (CoreCachedEnumNode)session.colorPrimeNodeMap.get(tmpNodeRefName);
        if (tmpColor == null)
        {
            CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
			tmpColor = (CoreCachedEnumNode)tmpTree.createChild((short) 414, tmpNodeRefName);
            // The new node's attributes are set up against this equipment.
            tmpColor.setupAttributes(this);
            session.colorPrimeNodeMap.put(tmpNodeRefName, tmpColor);
        }
        return tmpColor;
    }

    /**
     * we cache tmp node per equipment because a real controlling equipment
     * may use a different property for color and prime depend on the device
     * model.
     */
    @Override
    public CoreNode findMyPrime() throws CoreNotFoundException
    {
        // Same scheme as findMyColor, keyed "prime" plus the database id, and building a node of
        // type 415 instead of 414.
        if (isInCategory(1048576))
        {
            // doesn't need cache since the node will not get deleted until it is destroyed
            return getChild("program").getChild("prime");
        }
        String tmpNodeRefName = "prime" + Long.toString(getDbid());
        CoreCachedRealNode tmpPrime = (CoreCachedRealNode)session.colorPrimeNodeMap.get(tmpNodeRefName);
        if (tmpPrime == null)
        {
            CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
			tmpPrime = (CoreCachedRealNode)tmpTree.createChild((short) 415, tmpNodeRefName);
            tmpPrime.setupAttributes(this);
            session.colorPrimeNodeMap.put(tmpNodeRefName, tmpPrime);
        }
        return tmpPrime;
    }

	private Date getParStampTime()
	{
		String parStamp = getParStampValue();
		if (parStamp != null)
		{
			// A non-numeric stamp makes Long.parseLong throw NumberFormatException.
			long parValue = Long.parseLong(parStamp);

			// A stamp of 0 is treated as no time, giving null.
			if (parValue != 0)
				return new Date(parValue * 1000);
		}
		return null;
	}

	public String getParStampAsString()
	{
		// "Unknown" covers both a missing stamp and a zero stamp; otherwise Date.toString
		// formatting is used.
		String parStampAsString = "Unknown";
		Date parStampTime = getParStampTime();
		if (parStampTime != null)
			parStampAsString = parStampTime.toString();
		return parStampAsString;
	}

	public static String convertParStampToString(Locale locale, String rawParStamp, int dateFormat, int timeFormat)
	{
		// A raw value of "0" yields "Unknown Third Party"; a non-numeric value throws
		// NumberFormatException.
		long parValue = Long.parseLong(rawParStamp);
		if (parValue != 0) 
		{
			CJTimeStamp timestamp = new CJTimeStamp(new Date(parValue * 1000));
			DateFormatter df = new DateFormatter(locale, dateFormat, timeFormat);
			return df.toDisplayString(timestamp.getDateContent()) + " " +
				CJTimeContent.formatTime(timestamp.getTimeContent(), locale, timeFormat == 1);
		}
		return "Unknown Third Party";
	}

    /**
     * Get the "max_cps" limit of this driver
     * @return the "max_cps" driver limit, or 100 if the limit cannot be found
     * @throws CJException if this node is not a driver
     */
    @Override
    public int getDriverMaxCps() throws CJException
    {
        // Throws if this node is not a driver, before any lookup.
        assertIsDriver("Max CPs is found on the driver node. ");
		try
		{
            return getDriverLimit("max_cps").asUnsigned().getValue();
		}
		catch (CJException e)
		{
            if (trace.on)
                trace.error(this + " does not have \"max_cps\" in driver limits");
            // A missing or unreadable limit falls back to 100.
            return 100;
        }
    }

	private CoreNode getDriverLimit(String ref) throws CJException
	{
		try
		{
			// The limit lives at driver_info/limits/<ref> under the GCP definition.
			return getGCPDefinition().getChild("driver_info").getChild("limits").getChild(ref);
		}
		catch (CJException e)
		{
			String msg = "Cannot find driver limit \"" + ref + "\" for " + getFullPath() + ": ";
			if (trace.on)
				trace.error(msg, e);
			throw e;
		}
	}

	@Override
	public void validateAttachment(CoreEquipmentNode driverNode, String equipName) throws EquipmentValidationException
	{
		// don't check data during upgrades
		if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE) 
		{
			return;
		}
		 
		// check the classifications, then fail if any microblock id is not supported by the driver
		try
		{
			String equipmentClassifications = driverNode.getEquipmentClassifications();

			EquipmentClassification equipmentClassification = getEquipmentClassification();
			String driverClassifications = getDriverClassifications();
			DriverClassification driverClassification = driverNode.getDriverClassification();

			// Classification lists are matched by searching for " n ", so every number must have a
			// space on each side, for example " 1 3 " contains " 3 ". The equipment classification
			// is checked against the driver's list first. The driver classification is then
			// checked against this equipment's list, and supported microblocks are checked last.
			if (equipmentClassifications.indexOf(" " + CJIO.numToString(equipmentClassification.intValue()) + " ") < 0) {
				String driverDefName = driverNode.getCoreNodeAttribute(DEFINITION).getReferenceName();
				String msg = "Equipment Classification \"" + equipmentClassification +
						"\" for \"" + equipName + "\" is illegal for driver \"" + driverDefName + "\"";
				if (trace.on)
					trace.error(msg);
				throw new EquipmentValidationException(ErrorNumber.CLASSIFICATION_INFO_MISMATCH, msg);
			} else if (driverClassifications.indexOf(" " + CJIO.numToString(driverClassification.intValue()) + " ") < 0) {
				String driverDefName = driverNode.getCoreNodeAttribute(DEFINITION).getReferenceName();
				String msg = "Driver Classification \"" + driverClassification +
						"\" for " + driverDefName +
						" is illegal for equipment " + this.getFullPath();
				if (trace.on)
					trace.error(msg);
				throw new EquipmentValidationException(ErrorNumber.CLASSIFICATION_INFO_MISMATCH, msg);
			} else {
				String supportedMbs = driverNode.getDriverSupportMbString();
				boolean driverIsModeled = driverNode.isModeled(true);

				CoreNode gcpNode = getGCPDefinition();
				List gcpsBlockChildren = gcpNode.getChild("blocks").getSortedChildren();
				List badMbs = new ArrayList();

				for (int i = 0; i < gcpsBlockChildren.size(); i ++)
				{
					CoreNode block = (CoreNode)gcpsBlockChildren.get(i);
					try
					{
						int mbID = MpxDeviceUtilities.getMbid(block);
						// An id of -1 is not checked. For a modeled driver the first unsupported
						// block aborts at once, while other drivers collect every unsupported
						// block for one message.
						if (mbID != -1 && supportedMbs.indexOf(" " + CJIO.numToString(mbID) + " ") < 0)
						{
							if (driverIsModeled)
							{
								throw new EquipmentValidationException(ErrorNumber.CANNOT_ATTACHED_TO_MODELED, "Cannot attach to third party device");
							}
							else
							{
								badMbs.add(block);
							}
						}
					}
					catch (MpxException e)
					{
						if (e.getErrorNumber() != ErrorNumber.NOT_MPX_MICROBLOCK)
							throw e;
						// a block whose id can't be determined is only rejected for non-modeled drivers
						if (!driverIsModeled)
							badMbs.add(block);
					}
				}
				if (badMbs.size() > 0)
				{
					// For example "Unsupported microblock type(s): ai1 (Analog Input), bv2 (Binary
					// Value)".
					StringBuffer msg = new StringBuffer("Unsupported microblock type(s): ");
					for (int i = 0; i < badMbs.size(); i ++)
					{
						CoreNode block = (CoreNode)badMbs.get(i);
						if (i > 0)
							msg.append(", ");
						msg.append(block.getReferenceName());
						CoreNode blockDef = block.getCoreNodeAttribute(DEFINITION);
						msg.append(" (");
						msg.append(blockDef.getDisplayName());
						msg.append(")");
					}

					throw new EquipmentValidationException(ErrorNumber.UNSUPPORTED_MICROBLOCKS, msg.toString());
				}
			}
		}
		catch (EquipmentValidationException ev)
		{
			// Validation exceptions pass through unchanged; other CJExceptions are wrapped,
			// keeping only their message.
			throw ev;
		}
		catch (CJException e)
		{
			throw new EquipmentValidationException(e.getMessage());
		}
	}

	@Override
	protected Set getMicroblockPathSet()
	{
		// Collects the DEFINITION attribute value of each GCP block; duplicates collapse in the
		// set.
		Set rval = new HashSet();
		try
		{
			CoreNode gcpNode = getGCPDefinition();
			List gcpsBlockChildren = gcpNode.getChild("blocks").getChildren();
			for (int i = 0; i < gcpsBlockChildren.size(); i ++)
			{
				CoreNode block = (CoreNode)gcpsBlockChildren.get(i);
				rval.add(block.getAttribute(DEFINITION));
			}
			return rval;
		}
		catch (CoreNotFoundException e)
		{
			// Without a blocks child, the shared immutable empty set is returned.
			return Collections.EMPTY_SET;
		}
	}

	private void setProgramLocation(String value)
	{
		// Sessions in the no-rule context never update program_location.
		if (getSession().getContext() == CoreDataSession.CONTEXT_NORULE)
		{
			return;
		}

		try
		{
			CoreNode program_loc = getChild("program").getChild("program_location");
			// The value is cut to the node's MAXLENGTH, 50 when unset.
			int strlen = program_loc.getIntAttribute(CoreNode.MAXLENGTH, 50);
			value = CJIO.cutStringToLength(value, strlen);

			String oldValue = program_loc.getValueString();
			// Unchanged values, including null against null, cause no write and no download.
			if (value != null && value.equals(oldValue))
				return;
			if (value == null && oldValue == null)
				return;

			program_loc.setValueString(value);
			// A download is marked only when the session has no field data session.
			if (!getSession().hasFieldDataSession())
			{
				markForDownload(false, true, false);
			}
		}
		catch (CoreNotFoundException e)
		{
			// a missing child is only reported for a control program
			if (getNodeType() == 207) {
				if (trace.on) {
					trace.error("Failed to set program/program_location for control program: " + this, e);
				}
			}
		}
	}

	@Override
	public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException
	{
		super.setAttribute(attr, value);
		// The plain display name is mirrored only when the operator's locale is the system locale.
		// A language-specific display name is mirrored only when its language is the system
		// language.
		if (attr == BaseNode.DISPLAY_NAME)
		{
			if (getSession().getOperator().getUserLocale().equals(LanguageManager.getSystemLocale()))
			{
				setProgramLocation(value);
			}
		} 
		else if (attr.getBaseAttribute() == BaseNode.DISPLAY_NAME)
		{
			if (attr.getLanguage().equals(LanguageManager.getSystemLangInfo().getLangExt()))
			{
				setProgramLocation(value);
			}
		}
	}

	@Override
	public void setDefinition(String eqDefName) throws CJException
	{
		super.setDefinition(eqDefName);

		// After the definition changes, program_location is refreshed from the current display
		// name under the same system-locale rule.
		if (getSession().getOperator().getUserLocale().equals(LanguageManager.getSystemLocale()))
		{
			// if they are in the system language, set program name if it exists
			String value = getAttribute(DISPLAY_NAME);
			if (value != null)
			{
				setProgramLocation(value);
			}
		}
	}

	@Override
	protected void controlLinkChanged(CoreHWDevice device, boolean markDownload) {

		try {
			EquipmentClassification ec = getEquipmentClassification(false);
			// Only carrier equipment is linked. A null device writes bus 0 and address 0 into the
			// block.
			if (ec == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER) {
				int bus = 0;
				int address = 0;
				if (device != null) {
					CoreNode network = device.getParent();
					bus = network.getIntAttribute(CoreNode.NETWORK_NUMBER);
					address = device.getIntAttribute(CoreNode.MAC_ADDRESS);
				}
				// The first child of type 608 holds the "bus" and "element" values that receive
				// the network number and MAC address.
				CoreNode mb = this.getChildByType((short) 608);
				CoreNode busNode = mb.getChild("bus");
				CoreNode addNode = mb.getChild("element");
				busNode.setIntAttribute(CoreNode.VALUE, bus);
				addNode.setIntAttribute(CoreNode.VALUE, address);

				if (markDownload) {
					this.markForDownload(false, true, false);
				}
			} else {
				// Other classifications are only traced, with no change made.
				if (trace.on) {
					trace.error("Invalid usage of updateLinks.  Only applies to controlling equipment. ");
				}
			}
		} catch (CJException e) {
			if (trace.on) {
				trace.error("Error applying instance overrides to equipment " + this.getFullPath(), e);
			}
		}
	}
}
