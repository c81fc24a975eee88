package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;

/**
 * This class is used to construct and send commands from a Commserver to the Driver Process.
 */
public class CMnetTrendContainer extends CMnetCommandContainer {
  private static final CJTrace trace = new CJTrace(CMnetTrendContainer.class);
  /**
   * Neither oldVersion nor currentData is read in this class.
   */
  boolean oldVersion = false;
  public CMnetTrendData currentData = null;

  int exp = 0;
  int channel = 1;
  float offset = 0;
  float gain = 1;
  /**
    *
    * @param site The GSC site where this address is found
    * @param gateway The GSC gateway where this address is found
    * @param module The module that is being addressed.
     * @param fb The function block point that currently being addressed.
         * @param exp Value describing what type of point we are dealing with.
         * @param channel the channel on a module to get, 1 .. 8
         * @param offset the offset to add to a variable channel
         * @param gain the gain to multiply against a variable channel
    */
   public CMnetTrendContainer(int site, int gateway, int module, int fb, int exp, int channel, float offset, float gain)
   {
      super(site, gateway, module, fb, -1, -1);   
      this.exp = exp;
      this.channel = channel;
      this.offset = offset;
      this.gain = gain;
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
     * The buffer is expected to be only the Trend Data.
     * @param buffer The buffer that has this trend data in it.
     * @param enhancedDigital indicates if this is enhanced digital point
     * @throws CommException CMnet Exception
     */
    public ITrendData parse(CMnetBuffer buffer, boolean enhancedDigital) throws CommException
    {
       // Parsing always uses CMnetTrendData with this container's offset and gain; the channel
       // matters only for enhanced digital points.
       ITrendData data = new CMnetTrendData(offset, gain);
       ((CMnetTrendData)data).setEnhancedDigital(enhancedDigital);

       if (enhancedDigital)
       {
          ((CMnetTrendData) data).setChannelNo(channel);
       }

       data.parse(buffer);
        return data;
    }

    /**
     * The buffer is expected to be only the Trend Data.
     * This one assumes that the point is not an enhanced digital point.
     * @param buffer The buffer that has this trend data in it.
     * @throws CommException
     */
    public ITrendData parse(CMnetBuffer buffer) throws CommException
    {
       return parse(buffer, false);
    }

   @Override
   public CMnetBuffer execute(CJService service, TuningParameter waitTime) throws CommException
   {
      if (service == null)
         return null;

      CMnetServiceRequest request = new CMnetServiceRequest(103, 20,
                                                            this, null);
      try
      {
         service.doSyncServiceRequest(request, waitTime);
      }
      catch (CJException e)
      {
         String msg = "Request for upload trends (" + getSite() + "," + getGateway() + "," + getModule() + "," + getFb() + ") failed. ";
         if (trace.general)
         {
            trace.error(msg, e);
         }
         throw new CMnetException(msg+e.getMessage(), (short) 110);
      }

      // The reply buffer is taken from the request args after the synchronous call returns.
      return (CMnetBuffer)((CMnetContainer)request.getArgs()).getBuffer();
   }

    /**
     * Testing purposes only.  Easy to test the parsing of a trend packet coming back from somewhere.
     * @param args nothing
     */
   public static void main(String[] args)
    {
            // Sample trend packet as hex text. getBytes turns it into ASCII character codes, not
            // decoded bytes.
            String incomingTrend =  "6420010F222A1791045004600450047004600450046004500470045004600460045004600460046004500460045004600460045004600450046004600450046004500470045004600460045004600450046004600450047004500460046004500460045004700450046004600450046004500460045004700450046004600450046004500460046004500460045004700460045004700450046004600450046004500460046004500460045004600450047004600460046004500470045004700450046004600450046004600450046004500460046004500460045004700450047004500460046004500460045004600450046004600450047004500470045004600460045004600450047004600450046004500460045004700450047004500450046004500460046004600460045004700450046004600450047004500450046004500470046004500470045004600460045004700450046004600450047004500460046004500460045004700450046004600450047004500460046004500460045004700460046004600450046004600460046004500470045004600460045004600450046004500470045004600460045004700450046004600460046004500470045004700450046004600460046004600460045004600450046004600450046004500470046004500470045004600460045004700450046004600460046004500460045004700460046004600450046004500460045004500460045004700450046004600450046004500470045004600460045004600450047004600460046004500460";
      byte[] data = incomingTrend.getBytes();
      try
      {

          CMnetBuffer buffer  = new CMnetBuffer(data);
          CMnetTrendContainer tc = new CMnetTrendContainer(1, 5, 2, 3,1,1,0, 1);
          // The loop parses trends one after another until the buffer is used up.
          while (buffer.hasMore())
          {
              ITrendData td = tc.parse(buffer);
              System.out.println("TrendData=" + td.toString());
          }
      }
      catch (CJException ioe)
     {
         System.out.println("Error trying to parse given data: " +ioe);
     }
    }
}
