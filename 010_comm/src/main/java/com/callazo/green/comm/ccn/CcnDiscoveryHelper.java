package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that is used to help discover assets on the CCN network.
 *
 */
@SuppressWarnings({ "ICanHazGenerics" })
public class CcnDiscoveryHelper
{
	private static final CJTrace trace = new CJTrace(CcnDiscoveryHelper.class);

	private CcnServiceHelper shelper;

	/**
	 * Create a new discovery helper that uses the given service for communication.
	 * @param service the service to use for communication.
	 */
	public CcnDiscoveryHelper(CcnClientRequestProcessor service)
	{
		shelper = new CcnServiceHelper(service);
	}

    /*
     * Checks whether the requested range of table types includes one of the config
     * table types 19 or 22, which need special handling for some devices.
     *
	 * @param min min table type to read
	 * @param max max table type to read
	 * @return true if the range covers table type 19 or 22
     */
	private boolean readingConfigTypes(int min, int max)
	{

		// The first test is implied by the two below it; together they mean the range [min,max]
		// contains 19 or 22, e.g. min 20, max 21 gives false.
		if ((min <= 19) && (max>=22))
		{
			return true;
		}
		else if ((min <= 19) && (max>=19))
		{
			return true;
		}
		else if ((min <= 22) && (max>=22))
		{
			return true;
		}

		return false;
	}

	private List getFullTableList(CcnAddress address, int min, int max, int inst, CcnTableDiscoveryObserver observer, int mtable) throws CJException
	{
		return getTableList(address.getBus(), address.getElement(), min, max, inst, observer, mtable, true);
	}

	private List getTableList(int bus, int address, int min, int max, int inst, CcnTableDiscoveryObserver observer, int mtable)
    throws CJException
	{
		return getTableList(bus, address, min, max, inst, observer, mtable, false);
	}

	private List getTableList(int bus, int address, int min, int max, int inst, CcnTableDiscoveryObserver observer, int mtable, boolean fullList)
    throws CJException
	{


				List<CcnTable> tableList = new ArrayList<CcnTable>();

				//skip problematic config tables
		        boolean skip = false;
				boolean is125 = false;
				if (readingConfigTypes(min,max))
				{
					CcnDeviceTable dtable = readDeviceTable(bus, address);
		            if ((dtable.picNumber == 64) && ("CC".equals(dtable.picType)))
		            {
		                // The device-table read happens only when the range touches type 19 or 22.
		                // A CC device with picNumber 64 skips both types on partial scans, but
		                // full lists such as backups still read them.
		                skip= true && (!fullList);
		            }
					//- for PM125 devices only selected config tables are collected
					else if ((dtable.picNumber == 125) && ( "PM".equals((dtable.picType) ) ))
					{
						
						skip= false;
						// PM devices with picNumber 125 still read types 19 and 22, but keep only
						// the tables named RTCCNTRL or LIDPROC from them.
						is125 = true;
					}
		          
		        }
		        // A CommException abandons the remaining instances of the current table type only,
		        // and scanning moves on to the next type; whatever was collected so far is kept.
		        for (int i = min; i <= max; i++)
		        {
		            try
		            {
		                // Instances run from 1 to inst-1, so inst is an exclusive limit: 100 tries
		                // instances 1 to 99, and inst of 1 or less reads nothing.
		                for (int j = 1; j < inst; j++)
		                {
		                    if (observer != null)
		                        observer.attempt(CJIO.toHex(i,2) + "," + j);
		                    // Cancellation is checked before each read and returns the partial
		                    // list rather than throwing.
		                    if(observer != null && observer.hasCancelled())
		                        return tableList;
							// Skipped instances are still reported to the observer through
							// attempt, so the progress count matches a full scan.
							if (skip && ((i ==19) || (i==22)) )
		                    {
		                        //DO NOT Attempt to read these config tables, just skip 'em
		                        continue;
		                    }
		                    else
		                    {

		                        CcnTable table = shelper.getTableWithMax(bus, address, i, j, mtable);
		                        if (observer != null)
		                            observer.update(table.getName());

								if (is125 && ((i ==19) || (i==22)))
								{
										//only collect RTCCNTRL and LIDPROC
										if ( ( table.getName().equals("RTCCNTRL")) || ( table.getName().equals("LIDPROC")) )
										{
											tableList.add(table);
										}

								}
								else
								{
									//always GETs added to the table list for NON PicNum 125

		                           	tableList.add(table);

								}


		                    }
		                }
		            }
		            catch (CommException ce)
		            {

		            }
		        }

		return tableList;

	}

	public int getMaxTable(int max, int bus, int address)
	{
		// Returns 0 when max is 128 or more, or when both delimiter reads fail; that 0 is passed
		// on as mtable to getTableWithMax.
		int mtable = 0;
		if (max < 128)
		{
			CcnBlock delimeter = null;
			try
			{
				//Table type 0xffff block 1 holds the highest table number, falling back to type 255
				delimeter = shelper.readTableBlockByType(bus, address, 0xffff, 1, 1);
			}
			catch (CJException e)
			{
				try
				{
					// Any CJException from the type 0xffff read falls back to type 255; if that
					// also fails, the error is swallowed.
					delimeter = shelper.readTableBlockByType(bus, address, 255, 1, 1);
				}
				catch (CJException e1)
				{
				}
			}
			if (delimeter != null)
				mtable = delimeter.getTableNumber();
		}
		return mtable;
	}

	/**
	 * Return the list of tables that are generally backed up: table type 16
	 * and table types 19 to 24.
	 * @param address the bus and address of the device to return backup data from.
	 * @param observer an optional observer of this discovery. If provided the observer will be updated by this class
	 * as well as able to cancel the discovery.
	 * @return a list of CcnTable objects that are backed up with this device.
	 * @throws CJException if there is a problem finding the list of tables.
	 */
	public List getBackupTableList(CcnAddress address, CcnTableDiscoveryObserver observer) throws CJException
	{
        int mtable = getMaxTable(24, address.getBus(), address.getElement());


		// Full-list reads are used here, so config types 19 and 22 are read even on picNumber 64
		// CC devices.
		List list = getFullTableList(address, 16, 16, 100, observer, mtable);


            //Add in all the tables from 19 to 24
		list.addAll(getFullTableList(address, 19, 24, 100, observer, mtable));

		return list;
	}

	/**
	 * Gets all the tables for a device from it. If a specific device type is given, only tables of that type
	 * are returned.
	 * @param bus the bus number where the device is located.
	 * @param address the CCN address (1-239) of the device you are scanning.
	 * @param type the table type to read or 0, if all are to be read.
	 * @param instances the number of table instances to try and read.
	 *
	 * @param observer the observer that is watching this discovery.
	 * @return a list of type table that exists in the remote device.
	 * @throws CJException on error reading from the device.
	 */
    public List getTableList(int bus, int address, int type, int instances, CcnTableDiscoveryObserver observer)
            throws CJException
    {
        List tableList = new ArrayList();

        int min = 16, max = 24;
        if(type != 0)
        {
            min = type;
            max = type;
        }

        // Also reached for type 67 or 1556 alone, where min and max equal that type and this
        // scan reads it once; the blocks below only add them when all types are read.
        int mtable = getMaxTable(max, bus, address);
        tableList = getTableList(bus, address, min, max, instances, observer, mtable);

		//now get alarms (type 67)
		if (type == 0)
		{
			List<CcnTable> alarms = getTableList(bus, address, CcnTableType.ALARM_HISTORY, CcnTableType.ALARM_HISTORY,instances, observer ,mtable);

			tableList.addAll(alarms);
		}
        //try getting alarms from type 1556 tables
		if (type == 0 )
		{
			// Type 1556 is 128 or more, so getMaxTable always returns 0 here.
			List<CcnTable> alarms = getTableList(bus,address,CcnTableType.TIME_SCHEDULES,CcnTableType.TIME_SCHEDULES, instances,observer, getMaxTable(CcnTableType.TIME_SCHEDULES,bus,address));

			tableList.addAll(alarms);
		}

		return tableList;
    }

	/**
	 * Gets all the extended tables (types 128 to 134) for a device.
	 * @param bus the bus number where the device is located.
	 * @param address the CCN address (1-239) of the device you are scanning.
	 * @param type not used.
	 * @param observer the observer that is watching this discovery.
	 * @return a list of tables that exist in the remote device.
	 * @throws CJException on error reading from the device.
	 */
	public List getExtendedTableList(int bus, int address, int type,
			CcnTableDiscoveryObserver observer) throws CJException
	{
		int min = CcnTableType.EXT_FORMAT_START, max = CcnTableType.EXT_FORMAT_END;
			
		int mtable = getMaxTable(max, bus, address);
		return getTableList(bus, address, min, max, 100, observer, mtable);
	}

	/**
	 * Gets all the language tables for a device.
	 *
	 * @param bus the bus number where the device is located.
	 * @param address the CCN address (1-239) of the device you are scanning.
	 * @param instance the instance limit (exclusive) of language tables to read, or 0 for the default of 100
	 * @param observer the observer that is watching this discovery.
	 * @return a list of tables that exist in the remote device.
	 * @throws CJException on error reading from the device.
	 */
	public List getLanguageTableList(int bus, int address, int instance,
			CcnTableDiscoveryObserver observer) throws CJException
	{
		int min = CcnTableType.LANG_TEXT, max = CcnTableType.LANG_TEXT, inst = 100;
        if(instance != 0)
            inst = instance;

		int mtable = getMaxTable(max, bus, address);
		return getTableList(bus, address, min, max, inst, observer, mtable);
	}

	/**
	 * Gets all the menu tables for a device.
	 *
	 * @param bus the bus number where the device is located.
	 * @param address the CCN address (1-239) of the device you are scanning.
	 * @param observer the observer that is watching this discovery.
	 * @return a list of tables that exist in the remote device.
	 * @throws CJException on error reading from the device.
	 */
	public List getMenuTableList(int bus, int address,
			CcnTableDiscoveryObserver observer) throws CJException
	{
		int min = CcnTableType.MENU_TABLE, max = CcnTableType.MENU_TABLE, inst = 100;

		int mtable = getMaxTable(max, bus, address);
		return getTableList(bus, address, min, max, inst, observer, mtable);
	}

    /**
     * Gets a list of devices that lie on the given bus and in the given ccn address range
     * @param bus which bus to search
     * @param startAddr first device address to look at
     * @param endAddr last device address to look at
     * @return list of @see CcnDeviceTable
     */
    public List getDeviceList(int bus, int startAddr, int endAddr)
    {
        List deviceList = new ArrayList();

        // The end address is inclusive: startAddr 1, endAddr 239 reads 239 devices. A failed read
        // is logged and the scan continues.
        for(int i = startAddr; i < endAddr+1; i++)
        {
            try
            {
                CcnDeviceTable deviceTable = readDeviceTable(bus, i);

                if(deviceTable != null)
                {
					// Tables reporting a local address of 0 or less are dropped.
					if (deviceTable.getLocalAddress() > 0 ) //discards junk
                    deviceList.add(deviceTable);
                }
            }
            catch (CJException e)
            {
                if (trace.detail)
                    trace.info("Read device table failed for " + bus + "," + i);
            }
        }

        return deviceList;
    }

	/**
	 * Reads and decodes the device table (type 32) for a particular device in
     * a CCN network.
	 * @param bus the bus number where the device resides on a CCN network.
	 * @param address the ccn address of the device to read.
	 * @return a CcnDeviceTable object.
	 * @throws CJException on error reading the device table.
	 */
	public CcnDeviceTable readDeviceTable(int bus, int address) throws CJException
	{
		CcnHeader header = (CcnHeader) shelper.readTableBlockByType(bus, address, CcnTableType.DEVICE_ID, 1, 1);
		header.decodeBlock();
		// create new device table from network header info
		CcnDeviceTable deviceTable = new CcnDeviceTable(shelper.getService(),
						header,
						bus,
						address,
						1);

		for(int i = 2; i <= 6; i++)
		{
			// Blocks 2 to 6 of table type 32 are decoded in order after the header block 1.
			CcnBlock block = shelper.readTableBlockByType(bus, address, CcnTableType.DEVICE_ID, i, 1);
			deviceTable.decodeBlock(i, block);
		}
		// See if this device is a gateway and if so get all of the other
        // networked devices.
		deviceTable.initializeIfGateway(shelper, bus, address);
		return deviceTable;

	}

	/**
	 * Returns a CcnServiceHelper that can be used for communicating with the
     * given CCN Network.
	 * @return the CcnServiceHelper used by this CcnDiscoveryHelper
	 */
	public CcnServiceHelper getCcnServiceHelper()
	{
		return shelper;
	}

	public CcnTable getTable(CcnAddress address, String type) throws CJException
	{
		return getCcnServiceHelper().getTable(address.getBus(), address.getElement(), type);
	}

	public CcnTable getPOCInstanceTable(CcnAddress address, String pocType, String instanceName)
            throws CJException
	{
		return getCcnServiceHelper().getPOCInstanceTable(address.getBus(), address.getElement(), pocType, instanceName);
	}
	
	// Reads the device at its old location, changes bus and address on that table, then writes it
	// back.
	public void moveDevice(int old_bus, int old_address, int new_bus, int new_address) throws CJException{
		CcnDeviceTable dt = readDeviceTable(old_bus, old_address);
		dt.setBusNumber(new_bus);
		dt.setLocalAddress(new_address);
		dt.saveTableChanges();
		
	}
}
