/*
 * Drives device-programming steps that use the data tree and BACnet reads from the device, writing
 * progress and results to InjectorUI.outputText. downloadAll works on the first device in the
 * tree. It reads the device's current ID and, when possible, its auto device ID scheme values,
 * then asks the user which ID to use and commits that choice. It then starts a full download and
 * blocks the calling thread on a monitor until the completion callback signals or 30 minutes pass.
 * The other public methods open their own data sessions, each closed in a finally block. They
 * write CSV-described values into the geographic tree, copy parameter values read from the device
 * back into the tree, print status values, and print module status per device.
 */
package com.callazo.green.injector;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.download.DownloadServiceRequest;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.main.Core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DownloadHelper
{
    /**
     * Written by the completion callback from the request's failed() result. downloadAll reads it
     * after its wait loop ends to choose the final message.
     */
    boolean downloadFailed;

    private class DownloadCompleteCallback implements CJServiceCallback
    {
        /**
         * Sets finishedDownloading and notifies while holding the monitor. This lets the wait loop
         * in downloadAll wake immediately rather than at its next one-second timeout.
         */
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            synchronized (waitForCompleteMonitor)
            {
                finishedDownloading = true;
                String results = ((DownloadServiceRequest) originalRequest).displayDetailResults();

                InjectorUI.outputText(results);

                waitForCompleteMonitor.notify();
                downloadFailed = originalRequest.failed();
            }
        }
    }

    /**
     * Guards finishedDownloading, and is the object that downloadAll waits on.
     */
    private final Object waitForCompleteMonitor = new Object();

    /**
     * Reset to false under the monitor just before each download starts, so a finished earlier run
     * cannot end a new wait early.
     */
    private boolean finishedDownloading  = false;

    /**
     * 1000 ms × 60 × 30 = 1,800,000 ms, the longest downloadAll waits before reporting a timeout.
     */
    private static final int WAIT_TIMEOUT = 1000*60*30;  /* 30 minutes - in milliseconds */

    /**
     * performs a complete download of the first device
     * - Check or update device number
     * - starts an "ALL" download & waits for it to complete
     * - displays the download messages
     */
    public void downloadAll(JFrame thisPanel)
    {
        CoreDataSession session = null;
        // All four task flags are enabled, giving the rule string passed to the full download
        // started below.
        String rule = DownloadServiceUtility.buildTaskString(true, true, true, true);

        DownloadCompleteCallback callback = new DownloadCompleteCallback();

        try
        {
            // The session is closed in the finally block on every path, including the early
            // returns taken when the user cancels a dialog.
            session = CoreDataSession.open(5);

            // get the device from the tree:
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)CoreHWDevice.getAllDevices(session).get(0);

            // do an RNET HERE so we know when we're connected
            doRnetHere(device);

            // This connection serves only the synchronous property reads below. The download
            // itself is started from the network tree.
            ConnectionSession connSession = ConnectionManager.connectTo(device);
            Connection conn = connSession.getConnection();

            // Read the device ID and auto device ID scheme values using BACnet,
            // then update the tree accordingly...
            String deviceId = device.getDeviceId();
            // Property 75 comes back as a decoded string. Any DEV: prefix is stripped below before
            // the value is parsed as a number.
            String currentDevId = readBacnetProperty(conn, deviceId, "8:-1", (short) 75, -1);

            boolean autoDeviceIdInEffect = false;
            CoreNode schemeNode = null;
            CoreNode schemeBaseNode = null;

            // A CJException from the node lookups or the reads is swallowed here. schemeNode keeps
            // whatever was assigned before the failure, and that value alone decides which dialog
            // is shown below.
            try
            {
                schemeNode = device.getAutoDeviceIdSchemeNode();
                schemeBaseNode = device.getAutoDeviceIdBaseNode();
                String schemeStr = readBacnetProperty(conn, deviceId, "8:-1", (short)4149, -1);
                String schemeBaseStr = readBacnetProperty(conn, deviceId, "8:-1", (short)4150, -1);

                schemeNode.setValueString(schemeStr);
                schemeBaseNode.setValueString(schemeBaseStr);

                // Any positive scheme value counts as auto-assign being in effect. For example,
                // "2" preselects AUTO_ASSIGN and "0" preselects USE_CURRENT. A non-numeric value
                // throws, is caught, and leaves the flag false.
                int scheme = Integer.parseInt(schemeStr);
                if( scheme > 0 )
                    autoDeviceIdInEffect = true;

            }
            catch (NumberFormatException ignored) { ignored.printStackTrace(); }
            catch (CJException ignored) { }

            // Strip leading DEV:
            deviceId = deviceId.replace("DEV:", "");
            currentDevId = currentDevId.replace("DEV:", "");

            // if the device supports auto deviceid, ask the user which to use
            if (schemeNode != null)
            {
                DeviceIDDialog dialog = new DeviceIDDialog(thisPanel);

                // Parsing happens after the prefix strip. A non-numeric ID throws
                // NumberFormatException, which the generic handler reports as a download failure.
                int currentDevIdVal = Integer.parseInt(currentDevId);

                DeviceIDDialog.Choice choice = autoDeviceIdInEffect ? DeviceIDDialog.Choice.AUTO_ASSIGN : DeviceIDDialog.Choice.USE_CURRENT;
                // Cancel or the close box returns before anything is committed or downloaded.
                if (!dialog.show(currentDevIdVal, choice))
                    return;

                DeviceIDDialog.Choice newChoice = dialog.getSelectedChoice();

                if (newChoice == DeviceIDDialog.Choice.AUTO_ASSIGN)
                {
                    // AUTO_ASSIGN leaves the device number untouched and writes scheme "1". The
                    // other two choices write a device number and scheme "0".
                    updateDeviceInstance(device, null, schemeNode, "1");
                }
                else if (newChoice == DeviceIDDialog.Choice.USE_CURRENT)
                {
                    updateDeviceInstance(device, currentDevId, schemeNode, "0");
                }
                else if (newChoice == DeviceIDDialog.Choice.USE_SPECIFIC)
                {
                    int newDevId = dialog.getDeviceID();
                    updateDeviceInstance(device, Integer.toString(newDevId), schemeNode, "0");
                }
            }
            else
            {
                // Devices without a scheme node get a free-text prompt, prefilled with the current
                // ID. The typed value is parsed in updateDeviceInstance, so non-numeric input ends
                // in the generic failure message.
                String input = JOptionPane.showInputDialog(
                        thisPanel,
                        "Device ID=" + currentDevId + ", Build Data ID=" + deviceId + "\r\nPlease enter device ID to use.",
                        currentDevId);
                if (input == null)
                    return;
                updateDeviceInstance(device, input, null, null);
            }
            // The chosen device number and scheme are committed before the download is started
            // from the network tree.
            session.commit();

            CoreNode netTree = session.getExpectedNode("/trees/network");
            synchronized (waitForCompleteMonitor) { finishedDownloading = false; }
            DownloadService.startDownloadFromHere(callback, rule, netTree);

            CJService downloadService = Core.findService("DownloadService");

            synchronized (waitForCompleteMonitor) {
                CJTimer waitTimer = new CJTimer(WAIT_TIMEOUT);

                // Waits in one-second slices, printing the download service status each time. The
                // loop ends when the callback sets finishedDownloading or the 30-minute timer
                // expires.
                while (!finishedDownloading  && !waitTimer.expired())
                {
                    waitForCompleteMonitor.wait(1000); // use a timeout to prevent possible "missed it" problem.
                    InjectorUI.outputText( downloadService.getStatus() );
                }

                if (waitTimer.expired())
                    throw new Exception("Download did not complete in the expected time (30 minutes)");
            }

            if ( this.downloadFailed )
                InjectorUI.outputText("**** Download Failed ****");
            else
                InjectorUI.outputText("**** Download Successful ****");

        }
        catch (CoreDatabaseException e)
        {
            InjectorUI.outputText("Database problems: " + e.getMessage());
        }
        catch (CJException e)
        {
            InjectorUI.outputText("Download failed: " + e.getMessage());
        }
        catch (Exception e)
        {
            InjectorUI.outputText("Download failed: " + e.getMessage());
        }
        finally
        {
            if( session != null )
                session.close();
        }
    }

    /**
     * A null devIdStr skips the device number, and a null schemeNode skips the scheme write.
     * devIdStr must parse as an int, or NumberFormatException propagates to downloadAll.
     */
    private void updateDeviceInstance(CoreBACnetHWDevice devNode, String devIdStr, CoreNode schemeNode, String schemeValue)
    {
        if (devIdStr != null)
        {
            int devId = Integer.parseInt(devIdStr);
            devNode.setDeviceNumber(devId);
        }
        if (schemeNode != null)
            schemeNode.setValueString(schemeValue);
    }

    /**
     * Wraps any failure, checked or unchecked, in a CJException with the cause's message.
     * downloadAll then reports it through its CJException handler before any connection or dialog.
     */
    private void doRnetHere(CoreNode device)
            throws CJException
    {
        try{
            RnetUtility.rnetHere(device, true);
        }
        catch( Exception e)
        {
            throw new CJException("Rnet connection not functioning: "+e.getMessage());
        }
    }

    /**
     * Evaluate each expression named in the CSV data and set it to the
     * value of the matching text field.
     * End by writing the final values to the tree
     * @param csvEditData data from CSV describing points and values
     */
    public void writeParams(List csvEditData, List textFields)
            throws CJException
    {

        // The two lists are matched by index. Row i of csvEditData is a String array with the
        // expression at index 2 and the label at index 3, and it pairs with text field i. A size
        // mismatch therefore stops before anything is written.
        if( csvEditData.size()!=textFields.size())
        {
           InjectorUI.outputText("Internal error: edit size="+csvEditData.size()+" but field size="+textFields.size());
            return;
        }

        InjectorUI.outputText("");
        InjectorUI.outputText("Writing parameter values....");
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(13);
            CoreNode geo = session.getExpectedNode("/trees/geographic");

            for ( int i=0; i < csvEditData.size(); i ++  )
            {
                String[] parts = (String[])csvEditData.get(i);
                String fullExpr = parts[2];

                JTextField field = (JTextField)textFields.get(i);
                String value = field.getText();

                // The expression is resolved against the geographic tree root. An exception from
                // any row ends the loop and skips commitAndWait, and the session is still closed.
                geo.evalAndSet(fullExpr, value);

                InjectorUI.outputText(parts[3] + " set to " + value);

            }

            // wait for completion
            session.commitAndWait(60000L);
            InjectorUI.outputText("Writing complete.");
        }
        finally {
            if( session!=null)
                session.close();
        }

    }

    /**
     * Read the relinquish default and priority 16 value of each parameter
     * from the device and store them in the tree.
     * @param objectIds BACnet object Ids to preserve, or null for all network visible parameters
     */
    public void preserveParameters(List objectIds)
            throws CJException
    {
        InjectorUI.outputText("Preserving existing parameters...");

        // Counts only objects whose values were stored. Objects skipped because they are not found
        // or unknown do not count.
        int numFound = 0;

        CoreDataSession session = null;
        try
        {
            // open up the trees
            session = CoreDataSession.open(13);

            List allDevices = CoreHWDevice.getAllDevices(session);

            // Exactly one device is required, because object IDs are looked up under that single
            // device's ID.
            if( allDevices.size()!=1 )
                throw new CJException("Can only preserve parameters for one device - found + "+allDevices.size());

            CoreHWDevice device = (CoreHWDevice)allDevices.get(0);

            // When null, the list is built from the microblocks of every equipment node that are
            // BACnet points, parameters and network visible.
            if( objectIds==null )
            {
                // build the list of preservable IDs ourselves.
                objectIds = new ArrayList();

                List eqList = device.getEquipment(false);
                Iterator iterator = eqList.iterator();

                while( iterator.hasNext())
                {
                    CoreEquipmentNode eqNode = (CoreEquipmentNode)iterator.next();
                    List mbs = eqNode.getAllMicroblocks();
                    Iterator it1 = mbs.iterator();
                    while( it1.hasNext() )
                    {
                        MicroblockAdapter mb = (MicroblockAdapter)it1.next();
                        if( mb.isBacnetPoint() && mb.isParameter() && mb.isNetworkVisible() ) 
                            objectIds.add(mb.getObjectId());
                    }
                }
            }

            ConnectionSession connSession = ConnectionManager.connectTo(device);
            Connection conn = connSession.getConnection();

            String devId = device.getDeviceId(false);

            Iterator iterator = objectIds.iterator();
        
            while( iterator.hasNext() )
            {
                String objId = (String)iterator.next();
                // Converting through an int gives one string form for the cache lookup and the
                // property reads, whatever spelling the caller supplied.
                int intId = BACnet.stringToInt(objId);
                objId = BACnet.intToString(intId);   // normalize the object id format
            
                try{
                    // find object node from the objectId
                    CoreNode objNode = DeviceAndObjectCache.findObjectNode(session, devId, objId);

                    // read its relinquish default
                    String val = readBacnetProperty(conn, devId, objId, (short) 104, -1);
                    objNode.getChild("relinquish_default").setValueStringAfterValidation(val);

                    // read priority 16 and, if not null, set it into 'priority_array.priority16'
                    val = readBacnetProperty(conn, devId, objId, (short) 87, 16);
                    // Array index 16 selects the priority 16 slot. A value that decodes to "null"
                    // (case-insensitive) leaves the tree's priority16 unchanged.
                    if( ! "null".equalsIgnoreCase(val) )
                        objNode.getChild("priority_array").getChild("priority16").setValueStringAfterValidation(val);

                    numFound++;
                }
                catch( CoreNotFoundException e )
                {
                    // Objects missing from the tree are reported and skipped, and the loop
                    // continues with the next ID.
                    InjectorUI.outputText("Cannot preserve value for unknown object: "+objId);
                }
                catch( CommException e )
                {
                    // error 4003 is skipped, anything else is rethrown
                    if( e.getErrorNumber() != ErrorNumber.UNKNOWN_OBJECT )
                        throw e;
                }
            }

            // Reached only if the whole loop finished. A rethrown CommException or any other
            // exception skips the commit, and the session is still closed.
            session.commit();

        }
        finally{
            if( session!=null)
                session.close();
        }

        InjectorUI.outputText("Finished Preserving "+numFound+" parameter(s).");
    }

    /**
     * Performs a synchronous read of one property. The DOSYNC tuning parameter sets the wait, the
     * request fills the container's buffer, and the buffer is decoded into a string. Callers pass
     * -1 for arrIndex except for the priority 16 read.
     */
    private String readBacnetProperty(Connection conn, String devId, String objId, short propId, int arrIndex)
            throws CJException
    {
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
        CJService service = conn.getClientService();
        BACnetPropertyContainer container = new BACnetPropertyContainer(devId, objId, propId, arrIndex, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE,
                                                                CJServiceRequest.PRIORITY_NORMAL,
                                                                container,
                                                                null);

        service.doSyncServiceRequest(request, waitTime);

        ASNBuffer buffer = (ASNBuffer)container.getBuffer();
        return buffer.decodeAnyIntoString(-1);
    }

    /**
     * evaluates all statuses and display their current values
     * @param csvStat data from CSV describing points and values
     */
    public void status(List csvStat)
            throws CJException
    {
        InjectorUI.outputText("");
        InjectorUI.outputText("Retrieve status values....");

        // Field access is deferred, so the first loop only marks nodes for refresh, and the single
        // getDeferredNodes call fetches their values together.
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_USEFIELD);

        CoreNode geo = session.getExpectedNode("/trees/geographic");
        session.getFieldDataSession().deferAccess();
        List nodes = new ArrayList();
        try
        {
            // gather the statuses to display:
            for ( int i=0; i < csvStat.size(); i ++  )
            {
                String[] parts = (String[])csvStat.get(i);
                String expr = parts[2];
                try {
                    CoreNode node = geo.evalToNode(expr);
                    node.makeFresh(MakeFreshConstants.DEFAULT);
                    nodes.add(node);
                }
                catch (CJException e) {
                    InjectorUI.outputText( e.getMessage() );
                    nodes.add(null); // make the position line up
                }
            }

            // go get their values now:
            session.getDeferredNodes(-1, false, true, FieldPriority.GRAPHICS);

            // display the values:
            for ( int i=0; i < csvStat.size(); i ++  )
            {
                // Index i in nodes matches row i in csvStat, because each row added exactly one
                // entry. Rows whose expression failed hold null and print nothing here.
                CoreNode node = (CoreNode)nodes.get(i);
                if(node!=null)
                {
                    String[] parts = (String[])csvStat.get(i);
                    // The label comes from index 1 of the row, whereas writeParams labels with
                    // index 3.
                    InjectorUI.outputText(parts[1]+" : "+node.getDisplayValueString());
                }
            }
        }finally{
            session.close();
        }

    }

    /**
     * prints the module status of every device
     */
    public void modstat()
            throws CJException
    {
        InjectorUI.outputText("");
        InjectorUI.outputText("Retrieving module status");

        // Devices are handled in turn. A CJException from the RNET or module-status step is
        // printed and the loop moves on. Failures while connecting, clearing dead flags or binding
        // propagate and skip the remaining devices.
        CoreDataSession session = CoreDataSession.open();

        try
        {
            List devices = CoreHWDevice.getAllDevices(session);
            Iterator iterator = devices.iterator();

            while( iterator.hasNext() )
            {
                CoreHWDevice device = (CoreHWDevice)iterator.next();

                ConnectionSession connSession = ConnectionManager.connectTo(device);
                Connection connect = connSession.getConnection();

                // first clear the dead flag on the device
                BACnetClientService clientService = (BACnetClientService)connect.getClientService();
                clientService.clearAllDead();

                // Devices in category 4352 are statically bound before their module status is
                // requested.
                if( device.isInCategory(4352) )
                    StaticBindingUtility.bindDevice(device);

                try {
                    RnetUtility.rnetHere( device, true );
                    String result = CommServiceUtility.getModuleStatus( connect,  device,  null );
                    InjectorUI.outputText(result);
                }
                catch( CJException e )
                {
                    InjectorUI.outputText("Cannot modstat "+device+" : "+e.getMessage());
                }
            }

        }
        finally
        {
            session.close();
        }
    }

}
