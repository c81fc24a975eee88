package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Iterator;
import java.util.List;

/**
 * Provides a set of utilities for handling instance overrides and the resulting
 * side effects.
 */
public class InstanceOverride
{
    private static final CJTrace trace = new CJTrace( InstanceOverride.class ) ;

    /**
     * Processes the changes found in the instance overrides node.
     * @param node The node on which the overrides will be sourced.
     */
    public static void setInstanceOverrides( CoreNode node )
    {
        // Only nodes in category 4096 are processed; all others are ignored.
        if ( node.isInCategory( 4096 ) )
            setDriverInstanceOverrides( node );
    }

    /**
     * Processes the instance overrides node of a driver.
     * @param device The device on which to process the driver overrides.
     */
    private static void setDriverInstanceOverrides( CoreNode device )
    {
        // The cast below needs a CoreBACnetHWDevice; any other type is logged and left untouched,
        // and the recipient and trend steps are skipped.
        if( !(device instanceof CoreBACnetHWDevice) )
        {
            if( trace.on )
                trace.error( "Invalid usage of setInstanceOverrides.  Only applies to CoreBACnetHWDevice. " );
            return;
        }
        try
        {
            CoreNode node = ((CoreBACnetHWDevice)device).getDriverInfoNode();
            CoreNode override = node.getChild( "instance_overrides" );
            List children = override.getChildren();
            Iterator iter;

            // First pass: reset every overridden node to its definition default, so the second
            // pass evaluates against defaults.
            iter = children.iterator();
            while( iter.hasNext() )
            {
                CoreNode child = (CoreNode)iter.next();
                try
                {
                    // A failing entry is logged and skipped; the remaining entries still get their
                    // defaults.
                    CoreNode chgnode = device.evalToNode( child.getAttribute( CoreNode.EXPRESSION ) );
                    CoreNode definitionNode = chgnode.findMeInDefinition();
                    String value = definitionNode.getValueString();
                    chgnode.setValueString( value );
                }
                catch( CJException e )
                {
                    if( trace.general )
                        trace.info(
                            "Exception occurred while setting defaults during the instance_override process in the driver file: " + e.getMessage() );
                }

            }

            // Now iterate over the nodes again and set the actual values.
            // this happens in a second loop to make sure the defaults have been
            // set.
            iter = children.iterator();
            while( iter.hasNext() )
            {
                CoreNode child = (CoreNode)iter.next();
                String valueexpression = "";
                try
                {
                    valueexpression = child.getAttribute( CoreNode.VALUE );
                    CoreNode chgnode = device.evalToNode( child.getAttribute( CoreNode.EXPRESSION ) );

                    // The value is an expression evaluated on the device, and the result is stored
                    // as a string.
                    String value = device.eval( valueexpression );
                    chgnode.setValueString( value );

                }
                catch( CJException e )
                {
                    String msg = "Could not process instance override (" + valueexpression +
                            ") on device \"" + device.getFullPath() + "\"";
                    if( trace.on )
                        trace.error( msg, e );
                }
            }

        }
        catch( CoreNotFoundException e )
        {
            if( trace.general )
                trace.info( "Node not found while looking for instance overrides on " + device.getFullPath() );
        }
        // These run even when the instance_overrides node is missing, because that exception is
        // caught above.
        setNotificationRecipient( device );
        updateConformanceLevels( (CoreBACnetHWDevice)device );

    }

    private static void updateConformanceLevels(CoreBACnetHWDevice device)
    {
        // With the property unset, conformance level 1 is used; setting it to true selects level
        // 0.
        boolean disable2001bTrends = CJProduct.getProperties().getBooleanProperty( "disable_2001b_trends", false );
        int trendconformancelevel = (disable2001bTrends ? 0 : 1);

        BACnetTrend.setTrendConformanceLevel( device, trendconformancelevel);
    }
    /**
     * Data structure for storing notification recipient data.
     */
    public static class NotificationObject
    {
        /**
         * Selects which fields are valid: instance when true, network and address when false.
         */
        public boolean byDevice;
        public int instance;

        public int network;
        public String address;
        public String description;
        public boolean nat_enabled;

        NotificationObject(String description, int instance, boolean enabled)
        {
            byDevice = true;
            this.instance = instance;
            this.description = description;
            nat_enabled = enabled;
        }

        NotificationObject(String description, int network, String address, boolean enabled)
        {
            byDevice = false;
            this.network = network;
            this.address = address;
            this.description = description;
            nat_enabled = enabled;
        }
    }

    /**
     * Overrides the notification recipient regardless of previous values.
     * @param device the device whose event recipient is set
     */
    public static void setNotificationRecipient(CoreNode device)
    {
        try
        {

            CoreNode member;
            CoreNode recipient;
            NotificationObject nObj = searchForCacheDevice( device );
            // Assumes the fixed path driver/ncs/nc1/recipient_list/member; if any step is missing,
            // the CoreNotFoundException handler below runs.
            member = device.getChild( "driver" ).getChild( "ncs" ).getChild( "nc1" ).getChild( "recipient_list" ).getChild( "member" );
            member.setAttribute( NodeAttribute.lookup( CoreNode.DISPLAY_NAME, "en" ), nObj.description);
            recipient = member.getChild( "recipient" );
            if( nObj.byDevice)
            {
                // Choice "0" selects addressing by device instance.
                recipient.setValueString( "0" );
                CoreNode recipientDevice = recipient.getChild( "device" );
                // For example, instance 1234 is written as "8:1234".
                recipientDevice.setValueString( "8:"+nObj.instance ) ;
                // An instance of 0 is still written, only logged, so the device ends up unable to
                // send events.
                if( nObj.instance == 0 )
                {
                    if ( trace.on )
                        trace.error( "EventInstance was 0.  This module will not be able to send events. " + device );
                }
            }
            else
            {
                // Choice "1" selects addressing by network and address.
                recipient.setValueString( "1" );
                CoreNode recipientAddress = recipient.getChild("address");
                CoreNode netNode = recipientAddress.getChild("net");
                netNode.setValueString( CJIO.numToString( nObj.network ));
                // 0xbac0 is passed as the default port when parsing the address string.
                byte[] bytes = CJCommUtility.parseMacAddressString(nObj.address, MediaType.BACNET_IP, 0xbac0);
                String addrOctets = CJIO.byteArrayToString(bytes);
                recipientAddress.getChild("addr").setValueString(addrOctets);
                // Length is written only where the device model has a "len" field.
                if (recipientAddress.hasChild("len"))
                    recipientAddress.getChild("len").setValueString(CJIO.numToString(bytes.length));
            }
        }
        catch( CoreNotFoundException e )
        {
            if( trace.on )
                trace.error( "Event Recipient node not found " + device.getFullPath() ,e);
            ErrorManager.logError( ErrorNumber.UNKNOWN_FIELD_ERROR, "Event Recipient node could not be found for device " + device  + ".  Instance is set to 0." ) ;
        }
        catch( CJException e )
        {
            if( trace.on )
                trace.error( "Core device instance could not be found.", e );
            ErrorManager.logError( ErrorNumber.UNKNOWN_FIELD_ERROR, "Core device instance could not be found.  Instance is set to 0." );
        }
    }

    /**
     * Builds the notification recipient from the system configuration of the site.
     * @param site the site node
     * @return recipient by network address when NAT applies, otherwise by device instance
     * @throws CoreNotFoundException
     */
    public static NotificationObject getSiteNotificationObject(CoreNode site) throws CoreNotFoundException
    {
        CoreNode system = site.getSession().getExpectedNode( "/trees/config/system" );

        boolean enable_nat = system.getChild( "enable_nat" ).getBooleanAttribute( CoreNode.VALUE, false );

        // Network addressing is used only when NAT is enabled and either the server or the devices
        // are behind NAT.
        if ( enable_nat && (((CoreSiteNode)site).isServerBehindNat() || ((CoreSiteNode)site).areDevicesBehindNat()) )
        {
            // Missing values default to network 0 and instance 0.
            int network = system.getChild( "event_recipient_network" ).getIntAttribute( CoreNode.VALUE, 0 );

            String address = system.getChild( "event_recipient_address" ).getValueString();

            return new NotificationObject( CoreProduct.getName(), network, address, enable_nat );
        }
        else
        {
            int instance = system.getChild( "event_recipient_instance" ).getIntAttribute( CoreNode.VALUE, 0 );

            return new NotificationObject( CoreProduct.getName(), instance, enable_nat );
        }
    }

    /**
     * A Short recursive algorithm to find where the nearest caching router is.
     * This will work its way up the tree and search all sibling devices as well.
     *
     * The base condition for this recursive search is that we have reached the site.
     * @param node the node to start searching from
     * @return the notification recipient found
     * @throws CoreNotFoundException
     */
    private static NotificationObject searchForCacheDevice( CoreNode node ) throws CoreNotFoundException
    {
        // at the site node (type 105) fall back to the site's recipient
        int objtype = node.getNodeType();
        // Recursion stops at the site; if the walk reaches a parent without ever finding a
        // type-105 node, getParent or the null it returns ends the search with an error.
        if (objtype == 105)
            return getSiteNotificationObject(node);

        if( isCachingRouter( node ) )
            return new NotificationObject( node.getDisplayName(), ((CoreHWDevice)node).getDeviceNumber(), true );

        // Siblings are checked before moving up, so the nearest caching router at the same level
        // wins over an ancestor.
        List siblings = node.getSiblings( false );
        Iterator iter = siblings.iterator();
        CoreNode child;
        while( iter.hasNext() )
        {
            child = (CoreNode)iter.next();
            if( isCachingRouter( child ) )
                return new NotificationObject( child.getDisplayName(), ((CoreHWDevice)child).getDeviceNumber(), true );
        }
        return searchForCacheDevice( node.getParent() );
    }

    /**
     * Tests if this device is of the caching routers type.
     * @param device The device to test for being a caching router.
     * @return true if and only if this device is of node type 233 or 237
     *         and its event store is enabled.
     */
    private static boolean isCachingRouter( CoreNode device )
    {
        // Only types 233 and 237 qualify, and only when eventstore fenable is non-zero.
        if( device.getNodeType() == 233 ||
                device.getNodeType() == 237)
        {
            try
            {
                CoreNode node = device.getChild( "driver" ).getChild( "eventstore" ).getChild( "fenable" ) ;
                return ( node.getIntAttribute( CoreNodeConstants.VALUE , 0 )!= 0 );
            }
            catch( CoreNotFoundException e )
            {
                // A missing fenable node is treated as not caching rather than as an error.
                if ( trace.on )
                    trace.error( "Cache buffer size node is not found on " + device + ".  Assuming not cached device." , e);
            }
        }
        return false;
    }


}
