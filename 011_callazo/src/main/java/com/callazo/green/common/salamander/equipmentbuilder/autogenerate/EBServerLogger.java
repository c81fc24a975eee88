/*
 * Writes server messages either to a date-stamped log file or to standard output. The constructor
 * tries once to create the file logger. logMessage then prints to the console when running under a
 * developer license or when that logger could not be created; otherwise it writes to the file.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;

import java.io.IOException;

public class EBServerLogger
{
    private static final String LOG_FILE_NAME = "equipmentbuilder_server";

    private FileLogger fileLogger;

    private boolean isDeveloper = CJProduct.isDeveloper();

    public EBServerLogger()
    {
        try
        {
            fileLogger = FileLogger.createDateStampLogger(LOG_FILE_NAME);
        }
        catch (IOException e)
        {
            // On failure fileLogger stays null, so later messages go to the console instead.
            CJProduct.logFault("Error creating " + LOG_FILE_NAME + ".log file.  " + e.getMessage(), e);
        }
    }

    /**
     * Synchronized so that messages from several threads are written one at a time.
     */
    public synchronized void logMessage(String message)
    {
        if(isDeveloper || fileLogger == null)
        {
            System.out.println(message);
        }
        else
        {
            try
            {
                fileLogger.println(message);
            }
            catch (IOException e)
            {
                CJProduct.logFault("Error writing to " + LOG_FILE_NAME + ".log file.  " + e.getMessage(), e);
            }
        }
    }
}
