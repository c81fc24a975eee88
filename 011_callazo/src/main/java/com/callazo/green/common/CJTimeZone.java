/*
 * Maps time zone IDs to display names and back, using a table loaded once from the US-locale
 * "TimeZone" property resource, with the JDK's zone data as a fallback. The table, the list of all
 * zones and the list of enabled zones are each built on first use and cached in static volatile
 * fields. Two threads making the first call at once may each build a copy, and the last write is
 * kept. Display-name lookups feed getTZId, and from there the DST cache keyed by zone ID.
 */
package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CJTimeZone {
    private static final CJTrace trace = new CJTrace(CJTimeZone.class);
    private static volatile Map<String, String> tzMap = null;
    private static volatile List<String> allTimeZones = null;
    private static volatile List<String> enabledTimeZones = null;

    public static List<String> getAllTimeZones() {
        if (allTimeZones == null) {
            // The four zero-offset GMT aliases below are skipped. Every other JDK ID is turned
            // into its display name by getTZDisplayName.
            List<String> zones = new ArrayList<String>(600); // initial capacity for the list of time zones.
            String[] ids = TimeZone.getAvailableIDs();

            for (int i=0; i<ids.length; i++) {
                String id = ids[i];
                // skip the zero-offset GMT aliases
                if (id.equals("Etc/GMT+0")) continue;
                if (id.equals("Etc/GMT-0")) continue;
                if (id.equals("Etc/GMT0"))  continue;
                if (id.equals("GMT0"))      continue;
                String display = getTZDisplayName(id);
                zones.add(display);
            }
            allTimeZones = zones;
        }

        return allTimeZones;
    }

    public static List<String> getEnabledTimeZones() {
        if (enabledTimeZones == null) {
            initializeTZMap();
            // Enabled zones are the display names in the resource table; order follows HashMap
            // iteration.
            enabledTimeZones = new ArrayList<String>(tzMap.values());
        }

        return enabledTimeZones;
    }

    public static boolean isTimeZoneByIDEnabled (String tzID) {
        initializeTZMap();
        return tzMap.containsKey(tzID);
    }

    // What about DayLight Savings Time for this time zone?
    public static boolean getUsesDST(String tzDisplayName) {
        String tzId = CJTimeZone.getTZId(tzDisplayName);
        if (trace.general) trace.info("Getting TimeZone usesDST for tzId = " + tzId);

        TimeZone tz = TimeZone.getTimeZone(tzId);
        return getTimeZoneUsesDST(tz);
    }

    public static boolean getTimeZoneUsesDST(TimeZone tz) {
        // Looked up by ID only, so two zones sharing an ID share one cached answer.
        return DSTCache.getUsesDST(tz.getID());
    }

    public static String getTZDisplayName(String tzId) {
        initializeTZMap();
        String displayName = tzMap.get(tzId);
        // IDs missing from the table fall back to the JDK display name only for Etc/GMT IDs; any
        // other unknown ID is returned as its own display name.
        if (displayName == null && tzId.indexOf("Etc/GMT") != -1) {
            displayName = TimeZone.getTimeZone(tzId).getDisplayName();
        }
        return ((displayName == null) ? tzId : displayName);
    }

    // Warning: this is a fairly expensive operation!  Don't call often.

    public static String getTZId(String tzDisplayName) {
        initializeTZMap();
        // a short circuit check.  If we know this map entry is in our tzMap, return that...
        if (tzMap.containsValue(tzDisplayName)) {
            // A linear scan over the table; if two IDs share a display name, whichever HashMap
            // yields first is returned.
            for (Map.Entry<String, String> entry : tzMap.entrySet()) {
                String displayName = entry.getValue();
                if (displayName.equals(tzDisplayName)) {
                    return (entry.getKey());
                }
            }
        }
        // Names not in the table but starting with "GMT" are matched against the JDK default
        // display name of every available zone.
        if (tzDisplayName.startsWith("GMT")) {
            // TODO: is this check too expensive?
            String[] allTimeZoneIds = TimeZone.getAvailableIDs();
            for (int i=0; i<allTimeZoneIds.length; i++) {
                TimeZone tz = TimeZone.getTimeZone(allTimeZoneIds[i]);
                if (tz.getDisplayName().equals(tzDisplayName))
                    return (allTimeZoneIds[i]);
            }
        }

        // An unmatched name is returned as is, so an ID passed in comes back unchanged.
        return (tzDisplayName);
    }

    private static void initializeTZMap() {
        if (tzMap == null) {
            Map<String, String> map = new HashMap<String, String>();
            PropertyResource timeZoneResource = new PropertyResource(Locale.US, "TimeZone");
            Enumeration allKeys = timeZoneResource.getKeys();
            while (allKeys.hasMoreElements()) {
                String key = (String) allKeys.nextElement();
                map.put(key, timeZoneResource.lookup(key));
            }
            // The map is assigned only after it is fully filled, so readers never see a partial
            // table.
            tzMap = map;
        }
    }

    public static String getLocalTimeZoneId() {
        String defaultDispName = TimeZone.getDefault().getDisplayName();
        // The JDK display name is mapped back to an ID, which may be the display name itself when
        // no match is found.
        return (CJTimeZone.getTZId(defaultDispName));
    }

    public static String getLocalTimeZoneDisplayName() {
        return (TimeZone.getDefault().getDisplayName());
    }
}
