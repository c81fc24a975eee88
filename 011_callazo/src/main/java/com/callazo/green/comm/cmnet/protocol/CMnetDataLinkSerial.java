package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkSerial;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.RingBufferException;
import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

/**
 * The CMnetDataLinkSerial encapsulates the serial communications
 * granting the appropriate interfaces used by SG applications
 * to send and receive CMnet packets.
 *
 */
public class CMnetDataLinkSerial extends DataLinkSerial implements CMnetDataLink
{
	private static final CJTrace trace = new CJTrace(CMnetDataLinkSerial.class);

	public CMnetDataLinkSerial(SerialPort port)
	{
		super(port);
	}

    public CMnetDataLinkSerial()
    {
        super(null);
    }

    /**
     * Datasettings for a rawmode data grab.
     */
    private RingBuffer ringBuffer = new RingBuffer(500);
    /**
     * While a listener is registered, all incoming serial data goes to ringBuffer instead of
     * packet assembly.
     */
    private RawTap rawMode = new RawTap();
    private boolean dnMode = false;
    private boolean networkGrabbed = false;

    public void registerRawMode()
    {
        // Old bytes are discarded so a new raw-mode wait sees only fresh data.
        ringBuffer.clear();
        rawMode.setResults(ringBuffer);
        rawMode.register();
    }
    public void unregisterRawMode()
    {
        rawMode.unregister();
    }
    public void setDNMode(boolean value)
    {
        dnMode = value;
    }

    /**
     * RawMode data is allocated to listening components (raw mode), otherwise
     * data is passed up to the gateway object which interprets the information.
     *
    * @params byte[] readBuffer The buffer containing the raw cmnet packet
    * @params int numBytes The amount of available data in the buffer
     */
    protected void assembleData(byte[] readBuffer, int numBytes)
    {
        if (rawMode.haveListener())
        {
            if (trace.detail)
    	 		trace.info("IN(RAW): " + new String(readBuffer, 0, numBytes));
           try
            {
                ringBuffer.add(readBuffer, numBytes);
                // Wakes any thread waiting on rawMode in the network-director methods.
                synchronized(rawMode)
                {
                    rawMode.notify();
                }
            }
            catch (RingBufferException rbe)
            {
                CJProduct.logFault("RawMode date could not be added to the ring buffer. ", rbe);
            }
        }
        else if (dnMode && networkGrabbed || !dnMode)
        {
            super.assembleData(readBuffer, numBytes);
        }
    }

    protected Packet createPacket(byte[] existingBuffer, int length)
    {
        Packet pkt = new CMnetPacket(existingBuffer, length);
        // Serial has no real addressing, so every packet uses the same one-byte "serial" address.
        pkt.setSourceAddress(getDummyCMnetAddress());
        return pkt;
    }

    protected void process(Packet p)
    {
        DLObservable.addIn(p.getData().length);
        super.process(p);
    }

    public Address getAddress()
    {
        return getDummyCMnetAddress();
    }

	public void start(String name)
	{
		super.start(name);
	}

    public boolean isAlive()
    {
        return(true);
    }

    public void send(CMnetPacket p)
    {
        // Sending normally ends raw mode so the reply is assembled as a packet.
        unregisterRawMode();
        sendSpecial(p);
    }

    private void sendSpecial(CMnetPacket p)
    {
        p.setDestinationAddress(getDummyCMnetAddress());
        DLObservable.addOut(p.getBuffer().getBufferSize());
        super.send(p);
    }

    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(new String(p.getData()));
        return sb.toString();
    }

    private CMnetAddress getDummyCMnetAddress()
    {
        byte[] ipAddress = getDummyIPAddress();
	    return new CMnetAddress("serial", ipAddress, null);
    }

	private byte[] getDummyIPAddress()
	{
		byte[] ipAddress = new byte[1];
		ipAddress[0] = (byte)0;
		return ipAddress;
	}

    /**
        Handler for network director.
    **/

    char[] ndtokstr = { '#', '0', '1', ']' };

    public void sendNDReleaseNet(CMnetPacket p, int retries) throws CommException
    {
       /*
        This method is used by the network director to signal whatever network
        director is present that all networks on this site are supposed to be
        released by it.
        */

        p.encodeASCII(new String(ndtokstr));
        // Raw mode is switched on only after sending, so bytes arriving in between are not
        // captured.
        sendSpecial(p);
        registerRawMode();
        int t;
        // Waits up to about one second (10 x 100 ms) for a reply starting with 't', '[' or '!'.
        for (t = 0;  t < 10; t++)
        {
            if (rawMode.hasData())
            {
                char c = rawMode.getChar();
                if (c == 't' || c == '[' || c == '!')
                {
                    unregisterRawMode();
                    networkGrabbed = false;
                    return;
                }
            }
            synchronized(rawMode)
            {
	            try {rawMode.wait(100);}catch (InterruptedException ie){};
            }
        }
        // Director isn't present, release them anyway
        p.resetWritePointers();
        p.encodeASCII("#01]");
        sendSpecial(p);
        unregisterRawMode();
        networkGrabbed = false;
    }

    public void sendNDGrabNet(CMnetPacket p, int retries) throws CommException
    {
     /* This is the code for a network director grab net command, customized a
        bunch in order to tell the difference between the director being present
        and a director not being present */

        boolean done = false;
        registerRawMode();
        // Waits in 500 ms steps until the line is quiet or a '#' token is seen.
        while (!done)
        {
            rawMode.clear();
            synchronized(rawMode)
            {
                try {rawMode.wait(500);}catch (InterruptedException ie){};
            }
            if (!rawMode.hasData()) break;
            if (rawMode.foundToken()) done = true;
        }
        p.encodeASCII("!   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   ");
        for (int i = 0; i < retries; i++)
        {
            sendSpecial(p);
            try {Thread.sleep(250);}catch (InterruptedException ie){};
            // After each burst, about 91 x 18 ms of silence counts as a successful grab; any data
            // starts the next retry.
            for (int j = 0; j < 91; j++)
            {
                rawMode.clear();
                synchronized(rawMode)
                {
                    try {rawMode.wait(18);}catch (InterruptedException ie){};
                }
                if (!rawMode.hasData())
                {
                    unregisterRawMode();
                	networkGrabbed = true;
                    return;
                }
            }
        }
        //no reply
        unregisterRawMode();
    	networkGrabbed = false;
        // Only raises 28171 if data was still arriving after all retries; with zero retries and a
        // quiet line it returns without error.
        if (rawMode.hasData())
			throw new CMnetException(CMnetException.GRABNET_FAILED);
    }

    public boolean testForDirectNetwork() throws CommException
    {
        registerRawMode();
        rawMode.clear();
        synchronized(rawMode)
        {
            // Waits up to 2.5 s in total for data, then reports whether a '#' token appeared.
            try {rawMode.wait(500);}catch (InterruptedException ie){};
            if (!rawMode.hasData())
                try {rawMode.wait(2000);}catch (InterruptedException ie){};
        }
        unregisterRawMode();
        if (rawMode.foundToken())
            return true;

        return false;
    }


	////////////////////////////////////////////////////////////////////////////////////
	// Class RawTap for network director processing (Listens for data in Raw Mode)
	////////////////////////////////////////////////////////////////////////////////////
    class RawTap implements IDLNotify
    {
        RingBuffer rb;
        boolean listener = false;

        public void register()
        {
            listener = true;
        }
        public void unregister()
        {
            listener = false;
        }
        public boolean haveListener()
        {
            return (listener);
        }

        /**
        * Interface method which sets the ring buffer when data shows up for raw mode.
        */
        public void setResults(Object resultData)
        {
            rb = (RingBuffer)resultData;
        }

        public boolean hasData()
        {
            // rb is null until setResults is called; registerRawMode calls it first.
            return rb.numberBytesAvailable() > 0;
        }

        public void clear()
        {
            rb.clear();
        }
        public char getChar()
        {
            try{ return((char)rb.getByte());}catch(RingBufferException rbe){return (char)0;}
        }
        public boolean foundToken() throws CommException
        {
            char c;
            if (rawMode.hasData())
            {
                int size = rb.numberBytesAvailable();
                while (size > 0)
                {
                    c = rawMode.getChar();
                    // Bytes 128-255 are skipped without decrementing size.
                    if ((byte)c < 0) continue;
                    size--;
                    if (c == '#')
                    {
                        // could be a badged token
                        ndtokstr[1] = rawMode.getChar();
                        ndtokstr[2] = rawMode.getChar();
                        rawMode.getChar(); // should be a ]
                        size -= 3;
                        return(true);
                    }
                }
            }
            return(false);
        }
    } // end class rawmode
}
