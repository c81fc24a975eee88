package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.modulesupport.inject.CJInjector;

import org.jetbrains.annotations.NotNull;

/**
 * A time of day to the hundredth of a second, with no wildcards.
 */
public abstract class SimpleTime {
    /**
     * The holder defers the injector lookup to the first create call.
     */
    private interface FACTORY {
        ISimpleTimeFactory IMPL = (ISimpleTimeFactory) CJInjector.create("ISimpleTimeFactoryImpl");
    }

    @NotNull
    public static SimpleTime create(int hour, int minute, int second, int hundredth) {
        return FACTORY.IMPL.create(hour, minute, second, hundredth);
    }

    public abstract int getHour();

    public abstract int getMinute();

    public abstract int getSecond();

    public abstract int getHundredth();
}
