/*
 * Reads or writes the segments of one BACnet file transfer in parallel on a cached thread pool
 * that every instance shares. submit stores the caller's request list and queues this same object
 * once per request. Each run removes the next request under the list's lock and performs it: an
 * upload reads a segment and hands it to processSegment, while a download copies a slice of the
 * file buffer and writes it. Every run, successful or not, adds its request to the result list and
 * wakes waiters. waitForSegmentResponses blocks until every queued run has reported, and only then
 * are isEndOfFile and the exception getters meaningful for the batch.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJTrace;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class process the flood of BACnet ReadSegmentFile requests so you won't have to ;)
 */
public class BACnetFileTorrent implements Runnable {
    static private final CJTrace trace = new CJTrace(BACnetFileTorrent.class);
    /**
     * Created lazily by the first constructor under the class lock, so all instances share one
     * pool.
     */
    static private ExecutorService threadPool;
    /**
     * Holds the list passed to submit, not a copy; each run removes one element, so the caller's
     * list is empty once the batch finishes.
     */
    private LinkedList<BACnetFileSegmentRequestResponse> segmentRequestList;
    /**
     * Also serves as the monitor that run notifies and waitForSegmentResponses waits on.
     */
    private LinkedList<BACnetFileSegmentRequestResponse> segmentResultList;
    private LinkedList<BACnetFileSegmentRequestResponse> segmentProcessList;
    /**
     * Holds the number of runs queued by the last submit; waiting ends when the result list
     * reaches this size.
     */
    private int requestCount;
    private BACnetClientThread bacnetClient;
    /**
     * Only run assigns this, setting it to true when an upload's processSegment returns true.
     */
    private boolean endOfFile;
    /** How many concurrent file (segment) requests should be pending at once **/
    private int numConcurrentRequests;

    public BACnetFileTorrent(BACnetClientThread bacnetClient) {
        synchronized (BACnetFileTorrent.class) {
            if (threadPool == null) {
                threadPool = Executors.newCachedThreadPool();
            }
        }
        segmentResultList = new LinkedList<BACnetFileSegmentRequestResponse>();
        this.bacnetClient = bacnetClient;
    }

    public void run() {
        BACnetFileSegmentRequestResponse nextRequest = null;

        try {
            synchronized (segmentRequestList) {
                // Runs take requests in list order but can finish in any order, so results need
                // not match the request order.
                nextRequest = segmentRequestList.remove();
            }
            if (nextRequest == null) return;

            BACnetFileContainer bfc = nextRequest.getBfc();
            switch (nextRequest.getOperation()) {
                case upload:
                    if (trace.general)
                        trace.info("processUploadFileValue: To read: size=" + nextRequest.getSegmentSize() + " offset=" + nextRequest.getOffset() + " thread=" + Thread.currentThread().getName());
                    ASNBuffer segmentBuffer = bacnetClient.baseReadSegment(nextRequest.getBfc(), nextRequest.getOffset(), nextRequest.getSegmentSize(), nextRequest.getSegmentStart());
                    if (bacnetClient.processSegment(segmentBuffer, bfc, nextRequest.getOffset(), nextRequest.getSegmentSize(), nextRequest.getSegmentStart()))
                        endOfFile = true;
                    if (trace.verbose)
                        trace.info("processUploadFileValue: ProcessSegment completed. thread=" + Thread.currentThread().getName());
                    break;
                case download:
                    if (trace.general)
                        trace.info("processDownloadFileValue: To write: size=" + nextRequest.getSegmentSize() + " write to offset=" + nextRequest.getOffset() + " Read from start=" + nextRequest.getSegmentStart() + " thread=" + Thread.currentThread().getName());
                    Buffer buffer = bfc.getBuffer();
                    int maxSegSize = bfc.getMaxSegmentSize();
                    // A negative size means the segment size is unknown, so the path's maximum
                    // APDU is looked up and stored on the container.
                    if (maxSegSize < 0) {
                        maxSegSize = bacnetClient.getHelper().determinePathMaxAPDU(bfc.getDevid(), false).getMaxAPDU();
                        bfc.setMaxAPDUSize(maxSegSize);
                    }
                    Buffer partBuffer = new ASNBuffer(bfc.getMaxSegmentSize());
                    try {
                        // Copies getSegmentSize bytes from position getSegmentStart of the
                        // whole-file buffer to the start of the part buffer; for example, size 480
                        // and start 960 copy bytes 960 through 1439.
                        partBuffer.writeBytes(buffer.readBytes(nextRequest.getSegmentSize(), nextRequest.getSegmentStart()), 0, nextRequest.getSegmentSize());
                    } catch (CommException e) {
                        String baseMsg = "Can't create partial buffer to write: (" + bfc.whoIs() + ") ";
                        bacnetClient.standardExceptionProcess(baseMsg, e, true);
                        // The exception is logged, then rethrown so the outer catch records it on
                        // the request.
                        throw (e);
                    }
                    /* Do the write */
                    bacnetClient.writeSegment(bfc, nextRequest.getOffset(), partBuffer);

                    /* reset the access we gained from opening the file */
                    if (bfc.getConnectSession() != null)
                        bfc.getConnectSession().reset();
                    break;
            }

        } catch (CommException e) {
            // A failure is stored on the request instead of thrown, because no caller on the pool
            // thread could receive it.
            nextRequest.setCommExcp(e);
        } catch (RuntimeException rt) {
            nextRequest.setRtExcp(rt);
        } finally {
            // The request is added whether or not it failed, so the result count still reaches
            // requestCount.
            synchronized (segmentResultList) {
                segmentResultList.add(nextRequest);
                segmentResultList.notifyAll();
            }
        }
    }

    public void submit(LinkedList<BACnetFileSegmentRequestResponse> segmentResponses) {
        segmentRequestList = segmentResponses;
        // Clearing first lets the wait count only this batch's results.
        segmentResultList.clear();
        requestCount = segmentResponses.size();

        for (int i = 0; i < requestCount; i++) {
            threadPool.execute(this);
        }
    }

    public void waitForSegmentResponses() {
        synchronized (segmentResultList) {
            // The count is checked again after every wakeup, including one caused by an interrupt.
            while (segmentResultList.size() < requestCount) {
                try {
                    segmentResultList.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public boolean isEndOfFile() {
        return endOfFile;
    }

    public CommException getCommException() {
        // Returns the first stored failure in completion order, or null if no request failed.
        for (BACnetFileSegmentRequestResponse sr : segmentResultList) {
            if (sr.getCommExcp() != null)
                return sr.getCommExcp();
        }
        return null;
    }

    public RuntimeException getRtException() {
        for (BACnetFileSegmentRequestResponse sr : segmentResultList) {
            if (sr.getRtExcp() != null)
                return sr.getRtExcp();
        }
        return null;
    }
}
