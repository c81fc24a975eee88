/*
 * Runs the server-side CMnet service that receives requests and dispatches them by type. It can
 * start only when the product supports the CMnet protocol. init takes the timeout given to the
 * constructor and applies it once the base class is set up. processRequest hands multi requests to
 * processMulti, only logs null requests, and passes type-101 event notifications to the event
 * consumer. Any other type is rejected with an exception.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Properties;

public class CMnetServerService extends CJServiceImplBase
{
   private static final CJTrace trace = new CJTrace(CMnetServerService.class);

   private IEventConsumer eventConsumer;
   private int myServiceTimeout;

   public CMnetServerService(IEventConsumer ec, int serviceTimeout)
   {
      this.eventConsumer = ec;
      myServiceTimeout = serviceTimeout;
   }

   public boolean isServiceStartable(String propertyKey, Properties p)
   {
      // The property key and properties are ignored; only product support for CMnet decides.
      return CJProduct.doesCMnetProtocol();
   }

   @Override
   public void init(String propertyKey, Properties p, CJService.ErrorHandler errorHandler)
    {
       // The base init runs first, so the name, timeout and non-critical flag set next replace
       // whatever it assigned.
       super.init(propertyKey, p, errorHandler);
       serviceName = propertyKey;
       serviceTimeout = myServiceTimeout;
       critical = false;
   }

   @Override
   public void startupService()
   {
      super.startupService();
   }

   public void endService()
   {

   }


   public int processRequest(CJServiceRequest r) throws CJException
   {
      switch (r.getType())
      {
         case CJServiceRequest.TYPE_MULTI:
            processMulti(r);
            break;
         // A null request is acknowledged by falling through to the return value of 0.
         case CJServiceRequest.TYPE_NULL:
                if (trace.detail)
                {
                   trace.info("NULL service request responds with SC_OK");
                }
         break;

         case 101: // event notification
            processEventNotification(r);
            break;

         default:
             if (trace.detail)
             {
                 trace.info("Unknown Request Type for this service");
             }
            throw new CJException("Unknown request type for this service. Request was: " + r.getType());
      }
      // Each handled type returns 0, and unknown types throw before reaching this point.
      return 0;
   }

      /**
    * Internal method.  Consume the event notification and process it locally.
    * @param r the service request from the CJ CommDriver.
    * @throws CommException Thrown only if there is a major error.
    */
   private void processEventNotification(CJServiceRequest r) throws CommException
   {
      // The request args must be a CMnetPacket, or the cast throws.
      CMnetPacket packet = (CMnetPacket)r.getArgs();
      // The packet buffer is prepared before the consumer reads it.
      packet.prepareBufferForProcessing(false);
      eventConsumer.processCMnetEvent(packet);
   }
}
