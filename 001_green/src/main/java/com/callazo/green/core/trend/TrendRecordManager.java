package com.callazo.green.core.trend;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.CoreProduct;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 *  Coordinator of all calls to the trend database
 */

public class TrendRecordManager
{

    private static final CJTrace trace = new CJTrace(TrendRecordManager.class);
    /**
     * Milliseconds per day, kept long so day counts multiplied by it are computed in long
     * arithmetic; 9999 days is about 8.6e11 ms, far past int range.
     */
    private static final long MILLIS_IN_A_DAY = 86400000;

    /*
     * Add trends to Metadata object
     */
    public void addRecords(MetaDataObject metadata, List recList) throws TrendRecordManagerException
    {
        try
        {
        	CoreDatabaseServer.getTrendDB().addRecords(metadata, recList);
        }
        catch(DatabaseException ex)
        {
            // Wraps the database failure and keeps it as the cause, so the original stack
            // survives.
            throw new TrendRecordManagerException(ex.getMessage(), ex);
        }
    }

    /*
     * Add special trends to Metadata object
     */
    public void addSpecialRecord(MetaDataObject metadata, CoreTrendRecord tRec) throws TrendRecordManagerException
    {
        try
        {
        	CoreDatabaseServer.getTrendDB().addSpecialRecord(metadata, tRec);
        }
        catch(DatabaseException ex)
        {
            throw new TrendRecordManagerException(ex.getMessage(), ex);
        }
    }

    /*
     * Populate TrendResponseObject (paged trends)
     */
    TrendResponseObject getRecords(MetaDataObject obj, Timestamp startDate,
                               Timestamp endDate,
                               int limitNumOfRecords,
                               boolean directionFromStart,
                               boolean dataSamplesOnly,
                               int nSeqNum) throws TrendRecordManagerException
    {
        try
        {
            return CoreDatabaseServer.getTrendDB().getTrendsDataSet(obj, startDate, endDate, limitNumOfRecords, directionFromStart,dataSamplesOnly,nSeqNum);

        }
        catch(Exception ex)
        {
            // Any failure, not only database ones, is logged here with its stack and rethrown with
            // the message alone.
            trace.error("Exception in getRecords in trendrecordManager " + ex.getMessage(), ex);
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    /**
     * Get calculated data between dates
     * @return calculated trend data of the requested calculation types for obj within startTime and endTime times
     */
    public Object[] getCalculatedData(MetaDataObject obj,
                                     Date startTime,
                                     Date endTime,
                                     TrendHistorianService.CalculationType[] calcTypes) throws TrendRecordManagerException
    {
         try
        {
            return CoreDatabaseServer.getTrendDB().selectCalculatedTrendData(obj, startTime, endTime,calcTypes);
        }
        catch(Exception ex)
        {
            trace.error("Exception in getCalculatedData in trendrecordManager " + ex.getMessage(), ex);
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    /**
     * Get metadata object corresponding to a trend source path
     * Will create metadata object if necessary
     * @return Metadata object associated with TrendLog object
     */
    public MetaDataObject getMetaData(CoreDataSession session, String strSourcePath) throws TrendRecordManagerException
    {
        return getMetaData(session, strSourcePath, true);
    }

    /**
     * Get metadata object corresponding to a trend source path, optionally allowing creation
     *
     * @param session Current session
     * @param strSourcePath Trend source path
     * @param allowCreateIfNeeded True to create metadata object for trend if it doesn't exist, false otherwise
     * @return Metadata for trend source
     * @throws TrendRecordManagerException if the session or the lookup fails
     */
    public MetaDataObject getMetaData(CoreDataSession session, String strSourcePath, boolean allowCreateIfNeeded) throws TrendRecordManagerException
    {
        try
        {
            // Health is checked before the lookup so a bad session fails here instead of inside
            // the trend database call.
            session.checkHealth();
            MetaDataObject metaData =
            	CoreDatabaseServer.getTrendDB().selectMetaData(session, strSourcePath, allowCreateIfNeeded);
            return metaData;
        }
        catch(Exception ex)
        {
            // Logged only at verbose level; callers still get the exception with the message
            // alone.
            if(trace.verbose)
                trace.error("Exception: " + ex.getMessage(), ex);
            throw new TrendRecordManagerException(ex.getMessage());
        }
    }

    public static List getAllMetaData() throws TrendRecordManagerException
    {
        try
        {
            return CoreDatabaseServer.getTrendDB().getAllMetaData();
        }
        catch (DatabaseException e)
        {
            if(trace.general)
                trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    public static List getAllMetaData(long idEquip) throws TrendRecordManagerException
    {
        try
        {
            return CoreDatabaseServer.getTrendDB().getAllMetaData(idEquip);
        }
        catch (DatabaseException e)
        {
            if(trace.general)
                trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    public static List getAllMetaData(String srcPathStartsWith) throws TrendRecordManagerException
    {
        try
        {
            return CoreDatabaseServer.getTrendDB().getAllMetaData(srcPathStartsWith);
        }
        catch (DatabaseException e)
        {
            if(trace.general)
                trace.error("Exception getting metadata records: " + e.getMessage(), e);
            throw new TrendRecordManagerException(e.getMessage());
        }
    }

    /**
     * Deletes all trend records of one trendlog, if it has metadata.
     *
     * @param session Current session
     * @param strTrendLogFullPath Full path of trendlog to delete
     * @throws TrendRecordManagerException Standard exception
     */
    public void deleteAllTrendLogTrends(CoreDataSession session, String strTrendLogFullPath) throws TrendRecordManagerException
    {
        try
        {
            // Lookup without creation, so deleting a trendlog that has no metadata never creates
            // one; a null result simply means there is nothing to delete.
            MetaDataObject metadata = getMetaData(session, strTrendLogFullPath, false);
            if(metadata != null)
            	CoreDatabaseServer.getTrendDB().deleteAllRecords(metadata);
        }
        catch(DatabaseException ex1)
        {
            if(trace.general)
                trace.error("Failed to delete trend records: " + ex1.getMessage(), ex1);
            throw new TrendRecordManagerException(ex1.getMessage());
        }
        catch(Exception ex2)
        {
            if(trace.general)
                trace.error("Failed to delete trend records: " + ex2.getMessage(), ex2);
            throw new TrendRecordManagerException(ex2.getMessage());
        }
    }

    /**
     * Auto Delete - first checks MetaData to see if it needs updating based on current delete process.
     * Deletes a batch of expired trend records for state.currentTID, moving on to the next TID
     * once that metadata has nothing left to delete.
     *
     * Control returned to caller
     *
     * @return true if there are more and should be called again by caller
     */
    public boolean processAutoDelete(TrendExpirationState state, boolean fIgnoreExpirationDays) throws TrendRecordManagerException {
      try {

        // A TID of -1 marks a fresh pass; the walk starts at the TID returned for false and steps
        // down by one until it reaches the TID returned for true.
        if (state.currentTID == -1) {
          // auto delete not yet started
          state.currentTID = CoreDatabaseServer.getTrendDB().getMinOrMaxTID(false);
        }
        if (trace.detail) {
          trace.info("Expiring trend for MetaData with TID =" + state.currentTID);
        }
        MetaDataObject metadata = CoreDatabaseServer.getTrendDB().selectMetaData(state.currentTID);

        if (metadata != null) {
            // we have metadata to expire

          if (state.newestExpiredSeqNum == -1) {
            // its valid so now need Seqnum for deletion

              try {
                  // With expiration days ignored, state.startTime itself is the cutoff, which is
                  // how deleteBefore removes everything older than its date.
                  if(!fIgnoreExpirationDays)
                  {
                        // Can't just use whatever trendlog we had for this historian id when this started
                        // trendlog may have moved, should check

                        String trendLogPath = null;
                        // Fallback used when the trend log's setting cannot be read; at 9999 days
                        // almost nothing qualifies as expired.
                        int expirationDays = 9999;

                        CoreDataSession tempSession = null;

                        try
                        {
                            tempSession = CoreDataSession.open();

                            CoreNode nodeTrendLog = metadata.getTrendLogObject(tempSession);

                            trendLogPath = nodeTrendLog.getFullPath();
                            // A product-wide maximum overrides the per-trendlog setting; only -1
                            // defers to the trend log's own days.
                            expirationDays = CoreProduct.getMaxTrendDays();

                            if (expirationDays == -1) {
                                expirationDays = getExpirationDays(nodeTrendLog, state.defaultExpirationDays);
                            }
                        }
                        catch (CJDataValueException e)
                        {
                            CJProduct.logFault("Cannot determine trend log expiration days for Tid " + metadata.getTID(), e);
                        }
                        catch (CoreDatabaseException e) {
                            CJProduct.logFault("Cannot create temporary session to determine trend log expiration days for Tid " + metadata.getTID(), e);

                            // If the session itself could not be opened, this TID is retried on
                            // the next call, since currentTID and the sequence number stay
                            // unchanged.
                            if (tempSession == null)
                                return true;
                        }
                        finally
                        {
                            if (tempSession != null)
                                tempSession.close();
                        }

                        // Stored path is refreshed because the trend log may have moved;
                        // trendLogPath is still null if the lookup failed before reading it, and
                        // the stored path is then left as it is.
                        if (trendLogPath != null && !trendLogPath.equals(metadata.getTrendLogSourcePath()))
                        {
                            // Checked trend log path and it was different!
                            metadata.setTrendLogSourcePath(trendLogPath);

                            CoreDatabaseServer.getTrendDB().updateMetaData(metadata);
                            CoreDatabaseServer.getTrendDB().commit();
                        }

                        // Example: startTime at day 100 with 30 expiration days gives a cutoff at
                        // day 70, and records up to the newest sequence number before that are
                        // removed.
                        long beforeTime = state.startTime - (expirationDays * MILLIS_IN_A_DAY);

                        state.newestExpiredSeqNum = CoreDatabaseServer.getTrendDB().getNewestExpiredSeqNum(metadata, beforeTime);

                  }
                  else
                  {
                      state.newestExpiredSeqNum = CoreDatabaseServer.getTrendDB().getNewestExpiredSeqNum(metadata, state.startTime);
                  }
              }
              catch (CoreExpressionException e)
              {
                  // Reached when the trend source cannot be resolved; such orphaned data is kept
                  // for this many days (7 by default) after its newest sample before it is
                  // removed.
                  int deleteOrphanedTrendsAfterDays = CoreProduct.getIntProperty("delete.orphaned.trends.after.days",7);
                  long newestSampleTimePlusOrphanedExpiryDays = (metadata.getNewestSampleTime().getTime() +(deleteOrphanedTrendsAfterDays * MILLIS_IN_A_DAY));

                  // When not yet past the orphan deadline, newestExpiredSeqNum stays -1 and -1 is
                  // passed on to the partial delete.
                  if(state.startTime > newestSampleTimePlusOrphanedExpiryDays)
                  {
                    // Ok our trendsource can't be found and we're past the expire date
                    // so delete the stuff anyway

                      state.newestExpiredSeqNum = metadata.getLastSequenceNumber();

                      StringBuffer strBuffer = new StringBuffer(256);

                      strBuffer.append("Auto-Delete: Deleting all trend samples for non-existent trend source: ");
                      strBuffer.append(metadata.getTrendLogSourcePath());

                      // Records the orphan purge in the audit log so removing the whole history is
                      // traceable.
                      AuditLog.logComment(null,null,strBuffer.toString(),"");
                  }
              }
          }

          // Deletes in batches; true means more remains for this TID, so the caller calls again
          // with the same state.
          if (CoreDatabaseServer.getTrendDB().deletePartialRecords(metadata, state.newestExpiredSeqNum)) {
            return true;
          }
        }

        // no more to delete for this metadata, move to next one if there is one
        if (state.currentTID == CoreDatabaseServer.getTrendDB().getMinOrMaxTID(true)) {
          return false;
        }

        // Moving to the next TID resets the sequence number so it is recomputed for the new
        // metadata.
        state.currentTID = state.currentTID - 1;
        state.newestExpiredSeqNum = -1;
        return true;
      } catch (Exception ex) {
        if (trace.general)
          trace.error("Failed to delete all expired records: " + ex.getMessage(), ex);
        throw new TrendRecordManagerException(ex.getMessage());
      }


    }

    private int getExpirationDays(CoreNode nodeTrendLog, int defaultExpirationDays) throws CoreNotFoundException, CJDataValueException {
        int expirationDays;
        // Throws if the child is missing and the cast fails if it is not an integer node.
        CoreIntegerNode histTrendDays = (CoreIntegerNode)nodeTrendLog.getChild("Days_To_Keep_Historical_Trends");

        expirationDays = histTrendDays.getValue();
        // Zero days means no setting on the trend log, so the service default applies.
        if(expirationDays == 0)
        {
            expirationDays = defaultExpirationDays;
        }
        if(trace.general) {
            trace.info("Trend Log expiration days for " + nodeTrendLog + " = " + expirationDays);
        }

        return expirationDays;
    }

    /**
     * On demand delete of all trends before the given date; runs until everything is deleted.
     * @param date date used to set stop time for deletion, or null for now
     */
    public void deleteBefore(Date date) throws TrendHistorianServiceException {
       // Runs through every TID; the loop ends only when processAutoDelete returns false or
       // throws.
       TrendExpirationState state = new TrendExpirationState(0, 0);

        if (date != null)
            state.startTime = date.getTime();
        else
            state.startTime = CJIO.currentTimeMillis();

        if (trace.general)
            trace.info("Deleting all trends before " + new Date(state.startTime));

        try
        {
            // Passing true makes startTime the cutoff with no expiration offset.
            while (processAutoDelete(state, true)) {
            }
        }
        catch(Exception ex) {
            if (trace.general)
                trace.error("Could not delete selected trends! Exception: ", ex);
            throw new TrendHistorianServiceException("Could not delete selected trends! Exception: " + ex.getMessage());
        }

     }


    /**
     * On demand delete of all trends after the given date; runs until everything is deleted.
     * @param date date used to set delete time for deletion, or null for now
     */
    public void deleteAfter(CoreDataSession session, Date date) throws TrendHistorianServiceException {
        TrendExpirationState state = new TrendExpirationState(0, 0);

        if (date != null)
            state.startTime = date.getTime();
        else
            state.startTime = CJIO.currentTimeMillis();

        if (trace.general)
            trace.info("Deleting all trends after " + new Date(state.startTime));

        try
        {
            // Repeats batches until every TID has been visited.
            while (processDeleteAfter(session, state)) {}
        }
        catch(Exception ex) {
            if (trace.general)
                trace.error("Could not delete selected trends! Exception: ", ex);
            throw new TrendHistorianServiceException("Could not delete selected trends! Exception: " + ex.getMessage());
        }

    }


    /**
     * Deletes a batch of trend records after state.startTime for state.currentTID, moving on to
     * the next TID once that metadata has nothing left to delete.
     *
     * Control returned to caller
     *
     * @return true if there are more and should be called again by caller
     */
    public boolean processDeleteAfter(CoreDataSession session, TrendExpirationState state) throws TrendRecordManagerException {
      try {

        if (state.currentTID == -1) {
          // delete not yet started
          state.currentTID = CoreDatabaseServer.getTrendDB().getMinOrMaxTID(false);
        }
        if (trace.general) {
          trace.info("Deleting trends for MetaData with TID =" + state.currentTID);
        }
        MetaDataObject metadata = CoreDatabaseServer.getTrendDB().selectMetaData(state.currentTID);

        if (metadata != null) {

          // The reference sequence number is found once per TID and reused for every batch of that
          // TID.
          if (state.newestExpiredSeqNum == -1) {
            // its valid so now need Seqnum for deletion

            state.newestExpiredSeqNum = CoreDatabaseServer.getTrendDB().getReferenceSeqNum(metadata, state.startTime);
            if(trace.general)
              trace.info("Reference seq num: " + state.newestExpiredSeqNum);
          }

          // true means this TID has more records after the reference point; the same state is
          // passed back in.
          if (CoreDatabaseServer.getTrendDB().deletePartialAfterRecords(metadata, state.newestExpiredSeqNum)) {
            return true;
          }
        }

        // no more to delete for this metadata, move to next one if there is one
        if (state.currentTID == CoreDatabaseServer.getTrendDB().getMinOrMaxTID(true)) {
          return false;
        }

        state.currentTID = state.currentTID - 1;
        state.newestExpiredSeqNum = -1;
        return true;
      } catch (Exception ex) {
        if (trace.general)
          trace.error("Failed to delete all required records: " + ex.getMessage(), ex);
        throw new TrendRecordManagerException(ex.getMessage());
      }


    }



}
