package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements logic for TestAndBalance application
 */

public class TestAndBalance {
    private CoreEquipmentNode airflowEq;
    private CoreNode flowTab;

    /**
     * constructor
     * @param airflowNode CoreNode child air flow node
     * @throws CJException generic error
     */
    public TestAndBalance(CoreNode airflowNode) throws CJException{
        // Only nodes of this type have the flow table read below; any other node is rejected.
        if(airflowNode.getNodeType() != 270) {
            throw new CJException(airflowNode + " must be node type BAF");
        }
        // airflowNode is microblock; so navigate up to parent
        airflowEq = (CoreEquipmentNode) airflowNode.findMyEquipment();
        // Throws at construction if the flow table is absent, so later lookups can rely on it.
        flowTab = airflowNode.getExpectedChild("flow_tab");
    }

    /**
     * Find the CoreNode for the static pressure object associated with this air flow object.
     * @return CoreNode the static pressure object
     * @throws CoreNotFoundException if static pressure object is not found
     */
    public CoreNode findStaticPressure() throws CoreNotFoundException
    {
        // The static pressure object and the air source share one device id but use different
        // object id fields in the flow table.
        String devID = flowTab.getChild("pp_device_identifier").getValueString();
        String statPresObj = flowTab.getChild("as_object_identifier").getValueString();

        return DeviceAndObjectCache.findObjectNode(airflowEq.getSession(), devID, statPresObj);
    }

    /**
     * Find the air source CoreNode for this air flow object.
     * @return CoreNode the air source object
     * @throws CoreNotFoundException if air source object is not found
     */
    public CoreNode findAirSource() throws CoreNotFoundException
    {
        String devID = flowTab.getChild("pp_device_identifier").getValueString();
        String progObj = flowTab.getChild("pp_object_identifier").getValueString();

        // Returns the equipment holding the air source object, not the object itself, so peers
        // compare at equipment level.
        return DeviceAndObjectCache.findObjectNode(airflowEq.getSession(), devID, progObj).findMyEquipment();
    }

    /**
     * find the peer air flow objects
     * @return List peer air flow objects associated with a single air source or single static pressure
     * @throws CoreNotFoundException if the air source or static pressure object is not found
     */
    public List findMyPeers()  throws CoreNotFoundException
    {
        // Both lookups must succeed before any search starts, or the whole call throws.
        CoreNode myAirSource = findAirSource();
        CoreNode myStaticPressure = findStaticPressure();

        List rval = new ArrayList(0);

        int treeBits = TreeType.whichSourceTrees(myAirSource.getTrees());

        // Tests each of 32 tree bits, e.g. bits 0b101 search trees 1 and 4.
        for(int i = 0; i < 32; i++){
            int treeBit = 1 << i;
            if((treeBits & treeBit) != 0) {
                CoreNode airSourceInTree = myAirSource.findInTree(treeBit);

                List sourceLinks = airSourceInTree.getChildren();
                for(Iterator iterator1 = sourceLinks.iterator(); iterator1.hasNext();) {
                    CoreNode node = (CoreNode) iterator1.next();
                    if(node.getNodeType() == 3) {
                        CoreNode eqChild = node.getCoreNodeAttribute(CoreNode.TARGET);
                        List airflowNodes = eqChild.getChildrenByType((short) 270);
                        for(Iterator itAirflow = airflowNodes.iterator(); itAirflow.hasNext();){
                            CoreNode bafNode = (CoreNode)itAirflow.next();
                            // The contains check keeps a node found through more than one source
                            // tree from being added twice.
                            if(!rval.contains(bafNode)) {
                                try {
                                    TestAndBalance tnb = new TestAndBalance(bafNode);
                                    // Peers match by identity, sharing either the same air source
                                    // or the same static pressure node; the node itself matches
                                    // too and so is in the list.
                                    if(myAirSource == tnb.findAirSource() || myStaticPressure == tnb.findStaticPressure())
                                        rval.add(bafNode);
                                } catch (CJException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return rval;
    }
}
