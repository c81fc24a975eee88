/*
 * Writes captured serial traffic to a pcap file that Wireshark can open. start_watcher creates or
 * truncates the file at filepath/filename and writes the 24-byte global header. Each watch_packet
 * call appends a 16-byte record header, an 8-byte frame header, the packet bytes and two zero
 * bytes, and end_watcher closes the stream. The path setters must be called before start_watcher,
 * and packets that arrive while the stream is null are ignored.
 */
package com.callazo.green.comm.bacnet.watchers;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.ITrafficWatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Wireshark_Serial_Watcher implements ITrafficWatcher
{
	OutputStream out;
	String filepath;
	String filename;

	public void setFilepath(String string)
	{
		filepath = string;
	}

	public void setFilename(String string)
	{
		filename = string;
	}
	
	/**
	 * Joins the two parts with "/"; either part left unset appears as "null".
	 */
	public String getFullName() {
	    return filepath + "/" + filename;
	}

	/**
	 * Least significant byte first: 0x0102 becomes {0x02, 0x01}.
	 */
	public static final byte[] shortToByteArray(short value) {
		byte[] xs = new byte[2];
		for (int ii = xs.length-1; ii >= 0; ii--)
			xs[ii] = (byte) (value >> (ii * 8));
		return xs;
	}
	
	/**
	 * Same order as shortToByteArray: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}. Every pcap
	 * field is written this way, and readers detect the byte order from the magic number.
	 */
	public static final byte[] intToByteArray(int value) {
		byte[] xs = new byte[4];
		for (int ii = xs.length-1; ii >= 0; ii--)
			xs[ii] = (byte) (value >> (ii * 8));
		return xs;
	}

	/**
	 * Copies the four bytes at dest_start and returns the next free offset, which lets the header
	 * builders chain their calls.
	 */
	private int addIntToArray(int value, byte[] buffer, int dest_start) {
		byte[] tmp = intToByteArray(value);
		System.arraycopy(tmp, 0, buffer, dest_start, tmp.length);
		return (dest_start+tmp.length);
	}

	private int addShortToArray(short value, byte[] buffer, int dest_start) {
		byte[] tmp = shortToByteArray(value);
		System.arraycopy(tmp, 0, buffer, dest_start, tmp.length);
		return (dest_start+tmp.length);
	}

	// pcap global file header
	private byte[] wireshark_header(int dl_type) {


		int magic_number = 0xa1b2c3d4;
		short version_major = 0x02;
		short version_minor = 0x04;
		int timezone = 0;
		int sigfigs = 0;
		int snaplen = 65535;
		int network = dl_type;

		// 4+2+2+4+4+4+4 = 24 bytes, filled exactly by the seven chained writes below.
		int expected_header_length = 4+2+2+4+4+4+4;

		int written = 0;
		int pktlen = 0;
		byte[] lpBuffer = new byte[expected_header_length];
		pktlen = addIntToArray(magic_number, lpBuffer, pktlen);
		pktlen = addShortToArray(version_major, lpBuffer, pktlen);
		pktlen = addShortToArray(version_minor, lpBuffer, pktlen);
		pktlen = addIntToArray(timezone, lpBuffer, pktlen);
		pktlen = addIntToArray(sigfigs, lpBuffer, pktlen);
		pktlen = addIntToArray(snaplen, lpBuffer, pktlen);
		pktlen = addIntToArray(network, lpBuffer, pktlen);
		
		return lpBuffer;
	
	}	

        private byte[] wireshark_packet_time(int packet_size) 
        {
            long time = System.currentTimeMillis();
            int ts_sec = (int) (time/1000L);
            int ts_usec = (int) (time & 0x3e418);
			int pktlen = 0;
	        int expected_header_length = 4+4+4+4;
			byte[] pheader = new byte[expected_header_length];
            pktlen = addIntToArray(ts_sec, pheader, pktlen);
            pktlen = addIntToArray(ts_usec, pheader, pktlen);
            // Both the captured and the original length add 10: the 8-byte frame header plus the
            // 2-byte trailer written after the data.
            pktlen = addIntToArray(packet_size + 10, pheader, pktlen);
            pktlen = addIntToArray(packet_size + 10, pheader, pktlen);
            return pheader;
		}
	private byte[] wireshark_packet_serial_header(byte dest, byte source, byte frametype, int len)
	{
		// Eight bytes: two fixed bytes, frame type, destination, source, a two-byte length and a
		// zero byte.
		final int header_length = 2 + 1 + 1 + 1 + 2 + 1;
	    byte[] header = new byte[header_length];
		header[0] = 0x55;
		header[1] = (byte) 0xff;
		header[2] = (byte) frametype;
		header[3] = dest;
		header[4] = source;
		// Unlike the pcap fields, this length is big-endian: 300 gives 0x01 and then 0x2C.
		header[5] = (byte) (len >> 8);
		header[6] = (byte) (len & 0xFF);
		header[7] = 0;
		return header;
	}	
			

	/**
	 * Synchronized with the other watch_packet so that records from concurrent callers are not
	 * interleaved. The lengths come from getPacketSize but the bytes come from getData, so the two
	 * must agree or every later record is misaligned.
	 */
	public synchronized void watch_packet(byte src, byte dest, byte frameType, Packet packet) {

	if (out == null) return;

		int size = packet.getPacketSize(); 
		byte[] pheader = wireshark_packet_time(size);
		byte[] header = wireshark_packet_serial_header(dest, src, frameType, size);
		byte[] data = packet.getData();
		byte[] dCRC = {0, 0};
		try
        {
            out.write(pheader);
            out.write(header);
            out.write(data);
            out.write(dCRC);
            out.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
         

		return;
	}

	@Override
	public synchronized void watch_packet(Address source, Address destination, Packet packet) {
		if (out == null) return;

		int size = packet.getPacketSize(); 
		byte[] pheader = wireshark_packet_time(size);

		// Each side defaults to 0 when its Address is null and to 0xFF when the Address has no
		// MAC. Otherwise only the first MAC byte is recorded, and on this path the frame type is
		// always 0.
		byte dest = 0;
		byte src = 0;
		byte frametype = 0;
		if (destination != null) {
		    dest = (destination.getMacAddress() == null) ? (byte)0xff : destination.getMacAddress()[0];
		}
		if (source != null) {
		    src = (source.getMacAddress() == null)  ? (byte)0xff : source.getMacAddress()[0];
		}
		byte[] header = wireshark_packet_serial_header(dest, src, frametype, size);
		byte[] data = packet.getData();
		byte[] dCRC = {0, 0};
		try
        {
            out.write(pheader);
            out.write(header);
            out.write(data);
            out.write(dCRC);
            out.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
         

		return;
    }

	@Override
	public void start_watcher() throws IOException {
		File filePathfile = new File(filepath);
		File file = openFile(filePathfile, filename);

		// FileOutputStream without the append flag truncates an existing file, so each start
		// begins a fresh capture.
		out = new FileOutputStream(file);

		byte[] wireshark_h = wireshark_header(0xa5);
		out.write(wireshark_h);

		return;
	}

	@Override
	public void end_watcher()
    {
        if (out == null) return;
        
        try
        {
            out.close();
            // Clearing the stream after close makes later watch_packet calls and a repeated
            // end_watcher return early.
            out = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return;
    }
	
	/**
	 * Creates the file when it is absent and returns an existing file as is. A failed creation is
	 * printed and rethrown, so start_watcher fails before opening a stream.
	 */
	private File openFile(File path, String fileName) throws IOException  {
		
	    File file = null;

	    try {
	        file = new File(path, fileName);
	        if(!file.exists()){
	            boolean created = file.createNewFile();
	            if(!created) {
	                throw new IOException("Could not create file." + file.getAbsolutePath());
	            }
	        }
	    } catch(IOException io) {
	    	io.printStackTrace();
	    	throw io;
	    }

	    return file;

	}
	/**
	 * Prints the current time in milliseconds and the two values computed the same way as in
	 * wireshark_packet_time.
	 */
	public static void main(String[] args) {
        long time = System.currentTimeMillis();
        int ts_sec = (int) (time/1000L);
        int ts_usec = (int) (time & 0x3e418);
        
        System.out.println("Time: " + time);
        System.out.println("Seconds: " + ts_sec);
        System.out.println("Millis: " + ts_usec);
	}
}
