/*
 * Package-private contract that builds a non-null TimeRule. It pairs each of hour, minute, second
 * and hundredth with its own non-null AnyRule.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

interface ITimeRuleFactory {
    @NotNull
    TimeRule create(@NotNull AnyRule hourRule, int hour,
                    @NotNull AnyRule minuteRule, int minute,
                    @NotNull AnyRule secondRule, int second,
                    @NotNull AnyRule intRule, int hundredth);
}
