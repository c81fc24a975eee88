package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.common.service.CJService;
import com.callazo.green.serviceframework.Service;

/**
 *
 * ServicesFramework container for issuing commands like On/Off, Force, Normal, Pulse, etc.
 *
 */
public abstract class CMnetCommandContainer extends CMnetContainer {

    /**
     * The no-argument form leaves every address field at -1, which means unset.
     */
    public CMnetCommandContainer() {

    }

    public CMnetCommandContainer(int site, int gateway, int module, int fb, int offset, int size) {
       super(site, gateway, module, fb, offset, size);  // base class knows how to print the address
    }

     /**
      * Implementations run the command on the service and return the response buffer, or null when
      * there is no service.
      */
     public abstract CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException;

     /**
      * The same on a service of the older CJService framework, such as the core's CMnet client service.
      */
     public CMnetBuffer execute(CJService service, TuningParameter waitTime) throws CommException {
         return execute(CMnetServiceAdapter.asService(service), waitTime);
     }

}
