package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Makes TimeRules that match as BACnet time patterns do.
 */
class ITimeRuleFactoryImpl implements ITimeRuleFactory {
    @NotNull
    @Override
    public TimeRule create(@NotNull final AnyRule hourRule, final int hour, @NotNull final AnyRule minuteRule, final int minute,
                           @NotNull final AnyRule secondRule, final int second, @NotNull final AnyRule intRule, final int hundredth) {
        return new TimeRule() {
            @NotNull @Override public AnyRule getHourRule() { return hourRule; }
            @Override public int getHour() { return hour; }
            @NotNull @Override public AnyRule getMinuteRule() { return minuteRule; }
            @Override public int getMinute() { return minute; }
            @NotNull @Override public AnyRule getSecondRule() { return secondRule; }
            @Override public int getSecond() { return second; }
            @NotNull @Override public AnyRule getHundredthRule() { return intRule; }
            @Override public int getHundredth() { return hundredth; }

            @Override
            public boolean matches(@NotNull SimpleTime time) {
                // A wildcard field matches every value, and all four fields must hold.
                return (hourRule == AnyRule.ANY || time.getHour() == hour)
                        && (minuteRule == AnyRule.ANY || time.getMinute() == minute)
                        && (secondRule == AnyRule.ANY || time.getSecond() == second)
                        && (intRule == AnyRule.ANY || time.getHundredth() == hundredth);
            }

            @Override public boolean equals(Object o) {
                if (!(o instanceof TimeRule)) return false;
                TimeRule r = (TimeRule) o;
                // The int of a wildcard field is ignored, so a decoded rule (which carries 0
                // there) equals one built with any placeholder.
                return r.getHourRule() == hourRule && r.getMinuteRule() == minuteRule && r.getSecondRule() == secondRule
                        && r.getHundredthRule() == intRule && (hourRule == AnyRule.ANY || r.getHour() == hour)
                        && (minuteRule == AnyRule.ANY || r.getMinute() == minute) && (secondRule == AnyRule.ANY || r.getSecond() == second)
                        && (intRule == AnyRule.ANY || r.getHundredth() == hundredth);
            }
            // Only the rules are hashed, in line with equals ignoring wildcard ints.
            @Override public int hashCode() { return Objects.hash(hourRule, minuteRule, secondRule, intRule); }
            @Override public String toString() {
                // Example: hour 12 with the other fields ANY prints "12:*:*.*".
                return (hourRule == AnyRule.ANY ? "*" : String.valueOf(hour)) + ":" + (minuteRule == AnyRule.ANY ? "*" : String.valueOf(minute))
                        + ":" + (secondRule == AnyRule.ANY ? "*" : String.valueOf(second)) + "." + (intRule == AnyRule.ANY ? "*" : String.valueOf(hundredth));
            }
        };
    }
}
