/*
 * Contract for schedules that mark which days they cover, one day index at a time.
 */
package com.callazo.green.core.data;

public interface DailySchedule 
{
    boolean isDayRepresented(int day); 

    void setDayRepresented(int day, boolean dayRep); 
}
