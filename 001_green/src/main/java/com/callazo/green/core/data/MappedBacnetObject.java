package com.callazo.green.core.data;

/**
 * <p>This class provides a way to access various properties of a mapped BACnet object.  It provides
 * a generalized way of finding things such as associated equipment display name and equipment instance
 * for a given mapping node.
 * </p>
 *
 */
public class MappedBacnetObject
{
	private CoreNode bobjNode;
	private MicroblockAdapter mbAdapter = null;
	private String refName;
	
    public MappedBacnetObject(CoreNode node)
    {
    	// Only type 72 nodes are accepted; refName is taken from the parent, which
    	// getMappingForProtocol then looks up under the protocol node.
    	if(node.getNodeType() !=  72) {
    		throw new IllegalArgumentException("Arg node should be of type " + NodeType.toString((short) 72));
    	}
    	bobjNode = node;
        refName = bobjNode.getParent().getReferenceName();
    }
    
    public MicroblockAdapter getMicroblockAdapter() throws CoreNotFoundException {
    	if(mbAdapter == null) {
    		CoreNode microblock = bobjNode.getCoreNodeAttribute(CoreNode.VALUE);   // links to actual point
    		mbAdapter = new BACnetMicroblockAdapter(microblock);
    	}
    	return mbAdapter;
    }

    
    public CoreNode getMappingForProtocol(String protocol) throws CoreNotFoundException
    {
        // The mapping for another protocol lives three levels up, under a sibling named by the
        // protocol, then a child named refName.
        CoreNode bacnetList = bobjNode.getParent().getParent();  // up 2 levels to get to correct parent
        CoreNode mappedGrpNode = bacnetList.getParent().getChild(protocol).getChild(refName);
		return mappedGrpNode;
    }

    public boolean isEnabled() throws CoreNotFoundException {
        return bobjNode.getParent().getChild("enabled").getBooleanAttribute(CoreNode.VALUE);
    }

    public boolean isReadOnly() throws CoreNotFoundException {
        return bobjNode.getParent().getChild("read_only").getBooleanAttribute(CoreNode.VALUE);
    }

    public String getEquipmentDisplayName() {
		try {
			CoreNode myMicroblock = getMicroblockAdapter().getNode();
			return myMicroblock.findMyEquipment().getDisplayName();
		} catch (CoreNotFoundException e) {
			// A missing microblock or equipment gives null rather than an exception.
			return null;
		}
	}

}
