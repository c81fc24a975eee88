/*
 * Gives every connection a shared base: the BACnet protocol, the local device and its instance
 * number, and an observable connection state. getClient looks up the service named getName plus "
 * Client", and getHelper casts that service's processor to read its client helper, so both work
 * only after a subclass has registered that service. The event and result callbacks from the
 * implemented interfaces are left empty. State changes go through setState, and callers can block
 * on them with the two wait methods.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

/**
 * This is a base class for a CJ-connection.  This class is meant to ease the burden on sub classes.
 *
 */
public abstract class ConnectionBase implements IDLNotify, IConnection, IEventConsumer
{
    /**
     * Set and cleared by subclasses; null means no stack is running.
     */
    protected BACnetProtocol protocol;
    protected int instance = 0;
    BACnetDevice myDevice = null;

    /**
     * A new connection starts in STOPPED.
     */
    private final CJObservableValueImpl<State> stateObservable = new CJObservableValueImpl<State>(State.STOPPED);

    public BACnetProtocol getProtocol()
    {
        return protocol;
    }

    public BACnetClientHelper getHelper()
    {
        // The client service's processor must be a BACnetClientRequestProcessor, or this cast
        // throws ClassCastException.
        BACnetClientRequestProcessor bcrp = (BACnetClientRequestProcessor) getClient().getRequestProcessor();
        return bcrp.getClientHelper();
    }

    public Service getClient()
    {
        return ServiceManager.lookup(getName() + " Client");
    }

    public abstract String getName();

    public void setDevice(BACnetDevice myDevice)
    {
        // The device must not be null, because its instance is read at once; instance is copied
        // here so later setup can use it.
        this.myDevice = myDevice;
        instance = myDevice.getInstance();
    }

    public abstract void connect() throws ConnectionException;

    public abstract void disconnect();

    /**
     * Result data is ignored
     *
     * @param resultData unknown object
     */
    public void setResults(Object resultData)
    {
    }

    /**
     *
     * @param packet the packet through which data read was received
     * @throws com.callazo.green.comm.CommException
     *          Comm Exception
     */
    public void processCMnetEvent(Packet packet) throws CommException
    {
        // Not implemented 
    }

    /**
     *
     * @param buffer the received buffer
     */
    public void processBACnetEvent(Buffer buffer)
    {
        // Not implemented 
    }

    public static enum State
    {
        /**
         * Each state has a display name, returned by toString, and a key with underscores instead
         * of spaces.
         */
        NOT_CONNECTED("Not Connected", "Not_Connected"), CONNECTING("Connecting", "Connecting"), CONNECTED("Connected", "Connected"), STOPPED("Stopped", "Stopped"), UNABLE_TO_CONNECT("Unable To Connect", "Unable_To_Connect"), ACCESS_DENIED("Access Denied", "Access_Denied"), UNCONFIGURED("Unconfigured", "Unconfigured");

        private String name;
        private String key;

        State(String name, String key)
        {
            this.name = name;
            this.key = key;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public String getKey()
        {
            return key;
        }
    }

    protected void setState(State newState)
    {
        // All state changes go through this one observable, so the wait methods below see every
        // update.
        stateObservable.setValue(newState);
    }

    public CJObservableValue<State> getStateObservable()
    {
        return stateObservable;
    }

    public State waitForStateChange(State fromState, long timeout)
    {
        // Waits up to the timeout for the state to move off fromState, and returns whatever state
        // the observable gives back.
        return stateObservable.waitForValueChange(fromState, timeout);
    }

    public State waitForState(State waitState, long timeout)
    {
        // Waits up to the timeout for the state to reach waitState, and returns the state the
        // observable reports.
        return stateObservable.waitForValue(waitState, timeout);
    }

}
