/*
 * Exposes an object of type 771. Its identifier, name and type are standard properties, and eight
 * numbered optional properties each map to one unsigned integer field. All eight are readable
 * through encodeProperty, but client writes reach only the name, 4155, 4156 and 4603; the other
 * five are refused. decodePropertyRestore first tries the write path and, when that throws, sets
 * those five fields from saved data, so they change only on restore. ObjectHelper, rebuilt on each
 * setInstance, handles saving, restoring and which ids count as supported.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Properties;

public class CollectorObject implements BACnetObjectEx, ISaveRestoreObject {
    private int instance;
    private String objectName = "";
    private ObjectHelper oh;
    /**
     * Defaults reported to clients until a write or restore replaces them; each is sent as an
     * unsigned integer.
     */
    private int app_id=0;
    private int app_instance=1;
    private int update_time=60;
    private int expire_time=300;
    private int max_number_providers=64;
    private int number_providers=0;
    private int feedback_values=8;
    private int input_values=24;

    public CollectorObject(int instance){
        // Goes through setInstance so that the ObjectHelper is created with the same instance
        // number.
        setInstance(instance);
    }

    public void setInstance(int instance) {
        this.instance = instance;
        // The helper is bound to the instance, so it is replaced whenever the instance changes,
        // keeping it in step with getObjid.
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    public void setObjectName(String name){
        objectName = name;
    }

    public String getShortName(){
        return "COLLECTOR";
    }
    public int getObjectType(){
        return 771;
    }

    @Override
    public int getObjid() {
        return BACnet.makeObjid(getObjectType(), instance);
    }

    @Override
    public String getName() {
        return objectName;
    }

    @Override
    public short[] getAllPropids() {
        // Combines the two lists through the getters, so a subclass override of either is
        // reflected here.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    // BACnet property identifiers
    private short requiredPropidArray [] = {BACnet.PropertyId.OBJECT_IDENTIFIER, BACnet.PropertyId.OBJECT_NAME, BACnet.PropertyId.OBJECT_TYPE};
    /**
     * 4603 reads input_values, and a write to 4603 sets input_values. The two paths touch the
     * same field.
     */
    private short optionalPropidArray [] = {4155, 4156, 4157, 4158, 4601, 4602, 4603, 4604};
    @Override
    public short[] getRequiredPropids() {
        return requiredPropidArray;
    }
    @Override
    public short[] getOptionalPropids() {
        return optionalPropidArray;
    }

    @Override
    public void loadProperties(Properties p) {
        // The key has the form "COLLECTOR.<instance>.name", e.g. "COLLECTOR.2.name". A missing key
        // clears the name to an empty string.
        objectName = p.getProperty(getShortName()+"."+instance+"."+"name", "");
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        // Each numbered id maps to one field; e.g. 4601 sends max_number_providers, which is 64 by
        // default.
        switch ( propid ) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, getObjid());
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, objectName, (byte) BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.OBJECT_TYPE:
                p.encodeEnumerated(-1, getObjectType());
                break;
            case 4155:
                p.encodeUnsigned(-1,app_id);
                break;
            case 4156:
                p.encodeUnsigned(-1,app_instance);
                break;
            case 4157:
                p.encodeUnsigned(-1,update_time);
                break;
            case 4158:
                p.encodeUnsigned(-1,expire_time);
                break;
            case 4601:
                p.encodeUnsigned(-1,max_number_providers);
                break;
            case 4602:
                p.encodeUnsigned(-1,number_providers);
                break;
            case 4603:
                p.encodeUnsigned(-1,input_values);
                break;
            case 4604:
                p.encodeUnsigned(-1,feedback_values);
                break;
            default:
                throw new BACnetErrorException(
                    BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                    null,  // fixReason
                    -1, // service_choice
                    getObjid(),  // fixObjid
                    propid, // fixPropid
                    index, // fixIndex
                    -1 // fixAsnType
                );
        }

        // None of these properties is an array, so any index other than -1 is refused after the
        // value is encoded.
        if(index!=-1) {
            throw new BACnetErrorException(
                BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                null,  // fixReason
                -1, // service_choice
                getObjid(),  // fixObjid
                propid, // fixPropid
                index, // fixIndex
                -1 // fixAsnType
            );
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        // The priority argument is not used. Only the name and three numbered fields can be
        // written; everything else falls to the default branch.
        switch ( propid ) {
            case BACnet.PropertyId.OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            case 4155:
                app_id = p.decodeUnsigned(-1);
                break;
            case 4156:
                app_instance = p.decodeUnsigned(-1);
                break;
            // Writes input_values, the field that 4603 reads.
            case 4603: {
                input_values = p.decodeUnsigned(-1);
                break;
            }
            default:
                // A listed id that has no case above gives write-access-denied, and any other id
                // gives unknown-property. decodePropertyRestore relies on these throws.
                if (oh.propertySupported(propid)) { // is this an id we can write but we don't know how?
                    throw new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                        null,  // fixReason
                        -1, // service_choice
                        getObjid(),  // fixObjid
                        propid, // fixPropid
                        index, // fixIndex
                        -1 // fixAsnType
                    );
                } else {
                    throw new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null,  // fixReason
                        -1, // service_choice
                        getObjid(),  // fixObjid
                        propid, // fixPropid
                        index, // fixIndex
                        -1 // fixAsnType
                    );
                }
        }

        if(index!=-1) {
            throw new BACnetErrorException(
                BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                null,  // fixReason
                -1, // service_choice
                getObjid(),  // fixObjid
                propid, // fixPropid
                index, // fixIndex
                -1 // fixAsnType
            );
        }
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // No property of this object is a list, so adding a list element is refused outright with
        // the services error class; removing one, below, is refused the same way.
        throw new BACnetErrorException(
            BACnetErrorException.ERROR_SERVICES,
            BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
            null,  // fixReason
            -1, // service_choice
            getObjid(),  // fixObjid
            propid, // fixPropid
            index, // fixIndex
            -1 // fixAsnType
        );
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(
            BACnetErrorException.ERROR_SERVICES,
            BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
            null,  // fixReason
            -1, // service_choice
            getObjid(),  // fixObjid
            propid, // fixPropid
                index, // fixIndex
                -1 // fixAsnType
        );
    }

    @Override
    public String tsProperty(int propid, int index) {
        String result;
        // Debug text covers only the three standard properties. The numbered ones show as
        // "(unknown property)" even though encodeProperty can read them.
        switch ( propid ) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                result = BACnetDebug.tsObjid(getObjid());
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                result = objectName;
                break;
            case BACnet.PropertyId.OBJECT_TYPE:
                result = BACnetDebug.tsObjType(getObjectType());
                break;
            default:
                result = "(unknown property)";
        }
        return result;
    }

    // implement ISaveRestoreObject
    @Override
    public void saveObject(Properties props) {
        // Persistence is delegated to the ObjectHelper made in setInstance.
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            // Writable ids are stored by decodeProperty. Read-only ones make it throw, and the
            // switch below stores them instead. The name, 4155, 4156 and 4603 never reach the
            // switch, because their write succeeds.
            decodeProperty(pkt, pid, -1, -1);
        }
        catch(CommException e) {
            switch(pid)
            {
                case BACnet.PropertyId.OBJECT_IDENTIFIER:
                // Identifier and type follow from the instance and class, so nothing is stored for
                // them.
                case BACnet.PropertyId.OBJECT_TYPE: {
                    break;
                }
                case 4157:
                {
                    update_time = pkt.decodeUnsigned(-1);
                        break;
                }
                case 4158:
                {
                    expire_time = pkt.decodeUnsigned(-1);
                        break;
                }
                case 4601:
                {
                    max_number_providers = pkt.decodeUnsigned(-1);
                    break;
                }
                case 4602:
                {
                    number_providers = pkt.decodeUnsigned(-1);
                    break;
                }
                case 4604:
                {
                    feedback_values = pkt.decodeUnsigned(-1);
                    break;
                }
                default:
                {
                    // Any other id, including unknown ones, is only logged and left at its current
                    // value.
                    System.out.println("Property "+pid+" is not restored at this time.");
                    break;
                }
            }
        }
    }
}
