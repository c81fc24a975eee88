/*
 * Defines the contract for handlers of private transfer packets. Each consumer reports the service
 * number it handles through getServiceNumber, answers useDeadList, and receives packets through
 * process. The constants are named service numbers that implementations can return.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

/**
 * Consumer of private transfer service packets for a given service number.
 *
 */
public interface IPTServiceConsumer {

    public static final int SERVICE_NUM_READ_FILE_MULTI =  13;
    public static final int SERVICE_NUM_G5_READ_PROPERTY = 20;
    public static final int SERVICE_NUM_G5_WRITE_PROPERTY = 21;
    public static final int SERVICE_NUM_FWEX_UPGRADE_COMMAND = 22;
    public static final int SERVICE_NUM_SEGMENTATION_TEST = 50;
    public static final int SERVUCE_NUM_IPCONFIG = 2;
    public static final int SERVICE_NUM_REMOTE_AIRFLOW_DISCOVERY_RESPONSE = 12;
    public static final int SERVICE_NUM_AIRFLOW_DISCOVERY = 9;
    public static final int SERVICE_NUM_REMOTE_AIRFLOW_DISCOVERY_REQUEST = 11;
    public static final int SERVICE_NUM_HTTPPROXY_SERVICE = 10;
    public static final int SERVICE_NUM_COLOR_CACHE = 6;
    public static final int SERVICE_NUM_CCN_HANDSHAKE_SERVICE_NUMBER = 12;


    /**
     * Called with each packet for this consumer's service number.
     */
    public void process(BACnetPacket packet);
    public boolean useDeadList();
    public int getServiceNumber();


}
