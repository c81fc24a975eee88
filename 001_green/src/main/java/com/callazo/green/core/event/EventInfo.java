/*
 * Caches four event record counts (critical ack pending, non-critical ack pending, return pending,
 * closed) in one shared instance, loaded from the database by
 * CoreEventRecordManager.setEventInfoCountsFromDb. A static block registers a database listener
 * that drops the instance when the database closes, so the next getInfo loads fresh counts. After
 * loading, package-private hooks adjust the counts from the flags of each added, acked, returned
 * or deleted record, while allAlarmsDeleted reloads them from the database. In developer builds
 * each hook compares the in-memory counts against a fresh database count and logs any mismatch.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used for caching event record counts.
 */
public class EventInfo {
	
    /**
     * Counts open records whose ack pending and critical flags are both set; the non-critical
     * count holds the open ack pending records without the critical flag.
     */
    private int criticalAckPend;
    private int nonCriticalAckPend;
    private int totalReturnPend;
    /**
     * Closed records are counted only here and never in the three pending counts, as alarmAdded
     * and alarmsDeleted show.
     */
    private int totalClosed;
    /**
     * Built by the first getInfo and set back to null when the database closes.
     */
    private static EventInfo eventInfo = null;
    
    static {
    	// Registered once, at class load, so cached counts are never carried over into a new
    	// database session.
    	CoreDatabaseServer.addListener(new CoreDatabaseListener(){
			@Override
			public void databaseClose() {
				eventInfo = null;
			}
    	});
    }
    
    /**
     * Private, so instances come only from getInfo or from the throwaway comparison copy in
     * assertEventInfoIsCorrect.
     */
    private EventInfo() {
    }

    /**
     * Called by allAlarmsDeleted when the reload fails, so the counts fall to zero rather than
     * keep values from before the deletion.
     */
    private void clear()
    {
        criticalAckPend = 0;
        nonCriticalAckPend = 0;
        totalReturnPend = 0;
        totalClosed = 0;
    }

    /**
     * returns an event info object with counts set from the database
     * only returns the same instance until the database is closed.  After
     * that, you may get a new instance
     *
     * @return the event info object.
     */
    public static synchronized EventInfo getInfo()
    {
        // Only the first call after class load or after a database close reaches the database;
        // later calls return the same object.
        if(eventInfo == null)
        {
            try {
            	EventInfo info = new EventInfo();
            	// If this throws, eventInfo stays null, so the next call retries the load.
            	CoreEventRecordManager.setEventInfoCountsFromDb( info );
            	eventInfo = info;
            } catch (CoreEventRecordException e) {
            	CJProduct.logFault(e.getMessage(), e);
            	// The checked failure is logged and then rethrown unchecked, so callers of getInfo
            	// need no catch block.
            	throw new CJRuntimeException("Exception when setting event counts", e);
            }
        }
        return eventInfo;
    }

    public void setCriticalAckPending(int count ){
        criticalAckPend = count;
    }

    public void setNonCriticalAckPending(int count) {
        nonCriticalAckPend = count;
    }

    public void setTotalReturnPending( int count) {
        totalReturnPend = count;
    }

    public void setTotalClosed(int count){
        totalClosed = count;
    }

    // accessors

    public int getCriticalAckPending() {
        return criticalAckPend;
    }

    public int getNonCriticalAckPending() {
        return nonCriticalAckPend;
    }

    public int getTotalReturnPending() {
        return totalReturnPend;
    }

    /**
     * Sum of both ack counts; for example 3 critical and 5 non-critical give 8.
     */
    public int getTotalAckPending() {
        return criticalAckPend + nonCriticalAckPend;
    }

    public int getTotalClosed() {
        return totalClosed;
    }

    private void incrementCriticalAckPending() {
        criticalAckPend++;
    }

    private void incrementNonCriticalPending() {
        nonCriticalAckPend++;
    }

    private void incrementReturnPending() {
        totalReturnPend++;
    }

    private void incrementClosed() {
        totalClosed++;
    }

    private void decrementCriticalAckPending() {
        criticalAckPend--;
    }
    
    private void decrementNonCriticalAckPending() {
        nonCriticalAckPend--;
    }

    private void decrementReturnPending() {
        totalReturnPend--;
    }

    private void decrementClosed() {
        totalClosed--;
    }

    /**
     * A new alarm was added. Update counts
     */
    void alarmAdded(CoreEventRecord addedRecord) {

        // A closed record adds only to the closed count. An open record can raise an ack count and
        // the return count together: an open, critical record that is both ack and return pending
        // adds 1 to each.
        if (addedRecord.getClosed()) {
            incrementClosed();
        }
        else {
            if (addedRecord.getAckPending()) {
                if (addedRecord.getCritical()) {
                    incrementCriticalAckPending();
                }
                else {
                    incrementNonCriticalPending();
                }
            }
            if (addedRecord.getReturnPending()) {
                incrementReturnPending();
            }
        }
        // The developer-only cross-check reloads the counts from the database, so it costs one
        // query per update.
        if( CJProduct.isDeveloper() ) {
			checkEventInfoIsCorrect();
		}
    }
    
    /**
     * An alarm was acknowledged. Update counts
     */
    void alarmAcked(CoreEventRecord unAckedRecord, CoreEventRecord ackedRecord) {

        // The record's state before the ack decides which count drops; a record that was not ack
        // pending leaves both ack counts unchanged.
        if (unAckedRecord.getAckPending()) {
            if (unAckedRecord.getCritical()) {
                decrementCriticalAckPending();
            }
            else {
                decrementNonCriticalAckPending();
            }
        }

        // The closed state is read from the record after the ack, because the ack itself can close
        // it.
        if (ackedRecord.getClosed()) {
            incrementClosed();
        }
        
        if( CJProduct.isDeveloper() ) {
			checkEventInfoIsCorrect();
		}
    }


    /**
     * An alarm returned to normal. Update counts
     */
    void alarmReturnedToNormal(CoreEventRecord alarmRecord, CoreEventRecord rtnRecord) {

        // As with acks, the return count is judged from the record before the change and the
        // closed count from the record after it.
        if (alarmRecord.getReturnPending())
            decrementReturnPending();

        if (rtnRecord.getClosed()) {
            incrementClosed();
        }
        if( CJProduct.isDeveloper() ) {
			checkEventInfoIsCorrect();
		}
    }

    /**
     * Alarms were deleted.  Update counts
     */
	void alarmsDeleted(List deletedRecords) {
		 // Each record is reversed under the same rules alarmAdded applied, so a deleted closed
		 // record lowers only the closed count; list elements must be CoreEventRecord or the cast
		 // throws.
		 for (Iterator it = deletedRecords.iterator(); it.hasNext(); ) {
            CoreEventRecord deletedRecord = (CoreEventRecord) it.next();

            if (deletedRecord.getClosed())
                decrementClosed();
            else {
                if (deletedRecord.getAckPending()) {
				    if (deletedRecord.getCritical()) {
				        decrementCriticalAckPending();
				    }
				    else {
				        decrementNonCriticalAckPending();
				    }
				}
	            if (deletedRecord.getReturnPending())
	                decrementReturnPending();
            }
        }

        if( CJProduct.isDeveloper() ) {
			checkEventInfoIsCorrect();
		}
	}

	/**
	 * Rather than reversing each record, this reloads all four counts from the database into the
	 * shared instance; if that fails, the fault is logged and the counts are zeroed.
	 */
	void allAlarmsDeleted() {
		try {
            CoreEventRecordManager.setEventInfoCountsFromDb( eventInfo );
        }
        catch( CoreEventRecordException e ) {
        	CJProduct.logFault("Unable to obtain events counts from db. The in-memory counts have been cleared", e );
        	eventInfo.clear();
        }
	}
	
	/**
	 * Turns a mismatch or a failed reload into a logged fault, so the update that triggered the
	 * check still completes.
	 */
	void checkEventInfoIsCorrect() {
    	try {
    		assertEventInfoIsCorrect();
    	}
    	catch( CJRuntimeException e )
    	{
    		CJProduct.logFault( e.getMessage(), e );
    	}
    }
	
	void assertEventInfoIsCorrect(){
		try{
			// Counts are loaded into a separate instance and compared through equals; the
			// exception message carries both toString forms.
			EventInfo dbEventInfo = new EventInfo();
			CoreEventRecordManager.setEventInfoCountsFromDb( dbEventInfo );
			if (!equals(dbEventInfo))
				throw new CJRuntimeException("In-memory EventInfo event counts donot match the database counts. "
					+ "In-memory counts: " + this + ", database counts: " + dbEventInfo );
		}
		catch(CoreEventRecordException e) {
			throw new CJRuntimeException("Unable to get EventInfo counts from database", e);
		}
	}

	@Override
	public String toString() {
		return "Critical Ack Pending: " + criticalAckPend
		+ ", Non-Critical Ack Pending: " + nonCriticalAckPend
		+ ", Total Return Pending: " + totalReturnPend
		+ ", Total Closed: " + totalClosed;
	}

	/**
	 * Equality covers exactly the four counts, which is what the database comparison relies on.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventInfo ))
			return false;
		EventInfo that = (EventInfo )obj;
		return this.criticalAckPend == that.criticalAckPend
		 && this.nonCriticalAckPend == that.nonCriticalAckPend
		 && this.totalReturnPend == that.totalReturnPend
		 && this.totalClosed == that.totalClosed;
	}

	
}
