package com.callazo.green.comm.bacnet.service;

/**
 * Container for BACnetProperty objects and their encoded raw bytes as a Buffer
 */
public class BACnetPropertyContainer extends BACnetContainer {
    /** Property ID **/
    private int propid;
    /** Property array index -- optional according to the specification **/
    private int index;
    /** Priority of property write -- optional according to specification **/
    private int priority;


    public BACnetPropertyContainer() {
        // -1 marks a field as not set; getEncodedSize treats a negative index or priority as
        // absent.
        propid = -1;
        index = -1;
        priority = -1;
    }

    /**
     * Constructor
     *
     * @param sdevid     String representation of the Device ID
     * @param sobjid     String representation of the Object ID
     * @param propid     Property id according to the specification
     * @param index      optional index
     * @param priority   optional priority
     */
    public BACnetPropertyContainer(String sdevid, String sobjid, int propid, int index, int priority) {
        super(sdevid, sobjid);
        this.propid = propid;
        this.index = index;
        this.priority = priority;
    }

    public int getPropertyId() {
        return propid;
    }

    public int getIndex() {
        return index;
    }

    public int getPriority() {
        return priority;
    }

    public void setPropertyId(int pid) {
        this.propid = pid;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String toString() {
        return "PropertyContainer: PropId = " + propid + " Index = " + index + " Priority = " + priority + " Container = " + super.toString();
    }

    public boolean equals(Object thatObject) {
        if (!(thatObject instanceof BACnetPropertyContainer))
            return false;
        BACnetPropertyContainer that = (BACnetPropertyContainer) thatObject;
        if (super.equals(that)) {
            return propid == that.propid && index == that.index && priority == that.priority;
        }
        return false;
    }


    /**
     * Estimates the encoded bytes: the buffer plus tags. For example, a 10-byte buffer with propid
     * 85 and an index but no priority gives 10+2+2+2 = 16.
     */
    public int getEncodedSize() {
        int size = 0;
        //encoded bytes for the bufer
        size += this.getBuffer().getBufferSize();
        //propid calc
        if ( this.getPropertyId() < 255 ) {
            size += 2;
        } else {
            size += 3;
        }
        //index calc with opening and closing marks
        if ( this.getIndex() > -1 ) {
            size += 2;
        }
        //priority calc
        if ( this.getPriority() > -1) {
            size += 2;
        }
        //2 more bytes for both opening and closing marks
        size += 2;
        return size;
    }
}
