/*
 * Represents a BACnet Program object that serves reads through encodeProperty, writes through
 * decodeProperty and display text through tsProperty, each switching on the same property ids.
 * setInstance, called by both constructors, derives the object id and rebuilds the ObjectHelper
 * that decodeProperty uses to tell read-only properties from unknown ones. The two state enums are
 * sent as their ordinals. Only the name, program location and program change can be written;
 * loadProperties can also set the name and location from a Properties file.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Properties;

public class ProgramObject implements BACnetObjectEx {

    /**
     * Rebuilt by every setInstance call, so its key prefix always matches the current instance.
     */
    private ObjectHelper oh;

    /**
     * Ordinals are the encoded values, IDLE=0 to UNLOADING=5, so reordering the constants changes
     * what clients read.
     */
    public static enum ProgramStateValues{
        IDLE,
        LOADING,
        RUNNING,
        WAITING,
        HALTED,
        UNLOADING
    }
    /**
     * Ordinals are the wire values READY=0 to UNLOAD=5; decodeProperty maps written numbers back
     * by index.
     */
    public static enum ProgramRequestValues{
        READY,
        LOAD,
        RUN,
        HALT,
        RESTART,
        UNLOAD
    }

    private int objectId;
    private int instance;
    private String objectName = "";
    private String desc = "Program Object";
    /**
     * Three flag bytes, all zero, encoded as a 3-bit bit string.
     */
    private byte[] status_flags = {(byte) 0, (byte) 0, (byte) 0};
    /**
     * No method here assigns it, so reads report RUNNING.
     */
    private ProgramStateValues  program_state = ProgramStateValues.RUNNING;
    private ProgramRequestValues program_change = ProgramRequestValues.READY;
    private String program_location = "empty";
    private boolean out_of_service = false;

    /**
     * Also drives which ids ObjectHelper saves and restores, through getAllPropids.
     */
    private short[] requiredPropidArray = {
            BACnet.PropertyId.OBJECT_IDENTIFIER,
            BACnet.PropertyId.OBJECT_NAME,
            BACnet.PropertyId.OBJECT_TYPE,
            BACnet.PropertyId.PROGRAM_STATE,
            BACnet.PropertyId.PROGRAM_CHANGE,
            BACnet.PropertyId.STATUS_FLAGS,
            BACnet.PropertyId.OUT_OF_SERVICE
    };

    /**
     * These follow the required ids in getAllPropids.
     */
    private short[] optionalPropidArray = {
            BACnet.PropertyId.PROGRAM_LOCATION,
            BACnet.PropertyId.DESCRIPTION
    };

    /**
     * Instance 1 when none is given.
     */
    public ProgramObject() {
        setInstance(1);
    }

    public ProgramObject(int instance) {
        setInstance(instance);
    }

    public String getShortName(){
        return "PRG";
    }

    @Override
    public void loadProperties(Properties p){
        // Reads "PRG.<instance>.name" and "PRG.<instance>.program-location". A missing key sets
        // the field to "", replacing defaults such as "empty".
        objectName = p.getProperty(getShortName() + "." + instance + "." + "name", "");
        program_location = p.getProperty(getShortName() + "." + instance + "." + "program-location", "");
    }

    /**
     * Call this again whenever the instance changes, so the object id and the helper's key prefix
     * follow it.
     */
    public void setInstance(int instance) {
        this.instance = instance;
        // 16 is the program object type
        objectId = BACnet.makeObjid(BACnet.OBJTYPE_PROGRAM, instance);
        oh = new ObjectHelper(this, getShortName(), this.instance);
    }

    public void setObjectName(String name) {
        objectName = name;
    }

    @Override
    public int getObjid() {
        return objectId;
    }

    @Override
    public String getName() {
        return objectName;
    }

    @Override
    public short[] getAllPropids() {
        // Required ids come first, then the optional ones.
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
        switch (propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, objectId);
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, objectName, (byte) BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.OBJECT_TYPE:
                p.encodeEnumerated(-1, 16);
                break;
            case BACnet.PropertyId.PROGRAM_CHANGE:
                p.encodeEnumerated(-1, program_change.ordinal());
                break;
            case BACnet.PropertyId.PROGRAM_STATE:
                p.encodeEnumerated(-1, program_state.ordinal());
                break;
            case BACnet.PropertyId.PROGRAM_LOCATION:
                p.encodeCharacterString(-1, program_location, (byte) BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.OUT_OF_SERVICE:
                p.encodeBoolean(-1, out_of_service);
                break;
            case BACnet.PropertyId.STATUS_FLAGS:
                p.encodeBitString(-1, status_flags, 3);
                break;
            case BACnet.PropertyId.DESCRIPTION:
                p.encodeCharacterString(-1, desc, (byte) BACnet.ANSI_X34);
                break;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null, -1, objectId, propid, index, -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, objectId, propid, index, -1);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {

        switch (propid) {
            case BACnet.PropertyId.OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            case BACnet.PropertyId.PROGRAM_LOCATION:
                program_location = p.decodeCharacterString(-1);
                break;
            case BACnet.PropertyId.PROGRAM_CHANGE:
                int val = p.decodeEnumerated(-1);
                // Out-of-range numbers fall back to READY: writing 2 sets RUN, while writing 9 or
                // -1 sets READY.
                if(val < 0 || val >= ProgramRequestValues.values().length)
                    program_change = ProgramRequestValues.READY;
                else
                    program_change = ProgramRequestValues.values()[val];
                break;

            default:{
                // A known but read-only property, such as PROGRAM_STATE, gets WRITE_ACCESS_DENIED;
                // an id the object does not list gets UNKNOWN_PROPERTY.
                if(oh.propertySupported(propid)){
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            null, -1, objectId, propid, index, -1);
                }else{
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                            "", -1, objectId, propid, index, -1);
                }
            }
        }
        // Same array rule as encodeProperty: only index -1 is accepted.
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, objectId, propid, index, -1);
    }


    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // No property of this object is a list, so every add-list-element request is refused.
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        // Refused for the same reason as decodeAddListElement.
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objectId, propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objectId);
            case BACnet.PropertyId.OBJECT_NAME:
                return objectName;
            case BACnet.PropertyId.OBJECT_TYPE:
                return "program";
            case BACnet.PropertyId.PROGRAM_CHANGE:
                return program_change.name();
            case BACnet.PropertyId.PROGRAM_STATE:
                return program_state.name();
            case BACnet.PropertyId.PROGRAM_LOCATION:
                return program_location;
            case BACnet.PropertyId.OUT_OF_SERVICE:
                return Boolean.toString(out_of_service);
            case BACnet.PropertyId.STATUS_FLAGS:
                return BACnetDebug.tsByteArray(status_flags, -1);
            case BACnet.PropertyId.DESCRIPTION:
                return desc;
            default:
                return "(unknown property)";
        }
    }
}
