package com.callazo.green.core.comm.proxy;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.main.Core;

/**
 *
 *  HttpProxyServiceConsumer is the consumer service
 *  for the BACnet HttpProxyService.  It processes
 *  incoming BACnet private transfers sending the pdu by way of an
 *  HttpProxyRequest to the HttpProxyService
 *
 */
public class  HttpProxyServiceConsumer
    implements IPTServiceConsumer
{
    private final static CJTrace trace = new CJTrace( HttpProxyServiceConsumer.class );

    /**
     *  Process an incoming private transfer.
     *
     * @param packet read from the virtual link layer.
     */
    public void process( BACnetPacket packet )
    {
        // get the HttpProxy service
        CJService service = Core.findService( "HttpProxyService" );
        // When no service by this name is registered, the packet is dropped and only traced.
        if( service != null )
        {
            try
            {
                // Priority 20 and a null callback: the packet is queued fire-and-forget, so
                // nothing reports back once the service takes it.
                HttpProxyRequest hpr = new HttpProxyRequest( HttpProxyRequest.TYPE_MESSAGE,
                                                               CJServiceRequest.PRIORITY_NORMAL,
                                                               packet,
                                                               null );

                // On rejection the packet is dropped after an optional trace; nothing is retried
                // or queued elsewhere.
                service.putAsyncServiceRequest( hpr );
            }
            catch( CJServiceException e )
            {
                if( trace.general )
                {
                    trace.error( " BACnet server service could not accept this incoming private transfer. ", e );
                }
                return;
            }
            if( trace.verbose )
            {
                trace.info( "processPrivateTransfer -- sending to HttpProxy." );
            }

        }
        else
        {
            if( trace.on )
            {
                trace.info("HttpProxyService is not running. ");
            }
        }

    }  /* process() */

    /**
     * Returning false keeps this consumer off the dead list.
     */
    public boolean useDeadList()
    {
        return false;
    }

    /**
     * The private transfer service number that routes packets to this consumer.
     */
    public int getServiceNumber()
    {
        return 10;
    }

} /* class HttpProxyServiceConsumer */
