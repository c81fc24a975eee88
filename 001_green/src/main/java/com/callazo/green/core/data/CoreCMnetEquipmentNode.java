/*
 * Equipment node for CMnet controllers. It lists point and trend display names, recomputes access
 * specifiers, and sets trend and alarm children visible or invisible by the device's access type.
 * It tracks a parameter stamp made of the ver and type nodes under legacy_fb/parameters/head.
 * Those nodes are used to judge whether parameters match the controller and to bump the version
 * once after an edit. It supplies color and prime nodes, either as real children or as cached
 * nodes under the session's tmp tree. Three flags and two cached node references carry state
 * between calls.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.gcp.Exec6AccessComputer;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoreCMnetEquipmentNode extends CoreEquipmentNode
{
    private static final CJTrace trace = new CJTrace(CoreCMnetEquipmentNode.class);

    /**
     * Set once setParStamp has bumped the version, so further edits do not bump it again; only
     * setParStampValue clears it.
     */
    private boolean versionIncremented = false;
    /**
     * Once true, areParametersInSync answers good at once without reading the controller again.
     */
    private boolean amInSync = false;
    /**
     * Set on the first sync check; while amInSync stays false, later checks return unknown without
     * another read.
     */
    private boolean beenThroughCheckOnce = false;

    public CoreCMnetEquipmentNode(final CoreDataSession session, final DbNodeData data)
    {
        super(session, data);
    }

    public List getAllMicroblocks()
    {
        return CMnetPointUtility.findCMnetPointsAndAlerts(this);
    }

    protected List getAdapters(CoreNode mb) throws CoreIllegalOperationException
    {
        return CMnetPointUtility.getAdapters(this, mb);
    }

    /**
     * Works as a set: each trimmed display name of an adapter whose isPoint is Boolean.TRUE maps
     * to itself, so duplicate names collapse to one entry and null names are skipped.
     */
    public Map getPointDisplayNames()
    {
        final List mbs = getAllMicroblocks();
        final Map names = new HashMap(mbs.size());
        for(Iterator it = mbs.iterator(); it.hasNext();)
        {
            final MicroblockAdapter ma = (MicroblockAdapter) it.next();
            if(ma.isPoint() == Boolean.TRUE)
            {
                String displayName = ma.getDisplayName();
                if(displayName != null)
                {
                    displayName = displayName.trim();
                    names.put(displayName, displayName);
                }
            }
        }
        return names;
    }

    public Map getEnabledTrendDisplayNames()
            throws CJException
    {
        Map displayNames = new HashMap();
        // Each child of these four node types is read through a TrendAdapter.
        final List trendNodes = getChildrenByType(new short[]{
            342, 343, 345, 344
        });
        for(Iterator iterator = trendNodes.iterator(); iterator.hasNext();)
        {
            final CoreNode node = (CoreNode) iterator.next();
            // Invisible nodes are skipped, and only enabled trends contribute their report display
            // name.
            if(!node.getIsInvisible())
            {
                final TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                if(ta.isEnabled())
                {
                    final String displayName = ta.getReportDisplayName(null);
                    displayNames.put(displayName, displayName);
                }
            }
        }

        return displayNames;
    }

    /**
     * Phantom equipment is skipped, and failures are traced and logged to the session error log
     * rather than thrown.
     */
    public void updateAccess(MicroblockOrderHelper mbOrderHelper)
    {
        if (isPhantom())
            return;

        if (trace.detail)
            trace.info("updating equipment access specifiers for " + getFullPath());
        try
        {
            new Exec6AccessComputer().updateAccess(this, mbOrderHelper);
        }
        catch(CJException e)
        {
            final String msg = "Cannot update access specifiers for \"" + getFullPath() + "\" : " + e;
            if (trace.general)
                trace.error(msg, e);
            getSession().logError(ErrorNumber.EQUIPMENT_OPERATION_FAILED, msg);
        }
    }

    // cached lookups of the parameter head nodes
    private BaseNode myParamHeadVerCache = null;
    private BaseNode myParamHeadTypeCache = null;

    /**
     * Only the first call reads the controller; later calls return good if the type or version
     * refresh succeeded, or unknown if it did not.
     */
    public int areParametersInSync(final CoreNode node)
    {
        if (amInSync)
            return CoreEquipmentNode.PARAMETER_SYNC_GOOD;
        else
        {
            if (beenThroughCheckOnce)
                return CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
            else
                beenThroughCheckOnce = true;
        }

        CoreNode paramHeadVerNode = null, paramHeadTypeNode = null;
        try
        {
            paramHeadVerNode = findMyParamHeadVerNode();
            paramHeadTypeNode = findMyParamHeadTypeNode();
        }
        catch(CoreNotFoundException ex)
        {
            final String msg = "Unable to find node: " + ex;
            if(trace.general)
                trace.error(msg, ex);
            // Missing stamp nodes are treated as in sync, so equipment without a parameter head is
            // never reported as mismatched.
            return CoreEquipmentNode.PARAMETER_SYNC_GOOD;
        }

        // The check does not apply when the node in question is one of the stamp nodes themselves.
        if( node.equals(paramHeadVerNode) || node.equals(paramHeadTypeNode) )
        {
            return CoreEquipmentNode.PARAMETER_SYNC_GOOD;
        }
        else
        {
            // A version the user changed locally is taken as authoritative and no read is done.
            if (paramHeadVerNode.getHasUserChangedValue())
                return CoreEquipmentNode.PARAMETER_SYNC_GOOD;

            // The values are captured before makeFresh so that each comparison is between the
            // value before the refresh and the value after it.
            final String oldVer = paramHeadVerNode.getValueString();
            final String oldType = paramHeadTypeNode.getValueString();

            try
            {
                // A failed refresh, or a value that is unknown or in error, gives unknown.
                // amInSync is set as soon as the type refresh succeeds, before the comparison, so
                // a call after a mismatch returns good.
                if(!paramHeadTypeNode.makeFresh(17))
                    return CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
                else if(!paramHeadTypeNode.isKnown() || paramHeadTypeNode.isInError())
                    return CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
                else
                    amInSync = true;

                final String newType = paramHeadTypeNode.getValueString();
                boolean result = true;

                result = oldType.equals(newType);

                if (!result)
                    return CoreEquipmentNode.PARAMETER_GFB_MISMATCH;


                // The type matched, so the version is refreshed and compared the same way; a
                // difference gives a version mismatch instead of a type mismatch.
                if(!paramHeadVerNode.makeFresh(17))
                    return CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
                else if(!paramHeadVerNode.isKnown() || paramHeadVerNode.isInError())
                    return CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
                else
                    amInSync = true;

                final String newVer = paramHeadVerNode.getValueString();

                boolean result1 = true;

                result1 = oldVer.equals(newVer);

                if (result1)
                    return CoreEquipmentNode.PARAMETER_SYNC_GOOD;
                else
                    return CoreEquipmentNode.PARAMETER_VERSION_MISMATCH;

            }
            catch(CJException e)
            {
                return CoreEquipmentNode.PARAMETER_SYNC_UNKNOWN;
            }
        }
    }

    /**
     * Returns null when the head ver node cannot be found.
     */
    public java.lang.String getParStampValue()
    {
        try
        {
            final CoreNode paramHeadVerNode = findMyParamHeadVerNode();
            return paramHeadVerNode.getValueString();
        }
        catch(CoreNotFoundException ex)
        {
            return null;
        }
    }

    public void setParStampValue(final java.lang.String value)
    {
        try
        {
            final CoreNode paramHeadVerNode = findMyParamHeadVerNode();
            paramHeadVerNode.setValueString(value);
            // Writing the stamp directly clears versionIncremented, so the next edit reported to
            // setParStamp bumps the version again.
            versionIncremented = false;
        }
        catch(CoreNotFoundException ex)
        {
            return;
        }
    }

    /**
     * Both stamp nodes are flagged for upload; if either is missing the rest is skipped without
     * error.
     */
    public void fixUpCMnetParstampFlags()
    {
        try
        {
            final BaseNode verNode = findMyParamHeadVerNode();
            verNode.setIsUpload(true);
            final BaseNode typeNode = findMyParamHeadTypeNode();
            typeNode.setIsUpload(true);
        }
        catch(CoreNotFoundException e)
        {
            //ignore
        }
    }

    private BaseNode findMyParamHeadVerNode() throws CoreNotFoundException
    {
        // The cached node is reused until it is marked for delete, and then the path is looked up
        // again.
        if(myParamHeadVerCache == null || myParamHeadVerCache.getMarkedForDelete())
            myParamHeadVerCache = (BaseNode) getChild("legacy_fb").getChild("parameters").getChild("head")
                .getChild("ver");
        return myParamHeadVerCache;
    }

    private BaseNode findMyParamHeadTypeNode() throws CoreNotFoundException
    {
        if(myParamHeadTypeCache == null || myParamHeadTypeCache.getMarkedForDelete())
            myParamHeadTypeCache = (BaseNode) getChild("legacy_fb").getChild("parameters").getChild("head")
                .getChild("type");
        return myParamHeadTypeCache;
    }

    public boolean isMyParStamp(final CoreNode node)
    {
        try
        {
            // Compares by reference against the cached stamp nodes, while areParametersInSync uses
            // equals.
            if(node == findMyParamHeadVerNode() || node == findMyParamHeadTypeNode())
                return true;
        }
        catch(CoreNotFoundException e)
        {
            return false;
        }
        return false;
    }

    /**
     * Skipped when dontSetParstamp is set or the node is in category 4194304. The first edit to a
     * node other than ver bumps ver by one and wraps within 0 to 255: "41" becomes 42 and "255"
     * becomes 0, because + binds before &. If parsing fails or the node is missing, the error is
     * traced and versionIncremented stays false, so the next edit tries again.
     */
    public void setParStamp(final BaseNode node)
    {
        if(dontSetParstamp || isInCategory(4194304))
            return;
        if(!versionIncremented)
        {
            try
            {
                final CoreNode paramHeadVerNode = findMyParamHeadVerNode();
                if(!node.equals(paramHeadVerNode))
                {
                    final String version = paramHeadVerNode.getValueString();
                    final int intVersion = Integer.parseInt(version.trim());
                    paramHeadVerNode.setIntAttribute(VALUE, intVersion + 1 & 255);
                    versionIncremented = true;
                    return;
                }
                else
                {
                    //changing other value, ignore;
                    return;
                }
            }
            catch(NumberFormatException e)
            {
                final String msg = "Error converting parameter/head/ver to int: " + e;
                if(trace.general)
                    trace.error(msg, e);
            }
            catch(CoreNotFoundException e)
            {
                final String msg = "Unable to locate node parameters/head/ver: " + e;
                if(trace.general)
                    trace.error(msg, e);
            }
        }
        return;
    }

    /**
     * Unattached equipment is skipped. If no device is passed, it is looked up, and failing to
     * find one throws CoreIntegrityException. Alerts are gathered only when a program child
     * exists. A device without an access type is treated as "", which makes nodes of type 342
     * visible and nodes of type 343 invisible.
     */
    public void processAssignmentRules(CoreHWDevice hwDevice)
    {
        if (!isAttached())
            return;

        List alerts = new ArrayList();
        try
        {
            if (hwDevice == null)
                hwDevice = (CoreHWDevice) findMyDevice();
            if(hasChild("program"))
                alerts = getChild("program").getChildrenByType((short) 309);
        }
        catch(CoreNotFoundException e)
        {
            final String msg = "This equipment " + getFullPath() + " is attached but its device can not be found. ";
            if (trace.general)
                trace.error(msg, e);
            throw new CoreIntegrityException(msg);
        }

        String accessType = hwDevice.getAttribute(CoreNode.ACCESS_TYPE, "");
        short[]  nodeTypes = {342, 343};
        List children = getChildrenByType(nodeTypes);
        applyAssignmentRules(children, accessType);

        applyAssignmentRules(alerts, accessType);
    }

    /**
     * Sets visibility by node type, ignoring case in the access type. Type 342 is hidden only for
     * exec3. Type 343 is shown only for exec3 or exec4. Type 309 is changed only when its
     * reference name is bacnetclientoffline, and then it is hidden for exec3 or exec4 and shown
     * otherwise. Other types are left alone.
     */
    private void applyAssignmentRules(List children, String accessType)
    {
        Iterator iter = children.iterator();
        while (iter.hasNext())
        {
            CoreNode node = (CoreNode) iter.next();
            if (node.getNodeType() == 342)
            {
                if (accessType.equalsIgnoreCase("exec3")) {
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
                }
                else{
                        node.setBooleanAttribute(CoreNode.IS_INVISIBLE, false);
                }
            } else if (node.getNodeType() == 343)
            {
                if (accessType.equalsIgnoreCase("exec3")
                        || accessType.equalsIgnoreCase("exec4"))
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, false);
                else{
                    node.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
                }
            }
            else if(node.getNodeType() == 309)
                //we want to do the check for bacnetclientoffline alarms only
                if(node.getReferenceName().equalsIgnoreCase("bacnetclientoffline"))
                    if((accessType.equalsIgnoreCase("exec3"))
                       ||
                       (accessType.equalsIgnoreCase("exec4")))
                        node.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
                    else
                        node.setBooleanAttribute(CoreNode.IS_INVISIBLE, false);

        } //while
    }

    /**
     * Equipment in category 1048576 has a real color node at legacy_fb/status/head/colr. Any other
     * equipment gets a CoreCachedUnsignedNode under tmp named after its dbid (dbid 57 gives
     * "color57"). That node is created on the first call and then reused through the session's
     * colorPrimeNodeMap.
     */
    public CoreNode findMyColor() throws CoreNotFoundException
    {
        if(isInCategory(1048576))
            return getChild("legacy_fb").getChild("status").getChild("head").getChild("colr");

        //keep a node in tmp, only create if no previously cached colr node
        String tmpNodeRefName = "color" + Long.toString(this.getDbid());
        CoreCachedUnsignedNode tmpColor = (CoreCachedUnsignedNode)session.colorPrimeNodeMap.get(tmpNodeRefName);
        if(tmpColor == null)
        {
            CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
            tmpColor = (CoreCachedUnsignedNode) tmpTree.createChild((short) 416, tmpNodeRefName);
            // Binds the new node to this equipment, so that its findMyEquipment and findMyDevice
            // resolve through it.
            tmpColor.setupAttributes(this);
            session.colorPrimeNodeMap.put(tmpNodeRefName, tmpColor);
        }

        return tmpColor;
    }

    /**
     * Same scheme as findMyColor: equipment in category 1048576 has program/prime_vars/0, and any
     * other gets a CoreCachedRealNode named "prime" plus its dbid, kept in the same session map.
     */
    public CoreNode findMyPrime() throws CoreNotFoundException
    {
        if(isInCategory(1048576))
            return getChild("program").getChild("prime_vars").getChild("0");

        //keep a node in tmp, only create if no previously cached prime node
        String tmpNodeRefName = "prime" + Long.toString(this.getDbid());
        CoreCachedRealNode tmpPrime = (CoreCachedRealNode)session.colorPrimeNodeMap.get(tmpNodeRefName);
        if(tmpPrime == null)
        {
            CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
            tmpPrime = (CoreCachedRealNode) tmpTree.createChild((short) 415, tmpNodeRefName);
            tmpPrime.setupAttributes(this);
            session.colorPrimeNodeMap.put(tmpNodeRefName, tmpPrime);
        }

        return tmpPrime;
    }

    /**
     * Fails unless this node is a driver; otherwise the limit is the constant 59.
     */
    public int getDriverMaxCps() throws CJException
    {
        assertIsDriver("Max CPs is found on the driver node. ");
        return 59;
    }

    public void validateAttachment(final CoreEquipmentNode driverNode, final String equipName) throws EquipmentValidationException
    {
        if (driverNode.isInCategory(524288))
            return;
    }
}
