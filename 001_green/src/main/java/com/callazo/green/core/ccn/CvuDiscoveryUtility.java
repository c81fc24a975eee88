/*
 * Finds CCN devices in the network tree with TreeWalker subclasses that descend only into chosen
 * node types. findAssigned opens a temporary session and runs AssignedDeviceFinder from
 * /trees/network. It returns the DiscoveredDevice entries built from each device node that has
 * type-71 children, and closes the session even on failure. SingleDeviceFinder instead adds the
 * device nodes that match one bus and element to a list the caller supplies.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.List;

public class CvuDiscoveryUtility
{
    private static final CJTrace trace = new CJTrace(CvuDiscoveryUtility.class);

    /**
     * retrieves the discovered devices of all assigned CCN devices in the network tree.
     * @return list of DiscoveredDevice objects
     */
    public static List<DiscoveredDevice> findAssigned() throws CJException
    {
        List<DiscoveredDevice> devices = new ArrayList<DiscoveredDevice>();
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
			CoreNode netRoot = session.getExpectedNode("/trees/network");
			AssignedDeviceFinder finder = new AssignedDeviceFinder(devices);
			finder.start(netRoot);
        } catch (CoreDatabaseException e) {
            // Any CoreDatabaseException in this block, not only a failure to open the session, is
            // rethrown as a CoreIntegrityException.
            throw new CoreIntegrityException("Cannot create temporary CoreDataSession", e);
        } finally {
            if (session != null) session.close();
        }
        return devices;
    }

	public static class SingleDeviceFinder extends TreeWalker
	{
		private int bus;
		private int element;
		/**
		 * Caller-owned; matches are appended and nothing is cleared, so reusing one list
		 * accumulates results.
		 */
		private List results;

		public SingleDeviceFinder(int bus, int element, List results)
		{
			super(true);
			this.bus = bus;
			this.element = element;
			this.results = results;
		}

		@Override
		public void start(CoreNode netRoot) throws TreeWalkerException
		{
			// The root itself is not processed; only its type-105 children are walked.
			walkChildrenList(netRoot.getChildrenByType((short)105));
		}

		@Override
		protected void process(CoreNode node) throws Exception
		{
			short nodeType = node.getNodeType();
			if (nodeType == 105)
			{
				walkChildrenList(node.getChildrenByType((short)600));
			}
			else if (nodeType == 600)
			{
				// Bus 0 is searched only in networks numbered 0. Any other bus searches every
				// type-600 network and leaves the bus check to the type-602 branch.
				if (bus != 0 || ((CoreNetwork)node).getNetworkNumber() == 0)
				{
					walkChildrenList(node.getChildrenByType(new short[] { 602, 601 }));
				}
			}
			else if (nodeType == 601)
			{
				// When bus is 0, a type-601 device matches on element alone: element 3 selects the
				// one with MAC address 3. A match is not descended into.
				if (bus == 0)
				{
					int macAddress = node.getIntAttribute(CoreNode.MAC_ADDRESS);
					if (macAddress == element)
					{
						results.add((CoreHWDevice)node);
						if (trace.on) trace.info("Adding to tree walker results: " +
								node.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER) + "," + macAddress);
						return;
					}
				}
				// Type-601 devices that do not match, including all of them when bus is nonzero,
				// have their type-600 child networks searched too.
				walkChildrenList(node.getChildrenByType((short)600));
			}
			else if (nodeType == 602)
			{
				// Type-602 devices match by their parent's network number and their own MAC
				// address: bus 2, element 3 selects MAC 3 on network 2.
				int netNumber = node.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER);
				if (netNumber == bus)
				{
					int macAddress = node.getIntAttribute(CoreNode.MAC_ADDRESS);
					if (macAddress == element)
					{
						results.add((CoreHWDevice)node);
						if (trace.on) trace.info("Adding to tree walker results: " +
								netNumber + "," + macAddress);
						return;
					}
				}
			}
		}
	}

	public static class AssignedDeviceFinder extends TreeWalker {
		private List<DiscoveredDevice> devices;
        private short[] types = new short[]{ 601, 602 };
        /**
         * One tracer shared by every CcnDevice this walker builds.
         */
        private TraceDelegate tracer = new TraceDelegate("Discovery");

        public AssignedDeviceFinder(List<DiscoveredDevice> devices)
        {
            this.devices = devices;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // Descent runs from type 5 through type 105 to type-600 networks and their devices;
            // other node types are not descended into.
            short type = node.getNodeType();
            if (type == 602 || type == 601)
	        {
		    	CoreCcnHWDevice devNode = (CoreCcnHWDevice) node;
			    // Only devices with type-71 children are reported; each CcnDevice is built with no
			    // audit log.
			    if (devNode.hasChildrenOfType((short) 71))
			    {
	                CcnDevice device = new CcnDevice(devNode.getBusNumber(), devNode.getMacAddress(), null, tracer);
                    devices.addAll(device.populateFromDb(devNode));
				}
                // Type-601 devices can hold child networks, so the walk continues below them;
                // type-602 devices are not descended into.
                if (type == 601)
                    walkChildrenList(node.getChildrenByType((short) 600));  //continue looking for more devices at this node
            }
            else if (type == 600)
            {
                walkChildrenList(node.getChildrenByType(types));   //walk the devices on this network
            }
            else if (type == 5)
            {
                walkChildrenList(node.getChildrenByType((short) 105));
            }
            else if (type == 105)
            {
                walkChildrenList(node.getChildrenByType((short) 600));
            }

        }
    }
}
