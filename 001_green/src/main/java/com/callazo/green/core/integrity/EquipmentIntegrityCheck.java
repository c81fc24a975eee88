/*
 * Walks every equipment instance in one data session and checks each one from the equipment side.
 * Its definition must resolve. If it is attached to a device or a control device, that device must
 * be found and must hold a child whose TARGET is the equipment's full path, the reverse of
 * DeviceIntegrityCheck's attachment test, which starts from the devices. Each problem is reported
 * with verbose set and makes the result false while the scan goes on to the next instance; only a
 * database error outside the per-instance handling stops it.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;
import java.util.List;

public class EquipmentIntegrityCheck implements IntegrityCheck
{
	public boolean doCheck( IntegrityProgressReporter reporter )
	{
		boolean success = true;
		CoreDataSession session = null;
		try
		{
                        session = CoreDataSession.open();
			List instances = CoreEquipmentNode.getAllEquipmentInstances(session);
			Iterator iter = instances.iterator();
			while(iter.hasNext())
			{
				CoreEquipmentNode eqInstance = ( CoreEquipmentNode ) iter.next();
				try
				{
					// The value is not used; the lookup only proves the definition exists, and if
					// it does not, the device tests below are skipped for this instance.
					eqInstance.getCoreNodeAttribute(CoreNode.DEFINITION);
                    if(eqInstance.isAttachedToDevice())
                    {
                        // Each lookup has its own catch, so a missing device or missing back link
                        // is not reported as a missing definition by the outer handler.
                        try
                        {
                            CoreHWDevice device = (CoreHWDevice) eqInstance.findMyDevice();
                            // device has reference back to equipment?
                            try
                            {
                                // Looks for the device's child whose TARGET equals the equipment
                                // path; the result is unused, only its absence matters.
                                device.getChildByAttribute(CoreNode.TARGET, eqInstance.getFullPath());
                            }
                            catch(CoreNotFoundException ex)
                            {
                                reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                                     "Device "+device+" does not have a link back to equipment "+eqInstance, true);
                                success = false;
                            }
                        }
                        catch(CoreNotFoundException ex)
                        {
                             reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Equipment "+eqInstance+" does not have valid device reference", true);
                             success = false;
                        }
                    }

                    // Tested independently of the device attachment, so one instance can yield
                    // errors for both.
                    if(eqInstance.isAttachedToControlDevice())
                    {
                        try
                        {
                            CoreHWDevice controlDevice = (CoreHWDevice) eqInstance.findMyControlDevice();
                            // device has reference back to equipment?
                            try
                            {
                                controlDevice.getChildByAttribute(CoreNode.TARGET, eqInstance.getFullPath());
                            }
                            catch(CoreNotFoundException ex)
                            {
                                reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                                     "Device "+controlDevice+" does not have a link back to equipment "+eqInstance, true);
                                success = false;
                            }
                        }
                        catch(CoreNotFoundException ex)
                        {
                             reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Equipment "+eqInstance+" does not have valid control device reference", true);
                             success = false;
                        }
                    }

                }
				catch(CoreNotFoundException ex)
				{
					// A missing definition is filed under CONTROL_PROGRAM_ERROR, not
					// DATABASE_INTEGRITY_ERROR.
					reporter.reportError(ErrorNumber.CONTROL_PROGRAM_ERROR,
						eqInstance + " does not have a definition", true);
					success = false;
				}
			}
		}
		catch(CoreDatabaseException ex)
		{
			reporter.reportError(ErrorNumber.UNKNOWN, "Unexpected error: " + ex, true);
			success = false;
		}
		finally
		{
            if(session != null)
               session.close();
		}

		return success;
	}

	public String toString()
	{
		return "Equipment Instance Check" ;
	}
}
