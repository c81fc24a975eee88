package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.List;

/**
 * Core version of nodestat
 */
public class Nodestat extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "nodestat related commands.";
        info.usage = "nodestat list...........................shows the Device/Equipment status list.\r\n" +
                     "nodestat clear  .......................clears the Device/Equipment status list.\r\n" +
                     "nodestat add [status] ......adds this node to the Device/Equipment status list.\r\n" +
                     "nodestat remove  .......removes the node from the Device/Equipment status list.\r\n" +
                     "nodestat rebuild ...............................rebuilds the list from scratch.\r\n" +
                     "nodestat readfield .....shows if we can read a nodes parameters from the field.\r\n" +
                     "nodestat writefield .....shows if we can write a nodes parameters to the field.\r\n" +
                     "nodestat editdb ..............shows if we can edit a nodes database parameters.\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    //local fields
    public CoreNode currentNode;

    /**
     * This is the method that is called when the command is run.  Since this
     * executable is executing as a Builtin, the command line isn't passed
     * in; instead the command line args are broken out into freespace, options,
     * and Nodesets (available in the inherited CoreBuiltinBase).
     *
     * @return the return value for the process
     *         Return of 0 means success, anything else is an error.
     */
    public int builtinMain()
    {
        currentNode = getCurrentNode();
        // With no subcommand the list is shown.
        String subcommand = nextStringArg("list").toLowerCase();

        try
        {
            if(subcommand.equals("list"))
                doShowList();
            else if(subcommand.equals("clear"))
                doClear();
            else if(subcommand.equals("add"))
                doAdd();
            else if(subcommand.equals("remove"))
                doRemove();
            else if(subcommand.equals("rebuild"))
                doRebuild();
            else if(subcommand.equals("readfield"))
                doCanRead();
            else if(subcommand.equals("writefield"))
                doCanWrite();
            else if(subcommand.equals("editdb"))
                doCanEdit();
			else
                stdout.println("Say what?");
        }
        catch(Exception e)
        {
            // Errors are printed to stdout and the command still returns 0.
            stdout.println(e.toString());
        }

        return CoreProcess.EXEC_OK;
    }

    /**
     * shows the entries of the Device/Equipment status list.
     */
    private void doShowList()
    {
        List list = DeviceEquipmentStatusList.enumStatusMap();
        if(list==null || list.size()==0)
            stdout.println("List is empty.");
        else
            for(int i=0; i<list.size(); i++)
            {
                stdout.println("List entry: "+list.get(i));
            }
    }

    private void doClear()
    {
        DeviceEquipmentStatusList.clear();
    }

    /**
     * Adds the device of the current node to the status list.  The next argument gives the status
     * (M, P, U or V); anything else adds it with no status.
     */
    private void doAdd()
    {
        try
            {
            String statusFlags = nextStringArg("");
            statusFlags = statusFlags.toUpperCase();
            DeviceEquipmentStatus status = null;
            // An unknown or missing letter leaves status null, and the device is still added with
            // that null status.
            if(statusFlags.equals("M"))
                status = DeviceEquipmentStatus.DISABLED_M;
            else if(statusFlags.equals("P"))
                status = DeviceEquipmentStatus.READ_EDIT_P;
            else if(statusFlags.equals("U"))
                status = DeviceEquipmentStatus.READ_ONLY_U;
            else if(statusFlags.equals("V"))
                status = DeviceEquipmentStatus.READ_ONLY_V;
            // findMyDevice starts from the current node, so running the command below a device
            // adds the enclosing device.
            CoreHWDevice device = (CoreHWDevice)getCurrentNode().findMyDevice();
            DeviceEquipmentStatusList.put(device.getDbidObject(), status);
        }
        catch(Exception e)
        {
            String message = "Exception caught adding removing node from list: "+e.toString();
            stdout.println(message);
        }
    }

    /**
     * removes the current node from the list
     */
    private void doRemove()
    {
        try
        {
            CoreHWDevice device = (CoreHWDevice)getCurrentNode().findMyDevice();
            // The device is keyed by its dbid object, the same key that doAdd uses.
            DeviceEquipmentStatusList.remove(device.getDbidObject());            //if it is the list then we remove it.
        }

        catch(Exception e)
        {
            String message = "Exception caught while removing node from list: "+e.toString();
            stdout.println(message);
        }
    }
    /**
     * empties the list and rebuilds the status list from scratch.
     */
    private void doRebuild()
    {
        DeviceEquipmentStatusList.buildStatusList();
    }

    private void doCanRead()
    {
        try
        {
            stdout.println("Can read from field: "+currentNode.canReadFromField());
        }
        catch(CoreNotFoundException e)
        {
            stdout.println("Exception: "+e.toString());
        }
    }

    private void doCanWrite()
    {
        try
        {
            stdout.println("Can write to field: "+currentNode.canWriteToField());
        }
        catch(CoreNotFoundException e)
        {
            stdout.println("Exception: "+e.toString());
        }
    }

    private void doCanEdit()
    {
        try
        {
            stdout.println("Can edit the database: "+currentNode.canEditParameters());
        }
        catch(CoreNotFoundException e)
        {
            stdout.println("Exception: "+e.toString());
        }
    }

}
