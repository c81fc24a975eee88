/*
 * Sends periodic BACnet TimeSynchronization and UTCTimeSynchronization requests to two recipient
 * lists, and serves the five device properties that configure them. All settings go through an
 * ITimeSyncAccessor. When none is given, an inner file-backed accessor keeps them in minutes and
 * rewrites a properties file in the working directory after each change. start loads the settings
 * and arms a timed event. Whenever a property is written, added to or removed from, updateEvent
 * reschedules or cancels that event. On each firing the event queues one asynchronous request per
 * recipient, then reschedules itself using reCalculateEvent, which returns seconds.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BACnetUTCTimeSyncContainer;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class TimeSyncServiceInitiator  implements IBACnetServiceInitiator, ITimeSyncAccessor
{
    private static final CJTrace trace = new CJTrace(TimeSyncServiceInitiator.class);
    private Service service = null;
    private  int objid = -1;
    /**
     * Set to this in the constructor. The timed event calls back through it, and retries while it
     * is still null.
     */
    private  TimeSyncServiceInitiator  theInstance = null;
    /**
     * Holds every setting; the getters and setters at the end of the outer class delegate to it.
     */
    private ITimeSyncAccessor myAccessor = null;
    //implementation of ITimeSyncAccessor for persisting updates
    private class myTimeSyncAccessor implements ITimeSyncAccessor{
     private boolean align_intervals = false;
     private int time_synchronization_interval = 0;
     private int interval_offset = 0;
     private List<BACnetRecipient> time_synchronization_recipients = new ArrayList<BACnetRecipient>();
     private List<BACnetRecipient> utc_time_synchronization_recipients = new ArrayList<BACnetRecipient>();
     String pathFileName = "bacnetdevice_properties.txt";
     /**
      * Resolved once from user.dir when the accessor is built, so later changes to that property
      * do not move the file.
      */
     private final File filePath = new File(System.getProperty("user.dir"));
     /**
      * Maps each property identifier's string form to the encoded property bytes converted to a
      * string; reading and writing both go through this object.
      */
     private Properties myProperties = new Properties();
     /**
      * False only while readDiskFile runs, so setters called during loading do not rewrite the
      * file being read.
      */
     private boolean save_properties = true;

     @Override
     public List<BACnetRecipient> getUTCTimeSynchronizationList() {
        // Returns a read-only view of the live list, so callers see later changes to its contents
        // but cannot modify it directly.
        List<BACnetRecipient> unmodifiable = Collections.unmodifiableList(utc_time_synchronization_recipients);
        return unmodifiable;
     }

     @Override
     public void setUTCTimeSynchronizationList(List<BACnetRecipient> myList) {
         // Clears before copying, so the argument must not be a view of this same list or it would
         // be emptied first. The outer decode methods pass freshly built lists.
         utc_time_synchronization_recipients.clear();
         utc_time_synchronization_recipients.addAll(myList);
         saveChanges();
     }

     @Override
     public List<BACnetRecipient> getTimeSynchronizationList() {
        List<BACnetRecipient> unmodifiable = Collections.unmodifiableList(time_synchronization_recipients);
        return unmodifiable;
     }

     @Override
     public void setTimeSynchronizationList(List<BACnetRecipient> myList) {
        time_synchronization_recipients.clear();
        time_synchronization_recipients.addAll(myList);
        saveChanges();
     }

     @Override
     public int getTimeSynchronizationInterval(TimeUnit units) {
        // Stored in minutes; for example, 5 minutes requested in TimeUnit.SECONDS gives 300.
        return (int)units.convert(time_synchronization_interval, TimeUnit.MINUTES);
     }

     @Override
     public void setTimeSynchronizationInterval(int interval, TimeUnit units) {
        // MINUTES is reached through the instance. The value is truncated to whole minutes, so 90
        // seconds stores 1, and anything under 60 seconds stores 0, which makes updateEvent cancel
        // the schedule.
        time_synchronization_interval = (int)units.MINUTES.convert(interval, units);
        saveChanges();
     }

     @Override
     public boolean getAlignInterval() {
        return this.align_intervals;
     }

     @Override
     public void setAlignInterval(boolean align) {
        this.align_intervals = align;
        saveChanges();
     }

     @Override
     public int getIntervalOffset(TimeUnit units) {
        return (int)units.convert(interval_offset, TimeUnit.MINUTES);
     }

     @Override
     public void setIntervalOffset(int interval, TimeUnit units) {
        // Truncated to whole minutes in the same way as the interval.
        this.interval_offset = (int)units.MINUTES.convert(interval, units);
        saveChanges();
     }

     @Override
     public void load() {
         try {
             // Read failures are printed, and the current in-memory values are kept.
             readDiskFile();
         }  catch (IOException e) {
                 e.printStackTrace();
         }
     }

     private void saveChanges() {
         if (this.save_properties) {
            try {
                // Write failures are printed; the in-memory change stays in effect.
                writeDiskFile();
            }  catch (IOException e) {
                    e.printStackTrace();
            }
          }
     }

    private File openFile(File path)throws IOException
    {
        File file = null;
        try {
            // The file is created empty when absent, so a first start reads no properties and
            // keeps the defaults.
            file = new File(path, pathFileName);
            if(!file.exists())
            {
                    boolean created = file.createNewFile();
                    if(!created)
                    {
                            throw new IOException("Could not create file." + file.getAbsolutePath());
                    }
            }
        } catch (IOException io) {
            throw io;
        }
        return file;
    }
    private void readDiskFile()
        throws IOException
    {

        InputStream in = null;
        File file = openFile(this.filePath);

        // readProperty ends in the outer decodeProperty, whose setters would otherwise save after
        // every property and rewrite the file mid-load. The finally block turns saving back on.
        changeSaveState(false);
        try
            {
            in = new BufferedInputStream(new FileInputStream(file));
            myProperties.load(in);

            try {
                // Each of the five properties is decoded in turn. The first CommException ends the
                // loop and is ignored, leaving the remaining properties at their current values.
                short[] myprops = getOptionalPropids();
                for (short prop: myprops){
                    readProperty(prop);
                }
            }
            catch  (CommException e) {

            }

        }
        finally
            {
            if (in != null){
                in.close();
            }
            changeSaveState(true);
            }
    }
    private void changeSaveState(boolean val){
        this.save_properties = val;
    }

    private void writeDiskFile() throws IOException{
        OutputStream out;
        if (trace.detail)
            trace.info("write time sync data to disk");
        try {
             // All properties are re-encoded into myProperties first, so each save writes the
             // whole set rather than only the changed property.
             short[] myprops = getOptionalPropids();
             for (short prop: myprops){
                 writeProperty(prop);
             }
        }
        catch  (CommException e) {

        }
        File file = openFile(this.filePath);
        // FileOutputStream truncates the existing file before the properties are stored.
        out = new FileOutputStream(file);
          try
           {
               out = new BufferedOutputStream(out);
               myProperties.store(out, "");
           } finally {
               out.close();
           }
    }
    private void readProperty(int propid)
        throws CommException
    {
         BACnetPropertyIdentifier pi = BACnetPropertyIdentifier.getEnum(propid);
         // A missing key is skipped, leaving that setting unchanged.
         String value = myProperties.getProperty(pi.toString());
         if (value != null){
             byte[] data = CJIO.stringToByteArray(value);
             BACnetPacket packet = new BACnetPacket(data, data.length);
             // Index -1 marks a whole-property value, so the stored value is applied through the
             // same path as a network write, including updateEvent.
             decodeProperty(packet, propid, -1, -1);
         }
    }
    private void writeProperty(int propid)
        throws CommException
    {

        BACnetPropertyIdentifier pi = BACnetPropertyIdentifier.getEnum(propid);
        BACnetPacket packet = new BACnetPacket();
        // Encoded as a whole property with index -1, the inverse of readProperty.
        encodeProperty(packet, propid, -1);
        byte[] data = packet.getBuffer().getData();
        String value = CJIO.byteArrayToString(data);
        myProperties.put(pi.toString(), value);

    }
 }
    public TimeSyncServiceInitiator(int devid, Service service){
         this(devid, service, null);
    }

    /**
     * A supplied accessor replaces the file-backed default, and persistence is then up to that
     * accessor.
     */
    public TimeSyncServiceInitiator(int devid, Service service, @Nullable ITimeSyncAccessor accessor){
        this.objid = devid;
        this.service = service;
        this.theInstance = this;
        if (accessor != null){
            myAccessor = accessor;
        } else {
            myAccessor = new myTimeSyncAccessor();
        }
    }

    /**
     * Built with the instance. It does not run until start or a property write calls updateEvent
     * to schedule it.
     */
    private TimedEvent event = new TimedEvent()
        {
        public void run()
            {
            if (theInstance != null)
                {
                // The time is captured before the requests are queued, so the next delay is
                // measured from the firing time.
                Date nowDate = new Date(CJIO.currentTimeMillis());
                if (TimeSyncServiceInitiator.trace.general)
                    TimeSyncServiceInitiator.trace.info("Requesting TimeSync.. current time is: " + nowDate );
                theInstance.executeTimeSync();
                int delay = theInstance.reCalculateEvent(nowDate);
                reschedule(delay);
                }
            else
                reschedule(10);  // reschedule ten seconds out
            }

        public String getName()
            {
            return "TimeSync Devices";
            }
        };


    /**
     * Update event() either turns off our Execute event, or changes the timing on it
     * if need be.
     */
    protected void updateEvent()
    {
       int value = 0;
       // An interval of 0, or two empty recipient lists, cancels the event. Testing the interval
       // first also keeps reCalculateEvent from dividing by zero.
       if( getTimeSynchronizationInterval(TimeUnit.MINUTES) == 0){
           event.unschedule();
       } else if ( (getTimeSynchronizationList().size() == 0) && (getUTCTimeSynchronizationList().size() == 0) ){
           event.unschedule();
       } else {
           Date nowDate = new Date(CJIO.currentTimeMillis());
           value = reCalculateEvent(nowDate);
           event.schedule(value);
           }
    }
    /**
     * reCalculateEvent() re-calculates the time when the next TimeSync event should be
     * sent and sends this value back to the calling function in seconds
     */
    protected int reCalculateEvent(Date nowdate)
        {
            // Without alignment, the delay is the plain interval; for example, 10 minutes gives
            // 600 seconds.
            int next_schedule_time = getTimeSynchronizationInterval(TimeUnit.MINUTES);
            if(getAlignInterval()){
                // Reset because the aligned delay is built only from the offset and the adjusted
                // value below.
                next_schedule_time = 0;
                int adjusted = 0;
                int alignment = 0;
                int offset = 0;
                int malignment = 0;
                int myInterval = getTimeSynchronizationInterval(TimeUnit.MINUTES);
                // An interval that divides 60 is aligned within the hour. One that divides 1440
                // but not 60 is aligned within the day. Any other interval leaves adjusted at 0,
                // so only the offset applies, or the whole interval if the offset is 0. An
                // interval of 0 would throw ArithmeticException here.
                if ( (60 % myInterval) == 0 ){
                    alignment = nowdate.getMinutes();
                    // adjusted runs from 1 to the interval. Exactly on a boundary, for example
                    // 10:15 with interval 15, it is a full 15 rather than 0.
                    adjusted = myInterval - (alignment % myInterval);
                } else if ( (1440 % myInterval) == 0){
                    // Minutes since midnight. At 10:07 with interval 120 this is 607; 607 % 120 =
                    // 7, so adjusted is 113 and the event lands on 12:00.
                    alignment = (nowdate.getHours() * 60);
                    malignment = nowdate.getMinutes();
                    alignment = (alignment + malignment);
                    adjusted = myInterval - (alignment % myInterval);
                }
                offset = getIntervalOffset(TimeUnit.MINUTES);
                offset = offset % myInterval;
                if(adjusted > myInterval)
                   adjusted = adjusted - myInterval;
                // Example: interval 15, offset 20, at 10:07. 60 % 15 is 0, so adjusted is 15 - 7 =
                // 8 and the offset becomes 20 % 15 = 5. The event fires 13 minutes later at 10:20,
                // which is 780 seconds.
                next_schedule_time = next_schedule_time + offset + adjusted;
                if (next_schedule_time == 0)
                   next_schedule_time = myInterval;
            }
            // Converts minutes to seconds, the unit the timed event is scheduled in.
            return 60*next_schedule_time;
        }
    private void executeTimeSync()
        {
            // Without a service no request can be queued; the event still reschedules after this
            // returns.
            if (service == null){
                System.out.println("Service is null - cannot send the scheduled time synchronization: " + new Date());
                return;
            }
            BACnetTimeSyncContainer container;
            List<BACnetRecipient> tlist = getTimeSynchronizationList();
              for (BACnetRecipient r: tlist){
               // A device identifier of -1 means the recipient is addressed by network number and
               // MAC address instead.
               if (r.getDeviceIdentifier() != -1){
                  // The local-time request carries the recipient's time zone and daylight-saving
                  // setting; the UTC request built below does not.
                  container = new BACnetTimeSyncContainer(BACnet.intToString(r.getDeviceIdentifier()), r.getTimezone(), r.getUseDST());
               } else {
                  container = new BACnetTimeSyncContainer(r.getAddress().getNetwork(), r.getAddress().getMacAddress(), r.getTimezone(), r.getUseDST());
               }
               try {
                  // Queued asynchronously with no callback. A queueing failure is printed, and the
                  // loop moves on to the next recipient.
                  service.putAsyncRequest( new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, CJServiceRequest.PRIORITY_NORMAL, container, null) );
               } catch (CJServiceException e) {
                   e.printStackTrace();
               }
            }
            BACnetUTCTimeSyncContainer utccontainer;
            List<BACnetRecipient> utclist = getUTCTimeSynchronizationList();
            for (BACnetRecipient r: utclist){
               if (r.getDeviceIdentifier() != -1){
                  utccontainer = new BACnetUTCTimeSyncContainer(BACnet.intToString(r.getDeviceIdentifier()));
               } else {
                  utccontainer = new BACnetUTCTimeSyncContainer(r.getAddress().getNetwork(), r.getAddress().getMacAddress());
               }
                try {
                  service.putAsyncRequest( new BACnetServiceRequest(BACnetServiceRequest.TYPE_UTC_TIME_SYNCHRONIZATION, CJServiceRequest.PRIORITY_NORMAL, utccontainer, null) );
                } catch (CJServiceException e) {
                    e.printStackTrace();
                }
           }

        }

    /**
     * The five persisted properties, in the order they are loaded and saved.
     */
    private short[] timeSyncPropertiesArray = new short[] {
                                           BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS,
                                           BACnet.PropertyId.UTC_TIME_SYNCHRONIZATION_RECIPIENTS,
                                           BACnet.PropertyId.TIME_SYNCHRONIZATION_INTERVAL,
                                           BACnet.PropertyId.ALIGN_INTERVALS,
                                           BACnet.PropertyId.INTERVAL_OFFSET
                                           };

    public short[] getRequiredPropids()
        {
        // None of the properties is required.
        return new short[0];
        }

        public short[] getOptionalPropids()
        {
        return this.timeSyncPropertiesArray;
        }
    /**
     * Start this initiator.
     */
    public void start()
        {
        if (service == null)
            throw new CJRuntimeException("Time Synchronization cannot be initiated without a processor.");

        // With the default accessor, loading goes through decodeProperty, which may call
        // updateEvent once per property. The call below then schedules from the complete settings.
        myAccessor.load();
        updateEvent();
        }

    /**
     * Stop this initiator.
     */
    public void stop()
        {
        event.unschedule();
        }


    public void encodeProperty(BACnetPacket p, int propid, int index) throws com.callazo.green.comm.CommException
    {
         ASNBuffer buf;
         List<BACnetRecipient> tsr;
         switch (propid)
            {
            case BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS:
                // Recipients are appended in list order, and each encode returns the buffer for
                // the next one. An empty list writes nothing.
                buf = p.getAsnBuffer();
                tsr = getTimeSynchronizationList();
                for (BACnetRecipient r: tsr){
                    buf = r.encode(buf);
                }
                break;
            case BACnet.PropertyId.ALIGN_INTERVALS:
                p.encodeBoolean(-1, getAlignInterval());
                break;
            case BACnet.PropertyId.INTERVAL_OFFSET:
                p.encodeUnsigned(-1, getIntervalOffset(TimeUnit.MINUTES));
                break;
            case BACnet.PropertyId.TIME_SYNCHRONIZATION_INTERVAL:
                p.encodeUnsigned(-1, getTimeSynchronizationInterval(TimeUnit.MINUTES));
                break;
            case BACnet.PropertyId.UTC_TIME_SYNCHRONIZATION_RECIPIENTS:
                buf = p.getAsnBuffer();
                tsr = getUTCTimeSynchronizationList();
                for (BACnetRecipient r: tsr){
                    buf = r.encode(buf);
                }
                break;
            }
        // Checked after encoding: a supported property with any index other than -1 is refused
        // because none of these is an array. An unsupported id writes nothing and raises no error.
        if (index != -1 && isPropertySupported(propid))
           throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, objid, objid, propid, index, -1);
    }

    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        List<BACnetRecipient> tsr;
        BACnetRecipient recipient;
        ASNBuffer buf;
        switch (propid){
        case BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS:
            if (index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, objid, objid, propid, index, -1);
            tsr = new ArrayList<BACnetRecipient>();
            buf = p.getAsnBuffer();
            // Reads recipients until a closing tag or the end of the data, so an empty list clears
            // the property.
            while( (!p.isClose(-1)) && p.hasMore() ){
                recipient = BACnetRecipient.decode(buf);
                tsr.add(recipient);
            }
            // The new list replaces the old one whole, and the event is then rescheduled from the
            // new settings.
            setTimeSynchronizationList(tsr);
            updateEvent();
            break;
        case BACnet.PropertyId.ALIGN_INTERVALS:
            if (index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, objid, objid, propid, index, -1);
            setAlignInterval(p.decodeBoolean(-1));
            updateEvent();
            break;
        case BACnet.PropertyId.INTERVAL_OFFSET:
            if (index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, objid, objid, propid, index, -1);
            // The decoded value is taken as minutes.
            setIntervalOffset(p.decodeUnsigned(-1), TimeUnit.MINUTES);
            updateEvent();
            break;
        case BACnet.PropertyId.TIME_SYNCHRONIZATION_INTERVAL:
            if (index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, objid, objid, propid, index, -1);
            setTimeSynchronizationInterval(p.decodeUnsigned(-1), TimeUnit.MINUTES);
            updateEvent();
            break;
        case BACnet.PropertyId.UTC_TIME_SYNCHRONIZATION_RECIPIENTS:
            if (index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, objid, objid, propid, index, -1);
            List<BACnetRecipient> utctsr = new ArrayList<BACnetRecipient>();
            buf = p.getAsnBuffer();
            while( (!p.isClose(-1)) && p.hasMore() ){
                recipient = BACnetRecipient.decode(buf);
                utctsr.add(recipient);
            }
            setUTCTimeSynchronizationList(utctsr);
            updateEvent();
            break;
        }
    }

    public boolean isPropertySupported(int propid)
    {
        switch (propid)
            {
            case BACnet.PropertyId.ALIGN_INTERVALS:
            case BACnet.PropertyId.INTERVAL_OFFSET:
            case BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS:
            case BACnet.PropertyId.UTC_TIME_SYNCHRONIZATION_RECIPIENTS:
            case BACnet.PropertyId.TIME_SYNCHRONIZATION_INTERVAL:
                return true;
            default:
                return false;
            }
    }


    /**
     * index is not used, and unknown property ids are ignored.
     */
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException{

        ASNBuffer buf;
        List<BACnetRecipient> newlist;
        BACnetRecipient recipient;
        switch (propid) {
        case BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS:
            List<BACnetRecipient> time_synchronization_recipients = getTimeSynchronizationList();
            newlist = new ArrayList<BACnetRecipient>(time_synchronization_recipients);
            buf = p.getAsnBuffer();
            while( (!p.isClose(-1)) && p.hasMore() ){
                recipient = BACnetRecipient.decode(buf);
                // Skips entries already present, compared by equals, including earlier entries in
                // the same request. Adding a recipient twice therefore leaves one copy.
                if( !newlist.contains(recipient) ){
                    newlist.add(recipient);
                }
            }
            setTimeSynchronizationList(newlist);
            updateEvent();
            break;
        case BACnet.PropertyId.UTC_TIME_SYNCHRONIZATION_RECIPIENTS:
            List<BACnetRecipient> utc_time_synchronization_recipients = getUTCTimeSynchronizationList();
            newlist = new ArrayList<BACnetRecipient>(utc_time_synchronization_recipients);
            buf = p.getAsnBuffer();
            while( (!p.isClose(-1)) && p.hasMore() ){
                recipient = BACnetRecipient.decode(buf);
                if( !newlist.contains(recipient) ){
                    newlist.add(recipient);
                }
            }
            setUTCTimeSynchronizationList(newlist);
            updateEvent();
           break;
        default:
            break;
        }

    }
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException{

        List<BACnetRecipient> newlist;

        switch (propid)
            {
             case BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS:
                newlist = decodeRemoveListElementRecipient(p, getTimeSynchronizationList());
                setTimeSynchronizationList(newlist);
                updateEvent();
                break;
              case BACnet.PropertyId.UTC_TIME_SYNCHRONIZATION_RECIPIENTS:
                newlist = decodeRemoveListElementRecipient(p, getUTCTimeSynchronizationList());
                setUTCTimeSynchronizationList(newlist);
                updateEvent();
                break;
            default:
                break;
            }
    }

    /**
     * Removes all listed recipients or none. A first pass checks that every one is present; then
     * the read cursor is rewound and a second pass removes them from a copy.
     */
    private List<BACnetRecipient> decodeRemoveListElementRecipient(BACnetPacket p, List<BACnetRecipient> myList) throws CommException{

        int element = 1;
        int cursor = p.getReadCursor();
        BACnetRecipient decoded;
        List<BACnetRecipient> newlist = new ArrayList<BACnetRecipient>(myList);
        synchronized(myList){
           //Now we go through the packet to find it is all there..
           while( (!p.isClose(-1)) && p.hasMore() ){
                decoded = BACnetRecipient.decode(p.getAsnBuffer());
                if( !myList.contains(decoded)){
                   // element is the 1-based position of the first recipient not found; for
                   // example, the third entry in the request gives 3. Nothing has been removed at
                   // this point.
                   throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_LIST_ELEMENT_NOT_FOUND, null, objid, objid, 30, -1, element);
                } else {
                   element ++;
                }
           }
           // Rewinds to the first recipient so the same entries are decoded again for removal.
           p.setReadCursor(cursor);
           //If it got here we can remove the values from the list
           while( (!p.isClose(-1)) && p.hasMore() ){
                decoded = BACnetRecipient.decode(p.getAsnBuffer());
                // Removes one matching copy for each requested entry.
                newlist.remove(decoded);
           }
       }
       return newlist;
    }

    /**
     * These delegates route every read and write through the accessor chosen in the constructor.
     */
    public void setAlignInterval(boolean val) {
        myAccessor.setAlignInterval(val);
    }

    public boolean getAlignInterval(){
        return myAccessor.getAlignInterval();
    }

    public void setIntervalOffset(int val, TimeUnit unit) {
        myAccessor.setIntervalOffset(val, unit);
    }
    public int getIntervalOffset(TimeUnit unit) {
        return myAccessor.getIntervalOffset(unit);
    }

    public void setTimeSynchronizationInterval(int val, TimeUnit unit) {
        myAccessor.setTimeSynchronizationInterval(val, unit);
    }

    public int getTimeSynchronizationInterval(TimeUnit unit){
        return myAccessor.getTimeSynchronizationInterval(unit);
    }

    public List<BACnetRecipient> getTimeSynchronizationList(){
        return myAccessor.getTimeSynchronizationList();
    }
    public List<BACnetRecipient> getUTCTimeSynchronizationList(){
        return myAccessor.getUTCTimeSynchronizationList();
    }

    public void setTimeSynchronizationList(List<BACnetRecipient> list) {
        myAccessor.setTimeSynchronizationList(list);
    }

    public void setUTCTimeSynchronizationList(List<BACnetRecipient> list) {
        myAccessor.setUTCTimeSynchronizationList(list);
    }
    public void load(){
        myAccessor.load();
    }
}
