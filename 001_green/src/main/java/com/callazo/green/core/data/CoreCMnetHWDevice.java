/*
 * CMnet hardware device. It reports its device type from the CMnet device object type and records
 * a new device number in the driver's parameters. It marks itself for download only when its
 * access type is an exec access, and it bars program number 15.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.cmnet.protocol.CMnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;

public class CoreCMnetHWDevice extends CoreHWDevice
{
    private static final CJTrace trace = new CJTrace(CoreCMnetHWDevice.class);

    public CoreCMnetHWDevice(final CoreDataSession session, final DbNodeData data)
    {
        super(session, data);
    }

    public String getDeviceType(boolean forDisplay)
    {
        // The display form is the CMnet type name; otherwise the type number is formatted as text.
        return forDisplay
                ? CMnet.objectTypeIntToString(CMnet.OBJTYPE_DEVICE)
                : CJIO.numToString(CMnet.OBJTYPE_DEVICE);
    }

    /**
     * Writes the new number into sysp/inst and sets sysp/dnum to "false", with dnum written first.
     * Any lookup or write failure is silently ignored, so a failed inst write can leave dnum
     * already changed.
     */
    void recordDeviceNumberChange(final int val)
    {
        // Set devnum to false
        try
        {
            final CoreNode inst = evalToNode("driver/legacy_fb/parameters/sysp/inst");
            final CoreNode dnum = evalToNode("driver/legacy_fb/parameters/sysp/dnum");
            dnum.setValueString("false");
            inst.setValueString(CJIO.numToString(val));
        }
        catch(CJException ex)
        {
            //ignore
        }
    }

    public void markForDownload(final boolean memory, final boolean parameters, final boolean schedules,
                                final boolean bbmd, final boolean upload, final boolean version)
    {
        // Devices marked for delete are never queued.
        if(getMarkedForDelete())
            return;
        try
        {
            // A device with no access type reads as "none", which is then passed to
            // CommUtility.isExecAccess; devices that fail that check are silently not marked.
            final String accessType = getAttribute(CoreNode.ACCESS_TYPE, "none");
            if(CommUtility.isExecAccess(accessType))
            {
                if(trace.detail)
                    trace.info("Marking for download: " + getFullPath());
                DownloadServiceUtility.markForDownload(this, true, memory, parameters, schedules, bbmd, upload, version);
            }
        }
        catch(DownloadIllegalOperationException ex)
        {
            // Failures are traced and logged to the session error log as a device operation
            // failure, never thrown.
            final String msg = "Cannot mark device \"" + getFullPath() + "\" for download: ";
            if(trace.general)
                trace.error(msg, ex);
            getSession().logError(ErrorNumber.DEVICE_OPERATION_FAILED, msg + ex);
        }
    }

    protected boolean canUseProgramNumber(int value)
    {
        // Program number 15 is refused; every other value is allowed.
        if (value == 15)
            return false;
        else
            return true;
    }
}
