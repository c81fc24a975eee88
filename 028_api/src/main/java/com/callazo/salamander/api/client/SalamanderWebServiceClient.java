package com.callazo.salamander.api.client;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * SOAP client of the Salamander web service. Each service method is called by name with its
 * arguments in order.
 */
public class SalamanderWebServiceClient {
    private final String url;
    private final String certificateLocation;
    private Service service;
    private URL endpoint;

    /**
     * @param url the service end point
     * @param certificateLocation trust store holding the service's certificate, or null to use the
     *                            JVM's default trust store
     */
    public SalamanderWebServiceClient(String url, String certificateLocation) {
        this.url = url;
        this.certificateLocation = certificateLocation;
    }

    public String getURL() {
        return url;
    }

    public void initializeConnection() throws Exception {
        if (certificateLocation != null)
            System.setProperty("javax.net.ssl.trustStore", certificateLocation);
        service = new Service();
    }

    /**
     * Checks the end point; the service is reached on each call.
     */
    public void makeConnection() throws Exception {
        // A malformed url fails here; nothing is contacted yet.
        endpoint = new URL(url);
    }

    /**
     * initializeConnection and makeConnection must run first, otherwise service or endpoint is
     * still null.
     */
    public Object callServiceMethod(String methodName, Object[] args, int timeout) throws Exception {
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(endpoint);
        call.setOperationName(new QName(methodName));
        // Axis takes the timeout in milliseconds.
        call.setTimeout(timeout);
        return call.invoke(args);
    }
}
