package com.callazo.green.core.data;

/**
 * Constants for the type of make fresh options for a tree.
 */
public class MakeFreshConstants
{
	/**
	 * default make fresh behaviour.
	 */
	public static final int DEFAULT     = 0x0000;
	/**
	 * causes the make fresh to wait if there is already a make fresh that is in progress.
	 */
	public static final int WAIT        = 0x0001;
	/**
	 * causes the make fresh to fail immediately if there is already a make fresh that is in progress.
	 */
	public static final int IGNOREBUSY  = 0x0002;
	/**
	 * (advanced) forces the make fresh.
	 */
	public static final int FORCE       = 0x0004;


	/**
	 * perform the make fresh on the entire tree.
	 */
	public static final int TREE = 0x0008;

    /**
     * Perform at a higher than normal priority.
     */
    public static final int PRIORITY_HIGH = 0x0010;

}
