package com.callazo.green.common;

/**
 *
 * Interface to get access to constants used across the code base
 *
 */
public interface XMLPath {
    /**
     * The prefix constants end with a slash so a name can be appended directly.
     */
    public static final Constant ACT_DEF_PREFIX = new Constant("/defs/ui/actdefs/");
    public static final Constant ACT_SET_PREFIX = new Constant("/defs/ui/actsets/");
    public static final Constant MB_SORT_PATH = new Constant("/defs/ui/mbsort");
    public static final Constant OPERATOR_REPORTS = new Constant("reports");
    public static final Constant DEFAULT_DRIVER_INFO_PATH = new Constant("/defs/bacnet/cjc/driver_info/default_driver_info/");
}
