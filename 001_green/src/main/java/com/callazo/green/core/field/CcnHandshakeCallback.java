/*
 * Handles the device's reply to the CCN handshake that CcnHandshakeFieldAccess sends before a
 * BACnet file upload. A fresh reply uploads the whole access list. A not-fresh reply resets and
 * reschedules the same request until the retry limit is reached. A failed request, a failure state
 * or exhausted retries sets an error on every node in the list. The request field is set in
 * serviceCompleted and then reused by the timed event and submitRequest, so a resend always
 * follows a completed reply.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningProperty;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetCcnHandshakeContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class CcnHandshakeCallback
        implements CJServiceCallback
{
    private static final CJTrace trace = new CJTrace(CcnHandshakeCallback.class);

    /**
     * Possible values of the enumerated state read first from the reply. Any other value starts
     * neither an upload nor an error, and only the dirty data notification runs.
     */
    private static final int FRESH_STATE_NO = 0;
    private static final int FRESH_STATE_YES = 1;
    private static final int FRESH_STATE_FAIL = 2;

    /**
     * Both tuning values are read again on every reply, so a change takes effect at the next
     * handshake step; the defaults are 3 retries and a delay of 1.
     */
    private static final TuningProperty handshakeRetries = TuningProperty.createTimeout("ccn.prefresh.retries",3);
    private static final TuningProperty handshakeDelay = TuningProperty.createTimeout("ccn.prefresh.delay",1);


    private CoreNode node;
    private List accessList;
    private FieldDataSession fsession;
    /**
     * Holds the completed request so the scheduled resend sends this same object, with its
     * container and monitor, back through this callback.
     */
    private CJServiceRequest request;

    /**
     * The first entry of accessList decides which field access the resend uses, and every entry's
     * owner node receives any error.
     */
    public CcnHandshakeCallback(FieldDataSession session, CoreNode node, List accessList)
    {
        this.node = node;
        fsession = session;
        this.accessList = accessList;
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("CcnHandshakeCallback result = " + originalRequest);

        // If the node's session is gone, the ZombieException handler ends the call and nothing
        // further happens.
        try {
            node.getSession().checkHealth();
            request = originalRequest;
            if (!originalRequest.failed()) {
                BACnetCcnHandshakeContainer ptc = (BACnetCcnHandshakeContainer) originalRequest.getArgs();
                int retries = ptc.getRetryNumber();
                ASNBuffer buffer = (ASNBuffer) ptc.getBuffer();

                try {
                    // The reply is read in order: the freshness state, then an unsigned value that
                    // is decoded and discarded.
                    int fresh = buffer.decodeEnumerated(-1);
                    buffer.decodeUnsigned(-1);
                    if (fresh == FRESH_STATE_NO) {
                        // Try a few times.
                        if (retries < handshakeRetries.getValue()) {
                            // The container is reset because the scheduled resend reuses this same
                            // request and container.
                            ptc.resetToOriginal();

                            CJServiceRequestMonitor monitor = request.getRequestMonitor();
                            if (monitor!=null) {
                                // Marks the request as pending again; the timed event later
                                // reports it started and completed around the resend.
                                monitor.requestAdded(request);
                            }
                            CcnHandshakeRunnable.schedule(handshakeDelay.getValue());
                        }
                        else {
                            // Retries exhausted, give up.
                            CommException cj = new CommException(109,"Integrator could not get fresh value from ccn device after "+retries+" retries.");
                            setErrorOnList(accessList, cj);
                        }
                    }
                    if (fresh == FRESH_STATE_YES) {
                        uploadList(node.getSession(), accessList);
                    }
                    else if (fresh == FRESH_STATE_FAIL){
                        setErrorOnList(accessList, new CommException(109, "Communication failed between Integrator and ccn device."));
                    }
                }
                catch (CJException e) {
                    // A decode error or a CJException from uploadList ends here with a stack
                    // trace; no node error is set, but the dirty data notification below still
                    // runs.
                    e.printStackTrace();
                }
            }
            else {

                setErrorOnList(accessList, originalRequest.getResultFailure());
            }

            // Runs after every outcome, including a scheduled retry, unless the session is gone.
            node.getSession().doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException e) {
            // ignore
        }
    }

    /**
     * Every access specifier's owner node gets the same exception; an empty list does nothing.
     */
    private void setErrorOnList(List accessList, CJException cj) {
        Iterator iter = accessList.iterator();
        while (iter.hasNext()){
            AccessSpecifier access = (AccessSpecifier)iter.next();
            CoreNode curNode = access.getOwner();
            FieldDataSession.setErrorOnNode(curNode, cj);
        }

    }

    /**
     * getBACnetFieldAccess returns the plain BACnet file access, not the handshake access, so this
     * upload cannot start another handshake; it does not wait and uses DEFAULT priority (20) with
     * the handshake request's monitor.
     */
    private void uploadList(CoreDataSession session, List accessList) throws CJException {
        AccessSpecifier accessfirst = (AccessSpecifier)accessList.get(0);
        FieldDataSession fds = session.getFieldDataSession();
        if (trace.detail) trace.info("Uploading list of data");
    	fds.getFactory().getBACnetFieldAccess(fds).uploadFileDeferred(accessList, false, request.getRequestMonitor(),FieldPriority.DEFAULT.intValue());
    }


    /**
     * Each firing starts a new thread for the resend, so connecting and sending happen off the
     * thread that runs the timed event.
     */
    private TimedEvent CcnHandshakeRunnable = new TimedEvent()
    {

        private Runnable doTheWork = new Runnable()
        {
            public void run() {
                if (trace.general) trace.info("Send Ccn Handshake request");
                try {
                    CJServiceRequestMonitor monitor = request.getRequestMonitor();
                    if (monitor != null) monitor.requestStarted(request);
                    submitRequest();
                }
                catch (ConnectionException ce) {
                    // Connection could not be made; ignored.
                }
                catch (CJException e) {
                    CJProduct.logFault("CCN Handshake failed", e);
                }
                catch (CoreDataSession.ZombieException ze) {
                    // Session is gone; ignore.

                }
                finally {
                    // Runs even when the send fails, so the requestAdded from serviceCompleted is
                    // always matched by a requestCompleted.
                    CJServiceRequestMonitor monitor = request.getRequestMonitor();
                    if (monitor != null) monitor.requestCompleted(request);
                }
            }
        };

        public void run() {
            Thread myThread = new Thread(doTheWork);
            myThread.start();
        }

        @Override
        public String getName()
        {
            return "CcnHandshake";
        }
    };

    /**
     * The cast requires the factory to still choose the handshake access for the first entry (a
     * BFILE access needing pre-fresh); the send does not wait, and the request still carries this
     * callback.
     */
    private void submitRequest() throws CJException {
        AccessSpecifier acc = (AccessSpecifier)accessList.get(0);
        ConnectionSession cs = ConnectionManager.connectTo(node);
        FieldAccess fieldAccess = fsession.getFactory().getFieldAccess(acc);
        ((CcnHandshakeFieldAccess)fieldAccess).commandHelper(cs.getConnection(), request, false);
    }


}
