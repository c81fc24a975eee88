/*
 * Scans every hardware device in one data session and checks three rules. Device numbers must be
 * unique among undiscovered devices outside one category. No equipment may be the target of
 * attachment links from two devices, and the same holds for control-attachment links; each kind
 * has its own map, so one equipment may have one device and one control device. For every linked
 * equipment it also checks that the equipment can resolve its own device or control device.
 * Problems go to a DeviceIntegrityCheckReporter, and the IntegrityCheck entry point wraps a plain
 * IntegrityProgressReporter in an inner adapter that turns each callback into an error message.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLinkNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceIntegrityCheck implements IntegrityCheck
{
    /**
     * Adapter from the callback interface to IntegrityProgressReporter: every callback becomes one
     * reportError call, and unknownError uses ErrorNumber.UNKNOWN while the others use
     * DATABASE_INTEGRITY_ERROR.
     */
    private class PseudoMergeProgressReporter implements DeviceIntegrityCheckReporter
    {
        /**
         * Receives every report; set by the public constructor.
         */
        public IntegrityProgressReporter reporter = null;

        private PseudoMergeProgressReporter()
        {
        }

        public PseudoMergeProgressReporter( IntegrityProgressReporter reporter )
        {
            this.reporter = reporter;
        }

        /*---------------------------------------------------------------*
         * Interface DeviceIntegrityCheckReporter Implementation         *
         *---------------------------------------------------------------*/

        public void duplicateDeviceInstanceFound( int instance, CoreNode device1, CoreNode device2)
        {
            // Passes false for the verbose flag, unlike every other callback here, which passes
            // true.
            reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Device instance number " + instance +
                                 " has been assigned to multiple devices: " + device1.toString() +" and " + device2.toString(), false);
        }
        public void duplicateInstanceAttachments( CoreNode equipment, CoreNode device1, CoreNode device2 )
        {
            reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Equipment "+equipment+" is attached to multiple devices: "+device1+" and "+device2, true);
        }

        public void invalidDeviceReference( CoreNode equipment )
        {
            reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Equipment "+equipment+" does not have valid device reference", true);
        }

        public void invalidEquipmentAssignment( CoreNode linkNode )
        {
            reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                 "Attachment link "+linkNode+" does not have a valid target equipment",true);
        }


        public void unknownError(String errorText)
        {
            reporter.reportError(ErrorNumber.UNKNOWN,
                                 "Unexpected error: "+ errorText, true);
        }

         /*------------------------------------------------*
         * end of inner class                             *
         *------------------------------------------------*/
    }


    /**
     * Callbacks for each kind of problem the device check finds, letting a caller collect the
     * findings in its own form instead of as IntegrityProgressReporter messages.
     */
    public static interface DeviceIntegrityCheckReporter
    {
        public void duplicateDeviceInstanceFound(int instance, CoreNode devReference1, CoreNode devReference2);
        public void invalidDeviceReference(CoreNode equipment);
        public void invalidEquipmentAssignment(CoreNode attachmentLink);
        public void duplicateInstanceAttachments(CoreNode eqReference, CoreNode devReference1, CoreNode devReference2);
        public void unknownError(String errorText);

    }

	/**
	 * Adapts the reporter and runs the same check, so both entry points give the same result.
	 */
	public boolean doCheck( IntegrityProgressReporter reporter )
    {
        PseudoMergeProgressReporter pseudoReporter = new PseudoMergeProgressReporter(reporter);
        return doCheck(pseudoReporter);
    }

    public boolean doCheck( DeviceIntegrityCheckReporter reporter )
    {
        boolean success = true;
        CoreDataSession session = null;
        // Equipment-to-device maps, one per link kind, kept across all devices so that a second
        // claim on the same equipment from any later device is caught.
        Map eqInDevice = new HashMap();
        Map eqInCtrlDevice = new HashMap();
        // Device number to the first device seen with it.
        Map deviceNums = new HashMap();

         try
        {
            session = CoreDataSession.open();
            // Devices are visited in the order getAllDevices returns them, and that order decides
            // which device is kept as the reference for a duplicate.
            List instances = CoreHWDevice.getAllDevices(session);
            Iterator iter = instances.iterator();
            while(iter.hasNext())
            {
                CoreHWDevice deviceInstance = (CoreHWDevice) iter.next();
                // Discovered devices are left out of every test, including the attachment tests.
                if(deviceInstance.isDiscovered())
                    continue;

                // Devices in this category are still checked for attachments but not for a unique
                // device number.
                if( !deviceInstance.isInCategory(134217728))
                {
                    Integer deviceNum = new Integer(deviceInstance.getDeviceNumber());
                    // The first device with a number stays as the reference, so devices A, B and C
                    // all numbered 5 give two reports, (5, A, B) and (5, A, C).
                    if(deviceNums.containsKey(deviceNum))
                    {
                        CoreNode reference = (CoreNode) deviceNums.get(deviceNum);
                        reporter.duplicateDeviceInstanceFound(deviceNum.intValue(), reference, deviceInstance);
                    }
                    else
                        deviceNums.put(deviceNum, deviceInstance);
                }

                // test attachments
                java.util.List links = deviceInstance.getChildrenByType( (short) 2);
                // The check is called before the && so it runs for every device even after an
                // earlier failure; with success first, short-circuiting would skip all later
                // devices.
                success = assertEqAttachedToOneDevice(links, eqInDevice, deviceInstance, reporter) && success;

                // test control attachments
                links = deviceInstance.getChildrenByType( (short) 71);
                success = assertEqAttachedToOneDevice(links, eqInCtrlDevice, deviceInstance, reporter) && success;
            }
        }
        catch(CoreDatabaseException ex)
        {
            // A database error anywhere ends the whole scan; the session is still closed in
            // finally.
            reporter.unknownError(ex.toString());
            success = false;
        }
        finally
        {
            if(session != null)
               session.close();
        }

        return success;
    }
    /**
     * Records each link target in equipmentFound, reporting equipment already claimed by an
     * earlier device, and confirms the equipment can find its own device (or control device).
     */
    private boolean assertEqAttachedToOneDevice(java.util.List links, Map equipmentFound, CoreHWDevice deviceInstance, DeviceIntegrityCheckReporter reporter )
    {
        boolean success = true;
        CoreEquipmentNode eqInstance;
        Iterator devIter = links.iterator();

        while(devIter.hasNext())
        {
            CoreLinkNode link = (CoreLinkNode) devIter.next();
            try
            {
                // A database error here, or a target that is not equipment-type or is
                // absent, is reported as an invalid attachment link.
                Object target = link.getCoreNodeAttribute(CoreNode.TARGET);
                if(!(target instanceof CoreEquipmentNode))
                {
                    reporter.invalidEquipmentAssignment(link);
                    success = false;
                    continue;
                }
                eqInstance = (CoreEquipmentNode) target;
                // On a repeat, the current device is passed as the second argument and the device
                // already holding this equipment as the third.
                if(equipmentFound.containsKey(eqInstance))
                {
                    CoreHWDevice badDevice = (CoreHWDevice) equipmentFound.get(eqInstance);
                    reporter.duplicateInstanceAttachments(eqInstance, deviceInstance, badDevice);
                    success = false;
                }
                else
                    equipmentFound.put(eqInstance, deviceInstance);
                // The device lookup is tested even for a duplicate attachment, so one equipment
                // can produce both reports.
                try
                {
                    // The result is unused; the call only tests that the device reference
                    // resolves, the control device's for a control link.
                    CoreHWDevice device = (CoreHWDevice) (link.getNodeType() == 71 ? eqInstance.findMyControlDevice() : eqInstance.findMyDevice());
                }
                catch(CoreNotFoundException ex)
                {
                    reporter.invalidDeviceReference(eqInstance);
                    success = false;
                }
            }
            catch(CoreDatabaseException ex)
            {
                reporter.invalidEquipmentAssignment(link);
                success = false;
            }
        }
        return success;
    }

    public String toString()
    {
        return "Device Instance Check" ;
    }

}
