/*
 * Contract for schedules bounded by a start date and an end date; the getters may throw
 * CJDataValueException.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

public interface DatedSchedule 
{
    void setStartDate(CJDateContent startDate);
    void setEndDate(CJDateContent endDate); 

    CJDateContent getStartDate() throws CJDataValueException; 
    CJDateContent getEndDate() throws CJDataValueException; 
}
