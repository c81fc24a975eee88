/*
 * Package-private contract that builds a non-null DateRule from year, month and day rules with
 * their values. dayOfWeek alone may be null.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface IDateRuleFactory {
    @NotNull
    DateRule create(@NotNull YearRule yearRule, int year,
                    @NotNull MonthRule monthRule, @NotNull Month month,
                    @NotNull DayRule dayRule, int day, @Nullable DayOfWeek dayOfWeek);
}
