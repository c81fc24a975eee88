/*
 * Reports whether window dimming can be used: os.name must contain Windows in given, lower or
 * upper case, and the Dimmer native library must load without throwing.
 */
package com.callazo.green.common.dimmer;

public class DimmerSupport
{
    private static String WINDOWS = "Windows";

    public static boolean isSupported()
    {
        String osName = System.getProperty("os.name");

        if ((osName.indexOf(DimmerSupport.WINDOWS) > -1) || (osName.indexOf(DimmerSupport.WINDOWS.toLowerCase()) > -1)
                || (osName.indexOf(DimmerSupport.WINDOWS.toUpperCase()) > -1))
        {
            try
            {
                System.loadLibrary(Dimmer.JNIDimmerDLL);
                return true;
            }
            catch (Throwable error)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

}
