/*
 * Decodes one older-format trend upload into a timestamp, a sample interval and an array of
 * samples, holding Boolean values for digital trends and Float otherwise. parse reads a fixed
 * header, works out how many samples are valid and where the first one lands, then fills the
 * array. The getters and hasData are meaningful only after parse.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;

import java.util.Date;

public class CMnetOldTrendData implements ITrendData {

    private boolean digital;
    private boolean firstTrend;
    private byte function;
    private byte interval;
    private byte offset1,offset2;
    private int origin,increment;
    private int index;
    private byte pointer;
    private boolean wrapped;
    private int date;
    private int time;
    private Object [] samples; //Holds either Float or Boolean

    /**
     * Function codes from the header. Only INTERLEAVED changes decoding, halving the ring to 30
     * samples of four bytes each.
     */
    static final short FIRSTONLY=1;
    static final short SECONDONLY=2;
    static final short INTERLEAVED=3;
    static final short SUM=4;
    static final short DIFFERENCE=5;

    public CMnetOldTrendData(boolean digital, boolean firstTrend) {
        this.digital = digital;
        this.firstTrend = firstTrend;
    }
    
    public boolean hasData(){
        return samples!=null;
    }

    public boolean isDigital(){
        return digital;
    }

    public Object[] getSamples(){
        return samples;
    }

    /**
     * The header interval counts minutes, so a value of 5 gives 300 seconds; masking keeps values
     * above 127 positive.
     */
    public int getIntervalInSeconds(){
        return (interval&0xFF) * 60;
    }

    public Date getDate(){
        Date myDate = CMnetUtility.createDate(date,time,0);
        return myDate;
    }

    /**
     * Advances around the sample ring; for example, 59 goes to 0 for plain trends and 29 goes to 0
     * for interleaved ones.
     */
    private int incrementSample(int sampleNo){
        sampleNo++;
        if(function==INTERLEAVED){
            return (sampleNo%30);
        }
        else{
            return (sampleNo%60);
        }
    }

    public void parse(CMnetBuffer buffer) throws CommException{
        // The header is 14 bytes: function, interval, two offset bytes, four skipped bytes, the
        // write pointer, a wrap flag in bit 0, and big-endian date and time words.
        if(buffer.isEmpty())return;  //Probably an error.  Just return.
        if(buffer.hasMore()){
            function=buffer.readByte();
            interval=buffer.readByte();
            offset1=buffer.readByte();
            offset2=buffer.readByte();
            buffer.readBytes(4);
            pointer=buffer.readByte();
            // The pointer counts bytes, so a pointer of 20 gives index 10 for two-byte samples or
            // 5 for four-byte interleaved pairs.
            if(function==INTERLEAVED){
                index=pointer/4;
            }
            else{
                index=pointer/2;
            }
            wrapped=(buffer.readByte()&0x01) != 0;
            date=((buffer.readByte()&0xFF)<<8)+(buffer.readByte()&0xFF);
            time=((buffer.readByte()&0xFF)<<8)+(buffer.readByte()&0xFF);
            
            //Done with the attributes.  Now process other data...
            if(!buffer.hasMore())return;

            //Decode the data until the buffer is exhausted and so is length of array.
            int sampleNumber=0;

            if(wrapped){

                if(function==INTERLEAVED){
                    samples=new Object[30];  //Interleaved trends hold 30 samples each.
                    // When the log has wrapped, the first sample read goes to slot (60 - index) %
                    // 60; index 10 starts at 50, runs to 59 and wraps to 0. Every slot number
                    // stays in range, so this case stops only when the buffer runs out.
                    sampleNumber=(30-index)%30;   //This is the start.  It will wrap around to zero
                }
                else{
                    samples=new Object[60];  //One sample per trend.
                    sampleNumber=(60-index)%60;
                }
            }
            else{
                // Without a wrap, only the first index samples exist, so the array is exactly that
                // long; index 0 leaves samples null, so hasData reports false.
                if(index==0)return;   //No valid values available.  So don't even create a zero lenth array.
                samples=new Object[index];
            }

            //Now we decode the binary values...
            for(;buffer.hasMore() && (sampleNumber<samples.length);sampleNumber=incrementSample(sampleNumber)) {
                // Interleaved data holds two trends in every four bytes. The first trend reads the
                // leading two bytes and skips the trailing two; the second trend does the reverse.
                if((function==INTERLEAVED) && (firstTrend==false)) buffer.readBytes(2);  //Skip this in interleave only
                
                // Samples are signed 16-bit big-endian values. Analog values are in sixteenths, so
                // 0x0050 (80) becomes 5.0, while digital trends test only bit 0x400.
                short value=(short)(((buffer.readByte()&0xFF)<<8)+(buffer.readByte()&0xFF));
                if((function==INTERLEAVED) && (firstTrend==true)) buffer.readBytes(2);  //Skip this in interleave only
                if(digital){
                    samples[sampleNumber]=((value&0x400)==0x400)?Boolean.TRUE:Boolean.FALSE;
                }
                else{
                    samples[sampleNumber]=new java.lang.Float(((double)value)/16.0);
                }
            }
        }
    }

    public String toString(){

        StringBuffer tmp = new StringBuffer();

        tmp.append("Trend: Pointer="+pointer+" Index="+index);
        tmp.append(" wrapped="+wrapped+" interval="+interval);
        tmp.append(" date="+date+" time="+time+" timeStamp="+getDate());
        tmp.append('\n');

        if(samples!=null){
            for(int i=0;i<samples.length;i++){
                tmp.append(samples[i]+",");
            }
        }

        tmp.append('\n');
        return tmp.toString();
    }
}
