package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;

import java.util.Date;

/**
 * Parses the older trend layout, where each sample is a 16-bit big-endian value and the sample
 * count comes from a byte pointer rather than a count field.
 */
public class CMnetOldTrendData implements ITrendData
{
   private boolean digital;         //whether this is a digital value or not
   private boolean firstTrend = false;
   private byte function;           //is it one sample or not.
   private byte interval;           //The interval in minutes of the samples.
   private byte offset1;            //Offset bytes used to determine the sample value
   private byte offset2;
   private int  origin;     //The origin where this trend data begins
   private int  increment; //The number of samples that come before index
   private int index;
   private byte pointer;           //The index into the byte array that starts the data values
   private boolean wrapped;         //Is the buffer wrapped? or is it one continuous segment.
   private int  date;              //the date that this trend data begins
   private int time;               //the time that this trend data begins
   private Object[] samples ;      //Object because it can be Float or Boolean depending on digital.
   static final short FIRSTONLY = 1;
   static final short SECONDONLY = 2;
   static final short INTERLEAVED = 3;
   static final short SUM = 4;
   static final short DIFFERENCE = 5;



   public CMnetOldTrendData(boolean digital, boolean firstTrend)
   {
      this.digital = digital;
      this.firstTrend = firstTrend;
   }

   public boolean hasData()
   {
     return samples != null;
   }

   public boolean isDigital()
   {
      return digital;
   }

   public Object[] getSamples()
   {
      return samples;
   }

   public int getIntervalInSeconds()
   {
      // The interval byte is unsigned minutes, so 0xFF gives 255 * 60 = 15300 seconds rather than
      // a negative value.
      return (interval & 0xff) * 60;
   }

   public Date getDate()
   {
      Date myDate = CMnetUtility.createDate(date, time, 0);
      return myDate;
   }

   /**
    * The buffer is expected to be only the Trend Data.
    * @param buffer The buffer that has this trend data in it.
    * @throws CommException
    */
   public void parse(CMnetBuffer buffer) throws CommException
   {
      if ( !buffer.isEmpty() && buffer.hasMore())
      {
         function = buffer.readByte();
         interval = buffer.readByte();
         offset1 = buffer.readByte();
         offset2 = buffer.readByte();


         buffer.readBytes(4); //reserved bytes


         pointer = buffer.readByte();  //the index into the byte array that starts the data values
         // The pointer counts bytes: interleaved samples take 4 bytes each and others 2, so a
         // pointer of 40 gives index 10 or 20.
         if ( function == INTERLEAVED)
            index = pointer / 4;
         else
            index = pointer / 2;

         // Only bit 0 of this byte marks the wrap; the other bits are ignored.
         wrapped  = (buffer.readByte() & 0x01) != 0; //or is it wrapped around

         // Date and time are each two bytes, high byte first; the masks keep the low byte from
         // sign-extending.
         date = ((buffer.readByte() & 0xff) << 8) + (buffer.readByte() & 0xff)  ;
          time   = ((buffer.readByte() & 0xff) <<8) +  (buffer.readByte()& 0xff) ;

         if (! buffer.hasMore())
            return; //nothing more to parse.. no Points array available
         //now we get to the good part!!! The actual data.

         int sampleNumber = 0;
         if (wrapped) //then we are reading a wrapped around array.
         {
            if ( function == INTERLEAVED )
            {
               // A wrapped interleaved buffer always holds 30 samples, which matches the modulus
               // in incrementSample.
               samples = new Object[30];//because we are always full.  everything gets dumped into 30 buckets.
               // Reading starts at the oldest sample, so with index 10 the first value lands in
               // slot 20 and the loop wraps through slot 0.
               sampleNumber = (30 - index) % 30; //Because we are starting at the front of the  buffer but now moving forward the samples array.
            }
            else
            {
               samples = new Object[60];//because we are always full.  everything gets dumped into 60 buckets.
               sampleNumber = 59 - index;
            }
         }
         else
         {
            // An unwrapped buffer with a pointer of 0 or 1 has no samples, and samples stays null
            // so hasData reports false.
            if (index == 0 )
            {
               return;  //nothing to parse
            }

            samples = new Object[index];
         }

         // Both limits stop the loop, so a short buffer leaves trailing slots null and a long
         // buffer has its extra bytes left unread.
         while (buffer.hasMore() && sampleNumber < samples.length )
         {
            // Interleaved records are 4 bytes; the first trend takes the leading pair and the
            // second trend the trailing pair.
            if ( function == INTERLEAVED && !firstTrend)
            {
               buffer.readBytes(2); //skip first two bytes.. they are sums and differences
            }
            // The cast to short makes the value signed, so 0xFFF0 becomes -16 and then -1.0 after
            // the divide by 16.
            short value = (short) (((buffer.readByte() & 0xff) << 8) + (buffer.readByte() & 0xff) );

            if (function == INTERLEAVED && firstTrend)
            {
               buffer.readBytes(2); //skip last two bytes.. they are sums and differences
            }
	
            // Digital state is bit 10 (0x400 = 1024) of the raw value.
            if (digital)
               samples[sampleNumber] = (value & 0x400 ) == 1024 ? Boolean.TRUE : Boolean.FALSE;
            else
               samples[sampleNumber] = new Float(value/16.0);

            //Here is where we have to loop around the array if we have to
            sampleNumber = incrementSample(sampleNumber);
         }
      }
   }

   /**
    * Advances a slot index in the circular samples array, wrapping at 30 for interleaved data and
    * 60 otherwise.
    */
   private int incrementSample(int sampleNo)
   {
      sampleNo++;
      if (function == INTERLEAVED)
     {
             return sampleNo%30;
     }
      else
        return sampleNo%60;
   }

   @Override
   public String toString()
   {
      StringBuffer tmp = new StringBuffer();
      tmp.append("Trend: Pointer=" + pointer +
                         " Index=" + index );
      tmp.append(" wrapped=" + wrapped + " interval=" + interval);
      tmp.append(" date=" + date + " time=" + time + " timeStamp=" + getDate());
      tmp.append("\n");
      if (samples!= null)
      {
         for(int i=0;i < samples.length; i++)
         {
            // A slot the loop never filled is null here and is printed as null.
            tmp.append(samples[i] + ",");
         }
      }
      tmp.append("\n");
      return tmp.toString();
   }
}
