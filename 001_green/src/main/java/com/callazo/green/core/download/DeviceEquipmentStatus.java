/*
 * Defines the per-node download status constants, each with a number and a name, plus two helpers:
 * one ranks a status by how restrictive it is, the other picks a status from pending-work flags.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.NumericConstant;

public class DeviceEquipmentStatus extends NumericConstant
{
	private DeviceEquipmentStatus(int intVal, String status)
	{
		super(status, intVal);
	}
	
    /**
     * Rank order set by getPriority is GOOD, GOOD_S, READ_ONLY_V and READ_ONLY_U tied,
     * READ_EDIT_P, DISABLED_M.
     */
    public static final DeviceEquipmentStatus GOOD_S = new DeviceEquipmentStatus(4, "good_schedule");
    public static final DeviceEquipmentStatus READ_ONLY_V = new DeviceEquipmentStatus(3, "read_only_access_V");
	public static final DeviceEquipmentStatus READ_ONLY_U = new DeviceEquipmentStatus(5, "read_only_access_U");
    public static final DeviceEquipmentStatus READ_EDIT_P = new DeviceEquipmentStatus(2, "read_edit_access");
    public static final DeviceEquipmentStatus DISABLED_M = new DeviceEquipmentStatus(1, "access_disabled");
    public static final DeviceEquipmentStatus GOOD = new DeviceEquipmentStatus(0, "good");
    
    /** All status constants. */
    private static final DeviceEquipmentStatus[] devEqStat = { DeviceEquipmentStatus.READ_ONLY_V,
															   DeviceEquipmentStatus.READ_EDIT_P,
															   DeviceEquipmentStatus.DISABLED_M,
															   DeviceEquipmentStatus.GOOD,
															   DeviceEquipmentStatus.GOOD_S,
															   DeviceEquipmentStatus.READ_ONLY_U};


	/**
	 * The rank is separate from the constant's own number: READ_ONLY_V has number 3 but rank 2.
	 * Any status not matched, DISABLED_M included, gets rank 4.
	 */
	public static int getPriority (DeviceEquipmentStatus status)
	{
		if (status == DeviceEquipmentStatus.GOOD)
			return 0;
		else if (status == DeviceEquipmentStatus.GOOD_S)
			return 1;
		else if (status == DeviceEquipmentStatus.READ_ONLY_V || status == DeviceEquipmentStatus.READ_ONLY_U)
			return 2;
		else if (status == DeviceEquipmentStatus.READ_EDIT_P)
			return 3;
		else  // disabled
			return 4;
	}

	/**
	 * The first true flag wins, so memory and schedules both true gives DISABLED_M; all false
	 * gives GOOD.
	 */
	public static DeviceEquipmentStatus getStatus(boolean memory,
												  boolean parameters,
												  boolean uploadParameters,
												  boolean uploadParametersVersion,
												  boolean schedules)
	{
		if (memory)
			return DISABLED_M;
		else if (parameters)
			return READ_EDIT_P;
		else if (uploadParameters)
			return READ_ONLY_U;
		else if (uploadParametersVersion)
			return READ_ONLY_V;
		else if (schedules)
			return GOOD_S;
		else
			return GOOD;	
	}
}
