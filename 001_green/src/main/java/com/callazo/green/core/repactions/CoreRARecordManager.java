/*
 * Wraps the event database's reporting action calls in static methods that turn each
 * DatabaseException into a CoreRARecordException, or into a CoreEventRecordException for raExists.
 * Every method except raExists is synchronized on the class, so the ID assignment in addRecord
 * never runs alongside the other writes.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.event.CoreEventRecordException;

import java.util.Date;
import java.util.List;

public class CoreRARecordManager {
	/**
	 * Highest ID handed out so far; 0 means it has not yet been loaded from the database.
	 */
	private static long maxRecordID;

	public static synchronized void addRecord(CoreRARecord record) throws CoreRARecordException {
		try {
			// Loaded once, on first use. For example, if the stored maximum is 41, the new record
			// gets 42 and the next add gets 43 without another query.
			if (maxRecordID == 0) {
				maxRecordID = CoreDatabaseServer.getEventDB().getMaxRARecordID();
			}
			record.setRecordID(++maxRecordID);
			CoreDatabaseServer.getEventDB().addRARecord(record, true);
		} catch (DatabaseException e) {
			throw new CoreRARecordException(e.toString());
		}
	}

    public static synchronized void insertXMLReportingActionRecord(CoreRARecord record)  {
        try {
            // Keeps the ID already on the record, such as one parsed by CoreRARecord.set, and
            // passes false where addRecord passes true. Database failures are dropped without any
            // signal to the caller.
            CoreDatabaseServer.getEventDB().addRARecord(record, false);
        }
        catch (DatabaseException ignored) {}
    }

	public static synchronized void deleteRecord(long recordID) throws CoreRARecordException {
		try {
			CoreDatabaseServer.getEventDB().deleteRARecord(recordID);
		} catch (DatabaseException e) {
			throw new CoreRARecordException(e.toString());
		}
	}

	public static synchronized List getEventRAs(long eventRecordID) throws CoreRARecordException {
		try {
			return CoreDatabaseServer.getEventDB().selectEventRAs(eventRecordID);
		} catch (DatabaseException e) {
			throw new CoreRARecordException(e.toString());
		}
	}

	public static synchronized List getActiveRAs() throws CoreRARecordException {
		try {
			return CoreDatabaseServer.getEventDB().selectActiveRAs();
		} catch (DatabaseException e) {
			throw new CoreRARecordException(e.toString());
		}
	}

	public static synchronized List getAllRAs() throws CoreRARecordException {
		try {
			return CoreDatabaseServer.getEventDB().selectAllRAs();
		} catch (DatabaseException e) {
			throw new CoreRARecordException(e.toString());
		}
	}

	public static boolean raExists(long recordID) throws CoreEventRecordException {
		try {
			return CoreDatabaseServer.getEventDB().raExists(recordID);
		} catch (DatabaseException e) {
			String msg = "Exception while checking for record :" + recordID;
			throw new CoreEventRecordException(msg + e);
		}
	}

	public static synchronized void updateRecord(CoreRARecord record, int nStatus, String strText, Date timeStartFinish) throws CoreRARecordException {
		// With no timestamp, neither the record nor its row changes; CoreRAManager passes the
		// current date.
		if (timeStartFinish == null) return;

		// update the status fields
		record.setStatusCode(nStatus);
		record.setStatusText(strText);

		// Executing stamps the start time; pending (rescheduled) stamps neither; any other status
		// is a finish (completed, failed, aborted or discarded) and stamps the end time.
		if (nStatus == CoreRARecord.RA_EXECUTING) {
			record.setStartTime(timeStartFinish);
		} else if (nStatus != CoreRARecord.RA_PENDING) {
			record.setEndTime(timeStartFinish);
		}

		// update it in the database
		try {
			CoreDatabaseServer.getEventDB().updateRAStatus(record);
		} catch (DatabaseException e) {
			throw new CoreRARecordException(e.toString());
		}
	}
}
