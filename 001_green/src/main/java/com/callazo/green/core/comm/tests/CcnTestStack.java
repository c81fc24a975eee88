/*
 * Checks CCN table reads end to end against CcnDataLinkTest. runTests starts a CcnProtocol on that
 * link, installs byte-level request and response tables parsed from hex text, reads two tables
 * through CcnClientHelper and compares the hex dump of each reply with an expected tail. Each
 * mismatch adds one failure, and main prints the total. Reads report problems as returned text
 * rather than exceptions, so only setup errors escape, as CJRuntimeException.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnBuffer;
import com.callazo.green.comm.ccn.CcnClientHelper;
import com.callazo.green.comm.ccn.CcnDataLink;
import com.callazo.green.comm.ccn.CcnDataLinkTest;
import com.callazo.green.comm.ccn.CcnProtocol;
import com.callazo.green.comm.ccn.CcnTableType;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Runs against CcnDataLinkTest.  The arrays map requests to responses.
 */
public class CcnTestStack {
    private static final CJTrace trace = new CJTrace(CcnTestStack.class);
    private CcnClientHelper clientProtocol;
    private CcnProtocol protocol;
    
    /**
     * Does nothing if startProtocol never assigned protocol.
     */
    private void stopProtocol() {
        if (protocol != null) protocol.stop();
    }    

    /**
     * Starts the protocol with the default confirmed-request timeout and 3 retries, using element
     * as its own node. It then adds a bus 0 binding whose one-byte MAC is element before creating
     * the client helper over the started protocol.
     */
    private void startProtocol(CcnDataLink dataLink, int element) throws CommException {
        protocol = new CcnProtocol(new CJNamedIntValue("timeout", CcnProtocol.DEFAULT_CONFIRMED_REQUEST_TIMEOUT),
        		new CJNamedIntValue("retries",3));
        protocol.start(dataLink, (byte)element);
        byte[] mac = {(byte)element};
        CcnAddressBinding binding = new CcnAddressBinding((byte)0, mac);
		protocol.addAddressBinding(binding);
        clientProtocol = new CcnClientHelper(protocol);
    }
    
    /**
     * Returns the reply as text from BACnetDebug.tsByteArray, "Can't read Table" for a null
     * buffer, or an error message for any exception. It never throws, so callers find failures by
     * comparing strings.
     */
    private String readTable(int bus, int element, int type, int block, int instance) {
        try {
        	CcnBuffer resultBuffer = clientProtocol.readTableBlock(bus, element, type, block, instance, null);
        	if (resultBuffer == null)
        			return "Can't read Table";
        	String str = BACnetDebug.tsByteArray(resultBuffer.getData(), -1);
	        return str;
        }
        catch (Exception e) {
        	return "Error reading Table "+e;
        }
    }
    
    /**
     * Parses each space-separated hex string into bytes with BACnetDebug.fsDataArray, giving one
     * row per string.
     */
    private byte[][] createRequestMapping() {
    	String[] strs = {"0b ff ff 02 00 20 01 ", "0b ff ff 01 00 13 01 "};
        int SIZE = strs.length;
        byte[][] myrequests = new byte[SIZE][];
        for (int i = 0; i < SIZE; i++) {
        	byte[] onerequest = BACnetDebug.fsDataArray(strs[i]);
        	myrequests[i]=onerequest;
        }
        return myrequests;
    }

    /**
     * Builds the reply rows the same way as createRequestMapping; the check strings in runTests
     * are these rows without their first byte.
     */
    public byte[][] createResponseMapping() {
    	String [] strs = {"06 00 01 02 05 00 00 ",
    					  "06 00 05 01 00 13 48 57 5f 49 4e 30 31 53 01 2b 0f 2b 01 48 01 00 01 00 01 22 03 00 01 06 01 00 01 00 01 90 01 00 01 00 01 00 01 00 01 00 01 "};
        int SIZE = strs.length;
        byte[][] myrequests = new byte[SIZE][];
        for (int i = 0; i < SIZE; i++) {
        	byte[] onerequest = BACnetDebug.fsDataArray(strs[i]);
        	myrequests[i]=onerequest;
        }
        return myrequests;
    }

    public int runTests(boolean debug) {
    	
    	int failure = 0;
    	
        try { 
        	int myNode = 216;  // (0xd8)
            CcnDataLinkTest mydl = new CcnDataLinkTest(myNode);
            mydl.init();
            startProtocol(mydl, myNode);
            // The mappings are installed after the protocol has started, on the same link instance
            // the protocol uses.
            byte[][] requests = createRequestMapping();
            byte[][] responses = createResponseMapping();
            mydl.initializeMappings(requests, responses);
            mydl.enableDebug(debug);
            // test a response
            String result = readTable(85, 1, CcnTableType.SERVICE_CONFIG, 1, 1);
            if (!result.endsWith("00 05 01 00 13 48 57 5f 49 4e 30 31 53 01 2b 0f 2b 01 48 01 00 01 00 01 22 03 00 01 06 01 00 01 00 01 90 01 00 01 00 01 00 01 00 01 00 01")) failure++;
            String result2 = readTable(85, 1, CcnTableType.DEVICE_ID, 2, 1);
            // The expected tail is the first response row without its leading 06.
            if (!result2.endsWith("00 01 02 05 00 00")) failure++;
            // Reached only when setup did not throw, since readTable itself never throws.
            stopProtocol();            
        } 
        catch (CommException ce) { 
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) trace.error(msg,ce);
            throw new CJRuntimeException(msg+ce.getMessage());
        }
        
        return failure;
    }
    
    private void loadCcnExamples(String filename) throws FileNotFoundException {
    	File f = new File(filename);
    	if (f.exists()) {
    		BufferedReader reader = new BufferedReader(new FileReader(f));
    		try {
    		    for(String str=reader.readLine(); str!=null; str=reader.readLine()) {
    			}
    		}
    		catch(IOException e1){}
			finally {
	    	    if (reader!=null) try { reader.close();}catch(IOException e1){}
			}
    	}
    }
    
    /**
     * Prints the failure count or a pass message, then shuts the core down.
     */
    public static void main(String[] args) {
    	CcnTestStack me = new CcnTestStack();
    	int failure = me.runTests(true);
    	if (failure != 0) System.out.println("Tests had "+failure+" failures.");
    	else System.out.println("All Tests Passed.");
    	Core.shutdown(Core.SHUTDOWN_NORMAL_NOW);
    }
}
