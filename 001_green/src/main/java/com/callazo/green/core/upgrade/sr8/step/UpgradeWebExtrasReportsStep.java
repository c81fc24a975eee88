/*
 * Upgrade step that deletes the airflowconfig and schedules directories under the report install
 * directory, skipping any that does not exist.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.upgrade.Step;

import java.io.File;

/**
 * Deletes the old installed airflowconfig and schedules web content.
 */
public class UpgradeWebExtrasReportsStep implements Step
{
    /**
     * Directory names are joined to the install directory with the platform separator.
     */
    public static final String AIRFLOWCONFIG = "airflowconfig";
    public static final String SCHEDULES = "schedules";

    public void execute()
    {
        File airFlowFile =  new File(CoreReportNode.getInstallDir() + File.separator + AIRFLOWCONFIG);
        if (airFlowFile.exists())
        {
            // The exists check means a missing directory is skipped rather than passed to
            // FileHelper.
            FileHelper.deleteDirectory(airFlowFile);
        }

        File scheduleFile =  new File(CoreReportNode.getInstallDir() + File.separator + SCHEDULES);
        if (scheduleFile.exists())
        {
            FileHelper.deleteDirectory(scheduleFile);
        }
    }
}
