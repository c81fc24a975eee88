package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.service.CJServiceRequest;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A read list (0x75) that comes in three chunks, each reply keyed from the low limit as the
 * container decodes it, is numbered straight through.
 */
public class CcnServiceHelperReadListTest {

    @Test
    public void listOfThreeChunksIsNumberedStraightThrough() throws Exception {
        // each reply: item count, end indicator (1: more follow), then the texts
        final String[] replies = {"\3\1Off\0On\0Auto\0", "\2\1Test\0Hand\0", "\1\0Lock\0"};
        // Answers each chunk request from replies without touching the network. Chunk numbers
        // start at 1.
        CcnClientRequestProcessor service = new CcnClientRequestProcessor("readlist") {
            public void sendRequest(CJServiceRequest request, boolean wait, CJNamedIntValue waitTime) {
                CcnReadListContainer container = (CcnReadListContainer) request.getArgs();
                byte[] bytes = replies[container.getChunk() - 1].getBytes(StandardCharsets.ISO_8859_1);
                container.setResults(new CcnBuffer(bytes, bytes.length));
            }
        };
        // The three chunks hold 3, 2 and 1 items. Their keys must run from 0 to 5 across chunks
        // rather than restart at 0 in each.
        Map list = new CcnServiceHelper(service).readListCommand(0, 1, 1, 1, 3, new byte[3], new byte[0], 0, true);
        assertEquals("{0=Off, 1=On, 2=Auto, 3=Test, 4=Hand, 5=Lock}", list.toString());
    }
}
