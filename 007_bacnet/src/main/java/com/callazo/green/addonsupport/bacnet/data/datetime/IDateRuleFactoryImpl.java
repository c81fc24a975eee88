package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.time.YearMonth;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes DateRules that match as BACnet date patterns do.
 */
class IDateRuleFactoryImpl implements IDateRuleFactory {
    @NotNull
    @Override
    public DateRule create(@NotNull final YearRule yearRule, final int year, @NotNull final MonthRule monthRule, @NotNull final Month month,
                           @NotNull final DayRule dayRule, final int day, @Nullable final DayOfWeek dayOfWeek) {
        return new DateRule() {
            @NotNull @Override public YearRule getYearRule() { return yearRule; }
            @Override public int getYear() { return year; }
            @NotNull @Override public MonthRule getMonthRule() { return monthRule; }
            @NotNull @Override public Month getMonth() { return month; }
            @NotNull @Override public DayRule getDayRule() { return dayRule; }
            @Override public int getDay() { return day; }
            @Nullable @Override public DayOfWeek getDayOfWeek() { return dayOfWeek; }

            @Override
            public boolean matches(@NotNull SimpleDate date) {
                // Fields are checked year, month, day, then day of week, and the first mismatch
                // returns false.
                if (yearRule == YearRule.SPECIFIC && date.getYear() != year)
                    return false;
                int m = date.getMonth().getNumber();
                switch (monthRule) {
                    case SPECIFIC: if (date.getMonth() != month) return false; break;
                    case ODD: if (m % 2 == 0) return false; break;
                    case EVEN: if (m % 2 != 0) return false; break;
                    default: break;
                }
                int d = date.getDay();
                switch (dayRule) {
                    case SPECIFIC: if (d != day) return false; break;
                    // Uses the date's own year, so day 29 of February matches only in leap years.
                    case LAST: if (d != YearMonth.of(date.getYear(), m).lengthOfMonth()) return false; break;
                    case ODD: if (d % 2 == 0) return false; break;
                    case EVEN: if (d % 2 != 0) return false; break;
                    default: break;
                }
                return dayOfWeek == null || dayOfWeek == date.getDayOfWeek();
            }

            @Override public boolean equals(Object o) {
                if (!(o instanceof DateRule)) return false;
                DateRule r = (DateRule) o;
                // Ints under a wildcard rule are ignored. So a rule decoded with placeholder 0
                // equals one built with any other placeholder.
                return r.getYearRule() == yearRule && r.getMonthRule() == monthRule && r.getDayRule() == dayRule
                        && r.getDayOfWeek() == dayOfWeek && (yearRule == YearRule.ANY || r.getYear() == year)
                        && (monthRule != MonthRule.SPECIFIC || r.getMonth() == month) && (dayRule != DayRule.SPECIFIC || r.getDay() == day);
            }
            // Only the rules are hashed, which keeps hashes equal wherever equals ignores the
            // ints.
            @Override public int hashCode() { return Objects.hash(yearRule, monthRule, dayRule, dayOfWeek); }
            @Override public String toString() {
                // Example: year ANY, month SPECIFIC MARCH, day LAST and any weekday prints
                // "*-MARCH-LAST *".
                return (yearRule == YearRule.ANY ? "*" : String.valueOf(year)) + "-" + (monthRule == MonthRule.SPECIFIC ? month : monthRule)
                        + "-" + (dayRule == DayRule.SPECIFIC ? String.valueOf(day) : dayRule.toString()) + " " + (dayOfWeek == null ? "*" : dayOfWeek);
            }
        };
    }
}
