package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Handles the process of serializing and deserializing blob data as well as the process of
 * paging in and out blob data to and from the disk.
 */
public class SerializeManager {
	private static final CJTrace trace = new CJTrace(SerializeManager.class);

	/**
	 * Directory in the disk in which blob data in disk is stored
	 */
	protected static File diskDir;
	
	/**
	 * Number of blob data to keep in memory before moving older data to the disk cache. Positive numbers mean
	 * there is a bound on the number of entries in memory, and -1 (infinity) means 
	 * there is no limit on number of entries. A lower number means lower memory usage, but will
	 * pay a performance penalty for frequently accessed temporary data between page ins and out.
	 */
	protected static int maxInMemoryBlobDataSize;
	
	/**
	 * Cache storing the serialized form of the children collections.
	 */
	protected Map inMemoryBlobData;
	
	/**
	 * The dbids of nodes with blob data stored to disk. Note that the actual blob data is <b>not</b> stored in RAM in this case.
	 */
	protected Set inDiskBlobData = new HashSet();
	
	private boolean isForRootSession;
	
	static{
		// Every database open and close wipes the disk cache directory, so paged-out files never
		// outlive a database session. maxInMemoryBlobDataSize is only set here, and it defaults to
		// 400.
		CoreDatabaseServer.addListener(new CoreDatabaseListener() {
			public void databaseOpen() {
				diskDir = new File(Core.getSystemDirectory(), "imbdata");
				maxInMemoryBlobDataSize = Core.getIntProperty("max.imbdata.size", 400);
				if(diskDir.exists())
					FileHelper.deleteDirectory(diskDir);
			}

			public void databaseClose() {
				if(diskDir.exists())
					FileHelper.deleteDirectory(diskDir);
			}
		});
	}
	
	public SerializeManager() {
		// Access-ordered map, so the eldest entry is the least recently used one. It is paged out
		// to disk once the size exceeds maxInMemoryBlobDataSize, unless that is -1. When
		// pageOutBlobData fails it returns false, and the entry then stays in memory.
		inMemoryBlobData = new LinkedHashMap(800, 1.0f, true){
			public boolean removeEldestEntry(Map.Entry eldest) {
				return(maxInMemoryBlobDataSize != -1 && size() > maxInMemoryBlobDataSize
							? pageOutBlobData((Long)eldest.getKey(), (byte[])eldest.getValue())
							: false);
			}
		};
	}
	
	void setForRootSesion(boolean forRootSession) {
		this.isForRootSession = forRootSession;
	}

	protected void reset(){
		inMemoryBlobData.clear();
		for(Iterator it = inDiskBlobData.iterator(); it.hasNext();)
			new File(diskDir, "imb" + it.next() + (isForRootSession ? ".root" : "")).delete();
		inDiskBlobData.clear();
	}
	
	/**
	 * @param master
	 * @return true if some data was actually removed as a result of invalidating
	 */
	public boolean removeSerializedData(BaseNode master) {
		// Page in first, so that data sitting on disk is removed too and counted in the return
		// value.
		pageInBlobData(master.getDbidObject());
		return inMemoryBlobData.remove(master.getDbidObject()) != null;
	}

	/**
	 * Deserialize blobData using master as a parent. If master is not a blob master, the value returned will be
	 * null.
	 * @param master
	 * @param blobData blob data as returned from database
	 * @return list of children
	 * @throws SerializationException if the data passed was corrupt or whatever
	 */
	public List deserialize(BaseNode master, byte[] blobData) throws SerializationException{
		 return (List)deserializeHelper(master, blobData);
	}
	
	/**
	 * Removes the cached serialized data of this master and returns the deserialized list
	 * of children, or null if no data is cached. If the deserialization
	 * fails, a {@link SerializationException} is thrown.
	 * @param master
	 * @return 
	 * @throws SerializationException
	 */
	public List deserialize(BaseNode master) throws SerializationException {
		pageInBlobData(master.getDbidObject());
		// The cached bytes are taken out, not copied, so a second call returns null until data is
		// cached again.
		byte[] data = (byte[])inMemoryBlobData.remove(master.getDbidObject());
		return data != null ? deserialize(master, data) : null;
	}
	
	public byte[] serializeData(BaseNode master) throws SerializationException {
		pageInBlobData(master.getDbidObject());
		byte[] result = (byte[])inMemoryBlobData.remove(master.getDbidObject());
		// Reuse the precommit bytes if present; otherwise serialize now. Either way the cache
		// entry is consumed.
		return result != null ? result : serialize(master);
	}

	public void serializeDataPrecommit(BaseNode master) throws SerializationException {
		pageInBlobData(master.getDbidObject());
		// The put can trigger eviction of another entry to disk through removeEldestEntry.
		inMemoryBlobData.put(master.getDbidObject(), serialize(master));
	}
	
	/**
	 * Serialize children of master
	 * @param master
	 * @return
	 * @throws SerializationException
	 * @exclude
	 */
	public static byte[] serialize(BaseNode master) throws SerializationException{
		// The stream starts with the 's','m' marker, followed by deflated object data and then an
		// 8-byte Adler32 trailer.
		ChecksumedByteArrayOutputStream bos = new ChecksumedByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		ObjectOutputStream out = null;
		try{
			out = new ObjectOutputStream(dos);
			// A node that is neither a blob master nor a delta master writes only the stream
			// header.
			if(master.getIsBlobMaster())
				master.writeChildren(out, master.children);
			else if(master.getIsDeltaMaster()){
				master.getDeltaInfo().writeDeltaInfo(out);
			}
		}catch(Exception e){
			String msg = "Exception serializing node " + master.getFullPath();
			if(trace.general)
				trace.error(msg, e);
			if(e.getMessage() != null)
				msg += ": " + e.getMessage();
			throw new SerializationException(msg, e);
		}finally{
			try{
				// All three streams must be closed before appendChecksum: closing flushes the
				// deflater's remaining compressed bytes into bos. The checksum then covers the
				// marker and all of the data.
				if(out != null) out.close();
				dos.close();
				bos.close();
			}catch(IOException e){
				if(trace.general) trace.error("Exception closing output stream: ", e);
			}
		}
		bos.appendChecksum();
		return bos.toByteArray();
	}

	/**
	 * Deserializes a value for blobData. If the master passed is a blob master,
	 * it will return list or children. Otherwise it will populate
	 * the master's delta info and this method will return null. 
	 * @param master
	 * @param byteData
	 * @return
	 * @throws SerializationException
	 */
	public static Object deserializeHelper(BaseNode master, byte[] byteData)
	throws SerializationException {
		ChecksumedByteArrayInputStream byteInput = null;
		InputStream iis = null;
		ObjectInputStream ois = null;
		try {
			byteInput = new ChecksumedByteArrayInputStream(byteData);
			iis = new InflaterInputStream(byteInput);
			ois = new ObjectInputStream(iis);			
			// A delta master's result is applied to the master itself, so the return value is
			// null.
			if(master.getIsBlobMaster())
				return master.readChildren(ois);
			
			DeltaInfo dInfo = DeltaInfo.readDeltaInfo(ois, master);
			master.setDeltaInfo(dInfo, null);
			return null;
		} catch (Exception e) {
			String msg = "Error deserializing: ";
			if(trace.general)
				trace.error(msg, e);
			throw new SerializationException(msg + e.getMessage(), e);
		} finally {
			try {
				if (ois != null) ois.close();
				if (iis != null) iis.close();
				if (byteInput != null) byteInput.close();		
			}catch(IOException e){
				CJProduct.logFault("Exception while closing InputStream: ", e);
			}
		}		
	}
	
	/**
	 * Writes out the blob data to disk.
	 * @param dbidObj
	 * @param blobData
	 * @return 
	 * @exclude
	 */
	private boolean pageOutBlobData(Long dbidObj, byte[] blobData){
		if(!diskDir.exists())
			diskDir.mkdir();
		if(trace.on)
			trace.info("Paging out blob data for dbid: " + dbidObj);
		// The ".root" suffix keeps a root-session manager from colliding with another manager on
		// the same dbid. pageInBlobData must build exactly the same name.
		File dataFile = new File(diskDir, "imb" + dbidObj + (isForRootSession ? ".root" : ""));
		// A leftover file for this dbid means the bookkeeping in inDiskBlobData drifted. It is
		// logged and overwritten.
		if(dataFile.exists()){
			CoreProduct.logFault("Deleting unexpected serialized blob data on disk: " + dataFile.getAbsolutePath());
			dataFile.delete();
		}
		OutputStream os = null;
		try{
			os = new BufferedOutputStream(new FileOutputStream(dataFile));
			os.write(blobData);
			os.flush();
			// The dbid is recorded only after the write succeeds, so a failed write leaves no
			// dangling disk reference.
			inDiskBlobData.add(dbidObj);
			if(trace.on)
				trace.info("The in memory blob data for " + dbidObj + " has been paged out");
			return true;
		}catch(Exception e){
			CoreProduct.logFault("Cannot write serialized blob data to disk. Keeping data in in-memory cache.", e);
			return false;
		}finally{
			if(os != null){
				try{os.close();}catch(IOException e2){CoreProduct.logFault("Exception closing blob data disk file: ", e2);}
			}
		}
	}
	
	/**
	 * Reads back the blob data from disk and remove it from the in-disk cache. 
	 * @param dbidObj
	 * @exclude
	 */
	private void pageInBlobData(Long dbidObj){
		// Does nothing unless this dbid was paged out by this manager.
		if (!inDiskBlobData.contains(dbidObj)) return;
		if(trace.on)
			trace.info("Paging in blob data for dbid: " + dbidObj);
		File cacheFile = new File(diskDir, "imb" + dbidObj + (isForRootSession ? ".root" : ""));
		if(!cacheFile.exists())
			throw new SerializationException("Expected datafile imb" + dbidObj + " not found in the \"datacache\" directory");
		InputStream is = null;
		byte[] blobData;
		try{
			is = new BufferedInputStream(new FileInputStream(cacheFile));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] byteBuff = new byte[1024];
			int bytesRead;
			while((bytesRead = is.read(byteBuff)) != -1)
				baos.write(byteBuff, 0, bytesRead);
			blobData = baos.toByteArray();
			// The checksum is verified before the file is deleted, so corrupt data throws and the
			// file and its disk record stay in place.
			new ChecksumedByteArrayInputStream(blobData); //just test this to throw an exception if corrupt
			if(trace.on)
				trace.info("The in disk blob data for " + dbidObj + " has been paged in");
		}catch(Exception e){
			throw new SerializationException("Exception when deserializing blob data from disk: ", e);
		}finally{
			if(is != null){
				try{is.close();}catch(IOException e2){CoreProduct.logFault("Exception closing blob data disk file: ", e2);}
			}
		}
		// The order matters: the disk file and the dbid record are removed before the put. The put
		// may evict another entry, and that goes through pageOutBlobData.
		cacheFile.delete();
		inDiskBlobData.remove(dbidObj);
		inMemoryBlobData.put(dbidObj, blobData);
	}
	
	private static final class ChecksumedByteArrayOutputStream extends ByteArrayOutputStream{
		public ChecksumedByteArrayOutputStream(){
			super();
			write('s');
			write('m');
		}
		public void appendChecksum(){
			Adler32 checksum = new Adler32();
			checksum.update(buf, 0, count);
			long val = checksum.getValue();
			// This grows the buffer just enough for the 8-byte big-endian trailer, for example
			// count 100 gives newcount 108.
			int newcount = count + 8;
			if(newcount > buf.length){
				byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
				System.arraycopy(buf, 0, newbuf, 0, count);
				buf = newbuf;
			}
			buf[  count + 7 ] = (byte) ((val >>>  0) & 0xFF);
			buf[  count + 6 ] = (byte) ((val >>>  8) & 0xFF);
			buf[  count + 5 ] = (byte) ((val >>> 16) & 0xFF);
			buf[  count + 4 ] = (byte) ((val >>> 24) & 0xFF);
			buf[  count + 3 ] = (byte) ((val >>> 32) & 0xFF);
			buf[  count + 2 ] = (byte) ((val >>> 40) & 0xFF);
			buf[  count + 1 ] = (byte) ((val >>> 48) & 0xFF);
			buf[  count + 0 ] = (byte) ((val >>> 56) & 0xFF);
			count = newcount;
		}
	}
	
	private static final class ChecksumedByteArrayInputStream extends ByteArrayInputStream{
		public ChecksumedByteArrayInputStream(byte[] buf) throws IOException{
			super(buf, 0, buf.length);
			// Data without the 's','m' prefix is read whole, with no checksum check. That is a
			// legacy, unchecksummed format.
			if(buf.length > 2 && buf[0] == 's' && buf[1] == 'm'){ //checksummed format
				// Hiding the 8-byte trailer from readers keeps the inflater from seeing it.
				// Position 2 skips the format marker.
				this.count -= 8;
				this.pos = 2; //skip initial checksum format indicator
				compareChecksum();
			}
		}
		private void compareChecksum() throws IOException{
			long stored = ((buf[ 7 + count ] & 0xFFL) << 0 ) 
						+ ((buf[ 6 + count ] & 0xFFL) << 8 ) 
						+ ((buf[ 5 + count ] & 0xFFL) << 16) 
						+ ((buf[ 4 + count ] & 0xFFL) << 24) 
						+ ((buf[ 3 + count ] & 0xFFL) << 32) 
						+ ((buf[ 2 + count ] & 0xFFL) << 40) 
						+ ((buf[ 1 + count ] & 0xFFL) << 48) 
						+ ((buf[ 0 + count ] & 0xFFL) << 56);
			Adler32 checksum = new Adler32();
			// Like the writer, this covers the buffer from index 0 through the end of the data,
			// including the marker bytes.
			checksum.update(buf, 0, count);
			if(checksum.getValue() != stored)
				throw new IOException("Data is corrupt; checksum does not match");
		}
	}
}
