/*
 * Keeps applied-update records grouped by UpdateType in a HashMap, with one list per type. Lookups
 * and additions create an empty list for a type the first time it is used. The per-type getters
 * return the stored list itself, so a caller's changes, and the in-place sort, alter the
 * collection. getAllUpdateInfo copies every list into a new one, in HashMap iteration order, so
 * the result is not grouped in any fixed type order.
 */
package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;
import com.callazo.green.update.information.UpdateInfoFile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains all resources need to query a list of all updates that have been applied
 * sorted by UpdateType.
 *
 */
public class UpdateInfoCollectionImpl implements UpdateInfoCollection
{
    private Map<UpdateType , List<UpdateInfo> > updateTypeListMap = new HashMap<UpdateType , List<UpdateInfo> >();

    public List<UpdateInfo> getAllUpdateInfo()
    {
        final List<UpdateInfo> updateInfoList = new ArrayList<UpdateInfo>();

        for (List<UpdateInfo> value : updateTypeListMap.values())
        {
            // Null lists are skipped, although the methods here only ever store new ArrayLists.
            if( value != null)
            updateInfoList.addAll(value);
        }

        return updateInfoList;
    }


    public List<UpdateInfo> getUpdateInfoOfType(UpdateType type)
    {
        List<UpdateInfo> updateInfoList = updateTypeListMap.get(type);
        // Even a read of an unseen type adds an empty list to the map for that type.
        if (updateInfoList == null)
        {
            updateInfoList = new ArrayList<UpdateInfo>();
            updateTypeListMap.put(type, updateInfoList);
        }

        return updateInfoList;
    }


    public void addUpdateInfoOfType(UpdateType type, UpdateInfo updateInfo)
    {
        List<UpdateInfo> updateInfoList = null;
        if (updateTypeListMap.containsKey(type))
        {
            updateInfoList = updateTypeListMap.get(type);
        } else
        {
            updateInfoList = new ArrayList<UpdateInfo>();
            updateTypeListMap.put(type, updateInfoList);
        }
        updateInfoList.add(updateInfo);

    }


    /**
     * return the list of update info elements, sorted with earliest applied first
     *
     * @param type the update type to list
     * @return the sorted list of update info elements of that type
     */
    public List<UpdateInfo> getSortedUpdateInfoOfType(UpdateType type)
    {
        final List<UpdateInfo> updateInfoList = getUpdateInfoOfType(type);
        // Sorts the stored list in place, so later calls to getUpdateInfoOfType for this type see
        // the sorted order.
        Collections.sort(updateInfoList, new Comparator<UpdateInfo>()
        {
            public int compare(UpdateInfo o1, UpdateInfo o2)
            {
                int retValue = 0;
                try
                {
                    // If either applied date fails to parse, the stack trace is printed and
                    // retValue stays 0, so the pair is treated as equal.
                    final Date d1 = UpdateInfoFile.APPLIED_DATE_FORMAT.parse(o1.getDateApplied());
                    final Date d2 = UpdateInfoFile.APPLIED_DATE_FORMAT.parse(o2.getDateApplied());

                    // An entry applied earlier than the other gives -1 and sorts first. Equal
                    // dates fall back to the difference of the two hash codes.
                    if (d1.before(d2))
                        retValue = -1;
                    else if (d2.before(d1))
                        retValue = 1;
                    else
                        retValue = o2.hashCode() - o1.hashCode(); // arbitrary decision
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                return retValue;
            }
        });


        return updateInfoList;
    }
}
