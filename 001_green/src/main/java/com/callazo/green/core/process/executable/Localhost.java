/*
 * Implements the localhost command, which prints how the Java runtime resolves the local host name
 * and address. If a host name is given as an argument, it also prints every address for that name.
 * Both lookups go through InetAddress, so the output follows the platform's name resolution.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Localhost extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description =
            "Displays information about localhost.";
        info.usage =
            "localhost                 returns the java interpretation of localhost\r\n" +
            "localhost <hostname>      returns the java interpretation of <hostname>";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            // An empty default means no argument was given; the local host is printed first in
            // every case, and the extra lookup runs only when a name was supplied.
            String name = nextStringArg("");

            InetAddress localHostAddress = InetAddress.getLocalHost();

            stdout.println("Local Host is " + localHostAddress);
            stdout.println("getHostAddress = " + localHostAddress.getHostAddress());

            if (!name.equals(""))
            {
                // getAllByName also throws UnknownHostException for a name it cannot resolve, and
                // that lands in the catch below with the same message.
                InetAddress[] all = InetAddress.getAllByName(name);
                for(int i = 0; i < all.length; i++)
                {
                    stdout.println(name + ": local address( " + i + ") " + all[i].getHostAddress());
                }    
            }    
        }
        catch (UnknownHostException e)
        {
            stdout.println("No local host on this computer. " + e);
        }

        return CoreProcess.EXEC_OK;
    }
}
