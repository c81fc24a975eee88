/*
 * Represents a BACnet file object whose bytes are held in an in-memory ASNBuffer and mirrored to a
 * file on disk. init loads any existing disk content into the buffer and schedules a repeating
 * ArchiveEvent. writeFile and readFile serve byte-offset access against the buffer. The archive
 * flag is shared state: writeFile clears it, a successful writeDiskFile sets it, and the event
 * writes to disk only while it is cleared. stop unschedules the event and flushes once more;
 * because the disk file name is built from file_type and name, a rename through the object-name
 * property changes which file is used.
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

public class FileObject implements IBACnetObject {

    private static final CJTrace trace = new CJTrace(FileObject.class);
	
	private int objid = -1;
	private String name = "File";
	private String desc = "File Object";
	private String file_type = "";
	/**
	 * Logical length of the content, tracked apart from the buffer; writeDiskFile uses it as the
	 * buffer's write cursor. It can also be set directly by setFileSize or a file-size property
	 * write.
	 */
	private int file_size = 0;
	private CJTimeStamp modification_date;
	/**
	 * Once set by setModification_date, writeFile no longer replaces the date with the current
	 * time, and each disk write stamps this date on the file.
	 */
	private boolean forced_modification_date = false;
	private boolean archive = false;
	private boolean read_only = false;
	// 1 = stream access
	private  int file_access_method = 1;
	private File filePath = null;
	/**
	 * Null until a non-empty disk file is read or the first writeFile; while null, readFile fails
	 * with configuration-in-progress and writeDiskFile does nothing.
	 */
	private ASNBuffer dataBuffer = null;

	private int archive_schedule = 60;

	/**
	 * The event captures the interval when the object is built, so later changes to
	 * archive_schedule do not alter it.
	 */
	private TimedEvent archiveEvent = new ArchiveEvent(archive_schedule);
    
    // object-identifier, object-name, object-type, file-type, file-size,
    // modification-date, archive, read-only, file-access-method
    private short[] requiredPropidArray = { 75, 77, 79, 43, 42, 71, 13, 99, 41 };

    // description, profile-name
    private short[] optionalPropidArray = { 28, 168 };
    
	/**
	 * pathname is the directory holding the backing file; the object name becomes "File_" plus the
	 * instance, e.g. "File_4" for instance 4.
	 */
	public FileObject(String pathname, String filename, int instance) {
		// object type 10 = file
		this.objid = BACnet.makeObjid(10, instance);
		this.file_type = sanitizeName(filename);		
		this.name = "File_" + instance;
		this.filePath = new File(pathname);
	}

	private String sanitizeName(String filename) {
		return "x";
	}
	
	/**
	 * An IOException from the disk read propagates before scheduling, so a failed init leaves the
	 * event unscheduled.
	 */
	public void init() throws IOException {
		readDiskFile();
		
		archiveEvent.schedule(archive_schedule); 
	} 
	
	public void start() { 
		archiveEvent.schedule(archive_schedule);

	}
	
	/**
	 * IO errors are printed and swallowed, so callers get no signal of failure.
	 */
	public void forceWriteToDisk(){
		try {
			writeDiskFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The event is unscheduled before the final flush; an IO error from that flush is only
	 * printed.
	 */
	public void stop() {
		archiveEvent.unschedule();
		try {
			writeDiskFile();
		} catch (IOException e) {
			e.printStackTrace(); 
		}
	}

	@Override
	public int getObjid() {
		return objid;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public short[] getAllPropids() {
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}

	@Override
	public short[] getRequiredPropids() {
		return requiredPropidArray;
	}

	@Override
	public short[] getOptionalPropids() {
		return optionalPropidArray;
	}
	
	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch(propid) {
        case 75: // object-identifier
            p.encodeObjectId(-1, objid);
            break;
        case 77: // object-name
            p.encodeCharacterString(-1, name, (byte)0);
            break;
        case 79: // object-type
            p.encodeEnumerated(-1, 10);
            break;
        case 28: // description
            p.encodeCharacterString(-1, desc, (byte)0);
            break;
        case 43: // file-type
            p.encodeCharacterString(-1, file_type, (byte)0);
            break;
        case 42: // file-size
            p.encodeUnsigned(-1, file_size);
            break;
        case 41: // file-access-method
        	p.encodeEnumerated(-1, file_access_method);
        	break;
        case 71: // modification-date
        	p.encodeDateTime(-1, modification_date);
        	break;
        case 13: // archive
        	p.encodeBoolean(-1, archive);
        	break;
        case 99: // read-only
        	p.encodeBoolean(-1, read_only);
        	break;
        case 168: // profile-name
        	p.encodeCharacterString(-1, "Profile Name", (byte)0);
        	break;
        default:
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objid, propid, index, -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);
	}

	public void setObjectName(String name){
		this.name = name;
	}
	
	public void setFileSize(int filesize) {
		this.file_size = filesize;
	}
	
	
	/**
	 * Interprets mod_date as epoch milliseconds in GMT and drops the millisecond part, e.g.
	 * 1000123 becomes 1000000.
	 */
	public void setModification_date(long mod_date) {
		
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(mod_date));
		cal.set(Calendar.MILLISECOND,0);
		
		long gmtdate = cal.getTimeInMillis();
		System.out.println("Set Date on " + BACnet.intToDisplayString(objid) + new Date(gmtdate));
		this.modification_date = new CJTimeStamp(new Date(gmtdate));
		this.forced_modification_date = true;
	}	

	/**
	 * Returns 0 when no date has been set or written.
	 */
	public long getModification_date() {
		if (modification_date == null) {
			return 0;
		}	
		return modification_date.getDate().getTime();
	}
	
	public int getFileSize() {
		return this.file_size;
	}
	
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index,
			int priority) throws CommException {
        // Writable IDs are file-size, archive, object-name and modification-date. For any other ID
        // an index gives not-an-array; otherwise the write is denied.
        switch(propid) {
        case 42: // file-size
        	int tmp_file_size = p.decodeUnsigned(-1);
        	// Only the recorded length changes; the buffer contents are not resized or truncated
        	// here.
        	file_size = tmp_file_size;
        	break;
        case 13: // archive
        	boolean tmp_archive = p.decodeBoolean(-1);
        	// Writing false makes the next archive event flush the buffer to disk; true makes it
        	// skip.
        	archive = tmp_archive;
        	break;
        case 77: // object-name
        	String tmp_obj_name = p.decodeCharacterString(-1);
        	name = tmp_obj_name;
        	break;
        case 71: // modification-date
        	CJTimeStamp tmp_mod_date = p.getAsnBuffer().decodeDateTime(-1);
        	// This does not set the forced flag, so the next writeFile replaces the date with the
        	// current time.
        	this.modification_date = tmp_mod_date;
        	System.out.println("Modification Date changed to: " + this.modification_date);
        	break;

        default:
           	if (index != -1) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);
           	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, "", -1, objid, propid, index, -1);
		}
		
	}

	@Override
	public void decodeAddListElement(BACnetPacket p, int propid, int index)
			throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}

	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
			throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}

	@Override
	public String tsProperty(int propid, int index) {
        switch(propid) {
        case 75: // object-identifier
            return BACnetDebug.tsObjid(this.objid);
        case 77: // object-name
            return this.name;
        case 79: // object-type
            return "file";
        case 28: // description
            return this.desc;
        case 43: // file-type
            return this.file_type;
        case 71: // modification-date
        	return  ""+this.modification_date;
        case 13: // archive
        	return archive?"true":"false";
        case 99: // read-only
        	return read_only?"true":"false";
        case 41: // file-access-method
        	return file_access_method==1?"stream":"record";
        case 168: // profile-name
        	return "profile name";
        default:
            return "(unknown property)";
        }
	}

	
	/**
	 * The name is file_type, "_", name and ".bin", e.g. "T_File_4.bin" for file type "T" and name
	 * "File_4". The name must be a single plain path segment. A missing file is created empty and
	 * given the forced date if one is set.
	 */
	private File openFile(File path) throws IOException {
		File file = null;
		String pathFileName = file_type + "_" + name + ".bin";
		try {
			if (!isPlainFileName(pathFileName)) {
				throw new IOException("Invalid file name: " + pathFileName);
			}
			file = new File(path, pathFileName);
			
			if (!file.exists()) {
				boolean created = file.createNewFile();
				if (!created) throw new IOException("Could not create file." + file.getAbsolutePath());
				if (this.forced_modification_date) {
					file.setLastModified(this.modification_date.getDate().getTime());
				}
			}
		} catch(IOException io) {
			io.printStackTrace();
			throw io;
		}
		return file;
	}

	
	/**
	 * Rejects any separator, a NUL, "." and "..", and anything File.getName would shorten, so the
	 * result always names an entry directly inside the target directory.
	 */
	private static boolean isPlainFileName(String fileName) {
		if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0
				|| fileName.indexOf(File.separatorChar) >= 0 || fileName.indexOf('\0') >= 0) {
			return false;
		}
		if (fileName.equals(".") || fileName.equals("..")) {
			return false;
		}
		return new File(fileName).getName().equals(fileName);
	}

	/**
	 * An empty file leaves the buffer untouched. Otherwise every byte is appended to the buffer,
	 * keeping one that already exists, and file_size is set to the buffer size.
	 */
	private void readDiskFile() throws IOException {
		File file = openFile(this.filePath);

		long length = file.length();
		if (length == 0) return;
		
        // read in chunks of at most 10KB
        int startlen = (int)Math.min(length, 10240);
        InputStream in = new FileInputStream(file);
        if (dataBuffer == null) {
        	dataBuffer = new ASNBuffer(startlen);
        }
        int readin = 0;
        try {
	        byte[] chunk = new byte[startlen];
            // A chunk error aborts the read and drops the buffer, so no partial data is kept.
            while ((readin = in.read(chunk)) != -1) {
            	try {
	                dataBuffer.writeBytes_fast(chunk, 0, readin);
            	} catch (CommException e) {
                    e.printStackTrace();
                    dataBuffer = null;
                    throw new IOException(e);
            	}
            }
        } finally {
        	// Runs on failure too; when the buffer was dropped, file_size keeps its earlier value.
        	if (dataBuffer != null) file_size = (int) (dataBuffer.getBufferSize()); 
        	in.close();
        }	
	}
	

	/**
	 * The read cursor is rewound and the write cursor is placed at file_size; a zero file_size is
	 * first taken from the buffer size. Nothing is written while the buffer is absent or its size
	 * is below 1.
	 */
	private void writeDiskFile() throws IOException {
		if (dataBuffer == null) return;
		
		dataBuffer.setReadCursor(0);
		
		if (file_size == 0) {
			file_size = (int) (dataBuffer.getBufferSize());
		}
		dataBuffer.setWriteCursor(file_size);
		
		if (trace.detail) {
			trace.info("writeDiskFile: " + BACnet.intToDisplayString(objid) + " FileSize=" + file_size);
		}

		if (dataBuffer.getBufferSize() < 1) return;
		
		File file = openFile(this.filePath);
		
        // FileOutputStream replaces any existing content of the file.
        OutputStream out = new FileOutputStream(file);
        byte[] mybytes = dataBuffer.getData();
    	try {
    		out.write(mybytes);
    		// Set only after the whole write succeeds, so a failed write leaves the object marked
    		// for another archive attempt.
    		archive = true;
    	} finally {
    		out.close();
    		// The date is stamped after close, since writing and closing the stream set the file's
    		// modified time to the current time.
    		if (this.forced_modification_date) {
    			boolean success = file.setLastModified(this.modification_date.getDate().getTime());
    			if (!success) {
    				System.out.println("Failed to set last modified time for: " + BACnet.intToDisplayString(this.objid));
    			}
    		}	
    	}
	}
	
	/**
	 * Returns count bytes from offset start. End of file is flagged when the buffer has nothing
	 * left after the read. A CommException with reason 101 maps to invalid-start-position, and any
	 * other reason maps to a generic error.
	 */
	public ReadFileServiceExecute.AtomicReadFileResult readFile(int start, int count) throws BACnetException {
		boolean endOfFile = false;

		if (dataBuffer == null) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_CONFIGURATION_IN_PROGRESS, "");
		}
		
    	int newCount = (int)count;
    	try {
            byte[] bytes = dataBuffer.readBytes_fast(newCount, start);  

    		//  End of File criteria
    		endOfFile = !dataBuffer.hasMore();
    		return new ReadFileServiceExecute.AtomicReadFileResult(endOfFile,start,bytes);
    	} catch (CommException ex) {
    		if (ex.getReason()==101) {
    			throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_FILE_START_POSITION, null, -1, objid, -1, -1, -1);
    		} else {
    			throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_OTHER, ex.getMessage(), -1, -1, -1, -1, -1);
    		}
    	}
	}
	    
    /**
     * Writes data at offset start, creating a 1000-byte buffer if there is none. file_size only
     * grows: with size 100, 50 bytes at 80 give 130, while 5 bytes at 10 leave 100. Reason 101
     * maps to file-full.
     */
    public int writeFile(int start, byte[] data) throws BACnetException {
    	if (dataBuffer == null) {
    		dataBuffer = new ASNBuffer(1000);
    	} 
    	try {
    		dataBuffer.writeBytes_fast(data, 0, data.length, start);
    		file_size = Math.max(file_size, start + data.length);
    		// Marks the content as not yet on disk so the next archive event flushes it.
    		this.archive = false;


    		if (!this.forced_modification_date) {
    			this.modification_date = new CJTimeStamp(new Date());
    		}
    	} catch (CommException e) {
			if (e.getReason() == 101) {
				throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_FILE_FULL, "Cannot write more data.  File is full.");
			} else {
				throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_OTHER, e.getMessage(), -1, -1 ,-1 ,-1, -1);
			}
		}
		// The start offset is echoed back as the position written.
		return start;
	}
	
    /**
     * Inner timed event that reads and sets the enclosing object's archive flag and calls its
     * writeDiskFile, then reschedules itself with the same interval.
     */
    private class ArchiveEvent extends TimedEvent {
		
		int interval = 0;
		
		public ArchiveEvent(int interval) {
			this.interval = interval;
		}
		
		public String getName() {
			return "File Archive Event";
		}

		public void start() {
			this.schedule(0);
		}
		
		public void stop() {
			this.unschedule();
		}
		
	    public void run() {
	    	if (trace.detail) trace.info("File Archive Event running");
	    	
	        try {
	        	if (archive == false) {
	        		writeDiskFile();
	        	}
	            // Rescheduling sits inside the try, so a failed disk write logs error 3053 and the
	            // event stops repeating.
	            this.reschedule(interval);
	        } catch (Throwable e) {
	            if(trace.general) trace.error("Throwable exception occured "+this.getName(), e);
	            CommEnvironment.logError(3053, this.getName()+" ending. "+ CJIO.traceToString(e));
	        }
	        if(trace.detail) trace.info(this.getName()+" Complete");
	    }
	}

	@Override
	public String toString() {
		// Shows the object by its identifier only.
		return BACnet.intToDisplayString(objid);
	}
}
