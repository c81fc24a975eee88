/*
 * Defines the numeric type codes for BACnet client service requests and a request class that
 * passes a code, priority, argument object and callback to the base service request. Codes run
 * from 100 to 125, with gaps at 104, 105 and 116, plus 198 and 199. isUploadRequest groups three
 * of the codes as uploads, and toString appends the argument's own text to the base description.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * Represents a request to be processed by the MessageService object.
 *
 */
public class BACnetServiceRequest extends CJServiceRequest {
    /**
     * Type codes are compared with getType, so each value must stay distinct within this class.
     */
    public final static int TYPE_UPLOAD_PROPERTY_NOLOGERROR = 100;
    public final static int TYPE_UPLOAD_PROPERTY_VALUE = 101;
    public final static int TYPE_DOWNLOAD_PROPERTY_VALUE = 102;
    public final static int TYPE_READ_RANGE = 103;
    public final static int TYPE_UPLOAD_FILE_VALUE = 106;
    public final static int TYPE_DOWNLOAD_FILE_VALUE = 107;
    public final static int TYPE_REINITIALIZE_DEVICE = 108;
    public final static int TYPE_CREATE_FILE_OBJECT = 109;
    public final static int TYPE_DELETE_OBJECT = 110;
    public final static int TYPE_ADD_LIST_ELEMENT = 111;
    public final static int TYPE_REMOVE_LIST_ELEMENT = 112;
    public final static int TYPE_WRITE_PROPERTY_MULTI = 113;
    public final static int TYPE_READ_PROPERTY_MULTI = 114;
    /**
     * Call readPropertyMultiple but log error and use alternative implementation if service times out
     **/
    public final static int TYPE_READ_PROPERTY_MULTI_FALLBACK = 115;

    public final static int TYPE_ACKNOWLEDGE_ALARM = 117;
    public final static int TYPE_TIME_SYNCHRONIZATION = 118;
    public final static int TYPE_PRIVATE_TRANSFER = 119;
    public final static int TYPE_ENROLLMENT_SUMMARY = 120;
    public final static int TYPE_EVENT_INFORMATION = 121;
    public final static int TYPE_UTC_TIME_SYNCHRONIZATION = 122;
    public final static int TYPE_ALARM_SUMMARY = 123;
    public final static int TYPE_RNET_HOST_ID = 124;

    /**
     * Read property call for color prime support
     **/
    public final static int TYPE_COLOR_PRIME_READ = 125;
    public final static int TYPE_DEVICE_INFORMATION = 198;

    public final static int TYPE_BXML = 199;

    public BACnetServiceRequest(int type, int priority, Object args, CJServiceCallback cb) {
        super(type, priority, args, cb);
    }

    /**
     * Counts as an upload only for the two property-upload codes and the file-upload code; for
     * example, TYPE_READ_RANGE (103) and TYPE_READ_PROPERTY_MULTI (114) return false.
     */
    public boolean isUploadRequest() {
        return getType() == TYPE_UPLOAD_PROPERTY_NOLOGERROR || getType() == TYPE_UPLOAD_PROPERTY_VALUE ||
                getType() == TYPE_UPLOAD_FILE_VALUE;
    }

    public boolean equals(Object obj) {
        // Equality is decided entirely by the base request.
        return super.equals(obj);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(" ");
        // With null arguments, the result is the base text followed by one trailing space.
        if (getArgs() != null) {
            buf.append(getArgs().toString());
        }
        return buf.toString();
    }
}
