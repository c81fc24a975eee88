package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

/**
 * Makes SimpleTimes, refusing fields outside a day.
 */
class ISimpleTimeFactoryImpl implements ISimpleTimeFactory {
    @NotNull
    @Override
    public SimpleTime create(final int hour, final int minute, final int second, final int hundredth) {
        // Second 60 is refused along with every other field outside a day.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59 || hundredth < 0 || hundredth > 99)
            throw new IllegalArgumentException("Not a time of day: " + hour + ":" + minute + ":" + second + "." + hundredth);
        return new SimpleTime() {
            @Override public int getHour() { return hour; }
            @Override public int getMinute() { return minute; }
            @Override public int getSecond() { return second; }
            @Override public int getHundredth() { return hundredth; }
            @Override public boolean equals(Object o) {
                return o instanceof SimpleTime && ((SimpleTime) o).getHour() == hour && ((SimpleTime) o).getMinute() == minute
                        && ((SimpleTime) o).getSecond() == second && ((SimpleTime) o).getHundredth() == hundredth;
            }
            // Counts hundredths since midnight, so each time gets its own hash. 01:02:03.04 gives
            // ((1*60+2)*60+3)*100+4 = 372304, and the largest value is 8639999.
            @Override public int hashCode() { return ((hour * 60 + minute) * 60 + second) * 100 + hundredth; }
            @Override public String toString() { return String.format("%02d:%02d:%02d.%02d", hour, minute, second, hundredth); }
        };
    }
}
