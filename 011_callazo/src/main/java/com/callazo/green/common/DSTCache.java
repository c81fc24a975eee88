package com.callazo.green.common;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per time zone ID, whether the zone observes daylight saving time, so the zone rules
 * are asked once an ID.
 */
public class DSTCache {
    private static final Map<String, Boolean> usesDST = new ConcurrentHashMap<String, Boolean>();

    public static boolean getUsesDST(String tzId) {
        // Two threads may compute the same ID at once; both store the same answer, so this only
        // repeats work. A null ID throws NullPointerException.
        Boolean uses = usesDST.get(tzId);
        if (uses == null) {
            // An unknown ID resolves to GMT and is cached as false.
            uses = Boolean.valueOf(TimeZone.getTimeZone(tzId).useDaylightTime());
            usesDST.put(tzId, uses);
        }
        return uses.booleanValue();
    }
}
