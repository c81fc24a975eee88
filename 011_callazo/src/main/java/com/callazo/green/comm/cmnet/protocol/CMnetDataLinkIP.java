/*
 * Runs CMnet over IP on top of the generic IP data link. On the way out, each packet is stamped
 * with version 0 and control 0 and its header is encoded before the base class sends it. On the
 * way in, a packet is passed up only if its header decodes, its version is 0, its control is 0 or
 * 3 and its destination name starts with this computer's name or "ws". init sets that name; until
 * it runs, "unknown" is used. Byte counts are recorded on DLObservable for sent packets and for
 * accepted incoming packets.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.comm.cmnet.service.CMnetUtility;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;

/**
 * The CMnetDataLinkIP is the datalink for IP communications.
 *
 */
public class CMnetDataLinkIP extends DataLinkIP implements CMnetDataLink
{
	private static final CJTrace trace = new CJTrace(CMnetDataLinkIP.class);
	/**
	 * Used when the constructor is given port 0, and always used as the port in addresses built
	 * from incoming IP addresses.
	 */
	private static final int DEFAULT_PORT = 47806;
    private final int getDefaultPort() { return DEFAULT_PORT; }

    private final byte version = 0;
    private final byte control = 0;
    private String computerName = "unknown";

	/**
	 * IP datalink constructor
	 *
	 * @param port The port used to send and receive packets, if you don't
	 * want to enforce a port, just pass zero (0)
	 *
	 * @param ipAddress The ip address you want to bind the socket to.
	 *
	 */
    public CMnetDataLinkIP(int port, Address ipAddress)
    {
		super((port == 0) ? DEFAULT_PORT : port, ipAddress);
    }

    public void init() throws CommException
    {
        super.init();
        // Filtering in isMyTypePacket compares destinations against this name, so init must run
        // before packets are received.
        computerName = CMnetUtility.getComputerName();
    }

    public void start(String name)
    {
        super.start(name);
    }

    public void send(CMnetPacket p)
    {
        DLObservable.addOut(p.getBuffer().getBufferSize());
        // The header is encoded before the base send so that it goes out with the packet.
        addDataLinkInfoToPacket(p);
        super.send(p);
    }

    public Address convertInetAddressToAddress(InetAddress ia, byte[] subnetMask, int port)
    {
        byte [] mac = new byte[6];
        System.arraycopy(ia.getAddress(), 0, mac, 0, 4);
        // The passed port is replaced by the default port, so the same IP always gives the same
        // address whatever port it came from.
        port = getDefaultPort();
        // The six-byte address is the four IPv4 bytes followed by the port high byte first; 47806
        // is 0xBABE, so it adds 0xBA, 0xBE.
        mac[4] = (byte)((port >> 8) & 0xff);
        mac[5] = (byte)(port & 0xff);
        return new CMnetAddress("", mac, subnetMask);
    }

    protected String debugDump(Packet p)
    {
        CMnetPacket cp = (CMnetPacket)p;
        StringBuffer sb = new StringBuffer();
        sb.append("(" + cp.getSourceName() + "->" + cp.getDestName() + ")");
        sb.append(new String(p.getData()));
        return sb.toString();
    }

    protected Packet createPacket(byte[] existingBuffer, int length)
    {
        return(new CMnetPacket(existingBuffer, length));
    }

    // Only pass on packets meant for this datalink
    protected void process(Packet p)
    {
        if (isMyTypePacket((CMnetPacket)p))
        {
            // Only accepted packets are counted as incoming traffic.
            DLObservable.addIn(p.getBuffer().getBufferSize());
            super.process(p);
        }
    }

    private boolean isMyTypePacket(CMnetPacket p)
    {
        boolean mine = false;
	if (p == null)
		return false;
        // The header must be decoded first, because version, control and the names are read from
        // it.
        try { p.decodeHeader(); }
		catch (CommException ce) 
		{ 
			if (trace.general) 
				trace.error("Can't decode header: " + ce); 
			return false;
		}

        if (p.getVersion() != version)
        {
            if (trace.detail)
                trace.info("Version is invalid: " + p.getVersion() + "!=" + version);
	        return false;
        }
        byte receivedControl = p.getControl();
        // Control 3 is accepted in addition to this link's own control value of 0.
        if ((receivedControl == control) ||
            (receivedControl == 0x3))
        {
            if (trace.verbose)
                trace.info("Could be my type Packet, passed version and control check: Source: " + p.getSourceName() +
                                    " Destination: " + p.getDestName());
            // A prefix match, so a destination such as "ws12" is always accepted whatever the
            // computer name is.
            if ((p.getDestName().startsWith(computerName)) ||
                (p.getDestName().startsWith("ws")))
            {
                mine = true;
                if (trace.detail)
                    trace.info("My type Packet: Source: " + p.getSourceName() + " Destination: " + p.getDestName());
            }
            else
            {
                if (trace.verbose)
                    trace.info("Packet source does not match " + computerName +
                               " and does not start with ws.  Ignoring this Packet.");
            }
        }
        return mine;
    }

    private void addDataLinkInfoToPacket(CMnetPacket p)
    {
        p.setVersion(version);
        p.setControl(control);
        // If encodeHeader throws, the exception is ignored and send still passes the packet on.
        try { p.encodeHeader(); } catch (CommException ce) {}
    }
}
