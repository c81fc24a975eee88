/*
 * Prints the module status of one CCN device and, for devices that are not ALC type, the
 * decision-point values listed for its PIC type. builtinMain parses a "bus,element" argument and
 * refuses to run while a download is in progress. It then builds a discovery helper from the
 * connection of the session's IVU integrator. The device table read through that helper supplies
 * the modstat text and the unique id used as the PIC type for the property query. Its service
 * helper fetches the tables that hold the decision points.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.common.CJException;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.ccn.CcnAddress;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.CcnPropertiesQuery;
import com.callazo.green.core.ccn.CcnUtility;
import com.callazo.green.core.ccn.DiscoveryUtility;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.HashMap;
import java.util.List;

public class Ccnstat extends CoreBuiltinBase {
    static public final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Ccn Module Status";
        info.usage = "ccnstat [<bus>,<element>]................... displays modstat for device at specified address\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Looks up the IVU integrator of the current node's session and casts its discovery connection
     * to a CCN IP connection; the discovery helper below is built on that connection's client
     * service.
     */
    private CcnIPConnection getCcnIpConnection() throws CJException {
        CoreBACnetHWDevice device = CcnUtility.findIvuIntegrator(currentNode.getSession());
        return (CcnIPConnection) DiscoveryUtility.getConnectionForDevice(device);
    }


    @Override
    public int builtinMain() {
        // An empty default sends a missing argument into the blank check below, which also rejects
        // an argument made only of spaces.
        String subcommand = nextStringArg("");
        if (subcommand.trim().length() == 0)
        {
            stderr.println("No ccn address specified");
            return CoreProcess.EXEC_ERROR;
        }
        CcnAddress address;
        // Parse failures, including an argument with no comma, land in the catch below and are
        // reported the same way as an address that CcnAddress itself marks invalid.
        try {
            address = getDeviceAddress(subcommand);
            if (address.isInvalidCcnAddress())
            {
                stderr.println(subcommand + " ccn address is invalid");
                return CoreProcess.EXEC_ERROR;
            }
        } catch (Exception e)
        {
            stderr.println(subcommand + " ccn address is invalid");
            return CoreProcess.EXEC_ERROR;
        }

        // Checked only after the address is valid, so a bad address is still reported during a
        // download.
        if (DownloadService.downloadingInProgress())
        {
            stderr.println("Can't communicate to Ccn device while Integrator is being downloaded");
            return CoreProcess.EXEC_ERROR;
        }

        try {
            CcnDiscoveryHelper helper = getCcnDiscoveryHelper();
            CcnDeviceTable device = modstatCcnDevice(address,helper);
            // ALC-type devices stop after the modstat output; other devices also get their
            // decision points listed.
            if(!device.isAlcType())
            {
                stdout.println();
                stdout.println("Decision points for device with PIC type " + device.getUniqueId());
                stdout.println();
                getDecisionPoints(device.getUniqueId(), address, helper.getCcnServiceHelper());
            }

        } catch (CJException e)
        {
            stderr.println("Failed to get Module status for Ccn device at " + address.toString() + ".  Reason: " + e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }

        return CoreProcess.EXEC_OK;
    }

    /**
     * Splits at the first comma and trims each side, so "2, 15" gives bus 2 and element 15.
     * Without a comma indexOf returns -1 and substring(0, -1) throws, which the caller reports as
     * an invalid address; a non-numeric part throws NumberFormatException and is reported the same
     * way.
     */
    private CcnAddress getDeviceAddress(String par) throws Exception{
        int index = par.indexOf(",");
        int bus = Integer.parseInt(par.substring(0,index).trim());
        int element = Integer.parseInt(par.substring(index+1).trim());
        return new CcnAddress(bus,element);
    }

    private CcnDeviceTable modstatCcnDevice(CcnAddress address, CcnDiscoveryHelper helper) throws CJException {
            CcnDeviceTable device = helper.readDeviceTable(address.getBus(), address.getElement());
            stdout.print(device.modstat());
            return device;
    }

    /**
     * Fails with a discovery exception when the connection has no client service, instead of
     * handing a null service to the helper.
     */
    private CcnDiscoveryHelper getCcnDiscoveryHelper() throws CJException {
            CcnIPConnection conn = getCcnIpConnection();
            CJService myservice = conn.getClientService();
            if(myservice == null) {
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_SERVICE_FOR_CCN_CONNECTION);
            }

            return new CcnDiscoveryHelper((CcnClientService)myservice);
    }

    private void getDecisionPoints(String PICtype, CcnAddress address, CcnServiceHelper shelper) {
        try
        {
            CcnPropertiesQuery query = new CcnPropertiesQuery();
            List<CcnProperties> props = query.getCcnProperties(PICtype);
            // Keeps each fetched table by name, so several points in the same table cost one fetch
            // per run.
            HashMap<String,CcnTable> cachedTables = new HashMap<String,CcnTable>();

            for (CcnProperties myProperty : props) {
               String table = myProperty.getTableName();
               String point = myProperty.getPointName();
               // Stays empty when the table or point name is blank, so such a property is printed
               // with no value and nothing is read for it.
               String value = "";

               try {
                   if(table.trim().length() > 0  && point.trim().length() > 0 ) {
                       CcnTable myTable;
                       // Set before the reads so that, if fetching the table or the point throws,
                       // the message is appended to this prefix in the catch below.
                       value = "Failed to get value: ";
                       if (cachedTables.containsKey(table)) {
                           myTable = cachedTables.get(table);
                       }
                       else {
                           myTable = shelper.getTable(address.getBus(), address.getElement(), table);
                           cachedTables.put(table,myTable);
                       }
                       value = readPointValue(myTable, point);
                   }
               }
               catch(CJException e) {
                   value += e.getMessage();
               }
               stdout.println("Table Name: " + table + " Point Name: " + point + " Value: " + value);
            }
            stdout.println();
            // The model is taken from the first property only.
            if(!props.isEmpty()) {
                CcnProperties myProperty = props.get(0);
                stdout.println("Device Model: " + myProperty.getModel());
            }
            stdout.println("Description: " + query.getEquipmentDisplayName(PICtype));
        } catch (Exception e) {
           stderr.println(e.getMessage());
        }
    }

    /**
     * Scans every point in the table. Names are trimmed and upper-cased before being compared with
     * the trimmed requested name, so a match needs that name in upper case. When several points
     * match, the last one's value wins; with no match the result is an empty string.
     */
    private String readPointValue(CcnTable ccnTable, String point) throws CJException {
        String pointValue = "";
        List points = ccnTable.getPointList(false, null, null, false);
         //traverse through the list
        for (Object object : points) {
            CcnPoint myPoint = (CcnPoint) object;
            String pointName = myPoint.getName().trim().toUpperCase();
            if (pointName.equals(point.trim())) {
                String fieldValue = myPoint.getValue(false);
                pointValue = fieldValue.trim().toUpperCase();
            }
        }
        return pointValue;
    }
}
