/*
 * Decodes one CMnet trend record, an 8-byte header followed by samples stored as Boolean or Float
 * objects. parse fills the fields that the getters read, and getDate combines the header's date,
 * time and seconds through CMnetUtility.createDate. Wrapped records fill a 288-slot circular array
 * starting at an offset derived from the header index. Unwrapped records hold exactly index
 * samples from slot 0. If the buffer ends before any sample bytes, samples stays null and hasData
 * is false.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;

import java.util.Date;

public class CMnetTrendData implements ITrendData
{
    boolean digital;
    boolean fixedPoint;
    int index;
    int seconds;
    boolean inSeconds;
    boolean wrapped;
    int interval;
    int date;
    int time;
    Object[] samples;
    float offset = 0f;
    float gain = 1f;
    private boolean enhancedDigital = false;
    private int channel = 0;

    /**
     * Advances a slot number modulo 288, so 287 becomes 0.
     */
    private int incrementSample(int sampleNo)
    {
        sampleNo++;
        return sampleNo % 288;
    }

    public CMnetTrendData( float offset, float gain )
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
        return (samples != null);
    }

    public Object[] getSamples()
    {
        return samples;
    }

    public boolean isDigital()
    {
        return digital;
    }

    /**
     * interval is in minutes unless the header's seconds flag was set; for example, 5 becomes 300.
     */
    public int getIntervalInSeconds()
    {
        if(inSeconds)
            return interval;
        else
            return interval*60;
    }

    public Date getDate()
    {
        Date myDate = CMnetUtility.createDate(date, time, seconds);
        return myDate;
    }

    public void parse(CMnetBuffer buffer)
        throws CommException
    {
        if(buffer.isEmpty() || !buffer.hasMore())
            return;
        byte flag1 = buffer.readByte();
        byte flag2 = buffer.readByte();
        // In flag1, bit 3 marks digital, bit 2 marks fixed point, and bit 0 is the ninth bit of
        // index; flag1 0x09 with flag2 0x20 gives a digital record with index 256+32 = 288.
        digital = (flag1 & 8) != 0;
        fixedPoint = (flag1 & 4) != 0;
        index = ((flag1 & 1) << 8)+ (flag2 & 0xff);

        byte test = buffer.readByte();
        // Bit 1 selects seconds for the interval and bit 0 marks wrapping; the top six bits give a
        // seconds value from 0 to 63, later added to the timestamp.
        inSeconds = (test & 2) != 0;
        wrapped = (test & 1) != 0;
        seconds = (test & 0xfc) >> 2;
        interval = buffer.readByte() & 0xff;

        date = ((buffer.readByte() & 0xff) << 8) + (buffer.readByte() & 0xff);
        time = ((buffer.readByte() & 0xff) << 8) + (buffer.readByte() & 0xff);

        int sampleNumber = 0;
        int samplesRead = 0; // the number of samples stored so far
        if(!buffer.hasMore())
            return;
        if(wrapped)
        {
            samples = new Object[288];
            // Writing starts at slot 288-index and wraps past 287, so with index 100 slots
            // 188..287 are filled first, then 0..187.
            sampleNumber = (288-1)-index+1;

            //If we see zero or max as the index lets log this information for later analysis
            if(index==0 || index == 288)
            {
                CommEnvironment.writeCMnetDebugError("Info message from CMnetTrendData.  Index was out of range with a value of "+
                                        index+" for date: "+getDate(),null);

            }
            //If sample number is greater than max or less than zero, log it and start at zero to stay inside the array
            if(sampleNumber > (288-1) || sampleNumber <0)
            {
                CommEnvironment.writeCMnetDebugError("Info message from CMnetTrendData.  Sample Number was out of range with a value of "+
                        sampleNumber+ " Index="+index + " for date: "+getDate()+" Reset sample Number to zero.",null);
                sampleNumber = 0;
            }

        }
        else
            samples = new Object[index];

        // convert the raw samples to Boolean or Float values
        while(buffer.hasMore() && samplesRead < samples.length)
        {
            // Packed digital: each byte supplies up to eight Booleans, bit 0 first, and stops once
            // the array is full.
            if(digital && !enhancedDigital)
            {
                byte data1 =  buffer.readByte();
                for( int i=0; i<8 && samplesRead < samples.length; i++)
                {
                    samples[sampleNumber] = ((((data1 & (1<<i)) >> i)) != 0) ? Boolean.TRUE : Boolean.FALSE;
                    sampleNumber = incrementSample(sampleNumber);
                    samplesRead++;
                }
            }
            else if(fixedPoint)
            {
                // The first byte is sign-extended, so the pair is a signed 16-bit value in
                // sixteenths: 0x01 0x20 gives 18.0 and 0xFF 0xF0 gives -1.0.
                long test1 = buffer.readByte();
                long value = ((test1 << 8) + (buffer.readByte() & 0xff));
                samples[sampleNumber] = new Float(value/16.0);
                sampleNumber = incrementSample(sampleNumber);
                samplesRead++;
            }
            else
            {
                // One unsigned byte per sample. Enhanced digital yields that channel's bit;
                // otherwise the value is value*gain+offset, so 200 with gain 0.5 and offset 10
                // gives 110.0.
                int value = buffer.readByte() & 0xff;
                if (enhancedDigital)
                {
                    int mask = getMask(channel);
                    samples[sampleNumber] = ((value & mask) != 0) ? Boolean.TRUE : Boolean.FALSE;
                }
                else
                    samples[sampleNumber] = new Float(value*gain + offset);
                sampleNumber = incrementSample(sampleNumber);
                samplesRead++;
            }
        }
        // Enhanced digital records report isDigital true even when the header's digital bit was
        // clear.
        if(enhancedDigital)
            digital = true;
    }

    /**
     * Channel numbers count from 1 and use the low four bits: channel 3 gives mask 4.
     */
    private int getMask(int channel)
    {
        return (1 << ((channel & 0xf) - 1));
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append("Trend: digital="+digital+" fixedPoint="+fixedPoint+" Index="+index);
        tmp.append(" inSeconds="+inSeconds+" wrapped="+wrapped+" interval="+interval);
        tmp.append(" date="+date+" time="+time+" timeStamp="+getDate());
        tmp.append("\n");
        if(samples != null)
            for(int i = 0; i < samples.length; i++)
            {
                tmp.append(samples[i].toString()+",");
            }
        tmp.append("\n");
        return tmp.toString();
    }
}
