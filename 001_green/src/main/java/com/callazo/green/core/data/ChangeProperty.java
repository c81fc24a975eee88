/*
 * Defines the named microblock change properties, each with a writable flag, and relates node
 * paths to the properties they affect. getPropertyBaseNode finds the microblock node above a
 * changed node. getPropertiesAffectedBy maps that node's path relative to the microblock onto a
 * list of constants. getProperty reads each property's current value as a string, mostly through a
 * BACnetMicroblockAdapter built on the base node. Static fields initialise in textual order, so
 * the lookup map and constants must exist before the path mapping is built.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChangeProperty extends Constant {

    /**
     * Declared before the constants because static initialisers run in textual order; placed
     * later, each constant would receive a null map.
     */
    private static final Map changePropertyMap = new TreeMap();

    /**
     * Only IO_NUMBER, COM_ENABLED, ADDRESS, ADDRESS2 and ALARM_SOURCE are created writable.
     */
    public static final ChangeProperty POINT_ENABLED = new ChangeProperty("mb_point_enabled", false, changePropertyMap);
    public static final ChangeProperty ALARM_ENABLED = new ChangeProperty("mb_alarm_enabled", false, changePropertyMap);
    public static final ChangeProperty PRESENT_VALUE = new ChangeProperty("mb_present_value", false, changePropertyMap);
    public static final ChangeProperty IO_NUMBER = new ChangeProperty("mb_io_number", true, changePropertyMap);
    public static final ChangeProperty COM_ENABLED = new ChangeProperty("mb_com_enabled", true, changePropertyMap);
    public static final ChangeProperty ADDRESS = new ChangeProperty("mb_address", true, changePropertyMap);
    public static final ChangeProperty ADDRESS2 = new ChangeProperty("mb_address_secondary", true, changePropertyMap);
    public static final ChangeProperty ALARM_SOURCE = new ChangeProperty("mb_alarm_source", true, changePropertyMap);
    public static final ChangeProperty NESTED_POINTS = new ChangeProperty("mb_nested_points", false, changePropertyMap);

    boolean writable;

    public ChangeProperty(String stringForm, boolean writable, Map searchMap) {
        super(stringForm, searchMap);
        this.writable = writable;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * Reads the same map handed to each constant's constructor, so any string not stored there
     * returns null.
     */
    public static ChangeProperty lookup(String look) {
        return (ChangeProperty) changePropertyMap.get(look);
    }

    /**
     * Map from a relative path to a list of changeProperties.
     * Changes to nodes of a MB can affect changeproperties.
     * This map tells which node changes affect which changeProperties.
     */
    private static HashMap propertyPathMapping = createPropertyPathMapping();
    
    private static HashMap createPropertyPathMapping()
    {
	HashMap propPathMap = new HashMap();
    
	// Every input or output number path, plain or nested under open, close, input or output,
	// affects both point enablement and the IO number.
	propPathMap.put("input_number",   Arrays.asList(POINT_ENABLED, IO_NUMBER));  
	propPathMap.put("output_number",  Arrays.asList(POINT_ENABLED, IO_NUMBER));  
	propPathMap.put("open/output_number",  Arrays.asList(POINT_ENABLED, IO_NUMBER));  
	propPathMap.put("close/output_number",  Arrays.asList(POINT_ENABLED, IO_NUMBER));  
	propPathMap.put("input/input_number",  Arrays.asList(POINT_ENABLED, IO_NUMBER));  
	propPathMap.put("output/output_number",  Arrays.asList(POINT_ENABLED, IO_NUMBER)); 
	propPathMap.put("com_enabled",    Arrays.asList(POINT_ENABLED, COM_ENABLED));
	propPathMap.put("address",            Arrays.asList(POINT_ENABLED, ADDRESS));
	propPathMap.put("ccn_path",        Arrays.asList(POINT_ENABLED, ADDRESS));
	propPathMap.put("primary/address",  Arrays.asList(POINT_ENABLED, ADDRESS));
	propPathMap.put("secondary/address", Arrays.asList(POINT_ENABLED, ADDRESS2));

	propPathMap.put(RefName.EQ_EVENT_IS_ALARM_SRC.toString(),  Arrays.asList(ALARM_ENABLED, ALARM_SOURCE));
    
	propPathMap.put("current_value",  Arrays.asList(PRESENT_VALUE));
	propPathMap.put("present_value",  Arrays.asList(PRESENT_VALUE));
    
	return propPathMap;
    }

    public static List getPropertiesAffectedBy(CoreNode baseNode, CoreNode mbPropertyNode)
    {
	// The key is the changed node's path relative to the microblock. For example, a node at
	// "secondary/address" maps to POINT_ENABLED and ADDRESS2.
	String path = mbPropertyNode.getRelativePath(baseNode);
    
	List props = (List)propertyPathMapping.get(path);
    
	if(props == null)
	{
	    return Collections.EMPTY_LIST;
	}
	
	// Returns the shared list stored in the mapping itself, not a fresh copy.
	return props;
    }

    /**
     * Returns the microblock node that this property node belongs to.
     * @param node The node to get the MB from
     * @return the microblock node, or null if none is found
     */
    public static CoreNode getPropertyBaseNode(CoreNode node)
    {
	CoreNode mbNode = null;
	
	// Only nodes that are in category 64 themselves, have the ACCESS attribute, or carry the
	// alarm-source reference name are considered; any other node gives null at once.
	if(node != null && (node.isInCategory(64) ||
			    node.hasAttribute(CoreNode.ACCESS) ||
			    node.getReferenceName().equals(RefName.EQ_EVENT_IS_ALARM_SRC.toString())))
	{
	    mbNode = node;
	    
	    if(!mbNode.isInCategory(64))
	    {
		//If not there yet, try to get to the MB's node
		//Stop at the equipment.
		while(mbNode != null && 
		      !mbNode.isInCategory(64) && 
		      !mbNode.isInCategory(8192))
		{
		    mbNode = mbNode.getParent();
		}
	    }
	    
	    // Stopping at the equipment or running out of parents both fall through to null.
	    if(mbNode != null && mbNode.isInCategory(64))
	    {
		return mbNode;
	    }
	}
	
	//No known microblockNode above this node exists..
	return null;
    }
  
    public static String getProperty(CoreNode baseNode, ChangeProperty propertyConst)
    {
	// Properties are matched by identity against the constants. Value-type properties return the
	// node's value string, or null when the adapter finds no such node.
	if(propertyConst == ChangeProperty.PRESENT_VALUE)
	{
	    CoreNode valNode = new BACnetMicroblockAdapter(baseNode).getValueNode();
	    
	    if(valNode != null)
	    {
		return valNode.getValueString();
	    }
	    else
	    {
		return null;
	    }
	}
	else if(propertyConst == ChangeProperty.ADDRESS)
	{
	    CoreNode addrNode = new BACnetMicroblockAdapter(baseNode).getAddressNode();
	
	    if(addrNode != null)
	    {
		return addrNode.getValueString();
	    }
	    else
	    {
		return null;
	    }
	}
	else if(propertyConst == ChangeProperty.ADDRESS2)
	{
	    if(baseNode.hasChild("secondary"))
	    {
		CoreNode secondary = baseNode.getExpectedChild("secondary");
		if(secondary.hasChild("address"))
		{
		    return secondary.getExpectedChild("address").getValueString();
		}
	    }
	    //No secondary address present
	    return null;
	}
	else if(propertyConst == ChangeProperty.IO_NUMBER)
	{
	    CoreNode ioNode =  new BACnetMicroblockAdapter(baseNode).getIONode();
	    if(ioNode != null)
	    {
		return ioNode.getValueString();
	    }
	    else
	    {
		return null;
	    }
	}
	else if(propertyConst == ChangeProperty.COM_ENABLED)
	{
	    if(baseNode.hasChild("com_enabled"))
	    {
		return baseNode.getExpectedChild("com_enabled").getValueString();
	    }
	    return null;
	}
	else if(propertyConst == ChangeProperty.POINT_ENABLED)
	{
	    // The three boolean properties always return "true" or "false" and never null.
	    return Boolean.toString(new BACnetMicroblockAdapter(baseNode).isEnabledPoint());
	}
	else if(propertyConst == ChangeProperty.ALARM_ENABLED)
	{
	    return Boolean.toString(new BACnetMicroblockAdapter(baseNode).isAlarmEnabled());
	}
	else if(propertyConst == ChangeProperty.NESTED_POINTS)
	{
	    return Boolean.toString(new BACnetMicroblockAdapter(baseNode).hasNestedAdapters());
	}
	else if(propertyConst == ChangeProperty.ALARM_SOURCE)
	{
	    try {
		// Only nodes in category 1024 get an alarm-source answer; other nodes, and any failure
		// building the event adapter, give null.
		if(baseNode.isInCategory(1024))
		{
		    EventAdapter adapter = EventAdapter.createAdapter(baseNode);
		    return Boolean.toString(adapter.isPotentialAlarmSource());
		}
		return null;
	    } catch (CoreEventManagerException e) 
	    {
		return null;
	    }
	}
	
	// Reached only for a constant none of the branches above handles.
	throw new RuntimeException("ChangeProperty does not have a property named "+propertyConst);
    }
  
    public static void setProperty(CoreNode baseNode, Constant propertyConst, Object value)
    {
	throw new RuntimeException("This method has not been implemented yet");
    }
}
