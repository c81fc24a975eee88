package com.callazo.green.toolscommon.utility.foundation;

/**
 * Ordering state is held in static fields, so it is shared by every Sortable and every list in the
 * process.
 */
public abstract class Sortable implements Comparable
{
    // The ordering of this list is handed in the child class's compareTo method.
    public static int compareIndex = -1;

    public static final int DESCENDING = 0;
    public static final int ASCENDING = 1;

    public static int direction = DESCENDING;

}
