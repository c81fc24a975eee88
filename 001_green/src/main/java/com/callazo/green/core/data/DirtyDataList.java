/*
 * Collects at most one DirtyData per dbid. A map gives fast lookup and a list keeps the order of
 * each node's first change. addChangedData makes the entry on first sight and then records the
 * attribute.
 */
package com.callazo.green.core.data;

import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is part of the {@link DirtyData} implementation.
 *
 */
public class DirtyDataList
{
    /**
     * Keyed by the primitive dbid and hashed with CoreDbid.hashStrategy.
     */
    private final TLongObjectHashMap map = new TLongObjectHashMap(CoreDbid.hashStrategy);
    private List<DirtyData> list = new ArrayList<DirtyData>();

    public void clear()
    {
        map.clear();
        list.clear();
    }

    public List<DirtyData> getList()
    {
        return Collections.unmodifiableList(list);
    }

    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    public void addChangedData(Long dbidObj, boolean isDeltaChild, boolean isDeltaMaster, boolean isBlobMaster, NodeAttribute na)
    {
        DirtyData dirt = (DirtyData)map.get(dbidObj);
        // Only the first call for a dbid sets its delta and blob flags, and later calls add only
        // their attribute.
        if (dirt == null)
        {
            dirt = new DirtyData(dbidObj, isDeltaChild, isDeltaMaster, isBlobMaster);
            map.put(dbidObj, dirt);
            list.add(dirt);
        }

        dirt.addAttrChanged(na);
    }
}
