package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommDeadException;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetClientHelper;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestQ;
import com.callazo.green.common.service.CJServiceThreadPool;
import com.callazo.green.common.service.IRequestSelector;
import com.callazo.green.common.service.SemaphoreRequestSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;

//=============================================================
public class CMnetClientService extends CJServiceImplBase
{
    private static final CJTrace trace = new CJTrace(CMnetClientService.class);

    private CMnetProtocol myProtocol = null;
    private CMnetDevice myDevice = null;
    private  CMnetClientHelper helper = null;
    private int myServiceTimeout;
    private CJServiceThreadPool wg;
    private int numThreads;
    private boolean isIPConnection = false;
    private IRequestSelector queueSelector;

    /**
     * Uses a single worker thread.
     */
    public CMnetClientService(boolean $IP, int $serviceTimeout)
    {
        this($IP, $serviceTimeout, 1);
    }
        
    //=========================================================
    public CMnetClientService(boolean $IP, int $serviceTimeout, int $numThreads)
    {
        isIPConnection = $IP;
        myServiceTimeout = $serviceTimeout;
		numThreads = $numThreads;
    }
    
    // ========================================================
    public void setProtocol(CMnetProtocol $protocol)
    {
        // Caches the device for the process methods. getDevice always asks the protocol again, so
        // the two can differ if the protocol later returns a different device.
        myProtocol = $protocol;
        myDevice = myProtocol.getDevice();
    }
    
    // ========================================================
    public CMnetDevice getDevice()    
    {
        return myProtocol.getDevice();
    }
    
    // ========================================================
    public boolean isIPConnection()
    {
        return isIPConnection;
    }

	//=========================================================
	public boolean isServiceStartable(String $key, Properties $props)
	{
		return CJProduct.doesCMnetProtocol();
	}

    // ========================================================
    public void init(String $key, Properties $props, CJService.ErrorHandler $errHandler)
    {
        // The selector has to exist before the thread pool, because the pool is built with it and
        // checkQueue later passes the same selector to manageWorkQueue.
        queueSelector = new CMnetIPSemaphore();
		// The pool is created before super.init, so it already exists when the base class calls
		// createServiceQ during initialization.
		wg = new CJServiceThreadPool(numThreads, this, $errHandler, queueSelector);
		if (trace.on)
			trace.info("Starting client service with " + numThreads + " worker threads.");
		// serviceName, serviceTimeout and critical are set after super.init, so these values take
		// precedence over anything the base class set.
		super.init($key, $props, $errHandler);
        serviceName = $key;
        serviceTimeout = myServiceTimeout;
        critical = false;
        // The helper needs the protocol, so setProtocol must be called before init. Otherwise
        // helper and myDevice stay null and every request fails.
        helper = new CMnetClientHelper(myProtocol);
    }

    /**
     * Writes the S19 file described by the container to the module, record by record,
     * reporting the progress through the given service.
     */
    public static void downloadS19(CMnetAddressBinding addressBinding, CMnetClientHelper helper,
                                   CMnetMemoryContainer cc, CMnetClientService service) throws CommException
    {
        // The file name is formed from the container's source directory, its file name and a
        // ".s19" extension.
        File s19file = new File(cc.getSource(), cc.getFileName() + ".s19");
        S19FileReader fr;
        try
        {
            fr = new S19FileReader(s19file);
        }
        catch(FileNotFoundException fnfe)
        {
            CMnetException ex = new CMnetException(CMnetException.ERROR_CMNET, cc.getSite(), cc.getGateway(), 0, 0);
            // The message joins source and name without a separator, so it can differ from the
            // path actually opened.
            ex.addInfo("File " + cc.getSource() + cc.getFileName() + ".s19 could not be found and opened.");
            throw ex;
        }

        long fileSize = s19file.length();
        long current = 0;
        DecimalFormat df = new DecimalFormat("###.##");

        try
        {
            S19FileReader.S19Record record = fr.readRecord();
            // The "grabnet" property defaults to false. When it is false the net is grabbed once
            // here, before any record is written. When it is true the flag is passed to every
            // downloadMemory call instead.
            boolean doGrabForDownload = CJProduct.getBooleanProperty("cmnet.download.grabnet", false);

            if(!doGrabForDownload)
            {
                helper.doGrabNet(addressBinding);
            }

            while(record != null)
            {
                current += record.getSize();
                // Progress compares bytes from the records with the file length on disk, for
                // example 5000 of 20000 gives "25%". Because record sizes need not equal file
                // bytes, the figure is only approximate.
                double complete = ((double)current/(double)fileSize) * 100;
                service.setStatus("Percent complete " + df.format(complete) + "%");

                // Reset the timer if needed.
                if(cc.getConnectSession() != null)
                {
                    cc.getConnectSession().reset();
                }

                // only data records are written to the module
                if(record.type == 1)
                {
                    helper.downloadMemory(addressBinding, cc.getModule(), record.data, false, false, doGrabForDownload);
                }
                record = fr.readRecord();
            }
        }
        catch(IOException ioe)
        {
            if(trace.general) trace.error("IOException while parsing S19 records. ", ioe);
            throw new CMnetException("IOException while parsing s19 records for " + cc.toString() +
                    " Exception: " + ioe.getMessage(), CMnetException.ERROR_CMNET);
        }
        finally
        {
            // The reader is closed whether the download succeeds or fails. If opening it failed,
            // the method has already thrown before reaching this try.
            fr.close();
        }
    }

    /**
     * Serializes requests per site and gateway. Requests that map to the same key share one
     * permit, so only one of them runs at a time, while requests for other sites or gateways can
     * run on other worker threads.
     */
    private static class CMnetIPSemaphore extends SemaphoreRequestSelector
    {
        private final Map<Integer, Semaphore> semaphores = new HashMap<Integer, Semaphore>();

        protected int findSemKey(CJServiceRequest r)
        {
            // Every request handled through this selector must carry a CMnetContainer as its args,
            // or the cast throws ClassCastException.
            CMnetContainer container = (CMnetContainer)r.getArgs();
            // The key packs site and gateway together, for example site 3 and gateway 7 give 307.
            // Distinct pairs only get distinct keys while the gateway stays below 100; site 1 with
            // gateway 107 and site 2 with gateway 7 both give 207 and would share a semaphore.
            return container.getSite() * 100 + container.getGateway();
        }

        protected Semaphore findSemaphore(int key)
        {
            // The map is a plain HashMap shared by all worker threads, so lookup and insertion
            // happen under one lock. Without it two threads could each create a semaphore for the
            // same key and both run at once.
            synchronized (semaphores)
            {
                Semaphore rval = semaphores.get(key);
                if (rval == null)
                {
                    // One permit makes the semaphore a mutex for its key. Entries are never
                    // removed, so the map grows by one entry for each distinct site and gateway
                    // pair seen.
                    rval = new Semaphore(1);
                    semaphores.put(key, rval);
                }
                return rval;
            }
        }
    }

    protected void createServiceQ()
	{
		// The request queue is bound to the worker pool, so queued requests are dispatched by its
		// threads.
		theQueue = new CJServiceRequestQ(wg);
	}
	//=========================================================
	public void startupService()
	{
	    super.startupService();
	    if (trace.detail)
	        trace.info("Client Service Started");
	}
	//=========================================================
	public List enumDeadList()
	{
	    return helper.enumAllDead();
	}
	//=========================================================
	public void clearDeadList()
	{
	    helper.clearAllDead();
	}

	//==============================================
	public int shutdownService()
	{
		// The worker pool is closed before base shutdown so that its threads stop taking requests.
		wg.close();
		return super.shutdownService();
	}
	
	//=============================================
	protected void checkQueue()
	{
		// Hands the queue to the pool together with the per-site/gateway selector, so ordering per
		// site and gateway is enforced here.
		wg.manageWorkQueue(theQueue, queueSelector);
	}
		
	//======================================================
	private void checkDeadList(int $site, int $gateway, int $module) throws CommException
	{
	    int devId = CMnetClientHelper.makeDevId($site, $gateway, $module);
		DeviceObjectList.Data deadData = helper.findInTheDeadList(devId);
		if (deadData == null)
		{
		    int devId2 = CMnetClientHelper.makeDevId($site, $gateway, 0);
			deadData = helper.findInTheDeadList(devId2);
		}
		
		if (deadData != null)
		{  	 
			String msg = "Device (" + $site + "," + $gateway + "," + $module + ") is temporarily disabled. Check communications";
			// The dead entry's stored exception is passed as the cause, so callers see the
			// original communication failure.
			throw new CommDeadException(msg, deadData.getException());
		}	
	}
	
	//===============================================================
	public int processRequest(CJServiceRequest $sr) throws CJException
	{
		// The cast comes before the type check, so a non-CMnetContainer argument fails with
		// ClassCastException before the type warning below can run.
		CMnetContainer container = (CMnetContainer)$sr.getArgs();
		
		if (!($sr instanceof CMnetServiceRequest))
		{
			String msg = "Warning: request is not of correct type!! " + $sr.toString();
			if (trace.general)
				trace.info(msg);
			throw new CJException(msg);
		}
		
		// Check to see if download gets ahead of abort
        // the abort sould happen here.
		if(!$sr.shouldExecute())
		{
			return 0;
		}
		
		checkDeadList(container.getSite(), container.getGateway(), container.getModule());
        // Upload parameters (type 106) keep the helper's saved data; every other request type
        // clears it first.
        if($sr.getType() != CMnetServiceRequest.TYPE_UPLOAD_PARAMETER_VALUE)
        {
            // clear saved data for all but UploadParameters
            helper.clearSavedData();
        }

		// process the service request types
		switch($sr.getType())
		{
			case CJServiceRequest.TYPE_NULL:
			    if (trace.detail)	    
		            trace.info("NULL service request responds with SC_OK");	
                break;
                	
			case CJServiceRequest.TYPE_MULTI:
				processMulti($sr);
				break;

			case CMnetServiceRequest.TYPE_SET_TIME:
				processSetTime($sr);
                break;
                	
			case CMnetServiceRequest.TYPE_UPLOAD_PARAMETER_VALUE:
				processUploadParameterValue($sr);
                break;
                	
			case CMnetServiceRequest.TYPE_UPLOAD_STATUS_VALUE:
				processUploadStatusValue($sr);
                break;
                	
			case CMnetServiceRequest.TYPE_DOWNLOAD_PARAMETER_VALUE:
				processDownloadParameterValue($sr);
                break;
                	
			case CMnetServiceRequest.TYPE_UPLOAD_SCHEDULES:
				processUploadSchedules($sr);
				break;
				
			case CMnetServiceRequest.TYPE_DOWNLOAD_SCHEDULES:
				processDownloadSchedules($sr);
                break;
                	
			case CMnetServiceRequest.TYPE_MODULE_STATUS:
				processModuleStatus($sr);
                break;
                	
            case CMnetServiceRequest.TYPE_DOWNLOAD_END:
				processDownloadEnd($sr);
				break;
				
			case CMnetServiceRequest.TYPE_WHOAREYOU:
				processWRU($sr);
				break;
				
			case CMnetServiceRequest.TYPE_GETALARMS:
				processGetAlarms($sr);
				break;
				
			case CMnetServiceRequest.TYPE_CLEARALARMS:
				processClearAlarms($sr);
				break;
				
			case CMnetServiceRequest.TYPE_DOYOUHAVEALARMS:
				processDoYouHave($sr);
				break;
				
			case CMnetServiceRequest.TYPE_GETTRENDS:
				processGetTrends($sr);
				break;
				
			case CMnetServiceRequest.TYPE_CLEARTRENDS:
				processClearTrends($sr);
				break;
				
			case CMnetServiceRequest.TYPE_DOYOUHAVETRENDS:
				processDoYouHaveTrends($sr);
				break;
				
			case CMnetServiceRequest.TYPE_UPLOAD_OLD_TRENDS:
			    processUploadOldTrends($sr);
				break;
				
			case CMnetServiceRequest.TYPE_GETCOLORPRIME:
			    processGetColorPrime($sr);
				break;
				
			case CMnetServiceRequest.TYPE_QUERY:
				processQuery($sr);
				break;
				
			case CMnetServiceRequest.TYPE_ZAP:
			    processZap($sr);
				break;
				
			case CMnetServiceRequest.TYPE_UPLOAD_TRENDS:
                processUploadTrends($sr);
                break;
			
			case CMnetServiceRequest.TYPE_UPLOAD_OSPACE:
				processUploadOSpace($sr);
				break;
            
            case CMnetServiceRequest.TYPE_SET_GCM:
                processSetGCM($sr);
                break;
                
            case CMnetServiceRequest.TYPE_UPLOAD_REPORT_STATUS:
                processUploadReportStatus($sr);
                break;
            
            case CMnetServiceRequest.TYPE_DOWNLOAD_MEMORY:
                processDownloadMemory($sr);
                break;
                
            // this is read flags
            case CMnetServiceRequest.TYPE_ERROR_FLAGS:
                processErrorFlags($sr);
                break;
                
            case CMnetServiceRequest.TYPE_MEMORY_DUMP:
                processDumpMemory($sr);
                break;

            case CMnetServiceRequest.TYPE_ECHO_OFF:
                processEchoOff($sr);
                break;

            case CMnetServiceRequest.TYPE_DIRECT_NETWORK:
                processDN($sr);
                break;

            // Request type codes not listed above are rejected with a CJException.
            default:
                String msg = "Unknown Request Type for this service. " + $sr.getType();
                if (trace.detail)
                    trace.info(msg);
                throw new CJException(msg);
        }
        return 0;
	}

    public String getSocketDetails()
    {
        if (myProtocol.getDataLink() instanceof DataLinkIP)
            return ((DataLinkIP)myProtocol.getDataLink()).detailsAboutSocket();
        else
            return "NO SOCKET associated with this datalink type.";
    }

    //=========================================================
    public String getDiagnosticInfo()
    {
        StringBuffer tmpStr = new StringBuffer();
        tmpStr.append(super.getDiagnosticInfo());
        tmpStr.append("\n");
        // Each alive or dead report checks a thread directly on every call, so the diagnostics
        // reflect the state at that moment.
        tmpStr.append(" Receive thread is " + (myProtocol.getDataLink().isAlive() ? "alive" : "dead"));
        tmpStr.append("\n");
        tmpStr.append(" Processing thread is " + (myProtocol.getNetLayer().isAlive() ? "alive" : "dead"));
        tmpStr.append("\n");
        if (myProtocol.getDataLink() instanceof DataLinkIP)
        {
            tmpStr.append(" Socket info is ");
            tmpStr.append(getSocketDetails());
        }
        return tmpStr.toString();
    }

    public String toString()
    {
        return myProtocol.toString();
    }

    public boolean accessPortEnabled()
    {
        return helper.getAccessPort();
    }
    
    /**
     This method processes the service request to upload the status of a point, trend, logic page, or alarm class.
     getAddress() - returns the address of the object that is being asked for.
     getOffset() - returns the offset of the first object within m_addr.
     getSize() - returns the number of objects beginning with the one determined by m_addr and m_offset.
     setBuffer( Buffer ) - sets the buffer m_buffer as the data portion of the response.

     @param $sr A Request to read the status of a specified block of points.
     @exception com.callazo.green.comm.CommException Thrown for any communication errors.
     @see CMnetFileContainer
     @see com.callazo.green.comm.CommException
     */
    private void processUploadStatusValue(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc = (CMnetFileContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.uploadPartialStatus(addressBinding, cc.getModule(), cc.getFb(), cc.getOffset(), cc.getSize());
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Upload Partial Status failed. " + cc.toString(), ce);
        }
    }

    /**
     Write to the device, using the supplied writer.
     @param writer The object that does the download of a segment.
     @param cc The container holding the buffer to write.
     @exception com.callazo.green.comm.CommException Thrown for any communication errors.
     */
    private void writeViaSegmentation(IWriteSegment writer, CMnetFileContainer cc) throws CommException
    {
        int offset = cc.getOffset();
        Buffer partBuffer;
        Buffer buffer = cc.getBuffer();
        boolean last = false;
        int remaining;
        // The total is taken before any bytes are read, because getBufferSize shrinks as readBytes
        // consumes the buffer.
        int fileSize = buffer.getBufferSize();
        DecimalFormat df = new DecimalFormat("###.##");

        do
        {
            int size;
            // A new buffer is allocated for each segment, so the writer never receives a buffer
            // that is reused on the next pass.
            partBuffer = new CMnetBuffer(cc.getSegmentSize());
            remaining = buffer.getBufferSize();
            // With 100 bytes and a segment size of 32, the writes are 32, 32, 32 and then 4. Only
            // the final chunk sets last, so the write-end flag goes with that chunk alone.
            if( remaining > cc.getSegmentSize())
                size = cc.getSegmentSize();
            else
            {
                size = remaining;
                remaining = 0;
                last = true;
            }

            try
            {
                partBuffer.writeBytes( buffer.readBytes(size),0,size);
            }
            catch(CommException ce)
            {
                String msg = "Can't create partial buffer to write: " + cc.toString() + ". ";
                if(trace.general) trace.error(msg, ce);
                ce.addInfo(msg);
                CommEnvironment.writeCMnetDebugError(msg + ce ,ce);
                throw (ce);
            }
            boolean doWriteEnd = cc.getWriteEnd() && last;
            writer.writeSegment(offset, partBuffer, doWriteEnd);

            // remaining keeps the pre-read size until the last pass, so mid-loop progress lags by
            // one segment. For example, after the first 32 of 100 bytes it shows 0%, and it
            // reaches 100% only on the final write.
            double complete = ((double)(fileSize-remaining)/(double)fileSize) * 100;
            setStatus("Percent complete " + df.format(complete) + "%");

            // Reset the timer if needed.
            if(cc.getConnectSession() != null)
            {
                cc.getConnectSession().reset();
            }

            // The offsets sent to the writer start at the container's offset.
            offset += size;
        } while( remaining > 0 );

    }

    /**
     * Writes one chunk at the given byte offset. writeEnd marks the final chunk of a transfer.
     */
    public interface IWriteSegment
    {
        void writeSegment(int offset, Buffer buffer, boolean writeEnd) throws CommException;
    }

    private class ParameterWriteSegment implements IWriteSegment
    {
        CMnetAddressBinding addressBinding;
        CMnetFileContainer cc;

        ParameterWriteSegment(CMnetAddressBinding addr, CMnetFileContainer cc)
        {
            this.addressBinding = addr;
            this.cc = cc;
        }
        public void writeSegment(int offset, Buffer buffer, boolean writeEnd) throws CommException
        {
            try
            {
                helper.downloadParameters(addressBinding,cc.getModule(), cc.getFb(), offset, buffer, writeEnd, cc.getCheckStatus());
            }
            catch(CommException ce)
            {
                if(trace.general) trace.error("DownloadParameterValue Failed:" + ce);
                // The failing offset is added to the exception before rethrowing it, so the
                // caller's error message shows where the segmented write stopped.
                ce.addInfo("Failed to write to offset " + offset);
                throw(ce);
            }
        }
    }

    private void processDownloadEnd(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc = (CMnetFileContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.sendDownloadEndHelper(addressBinding, cc.getModule(), cc.getCheckStatus());
        }
        catch(CommException ce)
        {
            String msg = "Download End failed for " + cc.getAddress() + ": ";
            markError($sr, msg, ce);
        }
    }

    /**
     This method processes the service service request to download a block of parameters.
     getOffset() - returns the offset.
     getAddress() - returns the address of the object being asked for.

     @param $sr A Request to write a value to  a specified block of points.
     @exception com.callazo.green.comm.CommException Thrown for any communication errors.
     @see CMnetFileContainer
     @see Buffer
     @see com.callazo.green.comm.CommException
     */
    private void processDownloadParameterValue(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc = (CMnetFileContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            boolean doGrabForDownload = CJProduct.getBooleanProperty("cmnet.download.grabnet", false);

            if(!doGrabForDownload)
            {
                helper.doGrabNet(addressBinding);
            }

            IWriteSegment writer = new ParameterWriteSegment(addressBinding, cc);

            // Buffers up to the segment size are sent in one write at the container's offset, with
            // its own write-end flag. Larger buffers are segmented starting at the container's offset.
            if(cc.getBuffer().getBufferSize() > cc.getSegmentSize())
            {
                writeViaSegmentation(writer, cc);
            }
            else
            {
                writer.writeSegment( cc.getOffset(),  cc.getBuffer(),cc.getWriteEnd());
            }
        }
        catch(CommException ce)
        {
            markError($sr, "Download Parameter Failed. " + cc.toString()+": ", ce);
        }
    }

    /**
     This method processes the service service request to upload a block of parameters.
     getAddress() - returns the address of the object being asked for.
     getSize() - returns the number of parameters.
     getOffset() - returns the offset of the first parameter within m_addr.
     setBuffer(Buffer) - setBuffer with the parameter buffer

     @param $sr A Request to read a specified block of parameters.
     @exception com.callazo.green.comm.CommException Thrown for any communication errors.
     @see CMnetFileContainer
     @see Buffer
     @see com.callazo.green.comm.CommException
     */
    private void processUploadParameterValue(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc =(CMnetFileContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer buffer = helper.uploadParameters(addressBinding, cc.getModule(), cc.getFb(), cc.getOffset(), cc.getSize());
            cc.setBuffer(buffer);
        }
        catch(CommException ce)
        {
            markError($sr, "Upload Parameter failed for " + cc.toString() , ce);
        }
    }

    /**
        This method implements the "setTime" service request. It sends the current time in the
        container's time zone to the controller.

        @param $sr A Request to synchronize the time.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see CMnetTimeContainer
        @see CJTimeStamp
        @see com.callazo.green.comm.CommException
     */
    private void processSetTime(CJServiceRequest $sr) throws CommException
    {
        CMnetTimeContainer cc = (CMnetTimeContainer)$sr.getArgs();
        try{
             CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
             CJTimeStamp ts = CJTimeStamp.getDateAtTimeZone(cc.getTimeZone());
             if(trace.detail)
                trace.info("Sending TimeSync request to " + cc.getAddress() +
                        ". Time :" + ts.getDate());
             helper.sendTimeSync(addressBinding, ts.getDateAsJulian(),
                                    ts.getTimeAsJulian(),
                                    ts.getTimeContent().second);
        }
        catch(CommException ce)
        {
            markError($sr, "Set Time failed for " + cc.getAddress(), ce);
        }
    }

    /**
        This method implements the UploadSchedules service request for the container's
        module and function block.

        After reading from the device, setBuffer is called with the data buffer.

        @param $sr A Request to read schedules.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see CMnetFileContainer
        @see Buffer
        @see com.callazo.green.comm.CommException
     */
    private void processUploadSchedules(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc = (CMnetFileContainer)$sr.getArgs();

        try{
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer buffer = helper.uploadSchedules(addressBinding, cc.getModule(), cc.getFb());
            cc.setBuffer(buffer);
        }
        catch(CommException ce)
        {
            markError($sr, "Upload Schedules failed for " + cc.getAddress(), ce);
        }
    }

    private class ScheduleWriteSegment implements IWriteSegment
    {
        CMnetAddressBinding addressBinding;
        CMnetFileContainer cc;

        ScheduleWriteSegment(CMnetAddressBinding addr, CMnetFileContainer cc)
        {
            this.addressBinding = addr;
            this.cc = cc;
            // The constructor overwrites the container's segment size (default 32) and its
            // check-status flag (default true) with the product properties. It must therefore run
            // before processDownloadSchedules compares the buffer size with the segment size.
            int segmentSize = CJProduct.getIntProperty("cmnet.schedule.segmentsize", 32);
            cc.setSegmentSize(segmentSize);
            boolean checkStatus = CJProduct.getBooleanProperty("cmnet.schedule.checkstatus", true);
            cc.setCheckStatus(checkStatus);

            if (trace.general)
                trace.info("Segment size for schedule download is: " + cc.getSegmentSize());
        }
        public void writeSegment(int offset, Buffer buffer, boolean writeEnd) throws CommException
        {
            try
            {
                helper.downloadSchedules(addressBinding,cc.getModule(),cc.getFb(), offset, buffer, writeEnd, cc.getCheckStatus());
            }
            catch(CommException ce)
            {
                if(trace.general)trace.error("Schedule Write Segment Failed:" + ce);
                ce.addInfo("Failed to write to offset " + offset);
                throw(ce);
            }
        }
    }

    /**
        This method downloads a schedule block to an CMnet TNC/ANC.

        @param $sr A Request to write a value to  a specified block of points.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see CMnetFileContainer
        @see com.callazo.green.comm.CommException
     */
    private void processDownloadSchedules(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc = (CMnetFileContainer)$sr.getArgs();
        try{
            CMnetAddressBinding addressBinding;
            addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            IWriteSegment writer = new ScheduleWriteSegment(addressBinding, cc);

            if(cc.getBuffer().getBufferSize() > cc.getSegmentSize())
            {
                writeViaSegmentation(writer, cc);
            }
            else
            {
                // A single-chunk schedule write always ends the download, whatever the container's
                // write-end flag says.
                writer.writeSegment( cc.getOffset(),  cc.getBuffer(),true);
            }
        }
        catch(CommException ce)
        {
            markError($sr, "Download Schedules failed for " + cc.getAddress(), ce);
        }
    }

    /**
        This method processes the ModuleStatus service request and returns a
        buffer of Module status information.

        Container data: m_addr, m_buffer

        m_addr - the address to get the module status.
        "setBuffer" is called after receiving the buffer from the device.

        @param $sr A Request to get a module status.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see CMnetFileContainer
        @see com.callazo.green.comm.CommException
     */
    private void processModuleStatus(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc = (CMnetFileContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer buffer = helper.getModuleStatus(addressBinding, cc.getModule());
            cc.setBuffer(buffer);
        }
        catch(CommException ce)
        {
            markError($sr, "Module Status failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Processes a "Zap" request.

        @param $sr A Request to zap a module.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see CMnetContainer
     */
    private void processZap(CJServiceRequest $sr) throws CommException
    {
        CMnetContainer cc = (CMnetContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.zapModule(addressBinding, cc.getModule());
        }
        catch(CommException ce)
        {
            markError($sr, "Zap failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Checks whether we're on a direct network and stores the finding as the request's result.

        @param $sr A direct network request.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
     */
    private void processDN(CJServiceRequest $sr) throws CommException
    {
        CMnetContainer cc = (CMnetContainer)$sr.getArgs();
        // Unlike the other handlers, a failure here is not passed through markError, so it
        // propagates without the added log entry or message.
        CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
        boolean result = helper.usingDirectNetwork(addressBinding);
        $sr.setResults(result);
        if(trace.general)
            trace.info("Direct Network status is "+((result)?"on":"off") + ".");
    }

    private void processEchoOff(CJServiceRequest $sr) throws CommException
    {
        CMnetContainer cc = (CMnetContainer)$sr.getArgs();
        boolean answer;

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The answer is only traced. The request gets no result in either the ACK or the NAK
            // case.
            answer = helper.echoOff(addressBinding);
            if(trace.general)
                trace.info("Echo off answer was " + ((answer) ? "ACK":"NAK"));
        }
        catch(CommException ce)
        {
            markError($sr, "Echo Off failed to get a response. ", ce);
        }
    }

    /**
        WRU - Tries the new WRU command first; if that fails, the dead list is cleared and
        the old WRU command is used. The container records which version answered.

        Container data: m_addr, m_buffer

        m_addr - Controller address
        m_buffer - Header buffer

        @param $sr A Request to get a WRU.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see CMnetWRUContainer
        @see Buffer
     */
    private void processWRU(CJServiceRequest $sr) throws CommException
    {
        CMnetWRUContainer cc = (CMnetWRUContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
        
            boolean oldVersion;
            Buffer result;

            // If the new WRU command fails, the dead list is cleared first. The failed attempt may
            // have marked the device dead, and the retry with the old command would otherwise be
            // blocked.
            try
            {
                result = helper.whoAreYou(addressBinding, false);
                oldVersion = false;
            }
            catch(CommException ce)
            {
                helper.clearAllDead();
                result = helper.whoAreYou(addressBinding, true);
                oldVersion = true;
            }

            cc.oldVersion = oldVersion;
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "WRU Failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Processes a "Clear Alarms" request. A return buffer for this request is always null.

        @param $sr A request to clear an Alarm Log
        @exception com.callazo.green.comm.CommException
        @see com.callazo.green.comm.CommException
        @see CMnetAlarmContainer
     */
    private void processClearAlarms(CJServiceRequest $sr) throws CommException
    {
        CMnetAlarmContainer cc = (CMnetAlarmContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.clearAlarmBuffer(addressBinding);
        }
        catch(CommException ce)
        {
            markError($sr, "Clear Alarms failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Gets the alarm log from the controller.

        Container data: m_buffer

        @param $sr A request to get an Alarm Log.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see CMnetAlarmContainer
        @see Buffer
     */
    private void processGetAlarms(CJServiceRequest $sr) throws CommException
    {
        CMnetAlarmContainer cc = (CMnetAlarmContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.getAlarms(addressBinding);
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Get Alarms failed for " + cc.getAddress(), ce);
        }
    }

    /**
        DoYouHave - returns a positive number if alarms existed, indicated by the return number.
        Container data: m_addr, m_buffer
        setBuffer should be called with the return message header
        @param $sr A request to check for alarms.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see Buffer
        @see CMnetAlarmContainer
      */
    private void processDoYouHave(CJServiceRequest $sr) throws CommException
    {
        CMnetAlarmContainer cc = (CMnetAlarmContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.doYouHaveAlarms(addressBinding);
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "DoYouHave Alarms failed for "+ cc.getAddress(), ce);
        }
    }

    /**
        Processes Upload Trends request for the container's module, function block,
        exp and channel. setBuffer is called with the returned data buffer.
        @param $sr A request to get a trend.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see Buffer
        @see com.callazo.green.comm.CommException
        @see CMnetTrendContainer
      */
    private void processUploadTrends(CJServiceRequest $sr) throws CommException
    {
        CMnetTrendContainer cc = (CMnetTrendContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.getModuleTrend(addressBinding, cc.getModule(), cc.getFb(), cc.exp,cc.channel);
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Upload Trends Failed " + cc.getAddress(), ce);
        }
    }

    private void processUploadOldTrends(CJServiceRequest $sr) throws CommException
    {
        CMnetOldTrendContainer cc = (CMnetOldTrendContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.getOldModuleTrend(addressBinding, cc.getModule(), cc.getFb());
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Upload Old Trends Failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Processes a "Clear Trends" request. A return buffer for this request is always null.
        Container data: m_addr
        @param $sr A request to clear a trend log.
        @exception com.callazo.green.comm.CommException
        @see com.callazo.green.comm.CommException
        @see CMnetTrendEventContainer
      */
    private void processClearTrends(CJServiceRequest $sr) throws CommException
    {
        CMnetTrendEventContainer cc = (CMnetTrendEventContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.clearTrendBuffer(addressBinding);
        }
        catch(CommException ce)
        {
            markError($sr, "Clear Trends failed for "+ cc.getAddress(), ce);
        }
    }

    /**
        Processes the "Get Trends" request. The buffer response for this request
        contains the trend log.
        @param $sr A request to get a set of trend logs.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see CMnetTrendEventContainer
      */
    private void processGetTrends(CJServiceRequest $sr) throws CommException
    {
        CMnetTrendEventContainer cc = (CMnetTrendEventContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.getTrends(addressBinding);
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Get trends Failed for " + cc.getAddress(), ce);
        }
    }

    /**
        DoYouHaveTrends - checks to see if there are enabled trends in the controller.
        If trends are enabled the return number will be greater than 0.
        Container data: m_addr, m_buffer
        @param $sr A request to check for trends.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see Buffer
      */
    private void processDoYouHaveTrends(CJServiceRequest $sr) throws CommException
    {
        CMnetTrendEventContainer cc = (CMnetTrendEventContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.doYouHaveTrends(addressBinding);
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "DoYouHaveTrends Failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Gets the color and prime bit information.
        Container data: m_addr,m_buffer,m_type
        @param $sr A request to get color/prime.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see Buffer
        @see CMnetColorPrimeContainer
     */
    private void processGetColorPrime(CJServiceRequest $sr) throws CommException
    {
        CMnetColorPrimeContainer cc = (CMnetColorPrimeContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = null;
            // A type other than 0, 1 or 2 leaves the result null, and null is stored in the
            // container.
            switch(cc.getType())
            {
                case CMnetColorPrimeContainer.TYPE_BOTH:
                    result = helper.getColorAndPrime(addressBinding);
                    break;

                case CMnetColorPrimeContainer.TYPE_COLOR_ONLY:
                    result = helper.getColorForFb(addressBinding, cc.getModule(), cc.getFb());
                    break;

                case CMnetColorPrimeContainer.TYPE_PRIME_ONLY:
                    result = helper.getPrimeForFb(addressBinding, cc.getModule(), cc.getFb());
                    break;
            }
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Colors Failed for " + cc.getAddress(), ce);
        }
    }

    /**
        Gets the User Invoked Query message for either an alarm query or a trend query.
        Container data: m_addr, m_buffer
        @param $sr A request to get a query.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
        @see Buffer
      */
    private void processQuery(CJServiceRequest $sr) throws CommException
    {
        CMnetQueryContainer cc = (CMnetQueryContainer)$sr.getArgs();
        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result;
            if(cc.typeAlarms())
            {
                result = helper.getQueryAlarms(addressBinding);
            }
            else
            {
                result = helper.getQueryTrends(addressBinding);
            }
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Query alarms failed for " + cc.getAddress(), ce);
        }
    }


    /**
        Processes the UploadOSpace service request to upload a block of OSPACE.
        getAddress() - returns the address of the object being asked for.
        getSize() - returns the number of parameters.
        getOffset() - returns the offset of the first parameter within m_addr.
        setBuffer( Buffer ) - setBuffer with the parameter buffer
        @param $sr A Request to read an OSpace value.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see CMnetFileContainer
        @see com.callazo.green.comm.CommException
      */
    private void processUploadOSpace(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc =(CMnetFileContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The logic page timeout is used for this read instead of the default timeout.
            int timeout = CMnetUtility.getLogicPageTimeout();
            // set timeout of connection            
            Buffer result = helper.getOSpace(addressBinding, cc.getModule(), cc.getFb(), cc.getOffset(), cc.getSize(), timeout);
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Reading OSpace failed " + cc.getAddress(), ce);
        }
    }

    /**
        Processes the UploadReportStatus service request to upload redundant information regarding
        the status of the firmware on the TNC/ANC.
        getAddress() - returns the address of the object being asked for.
        @param $sr A Request to read an report status.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see CMnetContainer
        @see com.callazo.green.comm.CommException
      */
    private void processUploadReportStatus(CJServiceRequest $sr) throws CommException
    {
        CMnetContainer cc = (CMnetContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.uploadReportStatus(addressBinding, cc.getModule());
            cc.setBuffer(result);
        }
        catch(CommException ce)
        {
            markError($sr, "Reading Report Status failed for " + cc.getAddress(), ce);
        }
    }
    
    /**
        Processes the SetGCM service request to modify settings on the TNC/ANC.
        getAddress() - returns the address of the object being asked for.
        getSystemName() - returns the system name as a string
        getDeadTimeout() - returns the dead timeout value.
        getMaxNet() - returns the max net value.
        @param $sr A Request to set global control settings.
        @exception com.callazo.green.comm.CommException Thrown for any communication errors.
        @see com.callazo.green.comm.CommException
      */
    private void processSetGCM(CJServiceRequest $sr) throws CommException
    {
        CMnetGCMContainer cc = (CMnetGCMContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            boolean complete = helper.downloadGCM(addressBinding,
                                                  cc.getSystemName(),
                                                  cc.getDeadTimeout(),
                                                  cc.getMaxNet());

            // A false return from downloadGCM is turned into a CMnetException so that it goes
            // through the same markError path as a communication failure.
            if(!complete)
            {
                throw new CMnetException(CMnetException.ERROR_CMNET, cc.getSite(), cc.getGateway(), 15, 1);
            }
        }
        catch(CommException ce)
        {
            markError($sr, "Set GCM failed " + cc.getAddress()+ " ", ce);
        }
    }

    /**
     * Processes the Download Memory service request to write an attached S19 binary file to
     * a TNC/ANC.
     */
    private void processDownloadMemory(CJServiceRequest $sr) throws CommException
    {
        CMnetMemoryContainer cc = (CMnetMemoryContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());

            setStatus("Halting module " + cc.getAddress());
            // Halt, zap and a 3 s pause come before the S19 download, so the module is stopped and
            // cleared before new memory is written. An interrupt only shortens the pause.
            helper.haltAndClear(addressBinding, cc.getModule());

            setStatus("Zapping module "+ cc.getAddress());
            helper.zapModule(addressBinding, cc.getModule());

            try
            {
                Thread.sleep(3000);
            }
            catch(InterruptedException ie)
            {
            }

            setStatus("Download Memory to "+ cc.getAddress());
            downloadS19(addressBinding, helper, cc, this);
            setStatus("Download Memory complete for " + cc.getAddress());
        }
        catch(CommException ce)
        {
            // The exception is stored on the container before markError rethrows it, so a caller
            // holding the container can read it.
            cc.setException(ce);
            String msg = "Download Memory failed for " + cc.getAddress();
            setStatus(msg);
            markError($sr, msg, ce);
        }
    }

    /**
     * Processes the Error Flags service request to upload the error flags from the TNC/ANC.
     */
    private void processErrorFlags(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc =(CMnetFileContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            
                                                            // start ERROR FLAGS
            Buffer buffer = helper.dumpMemory(addressBinding, cc.getModule(), 0x47CE, 1);
            cc.setBuffer(buffer);
        }
        catch(CommException ce)
        {
            markError($sr, "Read Error Flags Failed " + cc.getAddress(), ce);
        }
    }

    private void processDumpMemory(CJServiceRequest $sr) throws CommException
    {
        CMnetFileContainer cc =(CMnetFileContainer)$sr.getArgs();

        try
        {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Reads one unit at the container's offset. Unlike the other uploads, the result is
            // stored on the request rather than in the container.
            Buffer buffer = helper.dumpMemory(addressBinding, cc.getModule(), cc.getOffset(), 1);
            $sr.setResults(buffer);
        }
        catch(CommException ce)
        {
            markError($sr, "Dump Memory Failed " + cc.getAddress(), ce);
        }
    }

    public String getwgStats()
    {
    	return wg.displayStatList();
    }

    /**
     * Logs the failure, writes it to the CMnet debug log, appends the message to the exception and
     * always rethrows the same exception, so every caller's catch block ends the request with that
     * exception and nothing after markError runs.
     */
    private void  markError(CJServiceRequest $sr, String $msg, CommException ce) throws CommException
    {
        if(trace.general)
        {
            trace.error($msg, ce);
        }

        CommEnvironment.writeCMnetDebugError($msg, ce);
        ce.addInfo($msg);
        throw (ce);
    }
}
//=============================================================
