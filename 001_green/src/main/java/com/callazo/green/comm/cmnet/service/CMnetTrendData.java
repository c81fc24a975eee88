package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;

import java.util.Date;

/**
 * Parses the current trend layout: a 3-byte header, an interval byte, date and time, then up to
 * 288 samples in a ring.
 */
public class CMnetTrendData implements ITrendData
{
   boolean digital; //whether this is a digital value or not
   boolean fixedPoint; //whether this is a fixed point or not.
   int index; //The number of valid samples in buffer.  
   int seconds; //The seconds part of the start time.
   boolean inSeconds; //whether the interval is in seconds rather than minutes
   boolean wrapped;
   int interval; //The interval of the samples, in seconds or minutes.
   int date; //the date that this trend data begins
   int time; //the time that this trend data begins
   Object[] samples ;  //Object because it can be Float or Boolean depending on digital.
   float offset = 0; //variable channel conversion offset
   float gain = 1;  //variable channel conversion conversion gain

   private boolean enhancedDigital = false;  //indicates whether this is enhanced digital or not.
   private int channel = 0;

   /**
    * The ring has 288 slots, so slot 287 goes back to 0.
    */
   private int incrementSample(int sampleNo)
   {
      sampleNo++;
      return sampleNo%288;
   }

    //Conversion procedure for a variable channel value:
    //unsigned 8 bit value in buffer, call this bb
    //var = offs + (bb*gain)

   public CMnetTrendData(float offset, float gain)
   {
      this.offset = offset;
      this.gain = gain;
   }


   public void setEnhancedDigital(boolean value)
   {
      enhancedDigital = value;
   }

   public void setChannelNo(int value)
   {
      channel = value;
   }

   public boolean hasData()
   {
     return samples != null;
   }

   public Object[] getSamples()
   {
      return samples;
   }
   public boolean isDigital()
   {
      return digital;
   }

   public int getIntervalInSeconds()
   {
      if (inSeconds)
         return interval;
      else
         return interval * 60;
   }

   public Date getDate()
   {
      Date myDate = CMnetUtility.createDate(date, time, seconds);
      return myDate;
   }

   /**
    * Parses the trend header and the samples from the buffer.
    *
    * @param buffer The buffer that has this trend data in it.
    * @throws CommException CMnetException
    */
   public void parse(CMnetBuffer buffer) throws CommException
   {
      if ( !buffer.isEmpty() && buffer.hasMore())
      {
         byte flag1 = buffer.readByte();
         byte flag2 = buffer.readByte();

          digital = (flag1 & 8) != 0;
          fixedPoint = (flag1 & 4) != 0;
          // The count has 9 bits: bit 0 of flag1 is the high bit, so 0x01, 0x20 gives 288.
          index = ((flag1 & 1) << 8) + (flag2 & 0xff);

          byte test = buffer.readByte();

          inSeconds = (test & 2) != 0;
          wrapped = (test & 1) != 0;
          // The top six bits of this byte hold the start seconds, so 0xF0 gives 60 >> 0 = 0x3C =
          // 60 and the shift removes the two flag bits.
          seconds = (test & 0xfc) >> 2; //seconds is 0 to 59

          interval = buffer.readByte() & 0xff;

          date = ((buffer.readByte() & 0xff) << 8) + (buffer.readByte() & 0xff)  ;
          time   = ((buffer.readByte() & 0xff) <<8) +  (buffer.readByte()& 0xff) ;


          if (! buffer.hasMore()) //just a normal check to make sure nothing is wrong.
             return; //nothing more to parse.. no Points array available

         //now we get to the good part!!! The actual data.
         int sampleNumber = 0;
         int samplesRead = 0; //the number of samples stored so far.
         if (wrapped) //then we are reading a wrapped around array.
         {
            samples = new Object[288]; //288 samples
            // The oldest sample is written at 288 - index so the newest ends just before the wrap
            // point; index 0 would give 288, which the check below resets to 0.
            sampleNumber = 287-index+1;    //Now set the current sample to the next place that we read from.
            if (index == 0 || index == 288)
            {
               CommEnvironment.writeCMnetDebugError("Info message from CMnetTrendData.  Index was out of range with a value of " +
                   index +" for date: " + getDate(), null);
            }
             // A 9-bit index can be as large as 511, which makes the start negative; the start
             // then falls back to slot 0.
             if (sampleNumber > 287 || sampleNumber < 0)
            {
               //trace this problem.
               CommEnvironment.writeCMnetDebugError("Info message from CMnetTrendData.  Sample Number was out of range with a value of " +
                   sampleNumber +" Index=" + index + " for date: " + getDate() + " Reset sample Number to zero.", null);
               sampleNumber = 0;
            }
         }
         else
         {
            // When not wrapped, exactly index samples are read from slot 0, and an index of 0
            // leaves an empty array.
            samples = new Object[index];
         }
         while (buffer.hasMore() && samplesRead < samples.length)
         {
            if (digital && !enhancedDigital)
            {
                // Plain digital samples are packed eight to a byte, least significant bit first.
                byte data = buffer.readByte();
                int i = 0;
                // The check on the bit count stops a partly used last byte from overrunning the
                // array.
                while (i < 8 && samplesRead < samples.length )//loop through eight bits of this value.
                {
                    //shift over mask to get the bit we need.
                    samples[sampleNumber] = ((data & (1<<i)) >> i) != 0 ? Boolean.TRUE : Boolean.FALSE;
                    sampleNumber = incrementSample(sampleNumber);
                    samplesRead++;
                    i++;
                }
            }
            else if (fixedPoint)
            {
                // readByte is signed, so the high byte carries the sign: bytes 0xFF, 0xF0 give
                // -16, which is -1.0 after the divide by 16.
                long test1 = buffer.readByte();
                long value = (test1 <<8) + (buffer.readByte()&0xff);

               samples[sampleNumber] = new Float(value/16.0);

               sampleNumber = incrementSample(sampleNumber);
               samplesRead++;
            }
            else  //this is a variable channel value here.
            {
               // A variable channel value is unsigned, 0 to 255, and becomes value*gain + offset;
               // with gain 0.5 and offset 10, 200 gives 110.
               int value = buffer.readByte()& 0xff;
               if (enhancedDigital)
               {
                 int mask = getMask(channel);
                 samples[sampleNumber] =( value & mask ) != 0 ? Boolean.TRUE : Boolean.FALSE;
               }
               else
                  samples[sampleNumber] = new Float(value*gain + offset);

               sampleNumber = incrementSample(sampleNumber);
               samplesRead++;
            }
         }
        // Enhanced digital samples are Booleans, so digital is set after parsing even when the
        // header flag was clear.
        if (enhancedDigital)
          digital = true;
      }
   }

   /**
    * Returns the bit mask for the given channel.
    * @param channel the channel number, starting at 1.
    * @return the bit mask for the channel
    */
   private int getMask(int channel)
   {
      // Only the low 4 bits of the channel are used: channel 1 gives 0x01 and channel 8 gives
      // 0x80; channel 0 shifts by -1, which Java reduces mod 32 to give bit 31.
      return 1 << ((channel & 0xf) - 1);
   }


   @Override
   public String toString()
   {
      StringBuffer tmp = new StringBuffer();
      tmp.append("Trend: digital=" + digital + " fixedPoint="+ fixedPoint + " Index=" + index );
      tmp.append(" inSeconds=" + inSeconds + " wrapped=" + wrapped + " interval=" +interval);
      tmp.append(" date=" + date + " time=" + time + " timeStamp=" + getDate());
      tmp.append("\n");
      if (samples!= null)
      {
         for(int i=0;i < samples.length; i++)
         {
            tmp.append(samples[i].toString() + ",");
         }
      }
      tmp.append("\n");
      return tmp.toString();
   }
}
