package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * For obtaining time zone information
 */
public class CJTimeZone
{
    private final static CJTrace trace = new CJTrace(CJTimeZone.class);

    /**
     * Display names for every JVM zone id except four zero-offset GMT aliases, built once and
     * cached. Callers receive the cached list itself, so changes made by one caller are seen by
     * all.
     */
    public static java.util.List getAllTimeZones()
    {
        if (allTimeZones == null)
        {
            // 575 is only an initial capacity.
            allTimeZones = new ArrayList(575);
            String[] ids = java.util.TimeZone.getAvailableIDs();

            for (int i = 0; i < ids.length; i++)
            {
                String id = ids[i];
                // skip the zero-offset GMT ids
                if ((id.equals("Etc/GMT+0")) || (id.equals("Etc/GMT-0")) || (id.equals("Etc/GMT0")) || (id.equals("GMT0")))
                    continue;
                // Ids without a resource entry appear as the JDK display name for Etc/GMT ids, or
                // as the id itself otherwise.
                String display = getTZDisplayName(id);
                allTimeZones.add(display);
            }
        }
        return allTimeZones;
    }

    public static java.util.List getEnabledTimeZones()
    {
        if (enabledTimeZones == null)
        {
            initializeTZMap();
            // The order follows HashMap iteration, not the resource order.
            enabledTimeZones = new ArrayList(tzMap.values());
        }
        return enabledTimeZones;
    }

    public static boolean isTimeZoneEnabled(final String tzDisplayName)
    {
        initializeTZMap(); 
        // Linear search over all display names.
        return tzMap.values().contains(tzDisplayName);
    }

    public static boolean isTimeZoneByIDEnabled(String tzID)
    {
        initializeTZMap();
        return tzMap.containsKey(tzID);
    }

    public static boolean getUsesDST(String tzDisplayName)
    {
        String tzId = getTZId(tzDisplayName);
        if (trace.general)
            trace.info("Getting TimeZone usesDST for tzId = " + tzId);
        TimeZone tz = TimeZone.getTimeZone(tzId);
        return getTimeZoneUsesDST(tz);
    }

    private static java.util.Map usesDSTmap = new HashMap();

    public static boolean getTimeZoneUsesDST(TimeZone tz)
    {
        // Zones that report daylight time return true at once and are not cached.
        boolean usesDST = tz.useDaylightTime();
        //if the time zone does not report DST, check for future
        //transitions with DSTUtility; the result is cached per time zone id
        if (usesDST)
            return true;

        String tzId = tz.getID();
        Boolean testVal = (Boolean)usesDSTmap.get(tzId);
        if (testVal != null)
            return testVal.booleanValue();
    
        boolean rval = false;
        DSTUtility du = new DSTUtility();
        // Any non-null entry in any returned array counts as daylight saving in use. The result is
        // cached per id, including false.
        java.util.List list = du.findNext10Dates(tz);
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Object[] days = (Object[]) iterator.next();
            for (int i = 0; i < days.length; i++)
            {
                Object day = days[i];
                if (day != null)
                {
                    rval = true;
                    break;
                }
            }
        }
        usesDSTmap.put(tzId, rval);
        return rval;
    }

    public static String getTZDisplayName(String tzId)
    {
        initializeTZMap();
        String displayName = (String)tzMap.get(tzId);
        // Etc/GMT ids missing from the resource fall back to the JDK display name. Other unknown
        // ids are returned unchanged.
        if ((displayName == null) && (tzId.indexOf("Etc/GMT") != -1))
            displayName = TimeZone.getTimeZone(tzId).getDisplayName();

        return (displayName == null ? tzId : displayName);
    }

    /**
     * Obtains the TimeZone ID based on the passed-in display name.  If the passed-in
     * name is not found within the list of known TimeZone display names, then
     * it is assumed that the passed-in "display name" is a TimeZone ID which will be
     * returned as passed in
     * 
     * @param tzDisplayName The displayName within the TimeZone resource
     * @return the TimeZoneID from the TimeZone resource, and defaulting to
     *         the passed in name if it is not found.
     */
    public static String getTZId(String tzDisplayName)
    {
        initializeTZMap();
        // If several ids share a display name, the first in HashMap iteration order wins.
        if (tzMap.containsValue(tzDisplayName))
        {
            final java.util.Set entries = tzMap.entrySet();
            for (final Iterator iterator = entries.iterator(); iterator.hasNext();)
            {
                final Map.Entry entry = (Map.Entry) iterator.next();
                final String displayName = (String) entry.getValue();
                if (displayName.equals(tzDisplayName))
                    return (String) entry.getKey();
            }
        }

        // compatibility fallback: search on our own
        if (tzDisplayName.startsWith("GMT"))
        {
          // see if we can match straight up
          String[] allTimeZoneIds = TimeZone.getAvailableIDs();
          for (int i = 0; i < allTimeZoneIds.length; i++)
          {
            String allTimeZoneId = allTimeZoneIds[i];
            TimeZone tz = TimeZone.getTimeZone(allTimeZoneId);
            if (tz.getDisplayName().equals(tzDisplayName))
              return allTimeZoneId;
          }
        }

        // Unknown names are returned unchanged and treated as ids.
        return tzDisplayName;
    }

    private static void initializeTZMap()
    {
        if (tzMap == null)
        {
            tzMap = new HashMap();

            // Maps zone id to display name, loaded once from the US-locale "TimeZone" resource.
            // Its keys are the enabled zones.
            PropertyResource timeZoneResource = new PropertyResource(Locale.US, "TimeZone");
            Enumeration allKeys = timeZoneResource.getKeys();
            while (allKeys.hasMoreElements())
            {
                final String key = (String)allKeys.nextElement();
                tzMap.put(key, timeZoneResource.lookup(key));
            }
        }
    }

    public static String getLocalTimeZoneId()
    {
        final String defaultDispName = TimeZone.getDefault().getDisplayName();
        // The JDK display name may be absent from the resource map. In that case the GMT scan
        // result or the name itself is returned.
        return getTZId(defaultDispName);
    }

    public static String getLocalTimeZoneDisplayName()
    {
        return TimeZone.getDefault().getDisplayName();
    }

    private static Map tzMap = null;
    private static java.util.List allTimeZones = null;
    private static java.util.List enabledTimeZones = null;
}
