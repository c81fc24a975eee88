package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Packet;
import org.junit.Test;

import static org.junit.Assert.*;

/** How TransactionHandler puts replies together from the fragments the network layer hands it. */
public class TransactionHandlerAssemblyTest {

    private static CMnetPacket fragment(String text, CMnetAddress from) {
        CMnetPacket p = new CMnetPacket(text.getBytes());
        p.setSourceAddress(from);
        return p;
    }

    /**
     * Skips any wait packets the handler queues ahead of a reply. The test fails as soon as
     * get(1000) returns null.
     */
    private static String nextReply(TransactionHandler th) {
        Packet p;
        do {
            p = th.responseQueue.get(1000);
            assertNotNull("no reply queued", p);
        } while (((CMnetPacket) p).isWaitPacket());
        return new String(p.getData());
    }

    @Test
    public void aFragmentThatEndsOneReplyAndHoldsTheNextLeavesTheFirstReplyAsItCame() throws Exception {
        CMnetAddress module = new CMnetAddress("", new byte[]{10, 0, 0, 5});
        TransactionHandler th = new TransactionHandler(null, module);
        CMnetPacket command = new CMnetPacket();
        command.setCMnetPacketType(CMnetPacket.PACKET_TYPE_RESPONSE);
        // Sends a command through a net layer that drops it, leaving the handler waiting for
        // replies from module.
        th.send(new CMnetNetLayer() {
            @Override
            public void send(Packet p, boolean dataExpectingReply) {
            }
        }, command, true);

        // "<419A>" and "<4398>" are two whole replies (payload and checksum); the second fragment
        // ends the first and carries all of the second.
        th.assemblePackets(fragment("<4", module));
        th.assemblePackets(fragment("19A><4398>", module));

        // The first reply must end at its own '>' and must not take in the start of the reply that
        // shared its fragment.
        assertEquals("<419A>", nextReply(th));
        assertEquals("<4398>", nextReply(th));
    }
}
