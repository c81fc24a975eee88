/*
 * Shared helpers for CMnet: a clamped logic page timeout, conversion of CMnet date, time and
 * seconds values to a Date, and a lazily computed computer name. The timeout comes from the tuning
 * property cmnet.logicpage.timeout, with a default of 20. The computer name is worked out once and
 * kept in a static field for later calls.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.TuningProperty;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class CMnetUtility
{
    private static final CJTrace trace = new CJTrace(CMnetUtility.class);
    private static TuningProperty cmnetLogicTimeout = TuningProperty.createTimeout("cmnet.logicpage.timeout", 20);

    private static String savedComputerName = null;

    /**
     * Clamps the tuned value into 1..255, so 0 becomes 1 and 300 becomes 255.
     */
    public static int getLogicPageTimeout()
    {
        int logicTimeout = cmnetLogicTimeout.getValue();
        if(logicTimeout < 1)
            logicTimeout = 1;
        else if (logicTimeout > 255)
            logicTimeout = 255;
        return logicTimeout;
    }

    /**
     * fromJulian sets the timestamp from the date and time words, and seconds is then added to its
     * seconds field before the Date is built; CMnetTrendData passes its header seconds of 0..63
     * here.
     */
    public static Date createDate(int date, int time, int seconds)
    {
        CJTimeStamp ts = new CJTimeStamp();
        ts.fromJulian(date, time);
        ts.getTimeContent().second+=seconds;
        return ts.getDate();
    }

    /*
        Uses the 'computername' property if set, otherwise the local host
        name. The result is lower-cased, cut to 13 characters if longer than
        14, and every '-' is converted to '_'. A CMnetException is thrown
        if the local host name cannot be determined.
    */
    public static String getComputerName() throws CMnetException
    {
        if(savedComputerName != null)
            return savedComputerName; // cached after the first lookup

        // An empty property value counts as unset and falls through to the host lookup.
        String computerName = CJProduct.getProperty("computername", "");

        if (computerName.length() != 0)
        {
            if (trace.on)
                trace.info("Note: Computer name was set using the 'computername' property field and is currently " + computerName);
        }
        else
        {
            // fall back to the host name of this computer
            try
            {
                computerName = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                String msg =
                        "Computer name could not be determined from current network settings.  Edit property to contain 'computername=xxx', where xxx is a unique name that does not contain a '-' and is less than 14 characters.";
                if (trace.on)
                    trace.error(msg, e);
                CJProduct.logFault(msg, e);
                // Nothing is cached on this path, so the next call tries the lookup again.
                throw new CMnetException(msg + e.getMessage(), CMnetException.COMPUTERNAME_INVALID);
            }
        }

        // Lower-casing happens before the checks: for example, Build-Server-01 becomes
        // build-server-01 (15 characters), is cut to build-server- and ends as build_server_.
        computerName = computerName.toLowerCase();
        if (computerName.length() > 14)
        {
            String msg = "Computer name <" + computerName + "> is longer than 14 characters.  Please change the computer name to a valid name or add the property 'computername=xxx' to the system.properties file, where xxx is a valid CMnet source name.  A valid CMnet source name must be unique, be less than 14 characters and does not contain a '-'.";
            if (trace.on)
                trace.error(msg);

            // keep only the first 13 characters of the name
            computerName = computerName.substring(0, 13);
        }

        if (computerName.indexOf("-") != -1)
        {
            String msg = "Computer name <" + computerName + "> contains a '-'.  Change the computer name of this computer to a valid name  or add the property 'computername=xxx' to the system.properties file, where xxx is a valid CMnet source name.  A valid CMnet source name must be unique, be less than 14 characters and does not contain a '-'.";
            if (trace.on)
                trace.error(msg);
            // convert all '-' to '_'
            computerName = computerName.replaceAll("-", "_");
        }

        // Later calls return this cached value without rereading the property or the host name.
        savedComputerName = computerName;
        if (trace.on)
            trace.info("Computer Name found is " + computerName);

        return computerName;
    }

}
