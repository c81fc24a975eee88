package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.modulesupport.inject.CJInjector;

import org.jetbrains.annotations.NotNull;

/**
 * A whole calendar date (year, month, day) with no wildcards.
 */
public abstract class SimpleDate {
    /**
     * The holder defers the injector lookup to the first create call.
     */
    private interface FACTORY {
        ISimpleDateFactory IMPL = (ISimpleDateFactory) CJInjector.create("ISimpleDateFactoryImpl");
    }

    @NotNull
    public static SimpleDate create(int year, @NotNull Month month, int day) {
        return FACTORY.IMPL.create(year, month, day);
    }

    public abstract int getYear();

    @NotNull
    public abstract Month getMonth();

    public abstract int getDay();

    @NotNull
    public abstract DayOfWeek getDayOfWeek();
}
