package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AnalogObject implements BACnetObjectEx,ISaveRestoreObject, IChangeListenerProvider {

    private int instance;
    private String objectName = "";
    private String desc = "";
    private ObjectHelper oh;

    private boolean[] status_flags = {false,false,false,false};

    public enum EventStateValues { NORMAL, FAULT, OFFNORMAL, HIGH_LIMIT, LOW_LIMIT, LIFE_SAFETY_ALARM }
    private EventStateValues event_state = EventStateValues.NORMAL;

    private int units = 64;
    private boolean out_of_service = false;

    private double present_value = 0.0;

    private double locked_value = 0.0;
    private boolean locked = false;

    private short[] requiredPropidArray = {
            75,     // object identifier
            77,     // object name
            79,     // object type
            85,     // present value

            111,    // status flags
            36,     // event state
            81,     // out of service
            117     // units
    };

    private short[] optionalPropidArray = {
            28,     // description
            3804,   // locked
            3805    // locked value
    };

    public AnalogObject(int instance) {
        this.instance = instance;
        oh = new ObjectHelper(this,getShortName(),instance);
    }

    public void setObjectName(String name) {
        objectName = name;
    }

    public void setDescription(String val) { desc = val; }
    public abstract int getObjectType();

    @Override
    public int getObjid() {
        return BACnet.makeObjid(getObjectType(), instance);
    }
    @Override
    public String getName() { return objectName; }

    public boolean getLocked() { return locked; }

    public Double getLockedValue() { return locked_value; }

    public Double getPresentValue() { if (locked) return locked_value; else return present_value; }

    @Override
    public short[] getAllPropids() {
        return BACnet.concatArrays(getRequiredPropids(),getOptionalPropids());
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
        switch(propid) {
            case 77: // object name
                p.encodeCharacterString(-1, objectName, (byte) 0);
                break;
            case 79: // object type
                p.encodeEnumerated(-1, getObjectType());
                break;
            case 85: // present value
                p.encodeReal(-1, getPresentValue().floatValue());
                break;
            case 75: // object identifier
                p.encodeObjectId(-1, getObjid());
                break;
            case 117: // units
                p.encodeEnumerated(-1, units);
                break;
            case 28: // description
                p.encodeCharacterString(-1, desc, (byte) 0);
                break;
            case 36: // event state
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case 111: // status flags
                p.getAsnBuffer().encodeBitString(-1, status_flags);
                break;
            case 81: // out of service
                p.encodeBoolean(-1, out_of_service);
                break;
            case 3804: // locked
                p.encodeBoolean(-1,locked);
                break;
            case 3805: // locked value
                p.encodeReal(-1,(float) locked_value);
                break;

            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null, -1, getObjid(), propid, index,
                        -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, getObjid(), propid, index,
                    -1);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch(propid) {
            case 77: // object name
                objectName = p.decodeCharacterString(-1);
                break;
            case 85: // present value
                double new_value = p.decodeReal(-1);
                if (new_value != present_value) {
                    present_value = new_value;
                    OnChange(propid,getPresentValue(),status_flags);
                }
                break;
            case 117: // units
                units = p.decodeEnumerated(-1);
                break;
            case 3804: // locked
                locked = p.decodeBoolean(-1);
                status_flags[2] = locked;
                OnChange(85,getPresentValue(),status_flags);
                break;
            case 3805: // locked value
                locked_value = p.decodeReal(-1);
                if (locked)
                    OnChange(85,getPresentValue(),status_flags);
                break;
            default:
                if (oh.propertySupported(propid))
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            null, -1, getObjid(), propid, index,
                            -1);
                else
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                            null, -1, getObjid(), propid, index,
                            -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, getObjid(), propid, index,
                    -1);
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, getObjid(), propid, index,
                -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, getObjid(), propid, index,
                -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        switch(propid) {
            case 75: // object identifier
                return BACnetDebug.tsObjid(getObjid());
            case 77: // object name
                return objectName;
            case 79: // object type
                return BACnetDebug.tsObjType(getObjectType());
            case 85: // present value
                return "" + getPresentValue();
            case 28: // description
                return desc;
            case 117: // units
                return "" + units;
            case 81: // out of service
                return  Boolean.toString(out_of_service);
            case 36: // event state
                return BACnetDebug.tsEventState(event_state.ordinal());
            case 111: // status flags
                return "" + status_flags;
            case 3804: // locked
                return "" + locked;
            case 3805: // locked value
                return "" + locked_value;
            default:
                return "(unknown property)";
        }
    }


    public abstract String getShortName();

    @Override
    public void loadProperties(Properties p) {
        objectName = p.getProperty(getShortName()+ "." + instance + "." + "name","");

    }

    public Object getProperty(int property) throws CJException {
        switch (property) {

            case 85: // present value
                return getPresentValue();
            case 111: // status flags
                return status_flags;

            default:
                throw new CJException("Monitoring is not support for property: " + BACnetDebug.tsPropid(property) + " ("+property+")");
        }
    }


    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
        try {
            decodeProperty(pkt, pid, -1, -1);
        }
        catch(CommException e) {
            switch (pid) {
                case 79:
                case 87:
                case 75:
                    // list of tags that we can decode for restore but not to be really used
                    break;
                case 81: { // out of service
                    out_of_service = pkt.decodeBoolean(-1);
                    break;
                }
                case 111: { // status flags
                    status_flags = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                    break;
                }

                case 28: { // description
                    desc = pkt.decodeCharacterString(-1);
                    break;
                }
                case 36: // event state
                {
                    int val = pkt.decodeEnumerated(-1);
                    event_state = EventStateValues.values()[val];
                    break;
                }

                default:
                    System.out.println("Property " + pid + " not able to restore at this time.");
            }
        }
    }

    private List<IObjectChangeListener> listeners = new ArrayList<>();

    @Override
    public void registerListener(IObjectChangeListener listener) {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
            OnChange(85,getPresentValue(),status_flags);
        }
    }

    @Override
    public void unregisterListener(IObjectChangeListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    private void OnChange(int propid, Object value, boolean [] sf)
    {
        for (IObjectChangeListener l: listeners) {
            l.onChange(propid,value,sf);
        }
    }
}
