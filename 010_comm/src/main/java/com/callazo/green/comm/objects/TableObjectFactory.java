/*
 * Stands in for a table object whose concrete class is chosen from saved configuration.
 * loadProperties reads the type key for this instance, builds the matching TableObject subclass
 * and lets it load its own properties. Every other member except getShortName forwards to that
 * object, so loadProperties has to run before any of them.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Properties;

public class TableObjectFactory implements BACnetObjectEx, ISaveRestoreObject
{
   
    /**
     * Stays null until loadProperties assigns it.
     */
    private TableObject my = null;
    private int instance;
    
    /**
     * Leaves instance at 0, so loadProperties looks up the type key for instance 0.
     */
    public TableObjectFactory()
    {	
    }
    
    public TableObjectFactory(int instance)
    {
	this.instance = instance;
    }
    
    /**
     * Uses the type constant instead of the delegate, because loadProperties needs this symbol to
     * build its key before any delegate exists.
     */
    public String getShortName()
    {	
	return BACnetObjectsSupported.getSymbol(TableObject.proprietaryTableType);
    }

    public int getObjid()
    {
	return my.getObjid();
    }
    
    public String getName()
    {
	return my.getName();
    }
    
    public short[] getAllPropids()
    {
	return my.getAllPropids();
    }
    
    public short[] getRequiredPropids()
    {
	return my.getRequiredPropids();
    }

    public short[] getOptionalPropids()
    {
	return my.getOptionalPropids();
    }

    public void loadProperties(Properties p)
    {
	// For instance 3 this reads "<symbol>.3.type". A missing or empty value falls back to type 0,
	// and a non-numeric value makes parseInt throw NumberFormatException.
	String property_value = p.getProperty(getShortName() + "." + instance + "." + "type", "");
	if (property_value.isEmpty())
	{
	    property_value = "0";
	}
	int type = Integer.parseInt(property_value);
	
	
	// Type 0 selects the network point table, type 1 the feedback values table and type 2 the
	// input values table.
	switch(type)
	{
	case 0:
	    my = new NetworkPointTableObject(instance);
	    break;
	case 1:
	    my = new FeedbackValuesTableObject(instance);
	    break;
	case 2:
	    my = new InputValuesTableObject(instance);
	    break;
	}
	// The new object reads its own name key using the same symbol and instance.
	my.loadProperties(p);
    }

    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
	my.encodeProperty(p, propid, index);
    }

    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
	my.decodeProperty(p, propid, index, priority);
    }

    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException
    {
	my.decodeAddListElement(p, propid, index);
    }

    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException
    {
	my.decodeRemoveListElement(p, propid, index);
    }

    public String tsProperty(int propid, int index)
    {
	return my.tsProperty(propid, index);
    }

    public void saveObject(Properties props)
    {
	my.saveObject(props);
    }

    public void restoreObject(Properties props)
    {
	my.restoreObject(props);
    }

    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
	my.decodePropertyRestore(pkt, pid);
    }
}
