package com.callazo.green.core.hierserv;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * A child hierarchical server (this JVM) and its parent (a JVM of its own) on loopback: the
 * child's start-up notice (Core's WEBSERVER start, behind the licence check) makes the parent tell
 * the child the address it knows it by and give it the parent's operators.
 */
public class HSChildLoopbackTest
{
    private static HSServers.Peer parent;
    private static String child;

    @BeforeClass
    public static void startChildAndParent() throws Exception
    {
        // One keystore serves both peers.
        File keystore = HSServers.keystore();
        parent = new HSServers.Peer("hsnoticeparent", "parent", keystore);
        HSServers.openSystem("hsnoticechild", "child");
        child = HSServers.serve(keystore);
        HSServers.setParent(parent.address);
        // The parent must know the child, as "west", before the notice; "OK" is its reply.
        assertEquals("OK", parent.ask("child west " + child));
    }

    @AfterClass
    public static void stopChildAndParent() throws Exception
    {
        // Null when the parent failed to start; the child server is stopped either way.
        if (parent != null)
            parent.stop();
        HSServers.stop();
    }

    @Test
    public void childStartUpNoticeGetsItsAddressAndTheParentsOperators() throws Exception
    {
        assertEquals("OK", parent.ask("addoperator jade jade@example.invalid"));

        // The asserts follow with no wait, so the notice must have stored both values before it
        // returns.
        new HSSyncClient().notifyParentThatChildIsUp();

        assertEquals(child, HSServers.value("/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent"));
        assertEquals("jade@example.invalid", HSServers.operatorValue("jade", "email"));
    }
}
