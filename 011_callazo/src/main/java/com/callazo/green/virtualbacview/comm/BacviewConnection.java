/*
 * Opens and runs a virtual BACview session on a serial port in two steps: open hands the port to
 * BacviewConnectionEvaluator, which listens for RNET traffic and calls back here, and
 * evaluationComplete then reopens the port and wires a data link to incoming and outgoing queues.
 * Action lists decoded by the incoming queue come back through packetRecieved and go to the
 * listener as BacviewEvents, while progress and failures reach the same listener as
 * BacviewConnectionEvents. close releases whatever exists, so every failure path calls it and it
 * works before anything has opened.
 */
package com.callazo.green.virtualbacview.comm;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.virtualbacview.comm.command.action.Action;
import com.callazo.green.virtualbacview.comm.packet.IncomingQueue;
import com.callazo.green.virtualbacview.comm.packet.OutgoingQueue;
import com.callazo.green.virtualbacview.comm.packet.SilenceListener;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess"})
public class BacviewConnection implements IncomingQueue.PacketRecievedListener, BacviewConnectionEvaluator.EvaluationListener
{
    /*
     * events emitted by the connection object
     */
    public interface BacviewEventListener
    {
        void bacviewEvent(BacviewEvent bacviewEvent);

        void bacviewConnectionEvent(BacviewConnectionEvent bacviewConnectionEvent);
    }

    public interface ButtonEventListener
    {
        void buttonEvent(int virtualKeyCode, BacviewButton.BUTTON_EVENT_TYPE eventType);
    }

    private BacviewRnetDataLink dataLink;

    private IncomingQueue incomingQueue;

    private OutgoingQueue outgoingQueue;

    private OutputStatus outputStatus = new OutputStatus();

    // Created once with this object and handed to both queues, as outputStatus is handed to the
    // incoming queue.
    private SilenceListener silenceListener = new SilenceListener();

    // Set by open; evaluationComplete reopens the port by this identifier's name once the
    // evaluator has released it.
    private CommPortIdentifier commPortIdentifier;

    // The listener is called without a null check for every connection event and every action
    // list, so it must not be null.
    public BacviewConnection(BacviewEventListener bacviewEventListener)
    {
        this.bacviewEventListener = bacviewEventListener;
    }

    /*
     * open a connection on the given serial port - expect the device to
     * support the BACview 4 row data format, but use the data provided to determine if it supports
     * a custom row count
     */

    private BacviewConnectionEvaluator bacviewConnectionEvaluator = null;

    public void open(int vertScreen, int userRequestedScreen, CommPortIdentifier portId)
    {
        commPortIdentifier = portId;

        // Returns null in two cases: when portId is null, with no callback at all, or when the
        // port fails to initialize, after it has already called evaluationComplete, which then
        // reports a ConnectionFailure.
        bacviewConnectionEvaluator = BacviewConnectionEvaluator.evaluate(portId, vertScreen, userRequestedScreen, this);
    }

    /*
     * BacviewConnectionEvaluator event has occurred - this is a good time to notify the listener that we found a network
     */
    public void evaluationNetworkFound(BacviewConnectionEvaluator evaluator)
    {
        // Fired once per evaluation, on the first packet of any kind, before the evaluation ends.
        BacviewConnectionEvent bacviewConnectionEvent = new BacviewConnectionEvent(BacviewConnectionEvent.EventType.NetworkFound, evaluator.getPreferredRowCount(), evaluator.getCommPortIdentifier());

        bacviewEventListener.bacviewConnectionEvent(bacviewConnectionEvent);
    }

    /*
     * BacviewConnectionEvaluator event has occurred - evaluation is complete - open a connection
     */

    public void evaluationComplete(BacviewConnectionEvaluator evaluator)
    {
        // Three outcomes: no packet seen, packets seen but none marking a BACview, or a BACview
        // found; only the last opens a session, and the other two report ConnectionFailure with
        // InitializationError and close.
        if (evaluator.isRNETConnection())
        {
            if (evaluator.isBacviewSupported())
            {
                
                /*
                 * initialize the incoming and out going data link
                 */

                try
                {
                    // The evaluator closed its own handle on this port before calling back, so the
                    // port is opened again here with the same settings.
                    SerialPort serialPort = SerialPortManager.initializeSerialPort(BacviewConnection.class.getName(), commPortIdentifier.getName(), BacviewConnectionConstants.BAUD_RATE, BacviewConnectionConstants.DATA_BITS, BacviewConnectionConstants.STOP_BITS, BacviewConnectionConstants.PARITY);

                    dataLink = new BacviewRnetDataLink(serialPort);

                    // Passive when the evaluator last saw a BACview sending from the primary
                    // address; Active by default or after the virtual-address handshake.
                    IncomingQueue.Behavior behavior = (evaluator.isActiveBacview()) ? IncomingQueue.Behavior.Active : IncomingQueue.Behavior.Passive;

                    // The id is the primary address unless the handshake switched it to the
                    // virtual one; rows are the vertScreen value and columns the
                    // userRequestedScreen value given to open.
                    incomingQueue = new IncomingQueue(dataLink, outputStatus, silenceListener, evaluator.getBacviewId(), evaluator.getPreferredRowCount(), evaluator.getPreferredColumnCount(), behavior);

                    outgoingQueue = new OutgoingQueue(dataLink, this, silenceListener, evaluator.getBacviewId());

                    // Both this object and the outgoing queue listen to the incoming queue; close
                    // removes the same two registrations.
                    incomingQueue.addPacketRecievedListener(BacviewConnection.this);
                    
                    incomingQueue.addPacketRecievedListener(outgoingQueue);

                    // In passive mode a screen refresh key sequence is sent, which has effect only
                    // if a button listener has been set.
                    if (behavior == IncomingQueue.Behavior.Passive)
                    {
                        // request a screen update
                        issueScreenRefresh();
                    }

                }
                catch (SerialPortException e)
                {
                    BacviewConnectionEvent bacviewConnectionEvent = new BacviewConnectionEvent(BacviewConnectionEvent.EventType.ConnectionFailure,
                            BacviewConnectionEvent.FailureType.InitializationError, evaluator.getPreferredRowCount(), evaluator.getCommPortIdentifier());

                    bacviewEventListener.bacviewConnectionEvent(bacviewConnectionEvent);

                    close();
                    return;
                }

                try
                {
                    // A CommException here is reported like a port failure, and everything built
                    // so far is released through close.
                    dataLink.init();
                }
                catch (CommException e)
                {
                    BacviewConnectionEvent bacviewConnectionEvent = new BacviewConnectionEvent(BacviewConnectionEvent.EventType.ConnectionFailure,
                            BacviewConnectionEvent.FailureType.InitializationError, evaluator.getPreferredRowCount(), evaluator.getCommPortIdentifier());

                    bacviewEventListener.bacviewConnectionEvent(bacviewConnectionEvent);
                    close();
                    return;
                }

                // connection is open and good to go


                BacviewConnectionEvent.OpenType openType = (evaluator.isDynamicRowCountSupported()) ? BacviewConnectionEvent.OpenType.DynamicRowCount : BacviewConnectionEvent.OpenType.StandardRowCount;

                // DynamicRowCount only after the virtual-address handshake, which itself requires
                // more than the standard four rows; otherwise StandardRowCount.
                BacviewConnectionEvent bacviewConnectionEvent = new BacviewConnectionEvent(BacviewConnectionEvent.EventType.ConnectionOpen, openType, evaluator.getPreferredRowCount(), evaluator.getCommPortIdentifier());

                bacviewEventListener.bacviewConnectionEvent(bacviewConnectionEvent);

            }
            else
            {
                // no BACview found on RNET network
                BacviewConnectionEvent bacviewConnectionEvent = new BacviewConnectionEvent(BacviewConnectionEvent.EventType.ConnectionFailure,
                        BacviewConnectionEvent.FailureType.InitializationError, evaluator.getPreferredRowCount(), evaluator.getCommPortIdentifier());

                bacviewEventListener.bacviewConnectionEvent(bacviewConnectionEvent);
                close();
                return;
            }

        }
        else
        {
            // no RNET network found
            BacviewConnectionEvent bacviewConnectionEvent = new BacviewConnectionEvent(BacviewConnectionEvent.EventType.ConnectionFailure,
                    BacviewConnectionEvent.FailureType.InitializationError, evaluator.getPreferredRowCount(), evaluator.getCommPortIdentifier());

            bacviewEventListener.bacviewConnectionEvent(bacviewConnectionEvent);
            close();
        }

        evaluator = null;
    }


    /*
     * close
     */

    public void close()
    {
        // Each resource is checked for null, so close works at any stage, including when
        // evaluation failed before any queue existed.
        if (incomingQueue != null)
        {
            incomingQueue.stop();
            incomingQueue.removePacketRecievedListener(this);
            incomingQueue.removePacketRecievedListener(outgoingQueue);
        }

        if (outgoingQueue != null)
        {
            outgoingQueue.stop();
        }

        if (dataLink != null && dataLink.isAlive())
        {
            // The port reference is taken before the data link closes, and the port is closed
            // after it.
            SerialPort serialPort = dataLink.getSerialPort();

            dataLink.close();

            if (serialPort != null)
            {
                serialPort.close();
            }
        }

        // Stopping the evaluator suppresses its evaluationComplete callback if it is still
        // running; its thread then closes its own port.
        if (bacviewConnectionEvaluator != null) 
        {
            bacviewConnectionEvaluator.stop();

            // no one object should be holding onto this!!
            bacviewConnectionEvaluator = null;
        }
    }

    /*
     * button events
     */
    public void buttonEvent(int virtualKeyCode, BacviewButton.BUTTON_EVENT_TYPE eventType)
    {
        // Button events are dropped when no ButtonEventListener has been set.
        if (buttonEventListener != null)
        {
            buttonEventListener.buttonEvent(virtualKeyCode, eventType);
        }
    }
    /*
     * button events
     */
    private ButtonEventListener buttonEventListener;

    public void setButtonEventListener(ButtonEventListener buttonEventListener)
    {
        this.buttonEventListener = buttonEventListener;
    }
    /*-----------------------------------------------------------------------------------------
        Bacview Event Listeners ...
    -------------------------------------------------------------------------------------------*/

    private ArrayList<BacviewEventListener> BacviewEventListeners = new ArrayList<BacviewEventListener>();

    private BacviewEventListener bacviewEventListener;

    /*
     * BACVIEW connections communicate via packet events - the incoming BACVIEW commands are
     * baked into a BacviewEvent and propagated to the event listener
     */

    @Override
    public void packetRecieved(IncomingQueue.PacketRecievedListener.PACKET_TYPE packet_type, List<Action> commandList)
    {
        // A null action list yields no event; otherwise the list is wrapped as given and delivered
        // on the caller's thread.
        if (commandList != null)
        {
            BacviewEvent bacviewEvent = new BacviewEvent(commandList);
        
            bacviewEventListener.bacviewEvent(bacviewEvent);
        }
    }

    /*
     * force the BACview to refresh its screen by sending Fn + up arrow
     */

    private void issueScreenRefresh()
    {
        // Both presses go out before both releases, so Fn is held while up is pressed; VK_CONTROL
        // is the code BacviewKeyMap maps to the Fn key.
        buttonEvent(KeyEvent.VK_CONTROL, BacviewButton.BUTTON_EVENT_TYPE.Pressed);

        buttonEvent(KeyEvent.VK_UP, BacviewButton.BUTTON_EVENT_TYPE.Pressed);

        buttonEvent(KeyEvent.VK_CONTROL, BacviewButton.BUTTON_EVENT_TYPE.Released);

        buttonEvent(KeyEvent.VK_UP, BacviewButton.BUTTON_EVENT_TYPE.Released);
    }
}
