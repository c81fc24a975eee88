package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestQ;
import com.callazo.green.common.service.CJServiceThreadPool;
import com.callazo.green.common.service.IRequestSelector;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.List;
import java.util.Properties;

/**
 * The server core's BACnet client service: queued BACnetServiceRequests are run by a pool of
 * worker threads, each handing the request to the BACnetClientRequestProcessor of the protocol
 * stack. setProtocol must be called before init, because the processor needs the protocol.
 */
public class BACnetClientService extends CJServiceImplBase
{
    private static final CJTrace trace = new CJTrace(BACnetClientService.class);

    private BACnetProtocol myProtocol = null;
    private BACnetClientRequestProcessor processor = null;
    private int myServiceTimeout;
    private int numThreads;
    private IRequestSelector queueSelector;
    private CJServiceThreadPool wg;

    /**
     * Uses a single worker thread, so requests run one at a time in queue order.
     */
    public BACnetClientService(int serviceTimeout)
    {
        // The selector accepts every request and needs nothing done when one completes.
        this(serviceTimeout, 1, new IRequestSelector()
        {
            public boolean isValidRequest(CJServiceRequest r)
            {
                return true;
            }

            public void requestCompleted(CJServiceRequest r)
            {
            }
        });
    }

    /**
     * The selector goes to the thread pool and to every checkQueue call. It only takes effect once
     * init has built the pool.
     */
    public BACnetClientService(int serviceTimeout, int threads, IRequestSelector selector)
    {
        myServiceTimeout = serviceTimeout;
        numThreads = threads;
        queueSelector = selector;
    }

    public void setProtocol(BACnetProtocol protocol)
    {
        myProtocol = protocol;
    }

    public BACnetProtocol getProtocol()
    {
        return myProtocol;
    }

    public BACnetClientHelper getClientHelper()
    {
        // processor is null until init has run.
        return processor.getClientHelper();
    }

    public BACnetDevice getDevice()
    {
        // myProtocol is null until setProtocol has been called.
        return myProtocol.getDevice();
    }

    public boolean isServiceStartable(String key, Properties props)
    {
        return CJProduct.doesBACnetProtocol();
    }

    public void init(String key, Properties props, CJService.ErrorHandler errHandler)
    {
        // The pool exists before super.init, which creates the queue bound to it.
        wg = new CJServiceThreadPool(numThreads, this, errHandler, queueSelector);
        if (trace.on)
            trace.info("Starting BACnet client service with " + numThreads + " worker threads.");
        super.init(key, props, errHandler);
        // These are set after super.init, from the values held since construction.
        serviceName = key;
        serviceTimeout = myServiceTimeout;
        critical = false;
        // The processor is built from whatever setProtocol gave, so setProtocol must come before
        // this.
        processor = new BACnetClientRequestProcessor(myProtocol);
        // The observer is set before initialize, so any status reported while initializing reaches
        // this service.
        processor.setStatusObserver(new ServiceStatusObservable()
        {
            public void setStatus(String msg)
            {
                BACnetClientService.this.setStatus(msg);
            }
        });
        processor.initialize();
    }

    protected void createServiceQ()
    {
        theQueue = new CJServiceRequestQ(wg);
    }

    public int shutdownService()
    {
        wg.close();
        // processor is null if init did not get this far.
        if (processor != null)
            processor.terminate();
        return super.shutdownService();
    }

    protected void checkQueue()
    {
        // The same selector given to the pool at init decides which queued requests a worker
        // takes.
        wg.manageWorkQueue(theQueue, queueSelector);
    }

    protected int processRequest(CJServiceRequest r) throws CJException
    {
        // Only BACnetServiceRequests are run. Anything else is logged when tracing is on and
        // thrown as a CJException.
        if (!(r instanceof BACnetServiceRequest))
        {
            String msg = "Warning: request is not of correct type!! " + r.toString();
            if (trace.general)
                trace.error(msg);
            throw new CJException(msg);
        }
        return processor.processRequest((BACnetServiceRequest) r);
    }

    public String getwgStats()
    {
        return wg.displayStatList();
    }

    public void clearAllDead()
    {
        processor.clearAllDead();
    }

    public List enumAllDead()
    {
        return processor.enumAllDead();
    }

    public BACnetAddressBinding getAddressBinding(int devid)
    {
        return processor.getAddressBinding(devid);
    }

    public BACnetRouterAddress getRouterBinding(int net)
    {
        return processor.getRouterBinding(net);
    }

    /**
     * A binding given by the user (not learned from the field), for a device ("DEV:instance") on
     * network net.
     */
    public void addAddressBinding(String dev, int net, byte[] mac)
    {
        // BACnet.stringToInt turns the "DEV:instance" text into the device number used as the
        // binding key.
        processor.getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(BACnet.stringToInt(dev), new BACnetAddress(net, mac)), false);
    }

    /**
     * A router binding given by the user: net is reached through the router at mac.
     */
    public void addNetworkBinding(int net, byte[] mac)
    {
        processor.getAddressBindingTable().addNetBinding(new BACnetRouterAddress(net, mac, 0, 0), false);
    }

    public List queryNetworkBindings()
    {
        return processor.queryNetworkBindings();
    }

    public List queryAddressBindings()
    {
        return processor.queryAddressBindings();
    }

    public String getDiagnosticInfo()
    {
        // Before init there is no processor, so the base service's diagnostics are given.
        return processor == null ? super.getDiagnosticInfo() : processor.getDiagnosticInfo();
    }

    public String toString()
    {
        // serviceName is only set by init, so this can be null before both setProtocol and init.
        return myProtocol == null ? serviceName : myProtocol.toString();
    }

    /**
     * Parses "network,media:address[:port]" the way the processor does for bindings given in the
     * properties.
     */
    public class NetworkBindingParser extends BACnetClientRequestProcessor.NetworkBindingParser
    {
        public NetworkBindingParser(String toParse, int defaultPort) throws CJException
        {
            // The parent parser is an inner class of BACnetClientRequestProcessor, so it needs a
            // processor as its enclosing instance. This service's processor is used, which means
            // the parser can only be built after init.
            BACnetClientService.this.processor.super(toParse, defaultPort);
        }
    }
}
