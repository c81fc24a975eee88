package com.callazo.green.common;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Finds when daylight saving time starts and ends in a time zone, from its rules.
 */
public class DSTUtility
{
    /**
     * Gives, for this year and the nine after it, the days daylight saving time starts and ends
     * in the time zone, as a two-element CJDateContent array {start, end}. An element is null
     * when there is no such change in that year.
     */
    public List findNext10Dates(TimeZone tz)
    {
        ZoneId zone = tz.toZoneId();
        ZoneRules rules = zone.getRules();
        int firstYear = Year.now(zone).getValue();
        // Always ten arrays; a zone with no daylight saving time gives ten {null, null}.
        List result = new ArrayList(10);
        for (int year = firstYear; year < firstYear + 10; year++)
        {
            CJDateContent[] days = new CJDateContent[2];
            Instant end = LocalDate.of(year + 1, 1, 1).atStartOfDay(zone).toInstant();
            ZoneOffsetTransition transition =
                    rules.nextTransition(LocalDate.of(year, 1, 1).atStartOfDay(zone).toInstant().minusSeconds(1));
            while (transition != null && transition.getInstant().isBefore(end))
            {
                // a change to a greater offset starts daylight saving time, to a smaller one ends it
                int index = transition.isGap() ? 0 : 1;
                // Only the first start and the first end of each year are kept.
                if (days[index] == null)
                {
                    // The local date just before the change, e.g. the day of a 02:00 change; the
                    // day of the week is 1 for Monday to 7 for Sunday.
                    LocalDate day = transition.getDateTimeBefore().toLocalDate();
                    days[index] = new CJDateContent(day.getYear(), day.getMonthValue(), day.getDayOfMonth(),
                                                    day.getDayOfWeek().getValue());
                }
                transition = rules.nextTransition(transition.getInstant());
            }
            result.add(days);
        }
        return result;
    }
}
