/*
 * Contract for a handler that processes BACnetPacket objects for one service number and reports
 * whether it uses a dead list, along with the service number constants. Two of the constants share
 * 0x0c, so that value alone does not tell them apart.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

public interface IPTServiceConsumer
{
    void process(BACnetPacket bpacket);
    
    int getServiceNumber();
    
    boolean useDeadList();
    
    int SERVICE_NUM_READ_FILE_MULTI = 0x0d;
    int SERVICE_NUM_SEGMENTATION_TEST = 0x32;
    int SERVICE_NUM_COLOR_CACHE = 0x6;
    int SERVUCE_NUM_IPCONFIG = 0x02;
    
    int SERVICE_NUM_REMOTE_AIRFLOW_DISCOVERY_REQUEST = 0x0b;
    
    int SERVICE_NUM_REMOTE_AIRFLOW_DISCOVERY_RESPONSE = 0x0c;
    
    int SERVICE_NUM_HTTPPROXY_SERVICE = 0x0a;
    
    int SERVICE_NUM_AIRFLOW_DISCOVERY = 0x09;
    
    int SERVICE_NUM_CCN_HANDSHAKE_SERVICE_NUMBER = 0x0c;
}
