/*
 * Keeps a process-wide, lazily built map from node dbid to DeviceEquipmentStatus, filled from the
 * download tasks and failures lists, and answers access questions from it. The first put, remove
 * or getStatus call builds the map; a database close clears and drops it so the next such call
 * rebuilds it. Only non-GOOD statuses are stored, so a dbid absent from the map reads as GOOD, and
 * when a dbid gets several statuses the most restrictive by getPriority is kept. The per-dbid
 * access helpers derive their answer from getStatus.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceEquipmentStatusList
{
	private static final CJTrace trace = new CJTrace(DeviceEquipmentStatusList.class);

    private DeviceEquipmentStatusList()
    {
    	// no one should be able to instantiate this
    }

    
    /**
     * Null means not yet built or dropped after a database close; keys are Long dbids and values
     * DeviceEquipmentStatus constants.
     */
    private static HashMap devEqStatusMap = null;

    static
	    {
	        // Registered once, when the class is loaded.
	        CoreDatabaseServer.addListener(new CoreDatabaseListener()
	        {
	            public void databaseClose()
	            {
	                if (devEqStatusMap != null)
	                {
	                    clear();
	                    devEqStatusMap = null;
	                }
	            }
	        });
	    }

	    public static synchronized void put(Long dbidObject, DeviceEquipmentStatus status)
	    {
	        // Building the map calls put itself; that inner call finds the map already created and
	        // does not rebuild.
	        if (devEqStatusMap == null)
	            buildStatusList();
	
	        if (status != DeviceEquipmentStatus.GOOD) // we already know it will be GOOD if it doesn't show up on the list
	        {
				// The new status is written first and the old one restored if it ranks higher:
				// with READ_EDIT_P (rank 3) stored, a later GOOD_S (rank 1) leaves READ_EDIT_P.
				// With equal ranks, such as READ_ONLY_V then READ_ONLY_U, the newer one stays.
				DeviceEquipmentStatus oldStatus = (DeviceEquipmentStatus) devEqStatusMap.put(dbidObject, status);
				if (oldStatus != null) //if the node was previously added to the list, we only want to store the highest status
					   if (DeviceEquipmentStatus.getPriority(oldStatus) > 
														 DeviceEquipmentStatus.getPriority(status))
						   devEqStatusMap.put(dbidObject, oldStatus);
	        }
	    }

		
		public static synchronized boolean remove(Long dbidObject)
	    {
	        if (devEqStatusMap == null)
	            buildStatusList();
	
	        // Returns true only when the dbid had a stored entry; afterwards it reads as GOOD.
	        return devEqStatusMap.remove(dbidObject) != null;
	    }
	
	    public static synchronized void clear()
	    {
	        // Empties the map but keeps it, so the next access does not rebuild it, unlike after a
	        // database close.
	        if (devEqStatusMap != null)
	            devEqStatusMap.clear();
	    }
	
	    public static synchronized DeviceEquipmentStatus getStatus(Long dbidObject)
	    {
	        if (devEqStatusMap == null)
	            buildStatusList();
	
	        DeviceEquipmentStatus rval = (DeviceEquipmentStatus)devEqStatusMap.get(dbidObject);
	        // A missing entry means GOOD, since GOOD is never stored.
	        if (rval == null)
				rval = DeviceEquipmentStatus.GOOD;
	        return rval;
	    }


 
     /**
     * Dumps the contents of the devEqStatusMap into a list.
     *
     * @return a list item for each entry in the DeviceEquipmentStatusList.
     */
    public static synchronized List enumStatusMap()
    {
        // Returns null when the map has not been built, and does not build it; each line shows the
        // node, its dbid, the status and a one-letter mark.
        if (devEqStatusMap == null)
            return null;

        List myList = new ArrayList();
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
			Iterator iter = devEqStatusMap.entrySet().iterator();
			while(iter.hasNext())
			{
			    Map.Entry entry = (Map.Entry) iter.next();

				String mark = null;
				if (entry.getValue() == DeviceEquipmentStatus.READ_ONLY_U)
					mark = "U";
				else if (entry.getValue() == DeviceEquipmentStatus.READ_ONLY_V)
					mark = "V";
				else if (entry.getValue() == DeviceEquipmentStatus.READ_EDIT_P)
					mark = "P";
				else if (entry.getValue() == DeviceEquipmentStatus.DISABLED_M)
					mark = "M";
				else if (entry.getValue() == DeviceEquipmentStatus.GOOD_S)
					mark = "S";
				else
					mark = "UNKNOWN";				

				((ArrayList)myList).add(session.getNode(((Long)entry.getKey()).longValue()) 
										+ " (" + entry.getKey() + ") => " 
										+ entry.getValue()
										+ " " + mark); 
            }
        }
        catch (CoreDatabaseException ex)
        {
            ErrorManager.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, "Cannot get session:" + ex);
            // Returns an empty list when the session cannot be opened.
            return myList;
        }
        finally
        {
            if (session != null)
                session.close();
		}
        return myList;
    }
			
	public static synchronized List getItemsOfState (CoreDataSession session, DeviceEquipmentStatus desiredState)
	{
		List rval = new ArrayList();
		// Does not build the map, so an unbuilt map yields an empty list; dbids not found in the
		// given session are logged and left out.
		if (devEqStatusMap == null)
			return rval;
		
		Iterator iter = devEqStatusMap.entrySet().iterator();
		while(iter.hasNext())
		{
		    Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue() == desiredState)
			{
				Long dbidObj = (Long)entry.getKey();
				try 
				{
					rval.add(session.getNode(dbidObj.longValue()));
				}
				catch(CoreNotFoundException e)
				{
					CJProduct.logFault("DeviceEquipmentStatusList contains dbid " +
									   dbidObj + 
									   " not found in database");
				}				
			}
        }
		
		return rval;		
	}

    /**
     * Reuses an existing map by clearing it, then refills it from the children of the tasks base
     * and then the failures base. The map is created before the scan so the put calls inside do
     * not trigger another build. If the session cannot be opened, the error is logged and the map
     * keeps its previous state, since opening happens before clearing.
     */
    public static void buildStatusList()
	    {
	        CoreDataSession session = null;
	        try
			{
				session = CoreDataSession.open();
				if (devEqStatusMap == null) 
					devEqStatusMap = new HashMap();
				else
					clear();
	
	            CoreNode failuresBase = DownloadServiceUtility.getFailuresBase(session);
	            CoreNode tasksBase = DownloadServiceUtility.getTasksBase(session);

	            addMarkedDevicesToList(tasksBase.getChildren());
	            addMarkedDevicesToList(failuresBase.getChildren());
			}
	        catch (CoreDatabaseException ex)
	        {
	            ErrorManager.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, "Cannot get session:" + ex);
	            return;
			}
	        finally
	        {
	            if (session != null)
	                session.close();
			}
		}

    /**
     * Each child's TARGET node gets the status of the first matching task flag, checked as 4, 2,
     * 16, 32, 1 for DISABLED_M, READ_EDIT_P, READ_ONLY_U, READ_ONLY_V, GOOD_S; a child with none
     * of these flags adds nothing, and one whose target cannot be found is traced and skipped.
     */
    private static void addMarkedDevicesToList(List taskNodes)
    {
        int size = taskNodes.size();
        for(int i=0; i < size; i++)
        {
            CoreNode refNode = (CoreNode)taskNodes.get(i);
            try 
			{
				CoreNode deviceNode = refNode.getCoreNodeAttribute(CoreNode.TARGET);
				if (DownloadServiceUtility.hasTaskFlag(refNode, 4))
					put(deviceNode.getDbidObject(),
						DeviceEquipmentStatus.DISABLED_M);
				else if (DownloadServiceUtility.hasTaskFlag(refNode, 2))
					put(deviceNode.getDbidObject(),
						DeviceEquipmentStatus.READ_EDIT_P);
				else if (DownloadServiceUtility.hasTaskFlag(refNode, 16))
					put(deviceNode.getDbidObject(),
						DeviceEquipmentStatus.READ_ONLY_U);
				else if (DownloadServiceUtility.hasTaskFlag(refNode, 32))
					put(deviceNode.getDbidObject(),
						DeviceEquipmentStatus.READ_ONLY_V);
				else if (DownloadServiceUtility.hasTaskFlag(refNode, 1))
					put(deviceNode.getDbidObject(),
						DeviceEquipmentStatus.GOOD_S);
			}
            catch(CoreNotFoundException ex)
			{
				if (trace.general)
					trace.error("download tasks/failues list contains bad reference: " + ex);
			}
		}
	}

	/**
	 * Returns the status of a DeviceEquipmentStatus, but if an equipment has upload
	 * parameters, translate it to the control module, which is less restrictive.
	 *
	 */
	public static synchronized DeviceEquipmentStatus getStatusForParameterUpload(CoreEquipmentNode equipment)
	{
		DeviceEquipmentStatus eqStatus = getStatus(equipment.getDbidObject());

		// Only an equipment status that still allows parameter upload defers to its device:
		// equipment READ_ONLY_V with device GOOD_S gives GOOD, with device READ_ONLY_U gives
		// READ_ONLY_U, and with device READ_EDIT_P, DISABLED_M or no device found gives
		// DISABLED_M. Equipment READ_EDIT_P or DISABLED_M gives DISABLED_M at once.
		if (eqStatus == DeviceEquipmentStatus.GOOD ||
			eqStatus == DeviceEquipmentStatus.READ_ONLY_U ||
			eqStatus == DeviceEquipmentStatus.READ_ONLY_V ||
			eqStatus == DeviceEquipmentStatus.GOOD_S)
		{
			try
			{
				CoreNode devNode = equipment.findMyDevice();
				DeviceEquipmentStatus deviceStatus = DeviceEquipmentStatusList.getStatus(devNode.getDbidObject());
				if (deviceStatus == DeviceEquipmentStatus.GOOD ||
					deviceStatus == DeviceEquipmentStatus.GOOD_S)
					return DeviceEquipmentStatus.GOOD;
				else if (deviceStatus == DeviceEquipmentStatus.READ_ONLY_U|| 
						 deviceStatus == DeviceEquipmentStatus.READ_ONLY_V)
					return deviceStatus;
				// Drop down to return disabled
			}
			catch(CoreNotFoundException ex)
			{}
			
			//if I get here I need to kill the equipment

		}

		return DeviceEquipmentStatus.DISABLED_M;
	}

	/**
	 * DISABLED_M and READ_EDIT_P always refuse and GOOD and GOOD_S always allow; READ_ONLY_U and
	 * READ_ONLY_V refuse unless ignoreUV is true.
	 */
	public static boolean canWriteToField (Long dbidObject, boolean ignoreUV)
	{
		DeviceEquipmentStatus status = DeviceEquipmentStatusList.getStatus(dbidObject);
		if (status == DeviceEquipmentStatus.DISABLED_M || 
			status == DeviceEquipmentStatus.READ_EDIT_P ||
			(!ignoreUV && (status == DeviceEquipmentStatus.READ_ONLY_U ||
			 			status == DeviceEquipmentStatus.READ_ONLY_V)))
			return false;
		
		return true;
	}

	public static boolean canEditParameters(Long dbidObject)
	{
		// Only the two read-only statuses block editing; DISABLED_M and READ_EDIT_P still return
		// true here.
		if (DeviceEquipmentStatusList.getStatus(dbidObject) == DeviceEquipmentStatus.READ_ONLY_V ||
		    DeviceEquipmentStatusList.getStatus(dbidObject) == DeviceEquipmentStatus.READ_ONLY_U)
			return false;
		
		return true;
	}

	public static boolean canReadFromField (Long dbidObject)
	{
		// Reading is refused only for DISABLED_M.
		if (DeviceEquipmentStatusList.getStatus(dbidObject) == DeviceEquipmentStatus.DISABLED_M)
			return false;
		
		return true;
	}	
	
	/**
	 *  Returns true if the equipment needs a schedule download, false in all other
	 *  cases.  Purposely does NOT return a true if equipment needs schedule download
	 *  but also needs parameter download.
	 */
	public static boolean needScheduleDownload(Long dbidObject)
	{
		if (DeviceEquipmentStatusList.getStatus(dbidObject) == DeviceEquipmentStatus.GOOD_S)
			return true;
		
		return false;
	}
	
	/**
	 *  Returns true if at least one equipment needs a schedule download, false in all 
	 *  other cases.  
	 */
	public static boolean needScheduleDownload()
	{
	    // Unlike the per-dbid checks, this does not build the map, so an unbuilt map answers
	    // false.
	    if (devEqStatusMap == null)
			return false;
		
	    Iterator iter = devEqStatusMap.entrySet().iterator();
		while(iter.hasNext())
		   if ((DeviceEquipmentStatus)((Map.Entry) iter.next()).getValue() == DeviceEquipmentStatus.GOOD_S)
			   return true;
		
	    return false;
	}	
	
	
	
	public static boolean isStatusGood(Long dbidObject)
	{
		// True for GOOD and GOOD_S, which includes any dbid with no entry.
		DeviceEquipmentStatus status = getStatus(dbidObject);
		if(status != DeviceEquipmentStatus.GOOD && status != DeviceEquipmentStatus.GOOD_S)
			return false;
				
		return true;
	}
}
