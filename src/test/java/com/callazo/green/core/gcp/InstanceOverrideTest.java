package com.callazo.green.core.gcp;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The event recipient that a device's download (and the shell's updatenc) sets in its driver's
 * notification class.
 */
public class InstanceOverrideTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("instoverridesys");
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    /**
     * Without NAT, a device whose recipient was set by network and address (as with NAT) gets the
     * server's device instance with the choice by device.
     */
    @Test
    public void recipientByAddressIsSetBackToTheServersInstance() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.getExpectedNode("/trees/config/system/event_recipient_instance").setValueString("1234");
            CoreNode site = session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("/trees/network"), "site1");
            CoreNode device = site.createChild(NodeType.toNodeType("BACNET-NETWORK"), "ipnet").createChild(NodeType.toNodeType("BACNET-DEVICE"), "dev");
            CoreNode recipient = device.createChild(NodeType.toNodeType("NODE"), "driver").createChild(NodeType.toNodeType("NODE"), "ncs")
                    .createChild(NodeType.toNodeType("NODE"), "nc1").createChild(NodeType.toNodeType("LIST"), "recipient_list")
                    .createChild(NodeType.toNodeType("STRUCT"), "member").createChild(NodeType.toNodeType("FIELD-CHOICE"), "recipient");
            recipient.createChild(NodeType.toNodeType("OBJECT-ID"), "device");
            CoreNode address = recipient.createChild(NodeType.toNodeType("STRUCT"), "address");
            address.createChild(NodeType.toNodeType("UNSIGNED"), "net");
            address.createChild(NodeType.toNodeType("OCTET-STRING"), "addr");
            recipient.setValueString("1");

            InstanceOverride.setNotificationRecipient(device);
            assertEquals("0 8:1234", recipient.getValueString() + " " + recipient.getChild("device").getValueString());
        }
        finally
        {
            session.close();
        }
    }
}
