package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Sets member 0 of the recipient list of notification class 1 in the devices under the current node, either to
 *  a given IP address (for use with nat boxes) or, with "reset", back to an event recipient device instance.
 */
public class Nat extends CoreBuiltinBase
{

    private static final CJTrace trace = new CJTrace(Nat.class);

    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "nat fills notification class 1 with address or resets to device instance for use with nat boxes.";
        info.usage =
            "nat <address> .......................... puts the address in NC1 of member 0\r\n" +
            "nat reset .......................... puts device instance in NC1 of member 0\r\n";
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * This is the method that is called when the command is run.
     *
     * @return the return value for the process
     *         Return of 0 means success, anything else is an error.
     */
    public int builtinMain()
    {
        boolean reset = false;                                            // say we didn't enter reset option
        AuditLog auditLog = null;
        try
        {
            // Lower-casing lets "RESET" or "Reset" select the reset option; an IP address is not
            // affected by case.
            String address = nextStringArg("").toLowerCase();
            byte[] mac = null;
            int eventRecipient = 0;
                //this command only works on nodes in the network tree
            if(!currentNode.isInTree(TreeType.NET))
            {
                stderr.println("This command must be run from some place on the network tree. ");
                return CoreProcess.EXEC_ERROR;
            }
            // An empty string is the default from nextStringArg, so this also catches a call with
            // no arguments at all.
            if(address.equals(""))
            {
                stderr.println("You must enter a valid IP address OR the word 'reset' ");
                return CoreProcess.EXEC_ERROR;
            }
            if(address.equals("reset"))
            {
                reset = true;
                // A zero here means no instance was typed, since nextIntArg falls back to 0; an
                // explicit instance of 0 is therefore replaced too.
                eventRecipient = nextIntArg(0);
                //if no instance was entered, use the system specified value
                if(eventRecipient==0)
                {
                    eventRecipient = currentNode.getSession().getExpectedNode("/trees/config/system/event_recipient_instance").
                        getIntAttribute(CoreNode.VALUE, 0);
                }
                String msg = "Nat reset event recipient of Notification class 1 member 0 to device instance " +
                    eventRecipient + " for the following devices: ";
                // The audit transaction is opened only after the arguments check out, so a
                // rejected command leaves no audit entry.
                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, msg);
                stdout.println(msg);
            }
            else
            {
                    //check the address to see if it is valid IP address
                try
                {
                    // 47808 is the port used when the address gives none; any CJException from
                    // parsing is reported as a bad address and ends the command with 2.
                    mac = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, 47808);
                    String msg = "Nat set event recipient of Notification class 1 member 0" +
                        " to address "+address+ " for the following devices: ";
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, msg);
                    stdout.println(msg);
                }
                catch(CJException ex)
                {
                    stderr.println("The address entered of "+address+" is not a valid IP address.  Format should be 1.2.3.4:47808 or 1.2.3.4:0xBAC0 or 1.2.3.4");
                    return CoreProcess.EXEC_ERROR;
                }
            }

            // In reset mode mac stays null, and in address mode eventRecipient stays 0; the walker
            // uses only the field that matches its mode.
            NatWalker mywalker = new NatWalker(reset, mac, eventRecipient, auditLog);
                //we want the tree walker to start at the device level!
            CoreNode device = currentNode;
            try
            {
                // Starting from the enclosing device means running the command below a device
                // still changes that device and not just the nodes under it.
                device = device.findMyDevice();
            }
            catch(CoreNotFoundException ex)
            {
                //not under a device so just walk from here
            }
            mywalker.start(device);
            List mylist = mywalker.getResults();
            displayResults(mylist);
        }
        catch (Exception e)
        {
            // Any failure, including a TreeWalkerException from a device, only prints a trace, so
            // the command still returns 0 and the audit log is still closed below.
            stdout.println(CJIO.traceToString(e));
        }

        // auditLog is null when the command stopped before a transaction began, so it is closed
        // only when one was opened.
        if (auditLog != null)
            auditLog.close();

        return CoreProcess.EXEC_OK;
    }

//---------------------------------------------------------------
//local methods

    /**
     * Walks the list displaying the elements to the user
     *
     * @param list  //list of strings to display
     */
    private void displayResults(List list)
    {
        // Each item is cast to String, so the list must hold only strings, as NatWalker.resultList
        // does.
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            String item = (String) iter.next();
            stdout.println(item);
        }
        stdout.println("Done.");
    }

//---------------------------------------------------------------
//inner classes

    /**
     *  walks the tree looking at each node and puts the address or device instance into nc1.
     */
    private static class NatWalker extends TreeWalker
    {
        private byte[] mac = null;
        boolean reset;
        int eventRecipient;
        /**
         * This field is not read anywhere in the walker.
         */
        short types[] = {202, 105};
        List resultList;
        AuditLog auditLog;

        /**
         * @return List of strings
         */
        public List getResults()
        {
            return resultList;
        }

        public NatWalker(boolean reset, byte[] mac, int eventRecipient, AuditLog auditLog)
        {
            this.reset = reset;
            this.mac = mac;
            this.eventRecipient = eventRecipient;
            this.auditLog = auditLog;
            // 10 is only the starting capacity; the list grows with one entry per changed device
            // or skipped connection.
            resultList = new ArrayList(10);
        }

        /**
         * process the given node.  This method is called while walking from the top of the tree and down all branches.
         * Nodes under a connection that is not BACnet/IP are reported and skipped.  For a real (not modeled) device
         * the recipient of nc1 member 0 is set and committed; the walk only continues below BACnet routers.
         * @param node   // core node to process
         */
        public void process(CoreNode node) throws TreeWalkerException
        {
                //if the connection is not IP then there is no point looking any further
            Connection myconnection = null;
            try
            {
                CoreNode connPoint = node.findMyConnectionPoint();
                myconnection = ConnectionManager.getConnection(connPoint);

                // A null connection would fail the instanceof test and then throw on getName, and
                // that exception is not a CJException.
                if(!(myconnection instanceof BACnetIPConnection))
                {
                    String msg = "Can not change notifications for nodes under this connection point" +
                        " " + connPoint + " because connection was not of type IP but was " + myconnection.getName();
                    resultList.add(msg);
                    return;
                }
            }
            catch(CJException ex)
            {
                String msg = "Connection for " + node + " is not valid. " + ex.getMessage();
                resultList.add(msg);
                return;
            }
                //only devices that are not modeled are changed
            if(node.isInCategory(4352) && !((CoreHWDevice)node).isModeledDevice())
            {
                CoreDataSession session = null;
                try
                {
                    // Each device is edited in its own session and committed on its own, so a
                    // failure on one device does not undo devices already committed.
                    session = CoreDataSession.open(node.getSession().getUserSession(), 13);
                    // Writes go through the copy in the new session; the walker keeps reading from
                    // the original node.
                    CoreNode mynode = node.copyToOtherSession(session);
                    CoreNode recipient;
                    if(reset)
                    {
                        recipient = mynode.getChild("driver").getChild("ncs").getChild("nc1").getChild("recipient_list").
                            getChild("member").getChild("recipient");
                        // Recipient choice 0 selects the device form, and the device child is
                        // given the value string "8:" followed by the instance number.
                        recipient.setIntAttribute(CoreNode.VALUE, 0);
                        CoreNode recipientDevice = recipient.getChild("device");
                        recipientDevice.setValueString("8:"+eventRecipient);
                        auditLog.addDetail(mynode.getFullPath());
                        resultList.add(mynode.getFullPath());
                    }
                    else
                    {
                            //see what network we are on. If we are on system network then set to 0
                            //so the device gets it, else we set to system one
                        int systemNetwork = myconnection.getBACnetSystemNetworkNumber();
                        CoreNode myNetwork = mynode.getParent();
                        // -1 is used when the parent has no network number, and it never equals a
                        // real system network, so such a device gets the system network.
                        int network = myNetwork.getIntAttribute(CoreNode.NETWORK_NUMBER, -1);
                        // Net 0 marks a device on the system network as local, so it replies
                        // straight to the address; any other device gets the system network
                        // number.
                        if(systemNetwork == network)     //then we are on system network so set to zero
                            network = 0;
                        else
                            network = systemNetwork;
                        recipient = mynode.getChild("driver").getChild("ncs").getChild("nc1").getChild("recipient_list").
                            getChild("member").getChild("recipient");
                        // Recipient choice 1 selects the address form, made up of a network number
                        // and a MAC.
                        recipient.setIntAttribute(CoreNode.VALUE, 1);
                        CoreNode address = recipient.getChild("address");
                        CoreNode addressNet = address.getChild("net");
                        addressNet.setIntAttribute(CoreNode.VALUE, network);
                            //if there is a len node, set the it to 6
                        if(address.hasChild("len"))
                        {
                            CoreNode lenNode = address.getChild("len");
                            // 6 is the length of a BACnet/IP MAC: 4 address bytes and 2 port
                            // bytes, matching the bytes put in addr below.
                            lenNode.setIntAttribute(CoreNode.VALUE, 6);
                        }
                        CoreOctetStringNode  macNode = (CoreOctetStringNode)recipient.getChild("address").getChild("addr");
                        macNode.setValue(mac);
                        auditLog.addDetail(mynode.getFullPath());
                        resultList.add(mynode.getFullPath());
                    }
                    // The commit happens before the router check, so a router's own change is
                    // saved whether or not its children later fail.
                    session.commit();
                        //a BACnet router has devices below it, so keep walking; any other device is done.
                    if(!isBACnetRouter(mynode))
                        return;

                }
                catch(CJException e)
                {
                    if(trace.general)
                        trace.error("Problem setting up notification class for " + node, e);
                    resultList.add("Problem setting up notification class for " + node + " Error=" + e.getMessage());
                    // Rethrowing ends the whole walk at the first failing device; builtinMain only
                    // prints the trace.
                    throw new TreeWalkerException(e);
                }
                finally
                {
                    if(session!=null)
                        session.close();
                }
            }
            // Non-devices and routers reach here, so the walk goes down through networks and
            // routers to the devices under them.
            walkChildrenList(node.getChildrenByCategory(32));
        }

        private boolean isBACnetRouter(CoreNode node)
        {
            // Only these two node types are treated as routers that have devices under them.
            return node.getNodeType() == 233 || node.getNodeType() == 237;
        }
    }

}
