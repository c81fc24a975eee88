/*
 * Reports which devices in the current node's site can act as group cache, and which one is
 * configured. The site node's getMyCacheDevices map is walked, each key being the device node and
 * each value its RAM figure as a String. An empty map prints the site number instead. The site's
 * group cache association node is then read, and its value string names the configured device. A
 * CoreNotFoundException in these steps ends the output with a failure message, still returning
 * EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/* $categories: dev*/
/**
 * Command for finding the supported group cache devices in the current location's site.
 */
public class Findcachedevices extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    
    static
    {
        
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Finds all devices that can serve as group cache for this site.";
        info.usage = "findcachedevices          :Prints list of found cache devices in this site.\r\n";
    }

    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /** 
     * Main method for the command routine.
     */
    public int builtinMain()
    {
        try
        {
            // The result of findMySite is cast to CoreSiteNode because the cache queries below are
            // called on that type.
            final CoreSiteNode site = (CoreSiteNode)getCurrentNode().findMySite();
            Map    map = site.getMyCacheDevices();
            
            if (!map.isEmpty())
            {
                Set     set = map.entrySet();
                Iterator it = set.iterator();
                
                while(it.hasNext())
                {
                    Map.Entry me = (Map.Entry)it.next();
                    CoreNode   device    = (CoreNode)me.getKey();
                    String      ram       = (String)me.getValue();
                    
                    stdout.println("Supports cache: "+device.toString()+" RAM: "+ram);                    
                }
            }
            else
                stdout.println("Didn't find cache devices for site "+
                                site.getAttribute(CoreNodeConstants.SITE_NUMBER));
            
            CoreNode assoc = site.getGroupCacheAssocNode();
            
            // An empty value string is read as no device being assigned; any other value is
            // printed as the device name.
            if ( assoc.getValueString().equals(""))
                stdout.println("No group cache device is specified for this site.");
            else
            {
                stdout.println(assoc.getValueString()+" is group cache device for this site.");
            }

        }
        catch (CoreNotFoundException e)
        {
            stdout.println("Failed to find cache devices: "+e);
        }
        
        return CoreProcess.EXEC_OK;
    }
    
    
}
