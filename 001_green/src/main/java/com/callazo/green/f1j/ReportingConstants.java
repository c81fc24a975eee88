/*
 * Shared constants for the spreadsheet reporting add-ins. They hold the mode codes kept in each
 * ContextQueue, the cap on refresh passes in ReportingManager.forceRefresh, and the day offset and
 * day length ReportingTimeUtils uses to turn spreadsheet date numbers into Java milliseconds.
 */
package com.callazo.green.f1j;

public final class ReportingConstants
{
  /**
   * The commit-and-recalc loop in forceRefresh stops after 20 passes even if the queue still holds
   * entries.
   */
  public static final int MaxRecalcs = 20;
  public static final int MaxRecordsPerSeriesRequest = 2000;
  public static final int DispatcherWaitTimeoutMs = 10000;
  public static final String TrendAddinId = "WTREND";
  public static final String MergeAddinId = "WMERGE";
  public static final String EvalAddinId = "WEVAL";
  public static final String FormatAddinId = "WFORMAT";
  public static final String HistvAddinId = "WHISTV";
  public static final String LabelAddinId = "WLABEL";
  public static final String ParamAddinId = "WPARAM";
  public static final String ReduceRowAddinId = "WREDUCEROW";

  /* The following will need to be modified if any addins are added or removed
  * from the current list in the deliverable.
  */
  protected static final String[] AddinClassNames = new String[]{
    "com.callazo.green.f1j.WEVAL", "com.callazo.green.f1j.WFORMAT",
    "com.callazo.green.f1j.WHISTV", "com.callazo.green.f1j.WLABEL",
    "com.callazo.green.f1j.WMERGE", "com.callazo.green.f1j.WPARAM",
    "com.callazo.green.f1j.WTREND", "com.callazo.green.f1j.WREDUCEROW"
  };

  /**
   * Only DeveloperMode sends errors to the DesignerManager, and it lets forceRefresh skip its
   * first recalc when the update flag is false.
   */
  public static final int DeveloperMode = 0;
  public static final int ReportingMode = 1;
  public static final int ConfigMode = 2;

  public static final boolean WithLock = true;
  public static final boolean WithoutLock = false;

  protected static final String ServletPath = "/_common/servlet/lvl5/";
  /**
   * Subtracted from the whole-day part before scaling by DateToMillis, so 25570.5 gives
   * (25570-25569)*86400000 + 0.5*86400000 = 129600000 ms.
   */
  public static final int DateDifference = 25569;
  public static final int DateToMillis = 24 * 60 * 60 * 1000;

  //values for the update mode flag
  public static final boolean UpdateDataFromField = true;
  public static final boolean NoUpdateDataFromField = false;

}
