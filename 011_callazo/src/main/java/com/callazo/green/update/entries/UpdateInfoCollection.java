/*
 * Holds the applied-update records from UpdateManager.getUpdateInfo, queried in full or filtered
 * by UpdateType.
 */
package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;

import java.util.List;

public interface UpdateInfoCollection {
    public List<UpdateInfo> getAllUpdateInfo();

    public List<UpdateInfo> getUpdateInfoOfType(UpdateType type);

    public List<UpdateInfo> getSortedUpdateInfoOfType(UpdateType updatetype);
}
