package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Contains utility methods for determining information about the A-Open environment.
 */
public class AOpenHelper {
    /**
     * The serial port node only shows up once a USB serial adapter is attached, so
     * canFindUSBDevice reads the device list only when this path exists.
     */
    private static final String PATH_TO_SYS_SERIAL_PORT = "/sys/bus/usb-serial/devices/ttyUSB0";

    private static final String PATH_TO_SYS_USB_DEVICES = "/proc/bus/usb/devices";

    private static final File MOUNTED_USB_DRIVE = new File("/mnt/usb");

    private static final File MOUNTABLE_USB_LOCATION = new File("/mnt/data/mnt/usb");

    /**
     * Stays false until setIsIVuBroadcastAddressLoopback is called, which means both router
     * discovery checks lean toward allowing discovery until the value is known.
     */
    private static boolean isIVuBroadcastAddressLoopback = false; // just assume false until known better

    /**
     * Get the ip address from the init.info file
     * @return the IP address
     */
    public static String getAOpenFirmwareAddress() {
        if (!CJProduct.isAOpen()) {
            return null;
        }

        // Both paths can be overridden through product properties; the defaults apply when no
        // property is set.
        String initInfoPath = CJProduct.getProperty("init.info.path", "/etc/cvu/init.info");
        String tmpInitInfoPath = CJProduct.getProperty("tmp.init.info.path", null);
        File initInfo = new File(initInfoPath);
        File tmpInitInfo = tmpInitInfoPath == null ? null : new File(tmpInitInfoPath);
        // A file at the temporary path, when one is configured, takes precedence over the one at
        // the configured path.
        if (tmpInitInfo != null && tmpInitInfo.exists()) {
            // use temp file if it exists in preference to 'real' file
            initInfo = tmpInitInfo;
        }


        Properties props = new Properties();
        InputStream is = null;
        // Any failure, whether a missing file, an unreadable file or a malformed properties file,
        // gives null, the same as a file that has no gatewayAddr key.
        try {
            is = new BufferedInputStream(new FileInputStream(initInfo));
            props.load(is);
            return props.getProperty("gatewayAddr");

        } catch (Exception e) {
            return null;
        }
        finally {
            FileHelper.closeQuiet(is);
        }
    }

    /**
     * Checks to determine if the A-Open device is configured to use the local loopback address.
     * @return true if the device is configured to use the loopback address.
     */
    public static boolean isFirmwareUsingLoopbackAddress() {
        // Null (not an A-Open device, or no address found) counts as not using loopback.
        String firmwareAddress = getAOpenFirmwareAddress();
        try {
            if (firmwareAddress == null) return false;
            // A host name is resolved here, so this call can block on DNS; an address that cannot
            // be resolved is logged and treated as not loopback.
            final InetAddress address = InetAddress.getByName(firmwareAddress);
            if (address == null) return false;
            else
                return address.isLoopbackAddress();
        } catch (UnknownHostException e) {
            CJProduct.logFault("Cannot get InetAddress for " + firmwareAddress, e);
            return false;
        }
    }

    /**
     * Determines if a MSTP cable is currently pluged into an A-Open device. If not
     * return false.
     * @return true if a MSTP cable is plugged in otherwise false
     */
    public static boolean isMSTPCablePluggedIn() {
        try {
            // The MSTP cable is recognised by the ftdi_sio driver name showing up in the USB
            // device list.
            return canFindUSBDevice("ftdi_sio");
        } catch (Exception e) {
            CJProduct.logFault("Unable to detect if MSTP Cable is plugged in", e);
            return false;
        }
    }

    /**
     * Determines if a CCN cable is currently pluged into an A-Open device. If not
     * return false.
     * @return true if a CCN cable is plugged in otherwise false
     */
    public static boolean isCCNCablePluggedIn() {
        try {
            // The CCN cable is recognised by the cp210x driver name showing up in the USB device
            // list.
            return canFindUSBDevice("cp210x");
        } catch (Exception e) {
            CJProduct.logFault("Unable to detect if CCN Cable is plugged in", e);
            return false;
        }
    }

    public static void setIsIVuBroadcastAddressLoopback(boolean value) {
        isIVuBroadcastAddressLoopback = value;
    }
    
    /*
     * We can discover external iVu routers as long as loopback is not being used
     */
    public static boolean canDiscoverExternalRouters() {
        return !isIVuBroadcastAddressLoopback;
    }

    /**
     * Determines if the system can discover internal Router devices.
     * These devices use the loopback, so it that is being used discovery
     * won't work.
     * @return true is can discover devices, false otherwise.
     */
    public static boolean canDiscoverInternalRouterDevices() {
        // When the broadcast address is loopback, discovery is always possible; otherwise it is
        // possible only if the firmware address is not loopback.
        if (isIVuBroadcastAddressLoopback) return true;
        if (!isFirmwareUsingLoopbackAddress()) return true;
        return false;
    }

    /**
     * Determines if the device is allowed to clear the admin password.
     * The password can only be cleared if the user provides a text file
     * allow_clear_password.txt on a USB stick.
     *   This file cannot be empty and must contain today's date formatted as follows: yyyy-mm-dd
     * @return true if currently allowed to reset password, false otherwise.
     */
    public static boolean isAllowedToClearPassword() {
        if (!CJProduct.isAOpen()) {
            return false;
        }

        FileReader freader = null;
        BufferedReader breader = null;
        try {
        	// The primary mount point is used unless it is missing or empty; in that case the
        	// alternate location is tried.
        	File location = MOUNTED_USB_DRIVE;
        	
        	// if we can't find the drive, try the alternate location
        	if (!location.exists() || (location.exists() && location.list().length == 0))
        		location = MOUNTABLE_USB_LOCATION;

        	// If the alternate location is also missing or empty, a mount command runs and this
        	// thread blocks until it ends, then the alternate location is read whatever the
        	// result.
        	if(!location.exists() || (location.exists() && location.list().length == 0))
        	{
        		// just in case, try to mount it
                Process proc = Runtime.getRuntime().exec("/mgt_tool/server command -C /mgt_tool mtcommand.rb -u");
                proc.waitFor();
        	}
                         
            File okToClearPwFile = new File(location, "allow_clear_password.txt");
            freader = new FileReader(okToClearPwFile);
            breader = new BufferedReader(freader);
            // Only the first line is read. An empty file gives null and falls through to return
            // false.
            String str = breader.readLine();

            if (str != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Calendar today = Calendar.getInstance();
                // Parsing is lenient, so values such as 2020-13-45 roll over to a real date;
                // re-formatting both sides lets the comparison use the normalised calendar day in
                // the default time zone.
                Date date = format.parse(str.trim());
                String reformatedDate = format.format(date);
                String reformatedToday = format.format(today.getTime());
                return reformatedToday.equals(reformatedDate);
            }
        }
        catch (Exception e) {
            return false;
        }
        finally {
            try {
                if (breader != null) breader.close();
                if (freader != null) freader.close();
            }
            catch (IOException e) {
                // do nothing
            }
        }

        return false;
    }

    /**
     * Determines if a particular USB device can be found on the system.
     * @param driverName the driver name used by the USB device
     * @return true if the device can be found, false otherwise.
     * @throws Exception if unable to determine (i.e. exception occurs).
     */
    private static boolean canFindUSBDevice(String driverName) throws Exception {
        if (!CJProduct.isAOpen()) {
            return false;
        }

        File file = new File(PATH_TO_SYS_SERIAL_PORT);
        if (file.exists()) {
            File usbDevices = new File(PATH_TO_SYS_USB_DEVICES);
            FileReader freader = null;
            BufferedReader breader = null;
            try {
                freader = new FileReader(usbDevices);
                breader = new BufferedReader(freader);
                String line = breader.readLine();
                while (line != null) {
                    // This is a plain substring match on any line of the device list, not a match
                    // on a parsed driver field.
                    if (line.indexOf(driverName) != -1)
                        return true;
                    line = breader.readLine();
                }
            }
            finally {
                if (breader != null) breader.close();
                if (freader != null) freader.close();
            }
        }

        return false;
    }
}
