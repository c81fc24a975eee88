package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * Request type codes for the BACnet client service. The type selects the handling, and
 * isUploadRequest and isRPMTypeRequest group them.
 */
public class BACnetServiceRequest extends CJServiceRequest {
    public static final int TYPE_UPLOAD_GEN5_VALUES             =  20;
    public static final int TYPE_DOWNLOAD_GEN5_VALUES           =  21;

    public static final int TYPE_UPLOAD_PROPERTY_NOLOGERROR     =  100;
    public static final int TYPE_UPLOAD_PROPERTY_VALUE          =  101;
    public static final int TYPE_DOWNLOAD_PROPERTY_VALUE        =  102;
    public static final int TYPE_READ_RANGE                     =  103;
    public static final int TYPE_UPLOAD_FILE_VALUE              =  106;
    public static final int TYPE_DOWNLOAD_FILE_VALUE            =  107;
    public static final int TYPE_REINITIALIZE_DEVICE            =  108;
    public static final int TYPE_CREATE_FILE_OBJECT             =  109;
    public static final int TYPE_DELETE_OBJECT                  =  110;
    public static final int TYPE_ADD_LIST_ELEMENT               =  111;
    public static final int TYPE_REMOVE_LIST_ELEMENT            =  112;
    public static final int TYPE_WRITE_PROPERTY_MULTI           =  113;
    public static final int TYPE_READ_PROPERTY_MULTI            =  114;
    public static final int TYPE_READ_PROPERTY_MULTI_FALLBACK   =  115;
    public static final int TYPE_ACKNOWLEDGE_ALARM              =  117;
    public static final int TYPE_TIME_SYNCHRONIZATION           =  118;
    public static final int TYPE_PRIVATE_TRANSFER               =  119;
    public static final int TYPE_ENROLLMENT_SUMMARY             =  120;
    public static final int TYPE_EVENT_INFORMATION              =  121;
    public static final int TYPE_UTC_TIME_SYNCHRONIZATION       =  122;
    public static final int TYPE_ALARM_SUMMARY                  =  123;
    public static final int TYPE_RNET_HOST_ID                   =  124;
    public static final int TYPE_COLOR_PRIME_READ               =  125;


    public static final int TYPE_DEVICE_INFORMATION             =  198;
    public static final int TYPE_BXML                           =  199;
    
    private boolean alwaysExecute = false;

    public boolean isAlwaysExecute() {
        return alwaysExecute;
    }

    public void setAlwaysExecute(boolean alwaysExecute) {
        this.alwaysExecute = alwaysExecute;
    }

    /**
     * Create service request that can be added to a Request Queue and handled when the service processor executes.
     *
     * @param type:      Type of request. Based on public static final ints from this class.
     * @param priority:  Priority of the request.
     * @param args:      Data that the service requires to process the request.
     * @param cb:        CallBack object for content that should be returned by the Service after it is executed.
     */
    public BACnetServiceRequest(int type, int priority, Object args, CJServiceCallback cb) {
        super(type, priority, args, cb);
    }

    public boolean isUploadRequest() {
        // Counts the plain uploads, the Gen5 and file uploads, both read-property-multiple
        // variants and TYPE_COLOR_PRIME_READ as uploads. The non-short-circuit | still produces
        // the correct boolean, because every operand is a side-effect-free comparison.
        return (getType() == TYPE_UPLOAD_PROPERTY_NOLOGERROR | getType() == TYPE_UPLOAD_PROPERTY_VALUE |
                getType() == TYPE_UPLOAD_GEN5_VALUES | getType()== TYPE_UPLOAD_FILE_VALUE || isRPMTypeRequest() || getType() == TYPE_COLOR_PRIME_READ) ;
    }

    public boolean isRPMTypeRequest() {
        return (getType() == TYPE_READ_PROPERTY_MULTI || getType() == TYPE_READ_PROPERTY_MULTI_FALLBACK);
    }

    /** Compares this request with another using the equality defined by CJServiceRequest.
     *
     * @param that Another object to compare with.
     * @return boolean indicates if the two requests are equal.
     */
    public boolean equals(Object that) {
        return super.equals(that);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString()).append(" ");
        // Appends the args' text when there are args; null args give just the base text.
        if (getArgs() != null) buf.append(getArgs().toString());
        return buf.toString();
    }
}
