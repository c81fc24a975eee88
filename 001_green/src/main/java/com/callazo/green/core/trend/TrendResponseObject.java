/*
 * Holds one page of trend results with flags marking whether the first or last record is a bookend
 * and whether field communication failed.
 */
package com.callazo.green.core.trend;

import java.util.List;

public class TrendResponseObject
{

    /**
     * Stays null until setResultList is called; the getter returns this same list reference.
     */
    private List resultList;
    /**
     * Only setLastBookend and resetLastBookend change this flag; the first-record flag has a
     * setter but no reset, so once set it stays true.
     */
    private boolean isLastRecordBookend = false;
    private boolean isFirstRecordBookend = false;
    private boolean fieldCommuncationFailed = false;

   public List getResultList()
   {
       return resultList;
   }

   public boolean isLastRecordBookend()
   {
       return isLastRecordBookend;
   }

   public boolean isFirstRecordBookend()
   {
       return isFirstRecordBookend;
   }

   public void setResultList(List list)
   {
       resultList = list;
   }

   public void setLastBookend()
   {
       isLastRecordBookend = true;
   }

   public void resetLastBookend()
   {
       isLastRecordBookend = false;
   }

   public void setFirstBookend()
   {
       isFirstRecordBookend = true;
   }

   public boolean getFieldCommunicationFailed()
   {
       return fieldCommuncationFailed;
   }

   public void setFieldCommunicationFailed(boolean flag)
   {
       fieldCommuncationFailed = flag;
   }



}
