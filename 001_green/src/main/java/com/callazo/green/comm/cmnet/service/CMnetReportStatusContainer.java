package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;

/**
 * This class is used to construct and send commands from a Commserver to
 * the Driver Process.
 *
 */
public class CMnetReportStatusContainer extends CMnetCommandContainer
{

   private static final CJTrace trace = new CJTrace(CMnetReportStatusContainer.class);

       /**
         *
         * @param site The GSC site where this address is found
         * @param gateway The GSC gateway where this address is found
         * @param module The module that is being addressed
         */
        public CMnetReportStatusContainer(int site, int gateway, int module)
        {
           // Report status addresses only the module, so the lower address fields are zero.
           super(site, gateway, module, 0, 0, 0);
        }


      @Override
      public CMnetBuffer execute(CJService service, TuningParameter waitTime) throws CommException
      {
          if (service == null)
              return null;

          CMnetServiceRequest request = new CMnetServiceRequest(123, 20,
                                                                this, null);
          try
          {
             service.doSyncServiceRequest(request, waitTime);
          }
          catch (CJException e)
          {
             String msg = "Upload report status for " + getAddress() + " failed. ";
             if (trace.general)
             {
                trace.error(msg, e);
             }
             // A CommException is rethrown as it is, with the message added, so its original code
             // is kept; any other failure is wrapped with code 110.
             if (e instanceof CommException)
             {
                e.addInfo(msg);
                throw (CommException)e;
             }
             throw new CMnetException(msg+e.getMessage(), (short) 110);
          }

          return (CMnetBuffer)((CMnetContainer)request.getArgs()).getBuffer();
      }

   public String getFblinkStatus(CMnetBuffer buf)
   {
      // the function block status starts at offset 8 and is not null terminated
      return extractBuffer(buf,8,-1);
   }

   /**
    * Extract a subset of the buffer as a String.
    * @param buf the buffer
    * @param offset the start offset
    * @param length the end index of the section or -1 for the end of the buffer
    * @return a string format of the specified section of the buffer
    */
   private static String extractBuffer(CMnetBuffer buf, int offset, int length)
   {
      // Here length is an end index, not a count, so the new String gets length - offset bytes.
      if (length < 0)
         length = buf.getData().length;
      
      // A buffer of 8 bytes or fewer has no status, so an empty string is returned instead of an
      // index error.
      if (buf.getData().length <= offset)
         return new String();

      return new String(buf.getData(), offset, length - offset);

   }

   /**
    * A status shorter than 8 characters cannot hold positions 6 and 7 and counts as downloadable.
    */
   public static boolean isNonDownloadableDevice(String status)
   {
      // Devices with "00" at positions 6 and 7 are flagged as non downloadable condition
      if (status.length() < 8)
         return false;

      return status.substring(6,8).equals("00");
   }
}
