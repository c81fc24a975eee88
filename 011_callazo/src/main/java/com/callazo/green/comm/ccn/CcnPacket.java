/*
 * Builds and parses CCN frames in two layouts: the IP layout, which starts with a tag byte, and
 * the 485 layout, which has no tag byte and is passed to CcnBuffer.calculateCRC. Outgoing packets
 * get addresses from setAddressing and are then framed with a create method. Incoming packets are
 * read back into the same fields by the matching parse method. The tag and PID counters are
 * static, so every packet built with the default constructor advances them for all others.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;

public class CcnPacket 
    extends Packet 
{

    public static final int   IP_HEADER_SIZE      			= 1;
    public static final int   HEADER_SIZE         			= 7;
    /**
     * Raw bytes as framed; the getters mask with 0xff, so a stored 0xF1 reads as 241, not -15.
     */
    byte sourceAddr;
    byte sourceBus;
    byte destAddr;
    byte destBus;
    byte tagID;
    byte pid;
    byte ext;
    byte length;

    /**
     * A byte, so repeated increments wrap from 127 to -128.
     */
    private static byte globalTagID = 0;
    // Rolls over from 15 back to 1
    private static byte globalPID = 0;
	
	public int getPid(){
		return (int)pid&0xff;
	}

	int getSourceBus() {
		return (int) sourceBus&0xff;
	}

	int getSourceAddr() {
		return (int) sourceAddr&0xff;
	}

	int getDestBus() {
		return (int) destBus&0xff;
	}

	int getDestAddr() {
		return (int) destAddr&0xff;
	}

	String getSource(){
		return ""+getSourceBus()+","+getSourceAddr();
	}
	
	String getDestination(){
		return ""+getDestBus()+","+getDestAddr();
	}

	public byte getTagID() {
		return tagID;
	}
    public CcnPacket() 
    {
		globalTagID++;
		// Only this constructor advances globalPID. It starts at 0, so the first packet gets PID
		// 1, and after 15 the value 16 resets to 1, keeping PIDs in 1..15.
		globalPID++;
        if (globalPID > 0x0f) globalPID = (byte) 1;
		pid=globalPID;
		tagID=globalTagID;
    }
    
    public CcnPacket(int forceLevel) 
    {
		globalTagID++;
		tagID=globalTagID;
        // The caller's value becomes the PID as given, and the shared PID counter is left
        // untouched.
        pid = (byte) forceLevel;
    }
    
    /**
     * Neither shared counter changes, so a reply can reuse a received packet's PID and tag.
     */
    public CcnPacket(int pid, int tagId) 
    {
		this.tagID=(byte) tagId;
        this.pid = (byte) pid;
    }
    
    public CcnPacket(CcnBuffer buffer) 
    {
        super(buffer);
    }
    
    public void setAddressing(byte sourceB, byte sourceA, byte destB, byte destA) 
    {
        sourceAddr = sourceA;
        sourceBus = sourceB;
        destAddr = destA;
        destBus = destB;
    }
    
    public void createCcnIPBuffer(CcnBuffer cmdBuffer) throws CommException
    {
        CcnBuffer buf = new CcnBuffer();
        buf.writeByte(tagID);
        buf.writeByte(destAddr);
        buf.writeByte(destBus);
        buf.writeByte(sourceAddr);
        buf.writeByte(sourceBus);
        // The length byte is the command size minus one: a 5-byte command gives 4. Sizes above 256
        // are truncated by the byte cast.
        buf.writeByte((byte) (cmdBuffer.getBufferSize()-1));
        buf.writeByte(pid);
        buf.writeByte((byte) 0);
        buf.writeBytes(cmdBuffer.getData(), 0, cmdBuffer.getBufferSize());
        setBuffer(buf);
    }

    public void createCcn485Buffer(CcnBuffer cmdBuffer) throws CommException
    {
        CcnBuffer buf = new CcnBuffer();
        buf.writeByte(destAddr);
        buf.writeByte(destBus);
        buf.writeByte(sourceAddr);
        buf.writeByte(sourceBus);
        buf.writeByte((byte) (cmdBuffer.getBufferSize()-1));
        buf.writeByte(pid);
        buf.writeByte((byte) 0);
        buf.writeBytes(cmdBuffer.getData(), 0, cmdBuffer.getBufferSize());
        CcnBuffer.calculateCRC(buf);
        setBuffer(buf);
    }
    /**
     * Reads the 8 header bytes in the same order createCcnIPBuffer writes them, leaving the cursor
     * at the first command byte of the returned buffer.
     */
    public CcnBuffer	parseToCommand() throws CommException {
        CcnBuffer buf = (CcnBuffer)getBuffer();
        tagID=buf.readByte();
        destAddr=buf.readByte();
        destBus=buf.readByte();
        sourceAddr=buf.readByte();
        sourceBus=buf.readByte();
        length=buf.readByte();
        pid=buf.readByte();
        ext=buf.readByte();
		return buf;
    }

    public CcnBuffer parse485ToCommand() throws CommException {
        CcnBuffer buf = (CcnBuffer)getBuffer();
        destAddr=buf.readByte();
        destBus=buf.readByte();
        sourceAddr=buf.readByte();
        sourceBus=buf.readByte();
        length=buf.readByte();
        pid=buf.readByte();
        ext=buf.readByte();
		return buf;
    }
    /**
     * For outgoing IP frames longer than 8 bytes, the command sits after the 1 tag byte and 7
     * header bytes, at index 8; otherwise byte 0 is taken.
     */
    public String getCommand(boolean out) {
        final byte[] data=getData();
        byte cmd;
        if (out && data.length>8) {
            cmd=data[8];
        } else {
            cmd=data[0];
        }
        return CcnCommandParser.getNameOfCommand(cmd);
    }
}
