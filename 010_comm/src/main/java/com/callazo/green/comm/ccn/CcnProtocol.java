/*
 * Builds and runs a layered CCN stack: the data link is passed to the constructor, while the
 * application and network layers are only created inside start(). Until start() has run,
 * getAppLayer() and getNetLayer() return null and isRunning() is false. The request timeout and
 * retry count are read from shared named values on each call, so callers see their current
 * settings. stop() closes the application layer, clears the address bindings and closes the
 * protocol's stat group.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.BaseDataLink;
import com.callazo.green.comm.CcnStatGroup;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CcnProtocol {
	private static final CJTrace trace = new CJTrace(CcnProtocol.class);

	public static final int OUT_PORT = 50005;
	public static final int DEFAULT_CONFIRMED_REQUEST_TIMEOUT = 2000;

	public static final short RUNNING = 0;
	public static final short LOCKEDUP = 1;
	public static final short STOPPED = 2;

    public CJNamedIntValue confirmedRequestTimeout;
    public CJNamedIntValue confirmedClientRetries;

	CcnAppLayer myAppLayer;
	CcnNetLayer myNetLayer;
	CcnDataLink myDataLink;

	private CcnAddressBindingMap bindingTable;
	
	public CcnStatGroup getStatGroup() {
		return ccnObservable;
	}
	private CcnStatGroup ccnObservable;

    /**
     * Only stores references here; nothing is opened or started until start() is called.
     */
    public CcnProtocol(CcnDataLink theDataLink, final CcnAddressBindingMap bindingTable, CJNamedIntValue timeout, CJNamedIntValue retries) {
		ccnObservable = new CcnStatGroup("CCN Protocol");
        myDataLink = theDataLink;
        this.bindingTable = bindingTable;
        confirmedRequestTimeout = timeout;
        confirmedClientRetries = retries;
    }

    /**
     * The data link is initialised and started before the layers are built, and the network layer
     * is started only after both layers have been given this protocol. Calling start() again
     * builds new layer objects that replace the old ones.
     */
    public synchronized void start() throws CommException {
        String connectionName = "CcnIP";
        if (trace.detail)
            trace.info("Starting CcnProtocol Stack");
        // Start the link.
        myDataLink.init();
        myDataLink.start(connectionName);

        if (trace.detail)
            trace.info("Request Timeout=" + confirmedRequestTimeout + " Retries=" + confirmedClientRetries);

        myAppLayer = new CcnAppLayer();
        myNetLayer = new CcnNetLayer();

        myAppLayer.init(this);
        myNetLayer.init(this);
        myNetLayer.start(connectionName);

        if (trace.general)
            trace.info("CcnProtocol Stack started.");
    }

    public CcnAppLayer getAppLayer() {
        return myAppLayer;
    }

    public CcnNetLayer getNetLayer() {
        return myNetLayer;
    }

    public CcnDataLink getDataLink() {
        return myDataLink;
    }

    /**
     * Reads the shared value on every call instead of caching it, so a changed setting applies to
     * later requests.
     */
    public int getConfirmedRequestTimeout() {
        return confirmedRequestTimeout.getValue();
    }

    public int getClientRetries() {
        return confirmedClientRetries.getValue();
    }

	public synchronized void stop() {
        // The null check covers stop() being called before start() created the application layer.
        if (getAppLayer() != null) getAppLayer().close();
		bindingTable.resetAddressBindings();
		ccnObservable.close();
	}

    @NotNull
    public CcnAddressBindingMap getBindingTable() {
        return bindingTable;
    }

    /**
     * The application layer is not part of this check; only the data link and network layer
     * threads count.
     */
    public boolean isRunning() {
		return myDataLink!=null && myDataLink.isAlive()
				&& myNetLayer!=null && myNetLayer.isAlive();
	}

    /**
     * Returns a list of the stat groups of the CcnProtocol parts.
	 * @return the data link's stat group (if any) followed by the protocol's stat group.
	 */
	public List getStatistics() {
		final List stats = new ArrayList(1);
        // Casts the data link to BaseDataLink, so a data link of another type would throw
        // ClassCastException here.
        IStatGroup group = ((BaseDataLink) myDataLink).getStatGroup();
        if (group!=null) stats.add(group);
		stats.add(ccnObservable);
		return stats;
	}
}
