package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.modulesupport.inject.CJInjector;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet time pattern: each of hour, minute, second and hundredth is given or a wildcard.
 */
public abstract class TimeRule {
    /**
     * The holder defers the injector lookup to the first create call, not to when TimeRule loads.
     */
    private interface FACTORY {
        ITimeRuleFactory IMPL = (ITimeRuleFactory) CJInjector.create("ITimeRuleFactoryImpl");
    }

    @NotNull
    public static TimeRule create(@NotNull AnyRule hourRule, int hour,
                                  @NotNull AnyRule minuteRule, int minute,
                                  @NotNull AnyRule secondRule, int second,
                                  @NotNull AnyRule hundredthRule, int hundredth) {
        return FACTORY.IMPL.create(hourRule, hour, minuteRule, minute, secondRule, second, hundredthRule, hundredth);
    }

    @NotNull public abstract AnyRule getHourRule();
    public abstract int getHour();
    @NotNull public abstract AnyRule getMinuteRule();
    public abstract int getMinute();
    @NotNull public abstract AnyRule getSecondRule();
    public abstract int getSecond();
    @NotNull public abstract AnyRule getHundredthRule();
    public abstract int getHundredth();

    /** True when the time fits every field of this rule. */
    public abstract boolean matches(@NotNull SimpleTime time);
}
