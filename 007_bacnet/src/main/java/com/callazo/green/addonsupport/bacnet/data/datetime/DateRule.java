package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.modulesupport.inject.CJInjector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BACnet date pattern: each of year, month, day and day of week is given or a wildcard, and
 * month and day also take BACnet's odd/even and last-day forms.
 */
public abstract class DateRule {
    /**
     * The nested holder looks up the factory through the injector only when create is first
     * called, not when DateRule loads.
     */
    private interface FACTORY {
        IDateRuleFactory IMPL = (IDateRuleFactory) CJInjector.create("IDateRuleFactoryImpl");
    }

    /** The int after each rule counts only when that rule is SPECIFIC; a null dayOfWeek is any day. */
    @NotNull
    public static DateRule create(@NotNull YearRule yearRule, int year,
                                  @NotNull MonthRule monthRule, @NotNull Month month,
                                  @NotNull DayRule dayRule, int day, @Nullable DayOfWeek dayOfWeek) {
        return FACTORY.IMPL.create(yearRule, year, monthRule, month, dayRule, day, dayOfWeek);
    }

    @NotNull public abstract YearRule getYearRule();
    public abstract int getYear();
    @NotNull public abstract MonthRule getMonthRule();
    @NotNull public abstract Month getMonth();
    @NotNull public abstract DayRule getDayRule();
    public abstract int getDay();
    @Nullable public abstract DayOfWeek getDayOfWeek();

    /** True when the date fits every field of this rule. */
    public abstract boolean matches(@NotNull SimpleDate date);
}
