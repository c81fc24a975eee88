/*
 * Records serial traffic as a pcap capture file that Wireshark can open. start_watcher opens the
 * file at filepath/filename and writes the 24-byte global header. Each watch_packet call then
 * appends a 16-byte record header, an 8-byte serial frame header, the payload and, for link type
 * 165 only, a two-byte zero CRC. For other link types the serial header is empty. end_watcher
 * closes the stream, and watch calls made while no stream is open are ignored, so setFilepath and
 * setFilename must run before start_watcher.
 */
package com.callazo.green.comm.bacnet.watchers;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.ITrafficWatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Wireshark_Serial_Watcher implements ITrafficWatcher {
	/**
	 * Null before start_watcher and after end_watcher; each watch_packet returns early while it is
	 * null.
	 */
	OutputStream out;
	String filepath;
	String filename;
    /**
     * Link type written into the global header; 165 also adds the serial header and CRC bytes to
     * each record.
     */
    int dl_type = 165;

	public Wireshark_Serial_Watcher() {
	}

    public Wireshark_Serial_Watcher(int newdltype){
        // Selects link type 170, so records hold only the record header and the payload.
        dl_type = 170;
	}

	public void setFilepath(String p) {
		filepath = p;
	}

	public void setFilename(String n) {
		filename = n;
	}

	public String getFullName() {
		return filepath + "/" + filename;
	}

	/** Converts a short to a little-endian byte array. */
	public static final byte[] shortToByteArray(short value) {
		int length = 2;
		byte[] xs = new byte[length];
		length--;
		for (; length >= 0; length--) {
			// Index 0 gets the lowest byte: for 0x1234, xs[0]=0x34 and xs[1]=0x12.
			xs[length] = (byte) (value >> (8 * length));
		}
		return xs;
	}

	/** Converts an int to a little-endian byte array. */
	public static final byte[] intToByteArray(int value) {
		int length = 4;
		byte[] xs = new byte[length];
		length--;
		for (; length >= 0; length--) {
			xs[length] = (byte) (value >> (8 * length));
		}
		return xs;
	}

	/**
	 * Returns the offset just past the copied bytes so calls can be chained, as wireshark_header
	 * does.
	 */
	private int addIntToArray(int value, byte[] buffer, int destStart) {
		byte[] tmp = intToByteArray(value);
		System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
		return destStart + tmp.length;
	}

	private int addShortToArray(short value, byte[] buffer, int destStart) {
		byte[] tmp = shortToByteArray(value);
		System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
		return destStart + tmp.length;
	}

	/**
	 * Builds the pcap global header: magic number, version 2.4, time zone, sigfigs, snapshot
	 * length and link type.
	 */
	private byte[] wireshark_header(int dl_type) {
		int magic_number = 0xa1b2c3d4;
		short version_major = 2;
		short version_minor = 4;
		int timezone = 0;
		int sigfigs = 0;
		int snaplen = 65535;
		int network = dl_type;
		int written = 0;

		// 4+2+2+4+4+4+4 = 24 bytes, exactly filled by the chained calls below.
		byte[] lpBuffer = new byte[24];
		int pktlen = 0;
		pktlen = addIntToArray(magic_number, lpBuffer, pktlen);
		pktlen = addShortToArray(version_major, lpBuffer, pktlen);
		pktlen = addShortToArray(version_minor, lpBuffer, pktlen);
		pktlen = addIntToArray(timezone, lpBuffer, pktlen);
		pktlen = addIntToArray(sigfigs, lpBuffer, pktlen);
		pktlen = addIntToArray(snaplen, lpBuffer, pktlen);
		pktlen = addIntToArray(network, lpBuffer, pktlen);

		return lpBuffer;
	}

    private byte[] wireshark_packet_time(int packet_size){
        long time = System.currentTimeMillis();
        // For time = 1234567 ms this gives ts_sec = 1234 and ts_usec = 567 * 1000 = 567000.
        int ts_sec = (int)(time/1000);
        int ts_usec = (int)((time % 1000) * 1000);
        // Holds seconds, microseconds, captured length and original length as 4-byte fields each.
        byte[] pheader = new byte[16];
        int pktlen = 0;
        pktlen = addIntToArray(ts_sec, pheader, pktlen);
        pktlen = addIntToArray(ts_usec, pheader, pktlen);
        // For link type 165, captured and original lengths both add 10 to the payload size, counting
        // the 8-byte serial header plus the 2-byte CRC; other types record the payload size alone.
        int extra = (dl_type == 165) ? 10 : 0;
        pktlen = addIntToArray(packet_size + extra, pheader, pktlen);
        pktlen = addIntToArray(packet_size + extra, pheader, pktlen);
        return pheader;
	}


    /**
     * 0x55 0xFF DCC DDD SSS LLL (b) (b) {XXX}CRC - LL is packet length
     */
    private byte[] wireshark_packet_serial_header(byte dest, byte source, byte frametype, int len){
        if (dl_type == 165){
            byte[] header = new byte[8];
            header[0]= (byte)0x55;
            header[1]= (byte)0xFF;
            header[2]= frametype;
            header[3]= dest;
            header[4]= source;
            // The length is written high byte first, so len = 300 gives 0x01 then 0x2C.
            header[5]= (byte)(len >> 8);
            header[6]= (byte)(len & 0x000000ff);
            // The header CRC byte stays zero.
            header[7]= 0;
            return header;
        }else{
        	// An empty array lets callers write the header without checking the link type.
        	return new byte[0];
        }
    }
				
	/**
	 * synchronized keeps the parts of one record together when several threads report packets.
	 */
	public synchronized void watch_packet(byte src, byte dest, byte frameType, Packet packet){
        if (out == null)
            return;

        int size = packet.getPacketSize();
        byte[] pheader = wireshark_packet_time(size);
        byte[] header = wireshark_packet_serial_header(dest, src, frameType, size);
        byte[] data = packet.getData();
        byte[] dCRC = new byte[]{0,0};
        try {
            out.write(pheader);
            out.write(header);
            out.write(data);
            if (dl_type == 165){
                out.write(dCRC);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void watch_packet(byte src, byte dest, byte frameType, byte[]data){
       if (out == null)
           return;

       int size = data.length;
        // The mask reads the signed byte as 0 to 255, so frame type 0x80 counts as 128 and not
        // -128.
        if ((frameType & 0x000000FF) >= 0x80){
            // The two vendor bytes written below are counted. For example, 20 data bytes with
            // frame type 0x80 record a size of 22.
            size += 2;
        }
       byte[] pheader = wireshark_packet_time(size);
       byte[] header = wireshark_packet_serial_header(dest, src, frameType, size);
       byte vendor[] = new byte[]{0, 0x18};
       byte[] dCRC = new byte[]{0,0};
       try {
           out.write(pheader);
           out.write(header);
           if ((frameType & 0x000000FF) >= 0x80){
               out.write(vendor);
           }
           out.write(data);
           if (dl_type == 165){
               out.write(dCRC);
           }
           out.flush();
       }
       catch (IOException e) {
           e.printStackTrace();
       }
    }

	@Override
	public synchronized void watch_packet(Address source, Address destination,
			Packet packet) {
		if (out == null)
			return;

		int size = packet.getPacketSize();
		byte[] pheader = wireshark_packet_time(size);
		byte dest = 0x00;
		byte src = 0x00;
		// The frame type is always 0 on this path.
		byte frametype = 0x00;

		// Only the first MAC byte is used. A null MAC gives 0xFF, and a null Address leaves 0.
		if (destination != null)
			dest = destination.getMacAddress() == null ? (byte) 0xFF
					: destination.getMacAddress()[0];
		if (source != null)
			src = source.getMacAddress() == null ? (byte) 0xFF
					: source.getMacAddress()[0];
		byte[] header = wireshark_packet_serial_header(dest, src, frametype,
				size);
		byte[] data = packet.getData();
        byte[] dCRC = new byte[]{0,0};
		try {
			out.write(pheader);
			out.write(header);
			out.write(data);
            // 0xA5 is 165, the same link type tested in the other overloads.
            if (dl_type == 0xA5){
			    out.write(dCRC);
            }
            out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
	 * Start the watcher.
	 */
    @Override
	public void start_watcher() throws IOException {
		File filePathfile = new File(filepath);
		File file = openFile(filePathfile, filename);
		// FileOutputStream replaces any earlier contents of the file, so each start begins a new
		// capture.
		out = new FileOutputStream(file);
		byte[] wireshark_h = wireshark_header(dl_type);
	
		out.write(wireshark_h);
	}

	/**
	 * End the watcher.
	 */
    @Override
	public void end_watcher() {
		if (out == null)
			return;
		try {
			out.close();
			out = null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private File openFile(File path, String fileName) throws IOException {
		File file = null;
		try {
			file = new File(path, fileName);
			// An existing file is reused, and a missing one is created. The method throws if
			// creation reports failure.
			if (!file.exists()) {
				boolean created = file.createNewFile();
				if (created == false) {
					throw new IOException("Could not create file."
							+ file.getAbsolutePath());
				}
			}
		} catch (IOException io) {
			io.printStackTrace();
			// The exception is rethrown after printing, so start_watcher fails and out stays
			// unset.
			throw io;
		}
		return file;
	}

	/** Prints the current time and the timestamp fields derived from it. */
	public static void main(String args[]) {
        long time = System.currentTimeMillis();
        // Same seconds derivation as wireshark_packet_time.
        int ts_sec = (int)(time/1000);
        int ts_usec = (int)(time & 0x03E418);
        System.out.println("Time: "+time);
        System.out.println("Seconds: "+ts_sec);
        System.out.println("Millis: "+ts_usec);
    }
	

}
