package com.callazo.green.comm.ccn;

/**
 * Table type numbers; the POC air side range and the POC data start are checked as ranges by
 * CcnTable.
 */
public class CcnTableType {

public static final int NONE=0;
public static final int USER_CONFIG=16;
public static final int STATUS=17;
public static final int MAINTENANCE=18;
public static final int SERVICE_CONFIG=19;


public static final int POC_USER_CONFIG=20;
public static final int POC_MAINTENANCE=21;
public static final int POC_SERVICE_CONFIG=22;
public static final int SET_POINT=23;


public static final int POC_SET_POINT=24;

public static final int DEVICE_ID=0x20;
public static final int TIME_DATE=0x21;


public static final int ALARM_DATA = 0x0040;
public static final int ALARM_HISTORY = 0x0043;

/**
 * Start and End range for Table directory addresses
 */
public static final int  EXT_FORMAT_START	=	0x0080;
public static final int  EXT_FORMAT_END		=	0x0086;

/**
 * Table directory address for multi language text
 */
public static final int  LANG_TEXT	=	0x0091;

/**
 * table directory address for the menu table
 */
public static final int  MENU_TABLE	=	0x0099;

/**
 * Start and End range for POC Air Side Control Tables
 */
public static final int  POC_AIR_SIDE_CONTROL_RANGE_BEGIN = 0x0300;
/**
 * Range bounds are inclusive in the checks that use them.
 */
public static final int  POC_AIR_SIDE_CONTROL_RANGE_END = 0x03ef;

/**
 * Start of POC data tables
 */
public static final int  POC_DATA_TABLE_START = 0x0600;

public static final int TIME_SCHEDULES = 0x614;

public static final int ROUTE_TABLE	= 0x643;
}
