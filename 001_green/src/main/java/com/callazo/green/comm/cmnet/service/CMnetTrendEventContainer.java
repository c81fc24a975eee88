package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;

/**
 * Event container that fetches and clears the trend events buffered in the GSC.
 */
public class CMnetTrendEventContainer extends CMnetEventContainer
{
    private static final CJTrace trace = new CJTrace(CMnetTrendEventContainer.class);

   public CMnetTrendEventContainer(int site, int gateway)
   {
      super(site, gateway);
   }


   @Override
   public String toString()
   {
      StringBuffer tmp = new StringBuffer();
      tmp.append(" Get Trends Command: ");
      tmp.append(super.toString() + "\n");
      return tmp.toString();
   }

   /**
    * Requests the trend events from the GSC.
    * @param service Necessary for this to execute on someone else.
    * @return A Buffer of Data for this request, or null if the service is null
    * @throws CMnetException Thrown if the request fails
    */
   @Override
   Buffer requestGet(CJService service, TuningParameter waitTime) throws CMnetException
   {
      if (service == null)
          return null;

       // Request 115 fetches the trend events and 116 below clears them; both wait synchronously
       // and rethrow failures as code 110.
       CMnetServiceRequest request = new CMnetServiceRequest(115, 20,
                                                             this, null);
       try
       {
          service.doSyncServiceRequest(request, waitTime);
       }
       catch (CJException e)
       {
          String msg = "Request for getTrends (" + getSite() + "," + getGateway() + ",) failed. ";
          if (trace.general)
          {
             trace.error(msg, e);
          }
          throw new CMnetException(msg+e.getMessage(), (short) 110);
       }

       // Returns the buffer set on the container by the synchronous request.
       return ((CMnetContainer)request.getArgs()).getBuffer();
   }



   /**
    * This clears the trend data inside the GSC.
    *
    * @param service Necessary for this to execute on someone else.
    * @return A Buffer of Data for this request, or null if the service is null
    * @throws CMnetException Thrown if the request fails
    */
   @Override
   Buffer requestClearBuffer(CJService service, TuningParameter waitTime) throws CMnetException
   {
      if (service == null)
          return null;

       CMnetServiceRequest request = new CMnetServiceRequest(116, 20,
                                                             this, null);

       try
       {
          service.doSyncServiceRequest(request, waitTime);
       }
       catch (CJException e)
       {
          String msg = "Request for clear trends (" + getSite() + "," + getGateway() + ",) failed. ";
          if (trace.general)
          {
             trace.error(msg, e);
          }
          throw new CMnetException(msg+e.getMessage(), (short) 110);
       }

       return ((CMnetContainer)request.getArgs()).getBuffer();
   }
}
