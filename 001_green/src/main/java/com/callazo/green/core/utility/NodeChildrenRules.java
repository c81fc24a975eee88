package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;

/**
 * This class encapsulates the rules used to determine what children a specific node is
 * allowed to get.
 */
public class NodeChildrenRules
{
    /**
     * Is a given child type allowed to be added as a reference below the parent node.
     * @param childType      The type of node to be added as a child.
     * @param parent         The parent node that will get the child.
     * @param parentsTarget  The node the parent refers to.
     * @return True if the specified child can be added to the parent.
     */
    public static boolean canAddChildRef( short childType, CoreNode parent, CoreNode parentsTarget )
    {
        // General rules
        if( parent == null )
            return false;

        // Discovered nodes never accept new children; the same check appears in every canAdd
        // method.
        if( parent.isDiscovered() )
            return false;

        // References are only added within a source tree
        if( TreeType.isSourceTree( parent.getTreeType() ) )
        {
            // parentsTarget is dereferenced without a null check, so it must be non-null when the
            // parent lies in a source tree.
            short nodeType = parentsTarget.getNodeType();
            // A tree root or a type-105 target accepts any child in category 2105344; other
            // targets must themselves be in that category and share the child's protocol.
            if( (TreeType.isTreeRoot( parentsTarget ) || nodeType == 105) &&
                 NodeType.isInCategory( childType, 2105344 ) )
                return true;

            if( NodeType.isInCategory( nodeType, 2105344 ) &&
                 isSameProtocol( childType, parentsTarget.getNodeType() ) &&
                 NodeType.isInCategory( childType, 2105344 ) )
                return true;
        }

        return false;
    }

    /**
     * Is a given child type allowed to be added to the parent node.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    public static boolean canAddChildLink( short childType, CoreNode parent )
    {
        // General rules
        if( parent == null )
            return false;

        if( parent.isDiscovered() )
            return false;

        short parentNodeType = parent.getNodeType();
        // Only parents in category 4096 can take linked children.
        if( NodeType.isInCategory( parentNodeType, 4096 ) )
        {
            // type 207 is also allowed below a parent of type 602, regardless of protocol
            if( (isSameProtocol( childType, parent.getNodeType() ) || (childType == 207 && parent.getNodeType() == 602)) &&
                 NodeType.isInCategory( childType, 2105344 ) )
                return true;
        }

        return false;
    }

    /**
     * Is a given child type allowed to be added to the parent node.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    public static boolean canAddChild( short childType, CoreNode parent )
    {
        // General rules
        if( parent == null )
            return false;

        if( parent.isDiscovered() )
            return false;

        // Parent types not listed here accept no children.
        switch( parent.getNodeType() )
        {
            case 5:
                return canAddChildOfTree( childType, parent );

            case 105:
                return canAddChildOfSite( childType, parent );

            case 9:
                return canAddChildOfArea( childType );

            case 207:
            case 302:
                return canAddChildOfEquipment( childType, parent );

            case 231:
                return canAddChildOfRouter( childType, parent );

            case 233:
            case 305:
            case 601:
                return canAddChildOfDeviceRouter( childType, parent );

            case 235:
                return canAddChildOfHalfRouter( childType, parent );

            case 237:
                return canAddChildOfDeviceHalfRouter( childType, parent );

            case 239:
                return canAddChildOfExpander( childType, parent );

            case 202:
                return canAddChildOfBACnetNetwork( childType );

            case 204:
            case 301:
            case 602:
                return canAddChildOfDevice( childType, parent );

            case 300:
                return canAddChildOfCMnetNetwork( childType, parent );

            case 600:
                return canAddChildOfCRNetwork( childType, parent );
                
            case 66:
                return canAddChildOfHSTree( childType );
                
            case 67:
                return canAddChildOfHSNAV( childType );
        }

        return false;
    }

    /**
     * Is a given child type allowed to be added to an HS tree.
     * @param childType   The type of node to be added as a child.
     * @return True if the specified child can be added to the parent.
     */
    private static boolean canAddChildOfHSTree(short childType)
    {
        // Only add the areas and navs
        return childType == 9 ||  childType == 67;
    }

    /**
     * Is a given child type allowed to be added to an HS nav.
     * @param childType   The type of node to be added as a child.
     * @return True if the specified child can be added to the parent.
     */
    private static boolean canAddChildOfHSNAV(short childType)
    {
        // Only add the navs and area 
        return childType == 67 || childType == 9;
    }
    /**
     * Is a given child type allowed to be added to a tree.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfTree( short childType, CoreNode parent )
    {
        // Tree type 1 accepts types 207, 9 and 68; tree type 2 accepts only 105.
        switch( parent.getTreeType() )
        {
            case TreeType.GEO:
                if( childType == 207 )
                    return true;
                else if (childType == 9)
                    return true;
                else if (childType == 68)
                    return true;
                break;

            case TreeType.NET:
                if( childType == 105 )
                    return true;
                break;
        }

        return false;
    }

    /**
     * Is a given child type allowed to be added to a Site.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfSite( short childType, CoreNode parent )
    {
        if( childType == 202 )
            return true;

        // Only one CM network per site.
        if( childType == 300 )
        {
            try
            {
                // getChildByType may either return null or throw when nothing is found; both cases
                // mean no such network exists yet.
                return parent.getChildByType( (short) 300 ) == null;
            }
            catch (CoreNotFoundException e)
            {
                return true;  // expected
            }
        }

        // Only one CR network per site.
        try
        {
            // Any child type other than 202, 300 or 600 is rejected here. However, if the lookup
            // throws, true is returned even when the child is not type 600.
            return( childType == 600 && parent.getChildByType( (short) 600 ) == null );
        }
        catch (CoreNotFoundException e)
        {
            return true;  // expected
        }
    }

    /**
     * Is a given child type allowed to be added to an Area.
     * @param childType   The type of node to be added as a child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfArea( short childType )
    {
        return childType == 9
            || childType == 68
            || NodeType.isInCategory( childType, 2105344 );
    }

    /**
     * Is a given child type allowed to be added to an Equipment Node.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfEquipment( short childType, CoreNode parent )
    {
        // The child must share the parent's protocol, be in category 64, and the parent must be a
        // phantom with protocol 256.
        if( !isSameProtocol( childType, parent.getNodeType() ) )
            return false;

        // Only children of the matching category, and only below a phantom parent of this protocol
        return NodeType.isInCategory( childType, 64 ) &&
                NodeType.getProtocol( parent.getNodeType() ) == 256 &&
                parent.getBooleanAttribute( CoreNode.PHANTOM, false );
    }


    /**
     * Is a given child type allowed to be added to a device.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent device
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfDevice( short childType, CoreNode parent )
    {
        // The protocol check has no effect, since false is returned in every case.
        if( !isSameProtocol( childType, parent.getNodeType() ) )
            return false;

        // No children can currently be added to a device.
        return false;
    }


    /**
     * Is a given child type allowed to be added to a half router.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfHalfRouter( short childType, CoreNode parent )
    {
        // No children can be added here
        return false;
    }

    /**
     * Is a given child type allowed to be added to an RTR.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfRouter( short childType, CoreNode parent )
    {
        if( !isSameProtocol( childType, parent.getNodeType() ) )
            return false;

        // Only a BACnet network can be added to a router.
        return childType == 202;
    }

    /**
     * Is a given child type allowed to be added to a device router.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfDeviceRouter( short childType, CoreNode parent )
    {
        if( !isSameProtocol( childType, parent.getNodeType() ) )
            return false;
        // The protocol must match and the child must be in category 32768. Categories 524288 and
        // 134217728 are capped at one child of type 300 and 600 respectively.
        if( NodeType.isInCategory( childType, 32768 ) )
        {
            if( NodeType.isInCategory( childType, 524288 ) )
            {
                // Only one network of this kind per parent
                try
                {
                    return parent.getChildByType( (short) 300 ) == null;
                }
                catch( CoreNotFoundException e )
                {
                    return true;  // Expected condition
                }
            }

            if( NodeType.isInCategory( childType, 134217728 ) )
            {
                // Only one network of this kind per parent
                try
                {
                    return parent.getChildByType( (short) 600 ) == null;
                }
                catch( CoreNotFoundException e )
                {
                    return true;  // Expected condition
                }
            }

            // Any other child of this category is allowed
            return true;
        }
        else
        {
            // Children outside this category are not allowed
            return false;
        }
    }

    /**
     * Is a given child type allowed to be added to an expander.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfExpander( short childType, CoreNode parent )
    {
        // No children can be added to an expander
        return false;
    }

    /**
     * Is a given child type allowed to be added to a device half router.
     * @param childType   The type of node to be added as a child.
     * @param parent      The parent node that will get the child.
     * @return True if the specified child can be added to the parent.
     */
    static boolean canAddChildOfDeviceHalfRouter( short childType, CoreNode parent )
    {
        if( !isSameProtocol( childType, parent.getNodeType() ) )
            return false;

        // No children can be added here.
        return false;
    }

    /**
     * Is a given child type allowed to be added to a BACnet Network
     * @param childType   The type of node to be added as a child.
     * @return True if the specified child can be added
     */
    static boolean canAddChildOfBACnetNetwork( short childType )
    {
        switch( childType )
        {
            case 204:
            case 231:
            case 233:
            case 235:
            case 237:
                return true;

            default:
                return false;
        }
    }

    /**
     * Is a given child type allowed to be added to a CM-Network
     * @param childType   The type of node to be added as a child.
     * @return True if the specified child can be added
     */
    static boolean canAddChildOfCMnetNetwork( short childType, CoreNode parent )
    {
        // Assumes the network has a parent; a null grandparent would throw here.
        CoreNode grandpappy = parent.getParent();

        // always allow a device when the network is below a router
        if( childType == 301 &&  grandpappy.getNodeType() == 305 )
            return true;

        // otherwise only a router, when the network is below a site
        return ( childType == 305 && grandpappy.getNodeType() == 105 );

    }
    /**
     * Is a given child type allowed to be added to a CR-Network
     * @param childType   The type of node to be added as a child.
     * @return True if the specified child can be added
     */
    private static boolean canAddChildOfCRNetwork( short childType, CoreNode parent )
    {

        switch( childType )
        {
            case 601:
                // Only allowed if the network number is zero
                return  ((CoreNetwork)parent).getNetworkNumber() == 0;

            case 602:
                // Always allowed
                return true;

            default:
        }
        return false;
    }

    /**
     * Checks if two node types are part of the same network/protocol.
     * @param node1Type   The first node to check.
     * @param node2Type   The second node to check.
     * @return True if the two nodes are part of the same network and use the same protocol.
     */
    public static boolean isSameProtocol( short node1Type, short node2Type )
    {
        // Only the protocol part of each node type is compared.
        return NodeType.getProtocol( node1Type ) == NodeType.getProtocol( node2Type );
    }

    /**
     * Indicates if the source tree sequencing rules shall be applied to a node
     * @param selectedNode The selected Node in the Building Browser
     * @return True if the node has type 3 and belongs to a source tree.
     */
    public static boolean canReapplySourceTreeRules( CoreNode selectedNode )
    {
        if( selectedNode == null )
            return false;

        return selectedNode.getNodeType() == 3 && TreeType.isSourceTree( selectedNode.getTreeType() );
    }
}
