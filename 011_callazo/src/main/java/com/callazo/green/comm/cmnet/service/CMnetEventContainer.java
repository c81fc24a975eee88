/*
 * Reads pending events from the driver and decodes them one record at a time into EventData
 * objects. execute fetches the raw buffer with the subclass's requestGet and then asks the driver
 * to clear it. A caller then calls parse repeatedly on that same buffer, and each call consumes
 * one record from the buffer's read cursor. Each record starts with a module number, a base-60
 * function block number and a color letter. 'C' selects the alert-alarm layout (control byte,
 * timestamp, id and optional latched values); any other letter selects the two-byte alarm-bit
 * layout. getEventValuesForTest and main build or decode sample buffers by hand.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.util.Date;

/**
 * Holds events after they have been transmitted to the driver.
 *
 */
public abstract class CMnetEventContainer extends CMnetCommandContainer{

    private static final CJTrace trace = new CJTrace(CMnetEventContainer.class);

    boolean oldVersion = false;

    public EventData currentData = null;

    /**
     * One decoded event record; any field the buffer did not supply stays at its Java default
     * (zero, null or '\0').
     */
    public class EventData {

        boolean alertAlarm;
        int moduleNumber;
        int fbNumber;
        char color;
        byte[] controlByte;
        int date;
        int time;
        int seconds;
        String alarmId;
        int alarmbits;
        byte[] eventValues;
        boolean invalidData = false; //Used to note if this block is missing.

        public EventData(){}

        public boolean isControlByte(){
            return (controlByte!=null);
        }

        /**
         * A module number of 255 marks a record without data, unless parseAlertAlarms has already
         * replaced it with the extended-alarm module number.
         */
        public boolean hasData(){
            return moduleNumber!=255;
        }

        public boolean dataValid(){
            //If this is true, then the block we have is bunk.  It didn't parse correctly at all.
            return !invalidData;
        }

        public int getModuleNumber(){
            return moduleNumber;
        }

        public int getFbNumber(){
            return fbNumber;
        }

        public char getColor(){
            return color;
        }

        /**
         * The control-byte accessors require controlByte to be set, which is the case only for
         * alert alarms or the synthesized dead-module alarm; bit 7 marks critical, so 0x80 gives
         * true here and zero latched values.
         */
        public boolean criticalAlarm(){
            return (controlByte[0] & 0x80)==0x80;
        }

        public boolean returnToNormal(){
            return (controlByte[0] & 0x40)==0x40;
        }
        public boolean returnExpected(){
            return (controlByte[0] & 0x20)==0x20;
        }
        
        /**
         * The low three bits give the number of latched values, 0 to 7; a control byte of 0xA3
         * gives 3, which parseAlertAlarms turns into 24 bytes.
         */
        public int latchedData(){            
            return (controlByte[0] & 0x07);
        }

        public int getAlarmBits(){
            return alarmbits;
        }

        public String getAlarmId(){
            return alarmId;
        }

        public Date getDate(){
            Date myDate=CMnetUtility.createDate(date,time, seconds);
            return myDate;
        }

        public byte[] getEventValues(){
            return eventValues;
        }

        public boolean isAlertAlarm(){
            return alertAlarm;
        }

        /**
         * Reads the alert layout in a fixed order: one hex control byte, a 2-unit date, a 2-unit
         * time, 1-unit seconds and an 8-digit hex alarm id, then latched values and possibly two
         * extended address bytes. The order must match the wire data, because each decode advances
         * the read cursor.
         */
        private void parseAlertAlarms(CMnetBuffer buffer) throws CommException {
            alertAlarm = true;

            //Parse out the control byte which tells the priority.
            controlByte = buffer.decodeHexDigits(1);

            //Parse the date and time.
            date = buffer.decodeInteger(2);
            time = buffer.decodeInteger(2);
            seconds = buffer.decodeInteger(1);            
            
            //Assignment Number - Alarms assigned a number in ascending order.  Hex digits.
            alarmId = buffer.decodeHexDigitsAsString(8);

            //If there are latched values => depends on cb&0x07 then copy into buffer.
            if(latchedData()!=0){
                if(buffer.hasMore()){
                    // Example: a latched count of 2 asks for 16 bytes; if getData() returns only
                    // 10 bytes, the copy is clamped to 10 and the read cursor moves by however
                    // many bytes were copied.
                    int length=latchedData()*8;   //Eight bytes per latched data value
                    byte tmparray [] =  buffer.getData();
                    if(tmparray.length < length){
                        length = tmparray.length;
                    }
                    eventValues = new byte [length];
                    System.arraycopy(tmparray,0,eventValues,0,eventValues.length);
                    buffer.setReadCursor(buffer.getReadCursor()+eventValues.length);
                }
                else{
                    // When the latched count is non-zero but nothing is left in the buffer, the
                    // record carries no event values.
                    eventValues=null;
                }
            }

            // Function block 15 on module 255 flags an extended alarm. The real module and block
            // follow as two one-unit integers and overwrite the header values, so hasData then
            // reflects the extended module.
            if ((fbNumber == 0x0f) && (moduleNumber == 0xff)) {
                if(trace.general){
                    trace.info("Extended Alarm detected.");
                }
                //Additional 2 bytes
                moduleNumber = buffer.decodeInteger(1);
                fbNumber = buffer.decodeInteger(1);
                if(trace.general){
                    trace.info("Fb = "+fbNumber + " Module="+moduleNumber);
                }
            }
        }

        /**
         * Reads the two-byte alarm bit mask. When bit 15 (0x8000) is set on block 0 or 15, the
         * record becomes an alert alarm with a fixed id, a control byte of 0x80 and the current
         * date and time, so it reads as critical with no latched values; seconds are not set on
         * this path.
         */
        private void parseBitAlarms(CMnetBuffer buffer) throws CommException {
            alertAlarm = false;

            //Parse out the alarm bits.
            alarmbits = buffer.decodeInteger(2);
            //A dead module on fb 0 or 15 is reported as an alert alarm with a fake control byte which
            // will make this alarm marked as critical.
            if (((alarmbits & 0x8000) == 0x8000) &&
                    ((fbNumber == 0x0f) || (fbNumber == 0x00))) {
                alertAlarm = true;
                alarmId = "DEADMODULE";
                controlByte = new byte[1];
                controlByte[0] = (byte) 0x80;
                CJTimeStamp ts = new CJTimeStamp(new Date());
                date = ts.getDateAsJulian();
                time = ts.getTimeAsJulian();
            }
        }

        /**
         * An empty buffer only sets invalidData. If the buffer holds just a module number, block
         * and color keep their defaults and neither layout parser runs.
         */
        public void parse(CMnetBuffer buffer) throws CommException {
            if(buffer.isEmpty()){
                invalidData=true;
                return;
            }

            //Starts with module number, fb number and color letter
            if(buffer.hasMore()){
                moduleNumber = buffer.decodeInteger(1);
                if(buffer.hasMore()){
                    // Function block numbers are decoded as base 60, unlike the module number.
                    fbNumber = buffer.decodeBase60();
                    color = buffer.decodeChar();

                    if(color=='C'){
                        parseAlertAlarms(buffer);
                    } else {
                        //Bit alarms.
                        parseBitAlarms(buffer);
                    }
                }
            }

            if(trace.detail){
                trace.info("Result: "+toString());
            }
        }

        /**
         * Alert alarms print their control-byte flags and timestamp, other alarms print the alarm
         * bits as four hex digits; latched bytes follow without a separator, and every result ends
         * in a newline.
         */
        public String toString(){
            StringBuffer tmp = new StringBuffer();
            tmp.append("Alarm : module="+moduleNumber+" fbNumber="+fbNumber+" Color="+color);
            if(color=='C'){
                tmp.append(" AlertAlarm: critical="+criticalAlarm()+" rtn="+returnToNormal()+" returnExpected="+returnExpected()+" latchedData="+latchedData());
                tmp.append(" date="+date+" time="+time+" seconds="+seconds+" AlarmId="+alarmId);
            }
            else{
                tmp.append(" alarmbits=0x"+CJIO.toHex(alarmbits,4));
            }
            if(eventValues!=null){
                tmp.append(CJIO.byteArrayToString(eventValues));
            }
            tmp.append('\n');
            return tmp.toString();
        }
    }

    public CMnetEventContainer(int site, int gateway){
        //Module, fb, offset and length are not used for events and are set to -1.
        super (site,gateway, -1,-1,-1,-1);
    }

    @Override
    public String toString(){
        StringBuffer tmp = new StringBuffer();
        tmp.append(" Get Events Command: ");
        tmp.append(super.toString()+ '\n');
        return tmp.toString();
    }

    /**
     * Parse out the data.
     */
    public EventData parse(CMnetBuffer buffer) throws CommException {
        // Each call makes a fresh EventData and consumes one record from the buffer's current read
        // position, so repeated calls walk through a buffer holding several records.
        EventData data = new EventData();
        data.parse(buffer);
        return data;
    }

    abstract Buffer requestGet(Service service, TuningParameter waitTime)throws CMnetException;

    abstract Buffer requestClearBuffer(Service service, TuningParameter waitTime) throws CMnetException;

    /**
     * Fetching happens before clearing, so the events are in hand before the driver drops them. A
     * failure of the clear request is only traced and the fetched buffer is still returned, while
     * a failure of requestGet propagates to the caller.
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException {
        //Read in the events from above.
        CMnetBuffer buffer = (CMnetBuffer) requestGet(service, waitTime);
        
        //Then clear the events from the driver.
        try{
            requestClearBuffer(service, waitTime);
        }
        catch(CommException e){
            if(trace.general){
                trace.error("clearBuffer failed: "+e);
            }
        }

        if(trace.verbose){
            trace.info("Buffer:"+new String(buffer.getData()));
        }

        return buffer;
    }

    /**
     * Encodes up to ten floats with encodeReal into a 100-byte buffer, for building latched values
     * in tests; more than ten values, or any encoding exception, yields null rather than a partial
     * buffer.
     */
    public static CMnetBuffer getEventValuesForTest(float [] data){
        if(data.length > 10){
            if(trace.general){
                trace.error("Array of floats contains more than 10 items.  Will not encode anything!");
            }
            return null;
        }

        CMnetBuffer buffer = new CMnetBuffer(100);

        try{
            for(int i=0;i<data.length;i++){
                buffer.encodeReal(data[i]);
            }
        }
        catch(Exception e){
            if(trace.general){
                trace.error("Could not encode the latched data.");
            }
            return null;
        }

        return buffer;
    }

    /**
     * Decodes the built-in sample string, or the first command-line argument, as bytes and prints
     * each record, calling parse again for as long as the buffer reports more data.
     */
    public static void main(String [] args){
        String incomingEvents = "08F240000716041007140400071340000716001007144400";

        if(args.length>0){
            incomingEvents = args[0];
        }

        byte [] data = incomingEvents.getBytes();

        try {
            CMnetBuffer buffer = new CMnetBuffer(data);

            CMnetEventContainer ec = new CMnetAlarmContainer(1, 1,-1);
            while(buffer.hasMore()){
                EventData ed = ec.parse(buffer);
                System.out.println("EventData="+ed.toString());
            }
        }
        catch(CJException e) {
            System.out.println("Error trying to parse given data: "+e);
        }
    }

}
