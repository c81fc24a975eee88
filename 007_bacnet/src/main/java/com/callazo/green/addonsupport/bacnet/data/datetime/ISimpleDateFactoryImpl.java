package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Makes SimpleDates backed by java.time, which checks the day against the month.
 */
class ISimpleDateFactoryImpl implements ISimpleDateFactory {
    @NotNull
    @Override
    public SimpleDate create(int year, @NotNull Month month, int day) {
        // LocalDate.of throws DateTimeException for a day the month lacks, such as day 30 of
        // February.
        final LocalDate date = LocalDate.of(year, month.getNumber(), day);
        return new SimpleDate() {
            @Override public int getYear() { return date.getYear(); }
            @NotNull @Override public Month getMonth() { return Month.values()[date.getMonthValue() - 1]; }
            @Override public int getDay() { return date.getDayOfMonth(); }
            // java.time numbers Monday 1 to Sunday 7, the same order as this DayOfWeek enum.
            @NotNull @Override public DayOfWeek getDayOfWeek() { return DayOfWeek.values()[date.getDayOfWeek().getValue() - 1]; }
            @Override public boolean equals(Object o) {
                return o instanceof SimpleDate && ((SimpleDate) o).getYear() == getYear()
                        && ((SimpleDate) o).getMonth() == getMonth() && ((SimpleDate) o).getDay() == getDay();
            }
            @Override public int hashCode() { return date.hashCode(); }
            @Override public String toString() { return date.toString(); }
        };
    }
}
