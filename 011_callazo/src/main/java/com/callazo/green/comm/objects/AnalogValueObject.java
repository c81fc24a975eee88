/*
 * Models a BACnet analog-value object whose property values live in fields and are reached by
 * numeric property ID. Reads can reach every listed property; writes reach only object-name and
 * present-value. encodeProperty, decodeProperty and tsProperty each switch on the same IDs, so a
 * new property has to be added to the ID arrays and to each switch. loadProperties can seed only
 * the object name, from a Properties map. The no-arg constructor leaves the identifier 0 until
 * setInstance runs.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetPropertyIdentifier;

import java.util.Properties;

public class AnalogValueObject implements BACnetObjectEx {

    /**
     * Packed identifier from BACnet.makeObjid combining object type 2 with the instance; stays 0
     * if setInstance is never called.
     */
    private int objectId;
    private int instance;
    private String objectName = "";
    private String desc = "Analog Value";
    private byte[] status_flags = {0,0,0,0};
    /**
     * The wire value is the constant's ordinal, so reordering these constants changes what
     * encodeProperty sends.
     */
    public enum EventStateValues { NORMAL, FAULT, OFFNORMAL, HIGH_LIMIT, LOW_LIMIT, LIFE_SAFETY_ALARM }
    private EventStateValues event_state = EventStateValues.NORMAL;
    /**
     * Sent as-is as the units enumeration; nothing in this class changes it after construction.
     */
    private int units = 0;
    private boolean out_of_service = false;
    /**
     * Held as a double but encoded as a 32-bit real, so a read returns only float precision.
     */
    private double present_value = 0.0;

    // object-identifier, object-name, object-type, present-value,
    // status-flags, event-state, out-of-service, units
    private short[] requiredPropidArray = { 75, 77, 79, 85, 
    		111, 36, 81, 117 };

    // description
    private short[] optionalPropidArray = { 28 };

    public AnalogValueObject() {

    }

    public AnalogValueObject(int instance) {
    	setInstance(instance);
    }
    
    public void setInstance(int instance) {
        this.instance = instance;
        // object type 2 = analog-value
        objectId = BACnet.makeObjid(2, instance);
    }

    public void setObjectName(String name) {
        this.objectName = name;
    }

    @Override
    public int getObjid() {
        return objectId;
    }


    @Override
    public String getName() {
        return this.objectName;
    }


    @Override
    public short[] getAllPropids() {
        // Required IDs come first, then optional, giving 75, 77, 79, 85, 111, 36, 81, 117, 28.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }


    @Override
    public short[] getRequiredPropids() {
        return requiredPropidArray;
    }


    @Override
    public short[] getOptionalPropids() {
        return optionalPropidArray;
    }


    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {

        // Every known property is scalar, so after the switch any index other than -1 is rejected;
        // an ID not in the switch is rejected first as unknown-property.
        switch(propid) {

            case 75: // object-identifier
                p.encodeObjectId(-1, objectId);
                break;
            case 77: // object-name
                p.encodeCharacterString(-1, this.objectName, (byte)0);
                break;
            case 79: // object-type
                p.encodeEnumerated(-1, 2);
                break;
            case 28: // description
                p.encodeCharacterString(-1, desc, (byte)0);
                break;
            case 85: // present-value
                // Narrowing cast: for example, 0.1 reads back as the nearest float, not the exact
                // double.
                p.encodeReal(-1, (float) present_value);
                break;
            case 111: // status-flags
                // Four bits taken from the array, one per status flag; all start cleared.
                p.encodeBitString(-1, status_flags, 4);
                break;
            case 36: // event-state
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case 117: // units
                p.encodeEnumerated(-1, units);
                break;
            case 81: // out-of-service
                p.encodeBoolean(-1, out_of_service);
                break;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objectId, propid, index, -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
    }


    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {

        // Only object-name and present-value are writable; any other ID gets write-access-denied
        // before the index is checked.
        switch(propid) {

            case 77: // object-name
                this.objectName = p.decodeCharacterString(-1);
                break;

            case 85: // present-value
                this.present_value = p.decodeReal(-1);
                break;

            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objectId, propid, index, -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objectId, propid, index, -1);
    }




    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
    }


    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
    }


    @Override
    public String tsProperty(int propid, int index) {
        // Text for debug output only; an unknown ID yields a placeholder string instead of the
        // error encodeProperty throws.
        switch(propid) {

            case 75: // object-identifier
                return BACnetDebug.tsObjid(objectId);
            case 77: // object-name
                return this.objectName;
            case 79: // object-type
                return "analog-value";
            case 28: // description
                return desc;
            case 85: // present-value
                // String concatenation of the double, e.g. 21.5 gives "21.5".
                return ""+present_value;
            case 111: // status-flags
                return BACnetDebug.tsByteArray(status_flags, -1);
            case 36: // event-state
                return BACnetDebug.tsEventState(event_state.ordinal());
            case 117: // units
                return ""+units;
            case 81: // out-of-service
                return Boolean.toString(out_of_service);

            default:
                return "(unknown property)";
        }
    }
    
    public String getShortName() {
    	return "AV";
    }

    @Override
    public void loadProperties(Properties p) {
    	// Each key is the short name, the instance and the property's text joined by dots, so
    	// instance 3 looks up "AV.3." followed by the text for each ID.
    	short[] props = getAllPropids();
    	for (short pid : props) {
    		String property = BACnetPropertyIdentifier.getText(pid);
    		
    	    String property_value = p.getProperty(getShortName() + "." + instance + "." + property, "");
    	    // A missing key and an empty value both fall back to the empty default and are
    	    // skipped, so the name cannot be cleared through this map.
    	    if (! (property_value.isEmpty())) {
            	switch(pid) {
                	case 77: // object-name
                		this.objectName = property_value;
                		break;
                	default:
                		break;
                }
            }
    	}
    }


}
