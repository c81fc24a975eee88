package com.callazo.green.comm;

/**
 *  Interface that is used to pass up the received data from the Data Link low level to the Transport layer for further processing
 *
 */
public interface IDLNotify {

 
    /**
     * sets the results received
     * @param o  the packet received
     */
    void setResults(Object o);

}
