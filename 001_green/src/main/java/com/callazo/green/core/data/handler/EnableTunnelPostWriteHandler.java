/*
 * Starts or stops the HTTP tunnel proxy service when a boolean enable field changes, deferring the
 * actual start or stop to session commit. postWrite compares the previous value string with the
 * node's current value and queues EnableTunnelOnCommitHandler on a false-to-true change or
 * DisableTunnelOnCommitHandler on a true-to-false change; an unchanged value queues nothing. The
 * enable task registers a new HttpProxyService under the name "HttpProxyService", the same name
 * the disable task uses to stop it.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.proxy.HttpProxyService;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.Core;

public class EnableTunnelPostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(EnableTunnelPostWriteHandler.class);


    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        // Stays false when the node is not a CoreBooleanNode or its value cannot be read, so an
        // old value of "true" then queues the disable task.
        boolean newVal = false;
        boolean oldVal = oldValue.equalsIgnoreCase("true");
        if (node instanceof CoreBooleanNode)
        {
            try
            {
                newVal = ((CoreBooleanNode)node).getValue();
            }
            catch (CJDataValueException e)
            {
                String msg = "Value for boolean node " + node + " is invalid. " + node.getValueString();
                if (trace.on)
                    trace.error(msg, e);

                CJProduct.logFault(msg, e);
            }
        }
        // Example: old "FALSE" and new true queues enable; old "true" and new true queues nothing.
        // No session task list check is made here, so each toggle queues its own task.
        if (newVal && ! oldVal)
        {
            // enable
            EnableTunnelOnCommitHandler handler = new EnableTunnelOnCommitHandler();
            node.getSession().addNewOnCommitTask(handler);
        }
        else if (!newVal && oldVal) 
        {
            // disable
            DisableTunnelOnCommitHandler handler = new DisableTunnelOnCommitHandler();
            node.getSession().addNewOnCommitTask(handler);
        }

    }
    public static class EnableTunnelOnCommitHandler implements OnCommitHandler
    {

        public void doWork()
        {
            // The tunnel is started only while the FIELDCOMM subsystem is running; otherwise this
            // commit task does nothing.
            if (Core.isSubsystemRunning("FIELDCOMM"))
            {

                CJService service = new HttpProxyService();
                if (trace.general)
                    trace.info("Starting Http Tunnel");
                Core.registerAndStartService("service.HTTPPROXYSERVICE", "HttpProxyService", service);
            }
        }
    }

    public static class DisableTunnelOnCommitHandler implements OnCommitHandler
    {

        public void doWork()
        {

            if (trace.general)
                trace.info("Stopping Http Tunnel");
            //stop service
            Core.unregisterAndStopService("HttpProxyService");
        }
    }

}
