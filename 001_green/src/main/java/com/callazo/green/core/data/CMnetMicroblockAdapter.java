/*
 * Wraps a CMnet microblock node and answers point queries, such as type, enabled state, locks,
 * units, addresses and value nodes, by reading named child nodes. The two constructors fix the
 * state that every query depends on: the adapter type, the optional channel node, and the node
 * holding the parameters, which is either the channel's parent or the microblock itself. Live
 * values come from a separate "status" subtree found above the microblock, reached by evaluating a
 * relative path against it. Many lookups turn a missing child into null or false rather than an
 * exception, so callers must expect nulls.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Each instance is fixed at construction: there are no setters, so adapterType, chanNode and
 * parameterInfoNode never change afterward.
 */
public class CMnetMicroblockAdapter implements MicroblockAdapter {

    // static definitions for types of points
    final static public int POINT_WITH_CHAN = 0;    // point info attached to a channel
    final static public int POINT_LSTAT = 1;        // LSTAT has no IO channel, need a separate type
    final static public int POINT_LAN_AI = 2;        // LAN analog input type
    final static public int POINT_LAN_AO = 3;        // LAN analog output type
    final static public int POINT_LAN_DI = 4;        // LAN digital input type
    final static public int POINT_LAN_DO = 5;        // LAN digital output type
    final static public int CLIENT_READ_ADS_PROPERTY = 6; // BACnet client read point
    final static public int CLIENT_WRITE_ADS_PROPERTY = 7; // BACnet client write point
    final static public int ANALOG_WIRE_LOCK = 8;
    final static public int DIGITAL_WIRE_LOCK = 9;
    final static public int POINT_AIRFLOW = 10;
    final static public int ALERT = 11;
	/**
	 * POINT_AI through POINT_DO are chosen by the first constructor from the first character of
	 * the channel value.
	 */
	final static public int POINT_AI = 12;
	final static public int POINT_AO = 13;
	final static public int POINT_DI = 14;
	final static public int POINT_DO = 15;
    final static public int POINT_AIRFLOW_DAMPER_POS = 16;
    final static public int POINT_FLOATING_MOTOR = 17;

    /**
     * True only for the sub-point types given to the second constructor; getDisplayName then
     * prefixes the parent microblock's name.
     */
    private boolean isSub = false;
    private CoreNode mbNode;
    private CoreNode chanNode;
    /**
     * Node whose children hold the point's parameters (name, u, gain, nabl and so on); it is
     * either the channel's parent or the microblock itself.
     */
    private CoreNode parameterInfoNode;
    /**
     * Stays -1 when the channel value starts with a character other than 1 to 4; such an adapter
     * matches no case in getType and reports null there.
     */
    private int adapterType = -1;

    private static final CJTrace trace = new CJTrace(CMnetMicroblockAdapter.class);

    /**
     * Creates an adapter that can be used to grab point information from a CMnet microblock.
     *
     * @param mb   The microblock node for the CMnet point
     * @param channel  The channel node for the CMnet point (this is the transit-name="chan" child below the microblock)
     */
    public CMnetMicroblockAdapter(CoreNode mb, CoreNode channel) {
        mbNode = mb;
        chanNode = channel;
        parameterInfoNode = chanNode.getParent(); // the parameter info is held by the parent of the channel node
        String chanVal = chanNode.getValueString();
        // Only the first character decides the type: a value such as "3..." gives POINT_AI. Any
        // other leading character leaves adapterType at -1, and an empty value gives
        // POINT_WITH_CHAN.
        if (chanVal.length() > 0) {
	        switch (chanVal.charAt(0)) {
	        	case '1':
			        adapterType = POINT_DO;
			        break;
		        case '2':
			        adapterType = POINT_DI;
			        break;
		        case '3':
			        adapterType = POINT_AI;
			        break;
		        case '4':
			        adapterType = POINT_AO;
			        break;
	        }
		} else {
	        adapterType = POINT_WITH_CHAN;
		}
    }
    
    /**
     * CMnet constructor for super-microblock-based subpoints.
     * 
     * @param mb The microblock node for the subpoint.
     * @param type The point type, such as the CMnet POINT_AIRFLOW, POINT_AIRFLOW_DAMPER_POS or POINT_FLOATING_MOTOR
     */
    public CMnetMicroblockAdapter (CoreNode mb, int type){
    	mbNode = mb;
    	chanNode = null; // assume the channel node is null until found
    	parameterInfoNode = mb; // the microblock contains the parameter info
        adapterType = type;
        // Only the airflow, damper position and floating motor types set isSub. Any other type
        // keeps a null channel, so isPoint returns false for it unless it is POINT_LSTAT.
        switch (type){
	        case POINT_AIRFLOW_DAMPER_POS:{
	            isSub = true;
	            break;
	        }	
	        case POINT_AIRFLOW:
	        case POINT_FLOATING_MOTOR:{
	        	// grab the child node 'chan' from this microblock, then we've found the chan node
	        	chanNode = mb.getExpectedChild("chan");
	        	isSub = true;
	        	break;
	        }
        }
    }

    public Boolean isPoint() {
        // An LSTAT counts as a point without a channel; an alert or a channel-less sub-point never
        // does.
        if(adapterType == POINT_LSTAT)
            return Boolean.TRUE;
        else if(adapterType == ALERT || chanNode == null) return Boolean.FALSE;

        // A chan value of 0 marks an unused point. Otherwise xad0 is read as an int with 80 as the
        // second argument, and only values below 80 count: xad0 of 12 gives TRUE, while 80 or more
        // gives FALSE. A missing xad0 child means TRUE.
        if(CMnetPointUtility.getIntValue(chanNode, 0) != 0){
            try{
	            CoreNode expNode = parameterInfoNode.getChild("xad0");
	            if (CMnetPointUtility.getIntValue(expNode, 80) < 80) {
		            return Boolean.TRUE;
	            }
	            else
		            return Boolean.FALSE;
	        }
            catch(CoreNotFoundException unf)
            {
                return Boolean.TRUE;
            }
        }
        else{
            // point must be unused
            return Boolean.FALSE;
        }

    }

    /**
     * Same as isPoint, except that an LSTAT is never physical.
     */
    public Boolean isPhysicalPoint() {
        if(adapterType == POINT_LSTAT)
            return Boolean.FALSE;
        else
            return isPoint();
    }


    public boolean isEnabledPoint() {
        switch (adapterType) {
            case POINT_LSTAT:
                return true; // LSTAT has no enabled/disabled property, so just assume enabled
            case CLIENT_READ_ADS_PROPERTY:
            case CLIENT_WRITE_ADS_PROPERTY:
                // The client point types read their enabled flag from nabl and count as enabled
                // when that child is absent.
                if (parameterInfoNode.hasChild("nabl")) {
                    CoreNode comEnabledNode = parameterInfoNode.getExpectedChild("nabl");
                    return comEnabledNode.getBooleanAttribute(CoreNode.VALUE);
                } else {
                    return true;
                }
            default:
                // if channel info node is not present, this is a sub-point (like the damper position for VVT boxes),
                //   and there's no 'chan' to compare.  If it's present, return false unless the chan is held to be
                //   enabled (a chan of 0 means disabled)
                return chanNode == null || CMnetPointUtility.getIntValue(chanNode, 0) != 0;
        }
    }

    public Boolean isNetworkPoint() {
        if (adapterType == CLIENT_READ_ADS_PROPERTY ||
                adapterType == CLIENT_WRITE_ADS_PROPERTY ||
                adapterType == POINT_LAN_AI ||
                adapterType == POINT_LAN_AO ||
                adapterType == POINT_LAN_DI ||
                adapterType == POINT_LAN_DO) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public Boolean isBacnetPoint() {
		// Only an id child whose node type is 340 marks a BACnet point. getObjectId also accepts
		// 335, so a point can have an object id without being reported here.
		if(parameterInfoNode.hasChild("id")){
	        try{

	            CoreNode idNode = parameterInfoNode.getChild("id");
	            short nodeType = idNode.getNodeType();
	            if(nodeType == 340){
	                return Boolean.TRUE;
	            }
	        }
            catch (CoreNotFoundException ce){
                trace.error("Didn't find expected child with reference-name 'id' at location " + parameterInfoNode, ce);
            }
		}
        return Boolean.FALSE; // assume it isn't a bacnet point

    }

    public Boolean isTotalizer() {
        return Boolean.FALSE;
    }

    /**
     * Fixed at false for every CMnet adapter, unlike isBacnetPoint, which inspects the id child.
     */
    public boolean isBacnet() {
        return false;
    }

    public boolean isCMnet() {
		return true;
    }

    public CoreNode getNode() {
		return mbNode;
    }

    public String getChannel() {

		// Sub-points built without a chan child, such as the damper position, have no channel.
		if (chanNode == null) return null;

        return chanNode.getValueString();
    }

    public String getReferenceName() {
		return mbNode.getReferenceName();
    }

    /**
     * Returns the raw xad0 value that isPoint compares against 80, or null when it is absent.
     */
    public String getExpander() {
	    try {
		    return parameterInfoNode.getChild("xad0").getValueString();
		}
	    catch (CoreNotFoundException e) {
		    return null;
	    }
    }

    public String getUnits() {
		try {
            // The u child holds a key. Its display name is found among the children of the
            // engineering-units definition node whose KEY attribute matches that key. A missing u
            // child yields null.
            final CoreNode unitNode = parameterInfoNode.getChild("u");
            String key = unitNode.getValueString();
            CoreNode defNode = unitNode.getSession().getExpectedNode("/defs/bacnet/ashrae/datatypes/bacnetengineeringunits");
            CoreNode unitDef = defNode.getChildByAttribute(CoreNode.KEY, key);
            return unitDef.getDisplayName();
		}
	    catch (CoreNotFoundException e) {
		    return null;
	    }
    }

	/**
	 * Returns the u node itself so callers can read its raw key, unlike getUnits, which resolves
	 * the display name.
	 */
	public CoreNode getUnitsNode() {
		try {
			final CoreNode unitNode = parameterInfoNode.getChild("u");
			return unitNode;
		}
		catch(CoreNotFoundException e){
			return null;
		}
	}


	/**
	 * Like getGain, returns the child's raw string, or null when the child is absent.
	 */
	public String getOffset() {
		try {
			return parameterInfoNode.getChild("offs").getValueString();
		}
		catch (CoreNotFoundException e) {
			return null;
		}
	}

    public String getGain() {
		try {
			return parameterInfoNode.getChild("gain").getValueString();
		}
		catch (CoreNotFoundException e) {
			return null;
		}
    }

    public String getDisplayName() {
	    // LSTAT and ALERT names are returned before the try block below; the alert text comes from
	    // idal through getExpectedChild.
	    if (adapterType == POINT_LSTAT)
		    return "Zone Temp";
	    else if (adapterType == ALERT)
		    return parameterInfoNode.getExpectedChild("idal").getValueString();
	    
	    String displayName = null;
	    try {
	    	if (adapterType == POINT_AIRFLOW_DAMPER_POS){
			    displayName = "Damper Position";    		
	    	} else {
		    	displayName = parameterInfoNode.getChild("name").getValueString();
	    	}
	    	
	    	// Sub-points are prefixed with the parent microblock's name: a parent named "Box 2"
	    	// and the damper label give "Box 2 / Damper Position".
	    	if (isSub) {
	    		CoreNode parentMb = mbNode.getParent();
	    	    displayName = parentMb.getChild("name").getValueString() + " / " + displayName;
	    	}
			return displayName;
	    	
	    }
	    catch (CoreNotFoundException e) {
		}
	    // Reached only when a name child is missing. The result is null if the point's own name is
	    // missing, or the unprefixed name if only the parent's name is missing.
	    return displayName;
    }

	public String getSysLangDisplayName() {
		return getDisplayName();
	}

    /**
     * Chooses which boolean child signals a lock by adapter type: ovr by default, lock for client
     * read points, nabl for continuous wire locks, three flags for LSTAT, and the microblock's own
     * value for the damper position. A missing child yields FALSE.
     */
    public Boolean getLocked() {
	    String refName = "ovr"; // default is override
	    try {
		    if (adapterType == ANALOG_WIRE_LOCK || adapterType == DIGITAL_WIRE_LOCK) {
                // A true date child marks a dated wire lock, which is locked only until the moment
                // stored in endd/endt on the microblock.
                if(parameterInfoNode.getChild("date").getBooleanAttribute(CoreNode.VALUE))
                {
                    CoreSiteNode site = (CoreSiteNode)mbNode.findMySite();
                    // The current date and time are taken in the site's time zone, so they are
                    // compared with the stored end on the same local clock.
                    TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
                    Calendar calTime = Calendar.getInstance(tz);
                    CJDateContent currentDate = CJDateContent.fromCalendar(calTime);
                    CJTimeContent currentTime = CJTimeContent.fromCalendar(calTime);

                    try
                    {
                        CoreDateNode dateNode = (CoreDateNode)mbNode.getChild("endd");
                        CJDateContent endDate = dateNode.getDbValue();

                        CoreTimeNode timeNode = (CoreTimeNode)mbNode.getChild("endt");
                        CJTimeContent endTime = timeNode.getDbValue();

                        // Locked while now is before the end. With an end of day D at 17:00, any
                        // earlier day or day D at 16:59 gives TRUE; any later day gives FALSE.
                        if(currentDate.isBefore(endDate))
                            return Boolean.TRUE;
                        if(currentDate.equals(endDate) && currentTime.isBefore(endTime))
                            return Boolean.TRUE;
                        return Boolean.FALSE;
                    }
                    catch (CJDataValueException e)
                    {
                        // An unreadable end date or time is treated as not locked.
                        return Boolean.FALSE;
                    }
                }
                else
                {
                    // A continuous wire lock reports its nabl flag.
                    refName = "nabl";
                }
		    }
			else if (adapterType == CLIENT_READ_ADS_PROPERTY) {
			    refName = "lock";
		    } else if (adapterType == POINT_LSTAT) {
		    	return isLStatLocked(mbNode);
		    } else if (adapterType == POINT_AIRFLOW_DAMPER_POS){
		    	// return the value of the CMnet airflow damper position point.
		    	return mbNode.getBooleanAttribute(CoreNode.VALUE);
		    }
		    CoreNode node = parameterInfoNode.getChild(refName);
		    return node.getBooleanAttribute(CoreNode.VALUE);
	    }
	    catch (CoreNotFoundException e) {
		    // do nothing
	    }
	    return Boolean.FALSE;
    }

    /**
     * True when any of the flags lzt, lsa or lot is set. All three are fetched with
     * getExpectedChild.
     */
    private boolean isLStatLocked (CoreNode node){
    	// zone temperature, submaster or outdoor temperature lock
    	return node.getExpectedChild("lzt").getBooleanAttribute(CoreNode.VALUE)
    			|| node.getExpectedChild("lsa").getBooleanAttribute(CoreNode.VALUE)
    			|| node.getExpectedChild("lot").getBooleanAttribute(CoreNode.VALUE);
    }

    /**
     * Returns the display string of the value that a lock holds, with the source chosen by adapter
     * type.
     */
    public String getLockedValue() {
	    CoreNode valueNode = null;
	    String refName;
	    // Wire locks and client read points read one fixed child (ovsa, ovsd or lval). They return
	    // null if it is missing, without trying the fallbacks further down.
	    if (adapterType == ANALOG_WIRE_LOCK || adapterType == DIGITAL_WIRE_LOCK || adapterType == CLIENT_READ_ADS_PROPERTY) {
		    refName = "ovsa"; // default for ANALOG_WIRE_LOCK, which uses analog out override
		    if (adapterType == DIGITAL_WIRE_LOCK)
			    refName = "ovsd";
		    else if (adapterType == CLIENT_READ_ADS_PROPERTY) {
		    	refName = "lval";
		    }
		    try {
			    valueNode = parameterInfoNode.getChild(refName);
				    return valueNode.getDisplayValueString();
		    }
		    catch (CoreNotFoundException e) {
			    // do nothing
		    }
		    return null;
	    }
		else if (adapterType == POINT_AIRFLOW_DAMPER_POS){
	    	//look for the "dpos" node at the same level that the submicroblock is located
			CoreNode parent = mbNode.getParent();
			if (parent.hasChild("dpos")){
				valueNode = parent.getExpectedChild("dpos");
				return valueNode.getValueString();
			}
			return null;
		}
        // Other types take the first of dval, ovs and def that exists, in that order, and null if
        // none does.
        try {
            valueNode = parameterInfoNode.getChild("dval");
            return valueNode.getDisplayValueString();
        }
        catch (CoreNotFoundException e) {
            // do nothing
        }
        try {
            valueNode = parameterInfoNode.getChild("ovs");
            return valueNode.getDisplayValueString();
        }
        catch (CoreNotFoundException e) {
            // do nothing
        }
        try {
            valueNode = parameterInfoNode.getChild("def");
            return valueNode.getDisplayValueString();
        }
        catch (CoreNotFoundException e) {
            // do nothing
        }
        return null;
    }

    /**
     * Prefers a fail child. If fail exists but isn't a boolean node, the result is null and sens
     * is never consulted. sens is used only when fail is missing.
     */
    public String getPolarity() {
	CoreBooleanNode polarityNode = null;
        try {
            CoreNode failNode = parameterInfoNode.getChild("fail");
            if(!(failNode instanceof CoreBooleanNode))
                return null;
            polarityNode = (CoreBooleanNode)failNode;
        }
        catch (CoreNotFoundException e) {
            try {
                polarityNode = (CoreBooleanNode)parameterInfoNode.getChild("sens");
            }
            catch (CoreNotFoundException ex) {
                return null;
	        }
        }
        try {
            boolean value = polarityNode.getValue();
            if(!value)   // normal is when the value is false
                return "Normal";
            return "Reverse";
        } catch(CJDataValueException ce) {
            // A value that can't be read is logged and yields null.
            trace.error("Couldn't get value for location: " + polarityNode);
        }
        return null;
    }

    /**
     * The airflow value is looked up in a status node that is a sibling of the microblock's
     * grandparent, one level higher than for other points. The path from getRelativePath against
     * the grandparent is evaluated there, and a failed evaluation is logged and gives null.
     */
    private CoreNode getValueNodeForAirflowPoint (){
    	//first, need to get the value node for the airflow point superpoint
    	CoreNode tildePar = mbNode.getParent().getParent();
    	CoreNode tildeStatus = tildePar.getParent().getExpectedChild("status");
    	CoreNode valueNode = null;
    	String relPath = mbNode.getRelativePath(tildePar);
    	try {
    		valueNode = tildeStatus.evalToNode(relPath);
    	} catch (CoreExpressionException ce){
    		trace.error("Didn't find value node for CMnet point " + mbNode);
    		return null;
    	}
    	return valueNode;
    }
    
    /**
     * Airflow points use their own lookup, and damper position and floating motor return null.
     * Every other type resolves a status info node under the status child of the microblock's
     * grandparent, then picks the value child by type.
     */
    public CoreNode getValueNode() {
	    if (adapterType == POINT_AIRFLOW)
		    return getValueNodeForAirflowPoint();
	    else if(adapterType == POINT_AIRFLOW_DAMPER_POS || adapterType == POINT_FLOATING_MOTOR){
	    	// no value node is available for these sub-points
	    	return null;
	    }
        CoreNode tildePar = mbNode.getParent().getParent();
        CoreNode tildeStatus = tildePar.getExpectedChild("status");
        String relPath;
        // When the microblock holds its own parameters, the path is just its reference name.
        // Otherwise the channel's parent supplies the path through getRelativePath against the
        // microblock.
        if(parameterInfoNode == mbNode)
            relPath = mbNode.getReferenceName();
        else
            relPath = parameterInfoNode.getRelativePath(mbNode);

        CoreNode statusInfoNode = null;
        try{
            statusInfoNode = tildeStatus.evalToNode(relPath);
        }
        catch(CoreExpressionException ce){
            trace.error("Didn't find status info node for CMnet point " + mbNode);
            return null;
        }
        // LAN points read disp and LSTAT reads zone, instead of val.
        if(adapterType == POINT_LAN_AI || adapterType == POINT_LAN_AO || adapterType == POINT_LAN_DI || adapterType == POINT_LAN_DO || adapterType == POINT_LSTAT){
            return findValueNodeForAdapterType(statusInfoNode);
        }
        CoreNode valueNode = null;
        // Most points store the value in val. onof is tried next, and null is returned if neither
        // exists.
        try{
            valueNode = statusInfoNode.getChild("val");
        }
        catch(CoreNotFoundException unf){
            // just try again!
            try{
                valueNode = statusInfoNode.getChild("onof");
            }
            catch(CoreNotFoundException unfe){
                // do nothing
            }
        }
        return valueNode;
    }

	/**
	 * Calls getValueNode each time, so the status lookup, and any error it logs, repeats on every
	 * call; the result is null when no value node exists.
	 */
	public Short getValueNodeType() {
		CoreNode valueNode = getValueNode();
		return valueNode != null ? valueNode.getNodeType() : null;
	}

    /**
     * getValueNode sends only LSTAT and the four LAN types here, so from that caller the default
     * case is not taken, and refName is always set after the switch.
     */
    private CoreNode findValueNodeForAdapterType(CoreNode statusInfoNode) {

        String refName = null;
        switch (adapterType) {
            case POINT_LSTAT:
                refName = "zone";
                break;
            case POINT_LAN_AI:
            case POINT_LAN_AO:
            case POINT_LAN_DI:
            case POINT_LAN_DO:
                refName= "disp";
                break;
            default:
                return null;  // other types have no value node here
        }

        if(refName != null){
            try{
                return statusInfoNode.getChild(refName);
            }
            catch(CoreNotFoundException e){
                trace.error("Didn't find value node for CMnet point " + mbNode);
                return null;
            }
        }
	    return null;
    }

    /**
     * Casts the device found above the microblock to CoreHWDevice and returns its id, passing
     * true; a missing device yields null.
     */
    public String getDeviceId() {

	    try {
            final CoreHWDevice device = (CoreHWDevice)mbNode.findMyDevice();		// cast to HWDevice
            return device.getDeviceId(true);
        } catch (CoreNotFoundException e) {
		    return null;
        }
    }

    public String getObjectId() {

		// Accepts id nodes of type 340 or 335 and returns their value string. Any other type, or
		// no id child, yields null.
		if (parameterInfoNode.hasChild("id")){
			try{			
	            CoreNode idNode = parameterInfoNode.getChild("id");
	            short nodeType = idNode.getNodeType();
	            if(nodeType == 340 || nodeType == 335){
	                return idNode.getValueString();
	            }
			}
			catch (CoreNotFoundException ce){
                trace.error("Didn't find expected child with reference-name 'id' at location " + parameterInfoNode, ce);
			}
		}
        
        return null;
    }

    /**
     * Only client read points have an error node. A getChild failure propagates to the caller,
     * while a failed status lookup yields null.
     */
    public CoreNode getErrorNode() throws CoreNotFoundException {
        CoreNode retVal = null;
        if (adapterType == CLIENT_READ_ADS_PROPERTY){
            CoreNode statusInfoNode = findStatusInfoNode();
            if (statusInfoNode != null) {
                retVal = statusInfoNode.getChild("nerr");
            }
        }
        return retVal;
    }

    public CoreNode getErrorStringNode() throws CoreNotFoundException {
        CoreNode retVal = null;
        if (adapterType == CLIENT_READ_ADS_PROPERTY) {
            CoreNode statusInfoNode = findStatusInfoNode();
            if (statusInfoNode != null) {
                retVal = statusInfoNode.getChild("terr");
            }
        }
        return retVal;
    }

    /**
     * Builds an address for client read points only; every other type returns null. A missing
     * parameter child throws out of this method.
     */
    public String getNetworkAddress() throws CJException{
        String myAddress = null;
        // the network address is stored in several parameters, but it must be returned as a single
        // string representation
        if(adapterType == CLIENT_READ_ADS_PROPERTY){
            CoreNode devNode = parameterInfoNode.getChild("dev");
            CoreNode netNode = parameterInfoNode.getChild("net");
            CoreNode macNode = parameterInfoNode.getChild("mac");
            CoreNode objTypeNode = parameterInfoNode.getChild("otyp");
            CoreNode objIdNode = parameterInfoNode.getChild("id");
            String dev = devNode.getValueString();
            String net = netNode.getValueString();
            String mac = macNode.getValueString();
            int objType = ((CoreUnsignedNode)objTypeNode).getValue();

            String objId = objIdNode.getValueString();
            String normTypeAndId = "";
            // if the object type is not custom
            if(objType != 6){
                try{
                    // For standard types the numeric id is combined with the type by
                    // BACnet.makeObjid and formatted by BACnet.intToDisplayString. If id isn't a
                    // number, the stack trace is printed and this part stays empty, so the address
                    // ends with a slash.
                    int objectId = Integer.parseInt(objId);
                    int normalizedObjectId = BACnet.makeObjid(objType, objectId);
                    normTypeAndId = BACnet.intToDisplayString(normalizedObjectId);
                }
                catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }
            else {
                // need to get the original custom proptype
                objTypeNode = parameterInfoNode.getChild("otp2");
                objType = ((CoreUnsignedNode)objTypeNode).getValue();
                // Custom types are written out as otp2:id/prop/dtyp: otp2 130, id 7, prop 85 and a
                // dtyp value X give "130:7/85/X".
                normTypeAndId = objType + ":" + objId;

                CoreNode propertyNode = parameterInfoNode.getChild("prop");
                CoreNode datatypeNode = parameterInfoNode.getChild("dtyp");

                normTypeAndId = normTypeAndId + "/" + propertyNode.getValueString() + "/" + datatypeNode.getValueString();
            }
            // When either net or mac reads "no-value", the dev value leads and the result is
            // dev/part. Otherwise it is net:mac/part; for example, net 5 and mac 12 give
            // "5:12/part".
            if(net.equalsIgnoreCase("no-value") || mac.equalsIgnoreCase("no-value")){
                 myAddress = dev + "/" + normTypeAndId;
            }
            else{
                myAddress = net + ":" + mac + "/" + normTypeAndId;
            }
        }
        return myAddress;
    }

	/**
	 * The same status lookup as in getValueNode, but a failure is logged and returned as null for
	 * the error and alarm getters.
	 */
	private CoreNode findStatusInfoNode(){
        CoreNode tildePar = mbNode.getParent().getParent();
        CoreNode tildeStatus = tildePar.getExpectedChild("status");
        String relPath;
        if(parameterInfoNode == mbNode)
            relPath = mbNode.getReferenceName();
        else
            relPath = parameterInfoNode.getRelativePath(mbNode);
        CoreNode statusInfoNode = null;
        try{
            statusInfoNode = tildeStatus.evalToNode(relPath);
        }
        catch(CoreExpressionException ce){
            trace.error("Didn't find status info node for CMnet point " + mbNode);
        }
        return statusInfoNode;
    }

    /**
     * Only wire locks have a lock type: a false date child means Continuous and a true one means
     * Dated. Errors are logged and yield null, as does every other adapter type.
     */
    public String getLockType(){
        if(adapterType == ANALOG_WIRE_LOCK || adapterType == DIGITAL_WIRE_LOCK){
            try{
                CoreBooleanNode lockType = (CoreBooleanNode)parameterInfoNode.getChild("date");
                if(!lockType.getValue()){
                    return "Continuous";
                }
                else
                    return "Dated";
            }
            catch(CJException cje){
                trace.error("Can't determine lock type for wire lock legacy point", cje);
            }
    }
        return null;
    }

    /**
     * Combines endt and endd from the microblock into a Date. The month is reduced by one because
     * Calendar months count from zero, so month 3 becomes index 2. The GregorianCalendar uses the
     * JVM default time zone, not the site zone that getLocked uses. A null date throws, and
     * non-dated locks return null.
     */
    public Date getLockExpirationTime() throws Exception {
        String lockType = getLockType();
        if((lockType != null) && (lockType.equals("Dated"))){
                // grab the time
                CoreTimeNode endTime = (CoreTimeNode)mbNode.getChild("endt");
                CJTimeContent time = endTime.getValue();
                CoreDateNode endDate = (CoreDateNode)mbNode.getChild("endd");
                CJDateContent date = endDate.getValue();
                if (date == null)
                    throw new Exception("Lock expiration date is invalid for point " + getDisplayName());
                Date endDateTimeCal = (new GregorianCalendar(date.year, date.month - 1, date.day, time.hour, time.minute, time.second)).getTime();
                return endDateTimeCal;
            }
        return null;
    }

    /**
     * Same as getLockExpirationTime, but built from bgnt and bgnd, the moment the lock starts.
     */
    public Date getLockStartTime() throws Exception {
        String lockType = getLockType();
        if((lockType != null) && (lockType.equals("Dated"))){
                // grab the time
                CoreTimeNode startTime = (CoreTimeNode)mbNode.getChild("bgnt");
                CJTimeContent time = startTime.getValue();
                CoreDateNode startDate = (CoreDateNode)mbNode.getChild("bgnd");
                CJDateContent date = startDate.getValue();
                if (date == null)
                    throw new Exception("Lock expiration date is invalid for point " + getDisplayName());
                Date startDateTimeCal = (new GregorianCalendar(date.year, date.month - 1, date.day, time.hour, time.minute, time.second)).getTime();
                return startDateTimeCal;
            }
        return null;
    }

    /**
     * For client read points, otyp 6 returns the otp2 string and any other value is named by
     * BACnet.objectTypeIntToString; read errors are logged and give null.
     */
    public String getType() {
        switch (adapterType) {
            case POINT_LSTAT:
                return "LSTAT";
            case POINT_LAN_AI:
                return "LAN AI";
            case POINT_LAN_AO:
                return "LAN AO";
            case POINT_LAN_DI:
                return "LAN DI";
            case POINT_LAN_DO:
                return "LAN DO";
            case CLIENT_READ_ADS_PROPERTY:
                try {
                    CoreNode objTypeNode = parameterInfoNode.getChild("otyp");

                    int objType = ((CoreUnsignedNode) objTypeNode).getValue();
                    if (objType == 6) {
                        // custom object type is a string, not enum
                        CoreNode customTypeNode = parameterInfoNode.getChild("otp2");
                        return customTypeNode.getValueString();
                    } else {
                        return BACnet.objectTypeIntToString(objType);
                    }
                } catch (CJException e) {
                    trace.error("Can't determine type for legacy point " + mbNode, e);
                    return null;
                }
            case POINT_AI:
            	return "AI";
            case POINT_AO:
            	return "AO";
            case POINT_DI:
            	return "DI";
            case POINT_DO:
            	return "DO";
            case POINT_AIRFLOW:
            	return null;
            // The floating motor type comes from the first character of chan. Any other character,
            // including '\0' when there is no chan, falls through to default and returns null.
            case POINT_FLOATING_MOTOR: {
            	// 1 - DO
            	// 2 - DI
            	// 3 - AI
            	// 4 - AO
            	char type = getChanFirstDigit();
            	switch (type) {
		            case '1':
			            return "DO";
		            case '2':
			            return "DI";
		            case '3':
			            return "AI";
		            case '4':
			            return "AO";
	            }
            }
            default:
                return null;
        }
    }
    
    /**
     * Returns '\0' when there is no channel or its value is empty, which matches none of the type
     * digits.
     */
    private char getChanFirstDigit(){
    	if (chanNode != null){
    		String chanVal = chanNode.getValueString();
    		if (chanVal.length() > 0)
    			return chanVal.charAt(0);
    	}
    	return '\0';
    }

    /**
     * Null for sub-points built without a chan child, such as the damper position.
     */
    public CoreNode getIONode() {
        return chanNode;
    }

    /**
     * Alert points only: returns act under the status info node, or null when any step is missing.
     */
    public CoreNode getAlarmStatusNode() {
        if(adapterType == ALERT){
            CoreNode statusInfoNode = findStatusInfoNode();
            if (statusInfoNode == null)
                return null;
            try{
                CoreNode activeNode = statusInfoNode.getChild("act");
                return activeNode;
            }
            catch(CoreNotFoundException e){
                trace.error("Can't find alarm status node for CALERT " + mbNode, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Alert points only. It reads nabl with false passed as the default, and a missing nabl also
     * gives false.
     */
    public boolean isAlarmEnabled() {
        if(adapterType != ALERT)
            return false;

        try{
            CoreNode enableNode = parameterInfoNode.getChild("nabl");
            return enableNode.getBooleanAttribute(CoreNode.VALUE, false);
        }
        catch(CoreNotFoundException e){
           return false;
        }
    }

    /**
     * Network visibility uses the same test as isBacnetPoint.
     */
    public boolean isNetworkVisible()
    {
        return isBacnetPoint();
    }

    /**
     * This and the three checks below compare getMicroblockType case-insensitively with fixed
     * names; a null type becomes empty and matches none of them.
     */
    public boolean isInput()
    {
        boolean retVal = false;
        String mbType = getMicroblockType();
        if(mbType == null)
            mbType = "";
        if(mbType.equalsIgnoreCase("M$AI") ||
                mbType.equalsIgnoreCase("M$BAI") ||
                mbType.equalsIgnoreCase("M$BBI") ||
                mbType.equalsIgnoreCase("M$DI")
            )
        {
            retVal = true;
        }
        return retVal;
    }

    public boolean isOutput()
    {
        boolean retVal = false;
        String mbType = getMicroblockType();
        if(mbType == null)
            mbType = "";
        if(mbType.equalsIgnoreCase("M$AO") ||
                mbType.equalsIgnoreCase("M$BAO") ||
                mbType.equalsIgnoreCase("M$BBO") ||
                mbType.equalsIgnoreCase("M$DO")
            )
        {
            retVal = true;
        }
        return retVal;
    }

    public boolean isParameter()
    {
        boolean retVal = false;
        String mbType = getMicroblockType();
        if(mbType == null)
            mbType = "";
        // The m$par prefix test, like m$stat below, uses indexOf and so is case-sensitive, unlike
        // the equalsIgnoreCase names.
        if(mbType.equalsIgnoreCase("M$BAP") ||
                mbType.equalsIgnoreCase("M$BBP") ||
                mbType.indexOf("m$par") == 0
            )
        {
            retVal = true;
        }
        return retVal;
    }

    public boolean isStatus()
    {
        boolean retVal = false;
        String mbType = getMicroblockType();
        if(mbType == null)
            mbType = "";
        if(mbType.equalsIgnoreCase("M$BAS") ||
                mbType.equalsIgnoreCase("M$BBS") ||
                mbType.indexOf("m$stat") == 0
            )
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Walks from the equipment's definition into its ~logic_info child, picks the entry named
     * after this microblock's reference name, and returns the reference name of that entry's
     * definition. Each classification check repeats this walk; a missing step is logged and gives
     * null.
     */
    public String getMicroblockType()
    {
        String retVal = null;
        try{
            retVal =  mbNode.findMyEquipment().getCoreNodeAttribute(CoreNode.DEFINITION).getChild("~logic_info").getChild(mbNode.getReferenceName()).getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
        }
        catch(CoreNotFoundException e){
            trace.error("cannot get microblock type for CMnet microblock", e);
        }
        return retVal;
    }
    
    public int getAdapterType(){
    	return adapterType;
    }

    /**
     * CMnet adapters supply none of these properties: this getter and those down to
     * getSensorActuatorType all return null.
     */
    public String getIOType()
    {
        return null;
    }

    public Boolean getInFault()
    {
        return null;
    }

    public String getObjectName()
    {
        return null;
    }

    public String getMinimum()
    {
        return null;
    }

    public String getMaximum()
    {
        return null;
    }

    public String getResolution()
    {
        return null;
    }

    public String getSensorActuatorType()
    {
        return null;
    }

	/**
	 * A CMnet microblock adapter never reports nested adapters.
	 */
	public boolean hasNestedAdapters()
	{
		return false;
	}
}
