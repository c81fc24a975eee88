/*
 * Serves a directory file as a BACnet File object: the file's bytes live in an in-memory
 * ASNBuffer, atomic reads and writes work on that buffer, and a timed event copies it back to
 * disk. init() loads the disk file into the buffer and then schedules the archive event. writeFile
 * clears the archive flag; each ArchiveEvent run writes the buffer to disk while the flag is
 * false, and a successful write sets it again. dataBufferMonitor guards the buffer and its
 * cursors, which protocol calls and the timer share. encodeProperty and decodeProperty map BACnet
 * property ids onto the fields; only four properties accept writes.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.ReadFileServiceExecute;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FileObject implements IBACnetObject
{
	private final static CJTrace trace = new CJTrace(FileObject.class);
	
	/**
	 * Object id built by BACnet.makeObjid from the FILE type and the instance; it stays -1 until
	 * the constructor runs.
	 */
	private int objid = -1;
	
	private String name = "File";
	private String desc = "File Object";
	private String file_type = "";
	private int file_size = 0;
	private CJTimeStamp modification_date;
	/**
	 * Set by setModification_date. While it is true, writeFile keeps modification_date instead of
	 * stamping the current time; openFile and writeDiskFile clear it.
	 */
	private boolean forced_modification_date = false;
	/**
	 * Cleared by writeFile and set after a successful disk write; ArchiveEvent writes to disk only
	 * while this is false.
	 */
	private boolean archive = false;
	private boolean read_only = false;
	/**
	 * tsProperty shows 1 as "stream" and any other value as "record".
	 */
	private int file_access_method = 1;
	
	private File filePath = null;
	private Object dataBufferMonitor = new Object();
	private ASNBuffer dataBuffer = null;
	/**
	 * Interval passed to ArchiveEvent and to schedule(); its unit is whatever TimedEvent uses.
	 */
	private int archive_schedule = 60;
	private TimedEvent archiveEvent = new ArchiveEvent(archive_schedule);

	/**
	 * getAllPropids joins these required ids with the optional ones. propertySupported searches
	 * that joined list to choose an error code.
	 */
	private short requiredPropidArray[] = {
		BACnet.OBJECT_IDENTIFIER, BACnet.OBJECT_NAME, BACnet.OBJECT_TYPE,
		BACnet.FILE_TYPE, BACnet.FILE_SIZE, BACnet.MODIFICATION_DATE,
		BACnet.ARCHIVE, BACnet.READ_ONLY, BACnet.FILE_ACCESS_METHOD};
	private short optionalPropidArray[] = {BACnet.DESCRIPTION, BACnet.PROFILE_NAME};
	
	/**
	 * pathname is the directory; the file inside it is named and created in openFile. With
	 * sanitizeName, instance 3 maps to "x_File_3.bin".
	 */
	public FileObject(String pathname, String filename, int instance)
	{
		objid = BACnet.makeObjid(BACnet.FILE, instance);
		file_type = sanitizeName(filename);
		name = "File_"+instance;
        filePath = new File(pathname);
	}

    private String sanitizeName(String filename)
    {
        return "x";// the given file name is ignored; a fixed placeholder is used
    }

    /**
     * If readDiskFile throws, the IOException propagates and the archive event is not scheduled.
     */
    public void init() throws IOException
	{
        readDiskFile();
		archiveEvent.schedule(archive_schedule);
	}
    
	/**
	 * Schedules archiving without loading the disk file, so dataBuffer keeps its current contents.
	 */
	public void start()
	{
		archiveEvent.schedule(archive_schedule);
	}
	
	private boolean propertySupported(int propid)
	{
		short[] propidarray = getAllPropids();
		for(int i=0; i<propidarray.length; i++)
			if(propidarray[i] == propid)
				return true;
		return false;
	}
	
	public void forceWriteToDisk()
	{
		try { writeDiskFile(); } catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Cancels the timer and then writes the buffer even when archive is already true. An
	 * IOException is printed, not thrown.
	 */
	public void stop()
	{
		archiveEvent.unschedule();
		try { writeDiskFile(); } catch (IOException e) { e.printStackTrace(); }
	}
	public int getObjid()
	{
		return objid;
	}
	public String getName()
	{
		return name;
	}
	public short[] getAllPropids()
	{
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}
	public short[] getRequiredPropids()
	{
		return requiredPropidArray;
	}
	public short[] getOptionalPropids()
	{
		return optionalPropidArray;
	}
	/**
	 * The property is encoded before the index check. A known property with index != -1 is
	 * therefore written into the packet and then rejected as not an array. An unknown property
	 * throws before that check.
	 */
	public void encodeProperty(BACnetPacket packet, int propid, int index) throws CommException
	{
		switch(propid)
		{
		case BACnet.OBJECT_IDENTIFIER: packet.encodeObjectId(-1, objid); break;
		case BACnet.OBJECT_NAME: packet.encodeCharacterString(-1, name, (byte) BACnet.ANSI_X34); break;
		case BACnet.DESCRIPTION: packet.encodeCharacterString(-1, desc, (byte) BACnet.ANSI_X34); break;
		case BACnet.OBJECT_TYPE: packet.encodeEnumerated(-1, BACnet.FILE); break;
		case BACnet.FILE_SIZE: packet.encodeUnsigned(-1, file_size); break;
		case BACnet.MODIFICATION_DATE:
			// With no date yet, a default CJTimeStamp is created and kept, so later reads return
			// the same value.
			if(modification_date == null) modification_date = new CJTimeStamp();
			packet.encodeDateTime(-1, modification_date);
			break;
		case BACnet.ARCHIVE:	packet.encodeBoolean(-1, archive); break;
		case BACnet.READ_ONLY: packet.encodeBoolean(-1, read_only); break;
		case BACnet.FILE_TYPE: packet.encodeCharacterString(-1, file_type, (byte) BACnet.ANSI_X34); break;
		case BACnet.PROFILE_NAME: packet.encodeCharacterString(-1, "Profile Name", (byte) BACnet.ANSI_X34); break;
		case BACnet.FILE_ACCESS_METHOD: packet.encodeEnumerated(-1, file_access_method);break;
		default: throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
				BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objid, propid, index, -1);
		}
		if(index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);
	}

	public void setObjectName(String name) { this.name = name; }
	public void setFileSize(int filesize)
    {
        file_size = filesize;
	}
	/**
	 * Takes epoch milliseconds and drops the sub-second part; for example 1500 becomes 1000. It
	 * also sets the forced flag, so the next disk write uses this time for the file's
	 * last-modified stamp.
	 */
	public void setModification_date(long mod_date)
    {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(mod_date));
		cal.set(Calendar.MILLISECOND, 0);
        long gmtdate = cal.getTimeInMillis();
        System.out.println("Set Date on "+BACnet.intToDisplayString(objid)+new Date(gmtdate));
		modification_date = new CJTimeStamp(new Date(gmtdate));
		forced_modification_date = true;
	}
	public long getModification_date()
	{
		// Returns epoch milliseconds only when a timestamp exists and hasANYFields() returns
		// false; otherwise it returns 0.
		if(modification_date != null && modification_date.hasANYFields() == false) return modification_date.getDate().getTime();
		return 0;
	}
	public int getFileSize() { return file_size; }
	
	/**
	 * Accepts OBJECT_NAME, ARCHIVE, MODIFICATION_DATE and FILE_SIZE. Other listed properties give
	 * write-access-denied and unlisted ones give unknown-property. The value is applied before the
	 * index check, so a non-array error still leaves the change in place.
	 */
	public void decodeProperty(BACnetPacket packet, int propid, int index, int priority) throws CommException
	{
		switch(propid)
		{
		// Renaming changes the disk file name that openFile builds, so later loads and saves use a
		// different file.
		case BACnet.OBJECT_NAME: { String tmp_obj_name = packet.decodeCharacterString(-1); name = tmp_obj_name; } break;
		case BACnet.ARCHIVE: archive = packet.decodeBoolean(-1); break;
		case BACnet.MODIFICATION_DATE: {
			// Goes through setModification_date, so the value is truncated to whole seconds and
			// marked as forced.
			CJTimeStamp tmp_mod_date = packet.getAsnBuffer().decodeDateTime(-1);
			setModification_date(tmp_mod_date.getDate().getTime());
			System.out.println("Modification Date changed to: "+modification_date);
			break;
		}
		case BACnet.FILE_SIZE: { int tmp_file_size = packet.decodeUnsigned(-1); file_size = tmp_file_size; } break;

		default: if(propertySupported(propid))
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
					BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, "", -1, objid, propid, index, -1);
		else
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
					BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objid, propid, index, -1);
		}
		if(index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);
	}
	/**
	 * Every call throws, because no property of this object is a list.
	 */
	public void decodeAddListElement(BACnetPacket packet, int propid, int index) throws CommException
	{
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}
	public void decodeRemoveListElement(BACnetPacket packet, int propid, int index) throws CommException
	{
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}

	/**
	 * Text form of a property for tracing. Ids not listed here, FILE_SIZE among them, return
	 * "(unknown property)".
	 */
	public String tsProperty(int propid, int index)
	{
		switch(propid) 
		{
		case BACnet.OBJECT_IDENTIFIER: return BACnetDebug.tsObjid(objid);
		case BACnet.OBJECT_NAME: return name;
		case BACnet.DESCRIPTION: return desc;
		case BACnet.OBJECT_TYPE: return "file";
		case BACnet.MODIFICATION_DATE: return modification_date == null ? "null" : modification_date.toString();
		case BACnet.ARCHIVE: return archive ? "true" : "false";
		case BACnet.READ_ONLY: return read_only ? "true" : "false";
		case BACnet.FILE_TYPE: return file_type;
		case BACnet.PROFILE_NAME: return "profile name";
		case BACnet.FILE_ACCESS_METHOD: return file_access_method == 1 ? "stream" : "record";
		default: return "(unknown property)";
		}
	}

    /**
     * Replaces '/', '\\' and the platform separator with '_' so the name stays inside the
     * directory; for example "a/b" becomes "a_b".
     */
    private static String fileNamePart(String part)
    {
        String result = part.replace('/', '_').replace('\\', '_');
        return result.replace(File.separatorChar, '_');
    }

    /**
     * Builds "<file_type>_<name>.bin" under path and creates an empty file if it is missing. On
     * creation with the forced flag set, it copies the forced date to the new file and clears the
     * flag. IOExceptions are printed and rethrown.
     */
    private File openFile(File path) throws IOException
	{
        File file = null;
        String pathFileName = fileNamePart(file_type)+"_"+fileNamePart(name)+".bin";
		try
		{
            file = new File(path,pathFileName);
            if(file.exists() == false)
			{
                boolean created = file.createNewFile();
				if(created == false) throw new IOException("Could not create file."+file.getAbsolutePath());
				if(forced_modification_date)
				{
					if(modification_date != null && modification_date.hasANYFields() == false) file.setLastModified(modification_date.getDate().getTime());
					else file.setLastModified(0);
					forced_modification_date = false;
				}
			}
            return file;
		}
		catch(IOException io)
		{
			io.printStackTrace();
			throw io;
		}
	}
	
	private void readDiskFile() throws IOException
	{
		File file = openFile(filePath);
		// The disk file's last-modified time becomes the object's modification date before
		// anything is read.
		modification_date = new CJTimeStamp(new Date(file.lastModified()));
		long length = file.length();
		// An empty file returns early, leaving dataBuffer and file_size as they were.
		if(length == 0) return;
		// Reads in chunks of at most 10240 bytes; a 25000-byte file is read as 10240, 10240 and
		// 4720.
		int startlen = (int)Math.min(length, 10240L);
		InputStream in = new FileInputStream(file);
		ASNBuffer tmpDataBuffer = new ASNBuffer(startlen);
		int readin = 0;
		boolean appendFailed = false;
		try
		{
			byte[] chunk = new byte[startlen];
			while( (readin = in.read(chunk)) != -1 )
			{
				// A failed append ends the load with an error and nothing is installed.
				try { tmpDataBuffer.writeBytes_fast(chunk, 0, readin); }
				catch(CommException ex) { appendFailed = true; throw new IOException(ex.getMessage(), ex); }
			}
		}
		finally
		{
			// The stream is closed before the loaded bytes are installed, and the install happens
			// under the monitor so readers never see a half-filled buffer.
			in.close();
			synchronized(dataBufferMonitor)
			{
				if(appendFailed == false)
				{
				// Wraps the bytes returned by getData in a new buffer; file_size is taken from
				// that buffer's size.
				dataBuffer = new ASNBuffer(tmpDataBuffer.getData());
				file_size = dataBuffer.getBufferSize();
				}
			}
		}
	}
	/**
	 * Under the monitor it rewinds the read cursor, sets file_size and the write cursor from
	 * getLength, and takes the bytes with getData. It then writes the whole file outside the lock
	 * and sets the file's last-modified time.
	 */
	private void writeDiskFile() throws IOException
	{	

		// If getData fails nothing is written to disk.
		byte[] mybytes = new byte[50];
		synchronized(dataBufferMonitor)
		{
			// With no buffer loaded or written, nothing is saved and archive stays unchanged.
			if(dataBuffer == null) return;
			dataBuffer.setReadCursor(0);
			file_size = dataBuffer.getLength();
			dataBuffer.setWriteCursor(file_size);
			if(trace.detail) trace.info("writeDiskFile: "+BACnet.intToDisplayString(objid)+" FileSize="+file_size);
			if(dataBuffer.getBufferSize() < 1) return;
			System.out.println("Archiving: "+BACnet.intToDisplayString(objid));
			try { mybytes = dataBuffer.getData(); }
			catch(ArrayIndexOutOfBoundsException ex)
			{
				System.out.println("Error Data: "+dataBuffer.getReadCursor()+", "+dataBuffer.getWriteCursor());
				ex.printStackTrace();
				return;
			}
		}
		// Disk I/O runs outside the monitor, so readFile and writeFile are not blocked during the
		// write.
		File file = openFile(filePath);
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(mybytes);
			// Set only after out.write returns; if the write throws, archive stays false and the
			// timer retries.
			archive = true;
		}
		finally
		{
			out.close();
			boolean success = false;
			// Uses the modification date when one exists and hasANYFields() is false; otherwise
			// the stamp is 0.
			if(modification_date != null && modification_date.hasANYFields() == false)
				success = file.setLastModified(modification_date.getDate().getTime());
			else success = file.setLastModified(0);
			if(success == false) System.out.println("Failed to set last modified time for: "+BACnet.intToDisplayString(objid));
			forced_modification_date = false;
		}
        
	}
	
	/**
	 * Takes a start argument in bytes offset.
	 */
	public ReadFileServiceExecute.AtomicReadFileResult readFile(int start, int count) throws BACnetException
	{

		boolean	endOfFile = false;
		// With no data loaded or written, every read is rejected as an invalid start position.
		if (dataBuffer == null)
			throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
					BACnetErrorException.ERROR_INVALID_FILE_START_POSITION, null, -1, objid, -1, -1, -1);

		int		newCount = count;
		try
		{
			byte bytes[];
			synchronized(dataBufferMonitor)
			{
				// Reads count bytes from offset start. endOfFile is true when the buffer reports
				// no data past the read.
				bytes = dataBuffer.readBytes_fast(newCount, start);
				endOfFile = !dataBuffer.hasMore();
			}
			return new ReadFileServiceExecute.AtomicReadFileResult(endOfFile, start, bytes);
		}
		catch(CommException ex)
		{
			// Running past the data maps to an invalid-start-position error; any other buffer
			// failure maps to ERROR_OTHER with its message.
			if(ex.getReason() == CommException.BUFFER_NO_MORE_DATA)
			throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
					BACnetErrorException.ERROR_INVALID_FILE_START_POSITION, null, -1, objid, -1, -1, -1);
			else
				throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
						BACnetErrorException.ERROR_OTHER, ex.getMessage(), -1, -1, -1, -1, -1);
		}
	}
	/**
	 * Takes a start argument in bytes.
	 */
	public int writeFile(int start, byte[] data) throws BACnetException
	{
		synchronized(dataBufferMonitor)
		{
			// The first write on an empty object creates a buffer with initial size 1000.
			if(dataBuffer == null) dataBuffer = new ASNBuffer(1000);
			try
			{
				// A write at offset 0 puts both cursors back to 0 before the data is written.
				if(start == 0)
				{
					dataBuffer.setWriteCursor(start);
					dataBuffer.setReadCursor(0);
				}
				// Writes all of data starting at byte offset start.
				dataBuffer.writeBytes_fast(data, 0, data.length, start);
				file_size = dataBuffer.getBufferSize();
				System.out.println(BACnet.intToDisplayString(objid)+" File_Size="+file_size);
				// Marks the contents unsaved so the next ArchiveEvent run writes them to disk.
				archive = false;
				// Stamps the current time unless a date was forced through setModification_date.
				if(forced_modification_date == false) modification_date = new CJTimeStamp(new Date());
			}
			catch(CommException e)
			{
				// A buffer that cannot take more data is reported as file full.
				if(e.getReason() == CommException.BUFFER_NO_MORE_DATA)
					throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
							BACnetErrorException.ERROR_FILE_FULL, "Cannot write more data.  File is full.");
				else
					throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
							BACnetErrorException.ERROR_OTHER, e.getMessage(), -1, -1, -1, -1, -1);
			}
		}
		// The result is the start offset the caller passed in.
		return start;

		 
	}
	/**
	 * Timer that saves the buffer while archive is false and reschedules itself every interval.
	 */
	private class ArchiveEvent extends TimedEvent
	{
		int interval = 0;
		public ArchiveEvent(int interval)
		{
			this.interval = interval;
		}
		public String getName()
		{
			return "File Archive Event";
		}
		public void start()
		{
			// start() schedules the first run with delay 0.
			schedule(0);
		}
		public void stop()
		{
			unschedule();
		}
		public void run()
		{
			if(trace.detail) trace.info("File Archive Event running");
	    	try
	    	{
	    		if(archive == false) writeDiskFile();
	    		// Rescheduling happens only after a normal write. Any throwable is logged with
	    		// code 3053 and ends the cycle until something schedules the event again.
	    		reschedule(interval);
	    	}
	    	catch(Throwable e)
	    	{
	    		if(trace.general) trace.error("Throwable exception occured " + getName(), e);
	    		CommEnvironment.logError(3053,
	    				getName() +" ending. " + CJIO.traceToString(e));
	    	}
	    	if(trace.detail) trace.info(getName() + " Complete");
		}
	}

	@Override
	public String toString()
	{
		return BACnet.intToDisplayString(objid);
	}
}
