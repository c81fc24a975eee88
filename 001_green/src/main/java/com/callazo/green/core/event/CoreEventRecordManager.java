package com.callazo.green.core.event;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.EventDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static facade over the event database that assigns record and incident IDs, keeps the incident
 * and duplicate caches, and notifies range listeners of changes. Most public methods are
 * synchronized on the class, so ID assignment and the caches see one caller at a time.
 */
public class CoreEventRecordManager
{
    private static final CJTrace trace = new CJTrace(CoreEventRecordManager.class);

    /**
     * Filter bits for getRecordCount; they may be OR'ed together.
     */
    public static final int MASK_ACK_PEND = 0x1;
    public static final int MASK_RETURN_PEND = 0x2;
    public static final int MASK_CLOSED = 0x20;

    /**
     * Slots in the array filled by getAllCounts, which therefore needs a length of at least 6.
     */
    public static final int SYSTEM_WAITING_RTN_COUNT = 0;
    public static final int SYSTEM_WAITING_ACK_COUNT = 1;
    public static final int SYSTEM_CLOSED_COUNT = 2;
    public static final int LOCATION_WAITING_RTN_COUNT = 3;
    public static final int LOCATION_WAITING_ACK_COUNT = 4;
    public static final int LOCATION_CLOSED_COUNT = 5;

    private static ListenerList<EventRangeListener> eventRangeListeners = new ListenerList<EventRangeListener>();

    /**
     * Set by initialize(); the incident cache lookups divide by this size and index this array, so
     * initialize() must run before the first record is added.
     */
    private static int incidentGroupCacheSize;
    private static Object[] incidentGroupCache;
    /**
     * Maps a generation time (Date) to the next record ID to hand out for that time. The
     * LinkedHashMap keeps insertion order, so once a 101st time is added the oldest is evicted and
     * its next ID is read from the database again.
     */
    private static Map recordIdLookupMap = new LinkedHashMap(200)
                                            {
                                                protected boolean removeEldestEntry(Map.Entry eldest)
                                                {
                                                    return size() > 100;
                                                }
                                            };
    /**
     * Largest generation time seen so far by isDuplicateAlarm; only ever grows.
     */
    private static long mostRecentGenerationTime;
    /**
     * Keyed by makeKey(device, object), holding the last generation time and to-state seen for
     * that pair. Bounded to the 100 oldest-evicted entries, like recordIdLookupMap.
     */
    private static Map duplicateAlarmLookupMap = new LinkedHashMap(200)
                                            {
                                                protected boolean removeEldestEntry(Map.Entry eldest)
                                                {
                                                    return size() > 100;
                                                }
                                            };


    private CoreEventRecordManager()
    {
        // static class, cannot be instantiated.
    }

    /**
     * Returns 0 when the database call fails, so a count of 0 can mean either no records or an
     * error.
     */
    private static synchronized int getRecordCount(int filterMask, long filterDbid, int levelValue)
    {
        int count = 0;
        try
        {
            count = CoreDatabaseServer.getEventDB().getRecordCount(filterMask, filterDbid, levelValue);
        }
        catch (DatabaseException e)
        {
            if (trace.general)
                trace.error("Exception while selecting record count");
        }

        return count;
    }
    /**
     * Gets the total number of event records in the database.
     *
     * @return total number of records for system
     */
    public static int getRecordCount()
    {
        // Passes a zero mask, dbid and level to the database count.
        return getRecordCount(0, 0L, 0) ;
    }

    /**
     * Gets the total number of event records in the specified filter.  These
     * event records selected will only be for the node specified directly and
     * its descendants.  Event categories are not used to filter the list.
     *
     * @param filterMask specified combination of <b><em><code>MASK_ACK_PEND</code></em></b>,
     *                   <b><em><code>MASK_RETURN_PEND</code></em></b> and/or
     *                   <b><em><code>MASK_CLOSED</code></em></b>.
     * @param node       node specifying the device to select descendant event records from.
     * @return total number of records matching the filter for that node or its descendants
     */
    public static int getRecordCount(int filterMask, CoreNode node)
    {
        // The level is worked out from the node's dbid so the database can select the node and its
        // descendants.
        long filterDbid = node.getDbid();
        int levelValue = CoreNodeUtility.getLevelFromTreeRoot(filterDbid);
        return getRecordCount(filterMask, filterDbid, levelValue);
    }


    /**
     *
     * Gets the oldest Alarm that has not been Acked for the given location.
     *
     * @param locationDbid dbid of node to select oldest unacked event
     * @param catRefNames referenceNames of categories to filter the list by
     * @return alarm data containing information of the oldest unacked alarm.
     * @throws com.callazo.green.core.event.CoreEventRecordException
     *          if the record to return cannot be obtained.
     */
    public static synchronized AlarmData getOldestUnackedRecord(long locationDbid, List catRefNames) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().getOldestUnackedAlarm(locationDbid, catRefNames);
        }
        catch (DatabaseException e)
        {
            throw new CoreEventRecordException(e.getMessage(), e);
        }
    }

    /** 
     * Gets event records for the specified EventFilter.  The filter also specifies the
     * starting timestamp for when event records are to be selected.
     * @param filter            specified filter to select event records
     * @param count             maximum number of event records to select
     * @return                  list of CoreEventRecords that match the filter
     */
    public static synchronized List getRecords(final EventFilter filter, final int count)
    {
        // The log text names the older signature; it does not change behaviour.
        if(trace.verbose)
        {
            trace.info("Entering getRecords(EventFilter, int[], int) method. count :"+count);
        }

        final List eventsList = new ArrayList();

        try
        {
            // A zero count with a start record ID means "just that one record". The result then
            // holds whatever selectEventRecord returns for that ID.
            if (count == 0 && filter.getStartRecordId() != 0)
            {
                CoreEventRecord theRecord = CoreDatabaseServer.getEventDB().selectEventRecord(filter.getStartRecordId());
                eventsList.add(theRecord);
            }
            else
            {
                try
                {
                    // The processor returns false once count records are collected, which stops
                    // the database scan, so at most count records come back.
                    CoreDatabaseServer.getEventDB().processEventRecords(filter, count, new EventDB.EventRecordProcessor()
                    {
                        public boolean process(CoreEventRecord record)
                        {
                            eventsList.add(record);
                            return eventsList.size() < count;
                        }
                    });
                }
                catch(DatabaseException e) {
                    // Rethrown so the outer handler logs it. In both cases the caller gets the
                    // records gathered so far rather than an exception.
                    throw e; // bubble up
                }
                catch(Exception e) {
                    if (trace.general)
                        trace.error("Unexpected exception selecting records from database.", e);
                }
            } // end of else
        }
        catch (DatabaseException e)
        {
            if (trace.general)
                trace.error("Exception selecting records from database.", e);
        }

        if(trace.verbose)
        {
            trace.info("Exiting getRecords(EventFilter, int[], int) method. Result count: "+eventsList.size());
        }

        return eventsList;
    }

    /**
     * Turns a database failure into a CoreEventRecordException so EventInfo's counts are never
     * left half-set without the caller knowing.
     */
    static synchronized void setEventInfoCountsFromDb(EventInfo eventInfo)
     throws CoreEventRecordException
    {
        try
        {
            CoreDatabaseServer.getEventDB().setCountsInEventInfo(eventInfo);
        }
        catch (DatabaseException e)
        {
            final String msg = "Database Exception occured while setting counts in EventInfo " + e.toString();
            if (trace.general)
                trace.error(msg) ;

            throw new CoreEventRecordException(msg);
       }
    }

    /**
     * Fills totalEvents in place. System-wide totals come from the in-memory EventInfo. Location
     * totals run three database counts unless the filter is at the geographic root, where they
     * equal the system totals.
     */
    public static synchronized void getAllCounts(EventFilter filter, int[] totalEvents)
    {
        EventInfo eventInfo = EventInfo.getInfo();
        totalEvents[SYSTEM_WAITING_RTN_COUNT] = eventInfo.getTotalReturnPending();
        totalEvents[SYSTEM_WAITING_ACK_COUNT] = eventInfo.getTotalAckPending();
        totalEvents[SYSTEM_CLOSED_COUNT] = eventInfo.getTotalClosed();

        boolean isOnGeoRoot = filter.getIsOnGeoRoot();
        if (isOnGeoRoot)
        {
            totalEvents[LOCATION_WAITING_RTN_COUNT] = totalEvents[SYSTEM_WAITING_RTN_COUNT];
            totalEvents[LOCATION_WAITING_ACK_COUNT] = totalEvents[SYSTEM_WAITING_ACK_COUNT];
            totalEvents[LOCATION_CLOSED_COUNT] = totalEvents[SYSTEM_CLOSED_COUNT];
        }
        else
        {
            // The location dbid is an int here, while the public getRecordCount takes it from
            // CoreNode.getDbid() as a long.
            int filterDbid = filter.getLocationDbid();
            int levelValue = CoreNodeUtility.getLevelFromTreeRoot(filterDbid);
            if (trace.verbose)
            {
                trace.info("Filter Dbid is :"+filterDbid+", levelValue is :"+levelValue);
            }

            totalEvents[LOCATION_WAITING_RTN_COUNT] = getRecordCount(MASK_RETURN_PEND, filterDbid, levelValue);
            totalEvents[LOCATION_WAITING_ACK_COUNT] = getRecordCount(MASK_ACK_PEND, filterDbid, levelValue);
            totalEvents[LOCATION_CLOSED_COUNT] = getRecordCount(MASK_CLOSED, filterDbid, levelValue);
        }
    }
    /**
     * Last generation time and to-state seen for one device/object pair; updated in place by
     * isDuplicateAlarm.
     */
    private static class DuplicateAlarmHolder
    {
        long generationTime;
        int toState;

        public DuplicateAlarmHolder(long generationTime, int toState)
        {
            this.generationTime = generationTime;
            this.toState = toState;
        }
    }

    /**
     * Only a record no newer than every record already seen can be a duplicate. A cached entry for
     * the same device and object is decisive: same time and to-state means duplicate, anything
     * else means new and replaces the entry. On a cache miss the database decides, after the new
     * entry is stored.
     */
    public static synchronized boolean isDuplicateAlarm(CoreEventRecord eventRecord) throws CoreEventRecordException
    {
        long alarmGenTime = eventRecord.getGenerationTime().getTime();
        // if the incoming alarm is strictly newer than any alarm received yet, it cannot be a duplicate
        if (alarmGenTime > mostRecentGenerationTime)
        {
            mostRecentGenerationTime = alarmGenTime;
            return false;
        }

        // if alarm isn't the most recent, do a quick lookup in a recent alarm cache.
        long key = makeKey(eventRecord.getDevice(), eventRecord.getObject());
        // makeKey returns a long, which autoboxes to Long, the key type used by put.
        DuplicateAlarmHolder dah = (DuplicateAlarmHolder) duplicateAlarmLookupMap.get(key);
        int alarmToState = eventRecord.getToState();
        if (dah != null)
        {
            // map contains optimal data to determine if this is a new alarm

            if (dah.generationTime == alarmGenTime && dah.toState == alarmToState)
                return true; // previously received alarm...looks like a duplicate

            // Update the holder in place so the next alarm for this pair is compared against this
            // one.
            dah.generationTime = alarmGenTime;
            dah.toState = alarmToState;
            return false;
        }

        // The lookup map does not contain an entry for this device and object.
        // Create one, then hit the database for additional information (if any).
        dah = new DuplicateAlarmHolder(alarmGenTime, alarmToState);
        // Stored before the database check, so the entry is still cached when that check throws.
        duplicateAlarmLookupMap.put(key, dah);

        try
        {
            return CoreDatabaseServer.getEventDB().isDuplicateAlarm(eventRecord);
        }
        catch (DatabaseException e)
        {
            throw new CoreEventRecordException(e.getMessage(), e);
        }
    }
    /**
     * Adds an event record to the system.
     * @param   record         the event record to be added to the system.
     * @throws  CoreEventRecordException          if event record to be added is not valid
     */
    public static synchronized void addRecord(CoreEventRecord record) throws CoreEventRecordException
    {
        long startTiming = 0L;
        if (trace.verbose)
        {
            startTiming = System.currentTimeMillis();
        }

        // Stay null unless this record returns an incident that began with an earlier record. Only
        // then are "before"/"after" notification pairs added.
        CoreEventRecord[] oldRecordsInIncident = null;
        CoreEventRecord[] newRecordsInIncident = null;

        // obtain the record id
        record.setRecordID(obtainRecordID(record));

        // records of type 6 start and end their own incident
        if (record.getRecordType() == CoreEventRecord.TYPE_CORE)
        {
            record.setIncidentStartRecordID(record.getRecordID());
            record.setIncidentEndRecordID(record.getRecordID());
        }
        else
        {
            // obtain the incident start record id
            record.setIncidentStartRecordID(obtainIncidentStartRecordID(record));

            // assign end alarm ID and return time
            if (record.getToState() == 0)
            {
                // A to-state of 0 both ends the incident and gives the return time, taken from
                // this record's generation time.
                record.setIncidentEndRecordID(record.getRecordID());
                record.setReturnTime(record.getGenerationTime());

                // this returned alarm completes an incident. Mark all preceding records in the incident as
                // rtn'd
                if (record.getIncidentStartRecordID() != record.getRecordID())
                {
                    try
                    {
                        oldRecordsInIncident = CoreDatabaseServer.getEventDB().selectRecordsInIncident(record);
                        newRecordsInIncident = returnRecordsInIncident(oldRecordsInIncident, record);
                    }
                    catch (DatabaseException e)
                    {
                        final String msg = "Error selecting incidents in record. " + e.toString();
                        if (trace.general)
                            trace.error(msg);

                        throw new CoreEventRecordException(msg);
                    }
                }
                // The value 1 marks "no open incident": the next record for this device/object
                // starts a new incident with its own ID (see obtainIncidentStartRecordID). 0
                // cannot be used because it means "not cached".
                putIncidentGroupInCache(record.getDevice(), record.getObject(), 1);
            }
            else
            {
                // A record that expects no return ends its incident at once.
                if (!record.getReturnExpected())
                {
                    record.setIncidentEndRecordID(record.getRecordID());
                }
                else if (record.getReturnPending())
                {
                    // Remembers the open incident's start ID so later records for the same
                    // device/object join it without a database lookup.
                    putIncidentGroupInCache(record.getDevice(), record.getObject(), record.getIncidentStartRecordID());
                }
            }
        }

        // now compute the sort order for this event
        record.computeToDoSort();

        // insert this event record in the database
        try
        {
            // If the insert fails, the incident cache and the earlier records' return changes made
            // above are not rolled back.
            CoreDatabaseServer.getEventDB().insertEventRecord(record, true);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception inserting Event Record in database. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        // close the incident if possible
        if(record.canBeClosed())
            closeRecord(record, record.getReceiptTime());

        // update event information
        EventInfo.getInfo().alarmAdded(record);

        // notify listeners
        final List notifications = new ArrayList(1);
        notifications.add(new EventChangeNotification(record, EventChangeNotification.ADD));
        // Each earlier record in the incident yields a pair: code 5 with the old copy, then code 6
        // with the returned copy at the same index. Both arrays come from returnRecordsInIncident
        // and have equal length.
        if (record.getToState() == 0 && oldRecordsInIncident != null)
        {
            int size = oldRecordsInIncident.length;
            for (int i = 0; i < size; i++)
            {
                notifications.add(new EventChangeNotification(oldRecordsInIncident[i], EventChangeNotification.DELETE_TO_NORMAL));
                notifications.add(new EventChangeNotification(newRecordsInIncident[i], EventChangeNotification.ADD_TO_NORMAL));
            }
        }

        informEventRangeListeners(notifications);


        if (trace.verbose)
        {
            final long endTiming = System.currentTimeMillis();
            trace.info("Total time to add event record ---> " + (endTiming - startTiming) + " msecs.");
        }
    }

    /**
     * Record IDs are generationTime(ms) * 1000 plus a sequence number. For example, a generation
     * time of 5000 ms gives 5000000, 5000001, ... up to 5000999. The next ID continues from the
     * database maximum for that time if there is one. Otherwise it starts at the base.
     */
    private static long obtainRecordID(CoreEventRecord record) throws CoreEventRecordException
    {
        try
        {
            final long genTime = record.getGenerationTime().getTime();
            class MutableLong {
                public long value;
                MutableLong(long value) {
                    this.value = value;
                }
            }
            // Looked up by the Date itself; Date equality compares milliseconds, so equal times
            // share one counter.
            MutableLong nextId = (MutableLong) recordIdLookupMap.get(record.getGenerationTime());
            if (nextId == null)
            {
                long maxRecID = CoreDatabaseServer.getEventDB().getMaxRecordID(genTime);
                // 0 from getMaxRecordID means no record exists yet with this generation time.
                if (maxRecID != 0)
                {
                    nextId = new MutableLong(maxRecID+1);
                }
                else
                {
                    nextId = new MutableLong(genTime * 1000L);
                }
                recordIdLookupMap.put(record.getGenerationTime(), nextId);
            }
            // The 1001st record in one millisecond would reach the next millisecond's range, e.g.
            // 5001000 for time 5000, so it is rejected instead of colliding.
            if (nextId.value >= (genTime+1) * 1000L)
                throw new CoreEventRecordException("More than 1000 events received with the same generation time.  The database is not designd to handle this case.");
            // Post-increment: returns the current ID and advances the cached counter for the next
            // record with the same time.
            return nextId.value++;
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception reading from database. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * The cache value 0 means a miss and 1 means "start a new incident". Any other value is the
     * start ID of the open incident. On a miss the database is asked, and a result of 0 there also
     * means this record starts its own incident. This relies on setRecordID having been called
     * first.
     */
    private static long obtainIncidentStartRecordID(CoreEventRecord record) throws CoreEventRecordException
    {
        int deviceId = record.getDevice();
        int objectId = record.getObject();
        long incidentStartID = findIncidentGroupInCache(deviceId, objectId);
        if (incidentStartID == 0)
        {
            if (trace.verbose)
                trace.info("Cache miss!!  Going to database to obtain Incident Start recordId.  record.toState=" + record.getToState());
            try
            {
                incidentStartID = CoreDatabaseServer.getEventDB().getIncidentStartRecordID(record);
                if (incidentStartID == 0)
                    incidentStartID = record.getRecordID();
            }
            catch (DatabaseException e)
            {
                final String msg = "Exception reading from database. " + e.toString();
                if (trace.general)
                    trace.error(msg);

                throw new CoreEventRecordException(msg);
            }
        }
        else
        {
            if (incidentStartID == 1)
                incidentStartID = record.getRecordID();
        }
        return incidentStartID;
    }

    /**
     * Each record is cloned so the caller keeps the unchanged originals for the "before"
     * notifications. Every clone gets this record's ID as the incident end and its generation time
     * as the return time, is written to the database, and is reported to EventInfo before the next
     * one. A failure part way leaves earlier clones already written.
     */
    private static CoreEventRecord[] returnRecordsInIncident(CoreEventRecord[] oldRecordsInIncident, CoreEventRecord record) throws CoreEventRecordException
    {
        int size = oldRecordsInIncident.length;
        CoreEventRecord[] newRecordsInIncident = new CoreEventRecord[size];
        for (int i = 0; i < size; i++)
        {
            final CoreEventRecord aRecord = oldRecordsInIncident[i];
            final CoreEventRecord newRecord = (CoreEventRecord) aRecord.clone();
            newRecord.setIncidentEndRecordID(record.getRecordID());
            newRecord.setReturnTime(record.getGenerationTime());
            newRecord.computeToDoSort();
            recordRTNInDB(newRecord);

            EventInfo.getInfo().alarmReturnedToNormal(aRecord, newRecord);
            newRecordsInIncident[i] = newRecord;
        }
        return newRecordsInIncident;
    }

    /**
     * Each listener is called in its own try block, so one failing listener is logged and faulted
     * but the rest are still notified.
     */
    private static void informEventRangeListeners(List notifications)
    {
        for(EventRangeListener listener : eventRangeListeners)
        {
            try
            {
                listener.changedRecords(notifications);
            }
            catch(Exception ex)
            {
                final String msg = "Notification of eventRangeListener failed";
                if(trace.on)
                    trace.error(msg, ex);

                CJProduct.logFault(msg, ex);
            }
        }
    }

    /**
     * Select all critical, noncritical and system events.
     *
     * @param locationDbid db id of node to use as filter for event records selection
     * @param eventCats    list of event categories to filter by (in reference name format)
     * @param count        maximum number of records to select
     * @param minTime      minimum time to start selecting records from
     * @param critical       whether critical events are included
     * @param nonCritical   whether non critical are to be included.
     * @return list of events that match the filter
     * @throws CoreEventRecordException if an exception occurs selecting event records
     */
    public static final synchronized List selectAllEvents(int locationDbid, List eventCats, int count, long minTime, boolean critical, boolean nonCritical) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectAllEvents(locationDbid, eventCats, count, minTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while selecting all events. " + e.toString();
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }
    /**
     *  method to select system event records for viewing based on given filter parameters.
     *
     * @param count     maximum number of records to select
     * @param minTime   minimum time to start selecting records from
     * @param critical   whether critical system events are included
     * @param nonCritical  whether non critical system events are included
     * @return          list of system records
     * @throws CoreEventRecordException   if an exception occurs selecting event records
     */
    public static final synchronized List selectSystemEvents(int count, long minTime, boolean critical, boolean nonCritical)
     throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectSystemEvents(count, minTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while selecting system events. " + e.toString();
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }
    /**
     * Method to select unacked event records based on given parameters.
     *
     * @param locationDbid db id of node to use as filter for event records selection
     * @param eventCats    list of event categories to filter by (in reference name format)
     * @param count        maximum number of records to select
     * @param minTime      minimum time to start selecting records from
     * @param critical     whether critical events are included
     * @param nonCritical  whether non critical events are included
     * @return             list of CoreEventRecord for events to view
     * @throws CoreEventRecordException   if an exception occurs selecting event records
     */
    public static final synchronized List selectUnackedEvents(int locationDbid, List eventCats, int count, long minTime,
                                                             boolean critical, boolean nonCritical)
     throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectUnackedEvents(locationDbid, eventCats, count, minTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while selecting unacked events. " + e.toString();
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * Method to select event records for auto deletion based on given parameters.
     * @param count        maximum number of records to select
     * @param maxTime      maximum time to select records till
     * @return             list of CoreEventRecord
     * @throws CoreEventRecordException   if an exception occurs selecting event records
     */
    public static final synchronized List selectAutoDeleteEvents(int count, long maxTime)
     throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectAutoDeleteEvents(count, maxTime);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while selecting events for auto delete. " + e.toString();
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * Fetches a list of the oldest N events in the database
     *
     * @param count the number of events to return
     * @return the oldest events in the database
     * @throws CoreEventRecordException if there is a DB exception as part of selecting the records
     */
    public static List selectOldestEvents(int count) throws CoreEventRecordException
    {
        try
        {            
            return CoreDatabaseServer.getEventDB().selectOldestEvents(count);
        }
        catch (DatabaseException e)
        {
            String msg = "Exception while selecting oldest events: "+e.getMessage();
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg, e);
        }
    }

    /**
     * Method to select closed event records based on given parameters.
     * @param locationDbid db id of node to use as filter for event records selection
     * @param eventCats    list of event categories to filter by (in reference name format)
     * @param count        maximum number of records to select
     * @param minTime      minimum time to start selecting records from
     * @param critical       whether critical events are included
     * @param nonCritical   whether non critical are to be included.
     * @return             list of CoreEventRecord
     * @throws CoreEventRecordException   if an exception occurs selecting event records
     */
    public static final synchronized List selectClosedEvents(int locationDbid, List eventCats, int count, long minTime,
                    boolean critical, boolean nonCritical)
        throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectClosedEvents(locationDbid, eventCats, count, minTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while selecting closed events. " + e.toString();
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * deletes the record from the database.
     * @param recordID    ID of the record to be deleted
     * @throws CoreEventRecordException   if event record cannot be delete
     */
    public static final synchronized void deleteRecord(long recordID) throws CoreEventRecordException
    {
        // A missing record is treated as already deleted and returns quietly instead of failing.
        if (!recordExists(recordID))
        {
            if (trace.general)
                trace.info("Record might have been already deleted");
            return ;
        }

        CoreEventRecord oldRecord = selectRecord(recordID);
        try
        {
            CoreDatabaseServer.getEventDB().deleteEventRecord(oldRecord);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while deleting record. " + e.getMessage();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        // close the incident if necessary
        try
        {
            // The incident is checked for closing after the delete, so the database sees the
            // incident without this record.
            if(!oldRecord.getIncidentClosed() && CoreDatabaseServer.getEventDB().incidentCanBeClosed(oldRecord))
                closeIncident(oldRecord, new Date());
        }
        catch (DatabaseException e)
        {
            String msg = "Exception while closing the incident. " + e.getMessage();
            if (trace.general)
                trace.error(msg);
            throw new CoreEventRecordException(msg);
        }

        final List deletedRecords = new ArrayList(1);
        deletedRecords.add(oldRecord);
        notifyDeletedEvents(deletedRecords);
    }
    /**
     * Method to delete all event records based on the given parameters
     *
     * @param locationDbid  db id of node to use as filter for event records selection
     * @param eventCats     list of event categories to filter by (in reference name format)
     * @param count         maximum number of records to delete
     * @param mTime         maximum time to start deleting records from
     * @param critical      whether critical events are included
     * @param nonCritical   whether non critical are to be included.
     * @return              number of event records deleted
     * @throws CoreEventRecordException   if the records cannot be deleted
     */
    public static final synchronized int deleteAllRecords(int locationDbid, List eventCats, int count, long mTime,
                                            boolean critical, boolean nonCritical)
            throws CoreEventRecordException
    {

        final List deletedRecords;
        try
        {
            deletedRecords = CoreDatabaseServer.getEventDB().deleteAllEventRecords(locationDbid, eventCats, count, mTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while deleting all event records. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
        // The whole-database notification (allAlarmsDeleted plus code 4) is used only when no
        // categories are given, the location is the geographic root, and fewer than count records
        // were deleted. When exactly count are deleted, no notification is sent. Any other delete
        // reports each record with code 1.
        if(eventCats.isEmpty() && CoreNodeUtility.isGeoRoot(locationDbid))
        {
            if(deletedRecords.size() < count)
                notifyDeleteAllEvents();
        }
        else
            notifyDeletedEvents(deletedRecords);
        return deletedRecords.size();
    }

    /**
     * Method to delete only closed event records based on the given parameters
     *
     * @param locationDbid  db id of node to use as filter for event records selection
     * @param eventCats     list of event categories to filter by (in reference name format)
     * @param count         maximum number of records to delete
     * @param mTime         maximum time to start deleting records from
     * @param critical      whether critical events are included
     * @param nonCritical   whether non critical are to be included.
     * @return              number of closed events deleted
     * @throws CoreEventRecordException   if the records cannot be deleted
     */
    public static final synchronized int deleteClosedRecords(int locationDbid, List eventCats, int count, long mTime,
                                                            boolean critical, boolean nonCritical)
            throws CoreEventRecordException
    {
        final List deletedRecords;
        try
        {
            deletedRecords = CoreDatabaseServer.getEventDB().deleteClosedEventRecords(locationDbid, eventCats, count, mTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while deleting closed events." + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
        notifyDeletedEvents(deletedRecords);
        return deletedRecords.size();
    }
    /**
     * Methods to delete only system records based on the given parameters
     * @param count  maximum number of records to delete
     * @param mTime  maximum time to start deleting records from
     * @return       number of system events deleted
     * @throws CoreEventRecordException   if the records cannot be deleted
     */
    public static final synchronized int deleteSystemRecords(int count, long mTime, boolean critical, boolean nonCritical)
       throws CoreEventRecordException
    {
        final List deletedRecords;
        try
        {
            deletedRecords = CoreDatabaseServer.getEventDB().deleteSystemEventRecords(count, mTime, critical, nonCritical);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while deleting system event records. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
        notifyDeletedEvents(deletedRecords);
        return deletedRecords.size();
    }

    /**
     * deletes event records specified in list
     *
     * @param deletedRecords list of CoreEventRecords to delte
     *
     * @throws CoreEventRecordException   on problems accessing db
     */
    public static final synchronized void deleteEventsInList(List deletedRecords) throws CoreEventRecordException
    {
        try
        {
            CoreDatabaseServer.getEventDB().deleteEventsInList(deletedRecords);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while deleting events :"+e;
            if (trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }

        notifyDeletedEvents(deletedRecords);
    }

    /**
     * Listeners get a single code-4 notification carrying an empty CoreEventRecord, not the
     * deleted records.
     */
    private static void notifyDeleteAllEvents()
    {
        EventInfo.getInfo().allAlarmsDeleted();
        
        final CoreEventRecord dummyRecord = new CoreEventRecord();
        final List notifications= new ArrayList(1);
        notifications.add(new EventChangeNotification(dummyRecord, EventChangeNotification.CLEAR));
        informEventRangeListeners(notifications);
    }
    /**
     * Code 1 per deleted record; an empty list still updates EventInfo and calls listeners with an
     * empty list.
     */
    private static void notifyDeletedEvents(List records)
    {
        EventInfo.getInfo().alarmsDeleted(records);
        
        final List notifications = new ArrayList(records.size());
        for(int i = 0; i < records.size(); i++)
            notifications.add(new EventChangeNotification((CoreEventRecord)records.get(i), EventChangeNotification.DELETE));
        informEventRangeListeners(notifications);
    }
    /**
     * acknowledges an event record.
     *
     * @param recordID    ID of the record to be ack'd.
     * @param operatorDBID Dbid of operator who is doing the acknowledgement
     * @throws CoreEventRecordException    if acknowledgement fails
     */
    public static synchronized void ackRecord(long recordID, long operatorDBID) throws CoreEventRecordException
    {
        CoreEventRecord oldRecord = selectRecord(recordID);
        // An already-acknowledged record is a silent no-op, not an error.
        if (!oldRecord.getAckPending())
        {
            if (trace.general)
                trace.info("ACK not pending for the record");
            return ;
        }

        long currTime = CJIO.currentTimeMillis() ;
        // The acknowledgement is applied to a clone so oldRecord stays as it was for the code-7
        // "before" notification and for EventInfo.alarmAcked.
        CoreEventRecord ackRecord = (CoreEventRecord) oldRecord.clone();
        ackRecord.setAckTime(new Date(currTime));
        ackRecord.setAckOperatorDbid(operatorDBID);
        ackRecord.computeToDoSort();

        try
        {
            CoreDatabaseServer.getEventDB().ackRecord(ackRecord);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while acknowledging event record. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        final List notifications = new ArrayList(2);
        notifications.add(new EventChangeNotification(oldRecord, EventChangeNotification.DELETE_ACK));
        notifications.add(new EventChangeNotification(ackRecord, EventChangeNotification.ADD_ACK));
        
        // Closing uses the acknowledgement time as the incident close time, and happens before
        // listeners are told.
        if(ackRecord.canBeClosed())
            closeRecord(ackRecord, ackRecord.getAckTime());
        // notify the event info system
        EventInfo.getInfo().alarmAcked(oldRecord, ackRecord);

        informEventRangeListeners(notifications);
    }
    /**
     * performs a field ack of an event record.
     *
     * @param recordID    ID of the record to be field ack'd.
     * @throws CoreEventRecordException    if field acknowledgement fails
     */
    public static synchronized void fieldAckRecord(long recordID) throws CoreEventRecordException
    {
        CoreEventRecord oldRecord = selectRecord(recordID);
        CoreEventRecord newRecord = (CoreEventRecord) oldRecord.clone();
        newRecord.setFieldAckPending(false);
        newRecord.computeToDoSort();

        int status ;
        try
        {
            status = CoreDatabaseServer.getEventDB().fieldAckRecord(newRecord);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while field acknowledgement of record. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        // A status other than 1 from the database is reported as the record already having been
        // field-acknowledged.
        if(status != 1)
            throw new CoreEventRecordException("Record might have already been acknowledged in field");
        if(newRecord.canBeClosed())
            closeRecord(newRecord, new Date());

        final List notifications = new ArrayList(1);
        notifications.add(new EventChangeNotification(newRecord, EventChangeNotification.FIELD_ACK));
        
        informEventRangeListeners(notifications);
    }

    /**
     * provides access to event information
     * @return   instance of the event information
     */
    public static synchronized EventInfo getEventInfo()
    {
        return EventInfo.getInfo() ;
    }

    /**
     * Inserts the record into the database; database errors are ignored.
     */
    public static synchronized void insertInDB(CoreEventRecord record)
    {
        try
        {
            CoreDatabaseServer.getEventDB().insertEventRecord(record, false);
        }
        catch (DatabaseException e)
        {
        }
    }

    /**
     * Registers the specified listener with the event manager.  All event records that fit
     * the given filter will be notified at the listener's {@link EventRangeListener#changedRecords changedRecords}
     * method.
     *
     * @param listener the listener to register
     */
    public static void registerRangeListener(EventRangeListener listener)
    {
        // addIfNew keeps a listener from being registered, and notified, twice.
        eventRangeListeners.addIfNew(listener);
    }

    /**
     * Removes the specified listener from the event manager. This
     * listener well no longer be notified at it's {@link EventRangeListener#changedRecords changedRecords}
     * method.
     */
    public static void unregisterRangeListener(EventRangeListener listener)
    {
        eventRangeListeners.remove(listener);
    }
    


    /**
     * The database decides whether the whole incident can close, not just this record.
     */
    private static void closeRecord(CoreEventRecord record, Date closeDate)
     throws CoreEventRecordException
    {
        try
        {
            if(CoreDatabaseServer.getEventDB().incidentCanBeClosed(record))
                closeIncident(record, closeDate);
        }
        catch (DatabaseException e)
        {
            final String msg = "Database Exception occured while closing incident. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
    }

    private static void closeIncident(CoreEventRecord record, Date closeDate)
     throws CoreEventRecordException
    {
        if(trace.verbose)
            trace.info("Entering closeIncident(CoreEventRecord, Date) method");
        record.setIncidentClosedTime(closeDate);
        try
        {
            CoreDatabaseServer.getEventDB().closeIncident(record);
        }
        catch (DatabaseException e)
        {
            final String msg = "Database Exception occured while closing incident. " + e.toString();
            if (trace.general)
                trace.error(msg);

            // Undo the in-memory close time so the record does not look closed when the database
            // update failed.
            record.setIncidentClosedTime(null);
            throw new CoreEventRecordException(msg);
        }
        if(trace.verbose)
            trace.info("Incident closed successfully.");
        if(trace.verbose)
            trace.info("Exiting closeIncident(CoreEventRecord, Date) method");
    }

    private static void recordRTNInDB(CoreEventRecord record) throws CoreEventRecordException
    {
        try
        {
            CoreDatabaseServer.getEventDB().recordRTNInDB(record);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while returning Event Record to Normal in database. " + e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * Retrieves the CoreEventRecord with the specified record id.
     *
     * @param recordID recordId of the event record to obtain
     * @return the event record
     */
    public static CoreEventRecord selectRecord(long recordID) throws CoreEventRecordException
    {
        CoreEventRecord record;

        try
        {
            record = CoreDatabaseServer.getEventDB().selectEventRecord(recordID);
        }
        catch (DatabaseException e)
        {
            final String msg = "Exception while selecting record "+recordID+" from database"+e.toString();
            if (trace.general)
                trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        // A null from the database becomes an exception, so callers never receive null from this
        // method.
        if (record == null)
        {
            throw new CoreEventRecordException("Record does not exist in database");
        }
        return record;
    }

    private static boolean recordExists(long recordID) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().recordExists(recordID);
        }
        catch (DatabaseException e)
        {
            String msg = "Exception while checking for record :"+recordID;
            if(trace.general)
                trace.error(msg, e);
            throw new CoreEventRecordException(msg+e);
        }
    }

    //***************************************************************************************************
    //* Event Manager Incident Group Caching
    //***************************************************************************************************

    public static void initialize()
    {
        // The default is 10000 slots; the cache never grows, so this property bounds how many
        // device/object pairs can be tracked.
        incidentGroupCacheSize = CJProduct.getIntProperty("event.incidentgroupcachesize", 10000);
        incidentGroupCache = new Object[incidentGroupCacheSize];
    }

    /**
     * Open addressing with linear probing from the hashed slot. Nothing is ever removed, so an
     * empty slot ends the probe as a miss. Wrapping all the way round also gives 0, meaning a
     * miss.
     */
    private static long findIncidentGroupInCache(int deviceId, int objectId)
    {
        long key = makeKey(deviceId, objectId);

        // makeHashCode is non-negative, so the remainder is a valid index.
        int hashCode = makeHashCode(deviceId, objectId) % incidentGroupCacheSize;
        int i = hashCode;
        do
        {
            IncidentGroupCacheHolder holder = (IncidentGroupCacheHolder)incidentGroupCache[i];
            if (holder == null)
                return 0;
            if (holder.key == key)
                return holder.value;
            i = (i+1) % incidentGroupCacheSize;
        } while (i != hashCode);
        return 0;
    }

    /**
     * Probes as in findIncidentGroupInCache. An existing key is updated in place; otherwise the
     * first empty slot gets a new holder. With no empty slot, the holder at the home slot is
     * overwritten, so its device/object pair falls back to the database on its next lookup.
     */
    private static void putIncidentGroupInCache(int deviceId, int objectId, long recordId)
    {
        long key = makeKey(deviceId, objectId);

        int hashCode = makeHashCode(deviceId, objectId) % incidentGroupCacheSize;
        int i = hashCode;
        int firstGoodSlot = -1;

        do
        {
            IncidentGroupCacheHolder holder = (IncidentGroupCacheHolder)incidentGroupCache[i];
            if (holder == null)
            {
                firstGoodSlot = i;
                break;
            }
            if (holder.key == key)
            {
                holder.value = recordId;
                return;
            }
            i = (i+1) % incidentGroupCacheSize;
        } while (i != hashCode);
        if (firstGoodSlot == -1)
        {
            final String msg = "IncidentGroupCache full!  Might want to edit core.properties and uncomment the line: #event.incidentgroupcachesize = 25000";
            if (trace.general)
                trace.error(msg);

            // just overwrite this slot...
            IncidentGroupCacheHolder holder = (IncidentGroupCacheHolder)incidentGroupCache[hashCode];
            holder.key = key;
            holder.value = recordId;
        }
        else
        {
            incidentGroupCache[firstGoodSlot] = new IncidentGroupCacheHolder(key, recordId);
        }
    }

    /**
     * Device in the high 32 bits and object in the low 32, e.g. device 2 and object 5 give
     * 0x0000000200000005.
     */
    private static long makeKey(int deviceId, int objectId)
    {
        return ((long)deviceId << 32) | (objectId);
    }

    /**
     * Swaps the object ID's 16-bit halves before XOR with the device so both IDs' low bits spread
     * the hash. For example, 0x00010002 becomes 0x00020001. The mask clears the sign bit so the
     * modulo by the cache size is never negative.
     */
    private static int makeHashCode(int deviceId, int objectId)
    {
        int wordSwappedObjectId = (objectId << 16) | (objectId >>> 16);
        return (deviceId ^ wordSwappedObjectId) & 0x7FFFFFFF;
    }

    /**
     * One incident-cache slot: a makeKey key and either 1 (start a new incident) or the open
     * incident's start record ID.
     */
    private static class IncidentGroupCacheHolder
    {
        public long key;
        public long value;
        IncidentGroupCacheHolder(long key, long value)
        {
            this.key = key;
            this.value = value;
        }
    }
}
