package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;

import java.time.YearMonth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BACnetWeekNDay: month (or any, odd, even), week of the month and day of the week (null for any).
 */
public final class BACnetWeekNDay extends BACnetAny {
    @NotNull private final MonthRule monthRule;
    @NotNull private final Month month;
    @NotNull private final WeekRule weekRule;
    @Nullable private final DayOfWeek dayOfWeek;

    public BACnetWeekNDay(@NotNull MonthRule monthRule, @NotNull Month month, @NotNull WeekRule weekRule, @Nullable DayOfWeek dayOfWeek) {
        this.monthRule = monthRule;
        this.month = month;
        this.weekRule = weekRule;
        this.dayOfWeek = dayOfWeek;
    }

    @NotNull public MonthRule getMonthRule() { return monthRule; }
    @NotNull public Month getMonth() { return month; }
    @NotNull public WeekRule getWeekRule() { return weekRule; }
    @Nullable public DayOfWeek getDayOfWeek() { return dayOfWeek; }

    /** True when the date lies in the month, week and day of week this names. */
    public boolean matches(@NotNull SimpleDate date) {
        int m = date.getMonth().getNumber();
        // && binds tighter than ||, so each month rule is tested only against its own condition.
        // ANY passes all three tests.
        if (monthRule == MonthRule.SPECIFIC && date.getMonth() != month || monthRule == MonthRule.ODD && m % 2 == 0
                || monthRule == MonthRule.EVEN && m % 2 != 0)
            return false;
        // The month length comes from the date's own year. LAST in February covers days 23-29 in a
        // leap year and days 22-28 otherwise.
        return weekRule.matches(date.getDay(), YearMonth.of(date.getYear(), m).lengthOfMonth())
                && (dayOfWeek == null || dayOfWeek == date.getDayOfWeek());
    }

    @Override
    Object[] parts() {
        // The month is left out unless the rule is SPECIFIC, so values differing only in an unused
        // month give the same parts.
        return new Object[]{monthRule, monthRule == MonthRule.SPECIFIC ? month : null, weekRule, dayOfWeek};
    }
}
