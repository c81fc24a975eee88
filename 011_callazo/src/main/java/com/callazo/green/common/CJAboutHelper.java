package com.callazo.green.common;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Container class for helper classes relating to the <code>About</code> box
 *
 */

public class CJAboutHelper {

   /**
    * Helper class to store and provide information about the JVM the application is running in.
    */
   public static class JvmInfo {


      /**
       * Retrieves an ordered array of JVM properties to display in a table.  The ordering is alphabetical by property
       * name.
       *
       * @return object array containing property name / value pairs in a 2D object array
       */
      public Object[][] getOrderedJavaProperties() {
         Properties p = System.getProperties();
         // TreeSet sorts the keys, which gives the alphabetical row order.
         Set<Object> keySet = new TreeSet<Object>(p.keySet());
         return propertiesToArrayByKeys(p, keySet);

      }

      /**
       * Each row is {key, value}; the cast assumes every key is a String.
       */
      private static Object[][] propertiesToArrayByKeys(Properties p, Set keySet) {
         Object[][] rowData = new Object[keySet.size()][2];
         int i = 0;
         for (Object key : keySet) {
            rowData[i][0] = key;
            // The index advances only after both cells of a row are filled.
            rowData[i++][1] = p.getProperty((String)key);
         }
         return rowData;
      }


      public String getJvmInfoText() {
         return "Java VM Information:  " + System.getProperty("java.vendor") + " " +
                 System.getProperty("java.vm.name") + ' ' + System.getProperty("java.version");
      }

      public String getJvmInfoHTML() {
         return "Java VM Information: <BR>" + System.getProperty("java.vendor") + "<BR>" +
                 System.getProperty("java.vm.name") + ' ' + System.getProperty("java.version");
      }

   }

   /**
    * Computes and stores runtime memory usages, including an estimated JVM overhead.
    */
   public static class SystemResourceCalculator {

      /**
       * Reference to the built-in runtime thread/process manager of the java virtual machine (JVM)
       */
      private final Runtime myRuntime = Runtime.getRuntime();

      /**
       * Conversion factor from bytes to megabytes
       */
      private static final double MEGABYTE = 1024L * 1024L;

      /**
       * The last-calculated total (allocated) memory used by JVM for application for display in <code>JLabels</code>.  To be used to
       * compare freshly calculated values.
       */
      private double lastTotalM = 0.0;
      /**
       * The last-calculated total (recently used) memory used by JVM for application for display in <code>JLabels</code>.  To be used to
       * compare freshly calculated values.
       */
      private double lastUsedM = 0.0;
      /**
       * The last-calculated total (programmed) maximum memory available to JVM for application for display in
       * <code>JLabels</code>.  To be used to compare freshly calculated values.
       */
      private double lastMaxM = 0.0;
      /**
       * The last-calculated total processors available in system.
       */
      private int lastNumProcs = 0;
      /**
       * The last-calculated duration of current application session.
       */
      private long lastUptime = 0l;

      /**
       * The currently-calculated total (allocated) memory used by JVM for application for display in <code>JLabels</code>.  To be used to
       * compare freshly calculated values.
       */
      private double totalM = 0.0;
      /**
       * The currently-calculated total (recently used) memory used by JVM for application for display in
       * <code>JLabels</code>.  To be used to compare freshly calculated values.
       */
      private double usedM = 0.0;
      /**
       * The currently-calculated total (programmed) maximum memory available to JVM for application for display in
       * <code>JLabels</code>.  To be used to compare freshly calculated values.
       */
      private double maxM = 0.0;
      /**
       * The currently-calculated total processors available in system.
       */
      private int numProcs = 0;
      /**
       * The currently-calculated duration of current application session.
       */
      private long uptime = 0l;

      /**
       * The simulated maximum value, including the calculated JVM overhead, in bytes.
       */
      private long max = 0;


      /**
       * Number format for the current locale; the constructor fixes it to exactly one fraction
       * digit, e.g. 12.0 or 12.3.
       */
      final NumberFormat nf = NumberFormat.getNumberInstance();


      public SystemResourceCalculator() {

         nf.setMaximumFractionDigits(1);
         nf.setMinimumFractionDigits(1);

      }

      /**
       * Estimates the JVM overhead not included in the reported maximum: a fixed ratio of the reported maximum,
       * capped at 13369344 bytes.
       *
       * @param reportedMax max amount of memory in bytes as reported by {@link Runtime#maxMemory()}
       * @return the estimated overhead in bytes
       */
      private long determineOverhead(long reportedMax) {
         // Overhead is about 11.06% of the reported maximum, capped at 12.75 MB. A reported
         // maximum of 64 MB gives about 7.08 MB, while 512 MB reaches the cap. With Long.MAX_VALUE
         // the cap applies, so the sum on line 422 overflows.
         return Math.min((long)(0.11062906724511931*(double)reportedMax),13369344L);
      }

      /**
       * Calculates and updates the current memory usages and processor count.
       */
      public void calculateResourceUsages() {
         long reportedMax = myRuntime.maxMemory();
         long overhead = determineOverhead(reportedMax);
         // Overhead is added to total, so used includes it as well: used = total + overhead -
         // free.
         long total = myRuntime.totalMemory() + overhead;
         long used = total - myRuntime.freeMemory();
         // If the JVM reports no limit, Long.MAX_VALUE plus any overhead wraps negative, so max
         // never equals Long.MAX_VALUE and getMaxMText never shows the no-limit text.
         max = reportedMax + overhead;    //in bytes

         totalM = total / MEGABYTE;
         usedM = used / MEGABYTE;
         maxM = max / MEGABYTE;
         numProcs = myRuntime.availableProcessors();
      }

      /**
       * Stores the duration in milliseconds of the current application session.
       *
       * @param locUptime the current uptime duration in milliseconds
       */
      public void calculateUptime(long locUptime) {
         uptime = locUptime;
      }

      /**
       * Compares the last total (allocated) memory to the most recently calculated value.
       *
       * @return <code>true</code> if the values are different, otherwise <code>false</code>
       */
      public boolean diffTotalM() {
         // A change below 0.1 MB counts as unchanged, matching the single decimal shown.
         return Math.abs(totalM - lastTotalM) >= .1;
      }

      /**
       * Compares the last total (recently used) memory to the most recently calculated value.
       *
       * @return <code>true</code> if the values are different, otherwise <code>false</code>
       */
      public boolean diffUsedM() {
         return Math.abs(usedM - lastUsedM) >= .1;
      }

      /**
       * Compares the last total (programmed) maximum memory to the most recently calculated value.
       *
       * @return <code>true</code> if the values are different, otherwise <code>false</code>
       */
      public boolean diffMaxM() {
         return Math.abs(maxM - lastMaxM) >= .1;
      }

      /**
       * Compares the last total number of processors to the most recently calculated value.
       *
       * @return <code>true</code> if the values are different, otherwise <code>false</code>
       */
      public boolean diffNumProcs() {
         return numProcs != lastNumProcs;
      }

      /**
       * Compares the last uptime value of the current application session to the most recently calculated value.
       *
       * @return <code>true</code> if the values are different, otherwise <code>false</code>
       */
      public boolean diffUptime(long locUptime) {
         // This also stores the new uptime, so a later getUptime returns it without calling
         // calculateUptime.
         uptime = locUptime;
         return uptime != lastUptime;
      }

      /**
       * Returns the last total of allocated memory, in megabytes (1024 * 1024 bytes).
       *
       * @return the double value representing the last total of allocated memory, in megabytes
       */
      public double getTotalM() {
         // Getters record the returned value as the last one, so a diff call after a get reports
         // false until the next recalculation.
         lastTotalM = totalM;
         return totalM;
      }

      /**
       * Returns the last total of recently used memory, in megabytes (1024 * 1024 bytes).
       *
       * @return the double value representing the last total of recently used memory, in megabytes
       */
      public double getUsedM() {
         lastUsedM = usedM;
         return usedM;
      }

      /**
       * Returns the last total of programmed maximum memory allotment, in megabytes (1024 * 1024 bytes).
       *
       * @return the double value representing the last total of programmed maximum memory allotment, in megabytes
       */
      public double getMaxM() {
         lastMaxM = maxM;
         return maxM;
      }

      /**
       * Returns the last total of processors.
       *
       * @return the an int value representing the last total of processors
       */
      public int getNumProcs() {
         lastNumProcs = numProcs;
         return numProcs;
      }

      /**
       * Returns the last total of the uptime duration of the current application session, in milliseconds.
       *
       * @return the long value representing the last total of the uptime duration, in milliseconds
       */
      public long getUptime() {
         lastUptime = uptime;
         return uptime;
      }

      /**
       * The estimated maximum memory for the session, including the calculated overhead, in bytes.
       * @return the an long value of the estimated maximum memory size.
       */
      public long getMax() {
         return max;
      }

      /**
       * Utilty method to return a default <code>String</code> comprised of {@link #getUsedM()} and text indicating
       * source but not untis.
       * @return text, formatted with a decimal point, followed by " MB used"
       */
      public String getUsedMText() {
         return nf.format(getUsedM())+" MB used";
      }

      /**
       * Utilty method to return a default <code>String</code> comprised of {@link #getTotalM()} and text indicating
       * source but not untis.
       * @return text, formatted with a decimal point, followed by " MB allocated"
       */
      public String getTotalMText() {
         return nf.format(getTotalM())+" MB allocated";
      }
      
      /**
       * Utilty method to return a default <code>String</code> comprised of {@link #getMax()} and {@link #getMaxM} and text indicating
       * source but not untis.
       *
       * @return if {@link #getMax} is <code>Long.MAX_VALUE</code>,  "&lt;no maximum limit&gt;", otherwise, a the maximum value
       * formatted to display with a decimal point, followed by " MB maximum"
       */

      public String getMaxMText() {
         // The text getters call the getters, so formatting a value also resets its diff baseline.
         return getMax() == ( Long.MAX_VALUE ) ? "<no maximum limit>" : nf.format(getMaxM())+" MB maximum";
      }
      
      /**
       * Utilty method to return a default <code>String</code> comprised of {@link #getNumProcs ()} and formatted
       * appropriately.
       */
      public String getNumProcsText() {
         return CJIO.numToString(getNumProcs());
         
      }

      /**
       * Utilty method to return a default <code>String</code> comprised of {@link #getUptime ()} and formatted
       * appropriately.
       * 
       * @return a formatted <code>String</code> representation of the duration of the current application session.
       */
      public String getUptimeText() {
         return CJIO.buildUptimeText(getUptime(), TimeUnit.MILLISECONDS);
         
      }
   }

   /**
    * Convenience class to retrieve and provide current license parameters from <code>CJProduct.get*</code> methods.
    */
   public static class LicenseInfo {

      String ownerName;
      String ownerAffil;

      String locationName;
      String locationAddr1;
      String locationAddr2;
      String locationAddr3;

      int maxDevices;
      int totalPoints;

      String enabledFeatures;
      String availFeatures;

      String serialNumber;

      PropertyResource langResource;

      /**
       * Reads every license field once at construction, so later changes are not reflected until a
       * new instance is created.
       */
      public LicenseInfo() {

         Locale systemLocale = LanguageManager.getSystemLocale();
         String language = systemLocale.toString();

         langResource = new PropertyResource(systemLocale, "main");

         ownerName = CJProduct.getOwnerName(language);
         ownerAffil = CJProduct.getOwnerAffiliation(language);

         locationName = CJProduct.getLocationName(language);
         locationAddr1 = CJProduct.getLocationAddress1(language);
         locationAddr2 = CJProduct.getLocationAddress2(language);
         locationAddr3 = CJProduct.getLocationAddress3(language);

         maxDevices = CJProduct.getMaxHWDevices();
         totalPoints = CJProduct.getPointLimit();

         enabledFeatures = CJProduct.getEnabledFeatures(language);
         availFeatures = CJProduct.getAvailableFeatures(language);

         serialNumber = CJProduct.getSerialNumber();
      }


      public String getOwnerText() {
         // Affiliation is appended only when non-empty; a null affiliation throws here.
         return langResource.lookup("Licensed_to") + ": " + ownerName +
                 (ownerAffil.length() > 0 ? " " + ownerAffil : "");
      }

      public String getOwnerHTML() {
         return langResource.lookup("Licensed_to") + ":<BR>" + ownerName +
                 (ownerAffil.length() > 0 ? "<BR>" + ownerAffil : "");
      }

      public String getVersionAndDesc() {
         return CJProduct.getBuildVersion() + ' ' + CJProduct.getBuildDescription();
      }

      public String getVersionAndDescText() {
         return "Version: " + getVersionAndDesc();
      }

      public String getVersionAndDescHTML() {
         return "Version:<BR>" + getVersionAndDesc();
      }

      public List<Object[]> getLicenseProperties() {
         List<Object[]> propList = new ArrayList<Object[]>();

         // Location lines are joined with newlines, and empty address lines are skipped.
         StringBuffer locationSB = new StringBuffer();
         locationSB.append(locationName);
         if (locationAddr1.length() > 0) {
            locationSB.append('\n').append(locationAddr1);
         }
         if (locationAddr2.length() > 0) {
            locationSB.append('\n').append(locationAddr2);
         }
         if (locationAddr3.length() > 0) {
            locationSB.append('\n').append(locationAddr3);
         }

         propList.add(new Object[] {langResource.lookup("for_use_at_caption"), locationSB.toString()});
         // {"\n", ""} rows act as blank separator rows between entries.
         propList.add(new Object[] {"\n", ""});
         // The device limit is listed only when positive.
         if (maxDevices > 0) {
            propList.add(new Object[] {langResource.lookup("Max_Device_Limit"), Integer.toString(maxDevices)});
            propList.add(new Object[] {"\n", ""});
         }
         // A point limit of -1 is shown as unlimited.
         propList.add(new Object[] {langResource.lookup("Total_Points"), (totalPoints == -1) ? "unlimited" :
                                                                         Integer.toString(totalPoints)});
         propList.add(new Object[] {"\n", ""});
         if (Feature.AboutFeatures.isSupported()) {
            // Comma-separated feature lists are shown one feature per line.
            propList.add(new Object[] {langResource.lookup("Enabled_Features"), enabledFeatures.replace(',', '\n')});
            propList.add(new Object[] {"\n", ""});
            propList.add(new Object[] {langResource.lookup("Available_Features"), availFeatures.replace(',', '\n')});
            propList.add(new Object[] {"\n", ""});
         }
         propList.add(new Object[] {langResource.lookup("Serial_Number"), serialNumber});

         return propList;
      }

      public Object[][] getLicenseObjectArray() {
         List<Object[]> propList = getLicenseProperties();
         // Every row already has two cells, so the sized array is filled directly.
         return propList.toArray(new Object[propList.size()][2]);
      }
   }
}
