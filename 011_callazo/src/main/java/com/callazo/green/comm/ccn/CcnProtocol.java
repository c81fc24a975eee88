package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.BaseDataLink;
import com.callazo.green.comm.CcnStatGroup;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * CcnProtocol composes the layers that comprise the CcnProtocolstack.
 * It maintains the lifecycle of the entire stack as well as the
 * address bindings that are used by both the Network Layer and
 * the Application Layer.
 * </p>
 *
 */
public class CcnProtocol {
    private static final CJTrace trace = new CJTrace(CcnProtocol.class);

    public static final int DEFAULT_CONFIRMED_REQUEST_TIMEOUT = 2000;
    public static final short RUNNING = 0;
    public static final short LOCKEDUP = 1;
    public static final short STOPPED = 2;

    public CJNamedIntValue confirmedRequestTimeout;
    public CJNamedIntValue confirmedClientRetries;

    CcnAppLayer myAppLayer;
    CcnNetLayer myNetLayer;
    CcnDataLink myDataLink;
    /**
     * Placeholder element address until start supplies the real one.
     */
    private byte myAddress = (byte)0xef; // replaced by the element passed to start
    private Hashtable addressBindingTable = new Hashtable();
    private CcnStatGroup ccnObservable = new CcnStatGroup("CCN Protocol");

  
    public CcnStatGroup getStatGroup(){
        return ccnObservable;
    }


    public CcnProtocol(CJNamedIntValue confirmedRequestTimeout, CJNamedIntValue confirmedClientRetries ){
        this.confirmedRequestTimeout = confirmedRequestTimeout;
        this.confirmedClientRetries = confirmedClientRetries;
    }

    /**
     * Initializes and starts the stack layers.
     * @param theDataLink value of the data link
     * @param element value of the element
     * @throws CommException if something goes wrong
     */
    public synchronized void start(CcnDataLink theDataLink, byte element) throws CommException {

        String connectionName = "CcnIP";

        myAddress = element;
        if (trace.detail) trace.info("Starting CcnProtocol Stack");
        myDataLink = theDataLink;
        myDataLink.init();
        myDataLink.start(connectionName);

        if (trace.detail) {
            trace.info("Request Timeout="+confirmedRequestTimeout+ " Retries=" + confirmedClientRetries);
        }

        myAppLayer = new CcnAppLayer();
        myNetLayer = new CcnNetLayer();

        myAppLayer.init(this);
        myNetLayer.init(this);
        myNetLayer.start(connectionName); //Only the network layer gets started

       if (trace.general) trace.info("CcnProtocol Stack started.");


    }

    /**
     * Returns the AppLayer for this protocol
     * @return CcnAppLayer object
     */
    public CcnAppLayer  getAppLayer()  { return myAppLayer;  }

    /**
     * Returns the NetLayer for this protocol
     * @return CcnNetLayer object
     */
    public CcnNetLayer  getNetLayer()  { return myNetLayer;  }

    /**
     * Returns the Datalink for this protocol
     * @return CcnDataLink object
     */
    public CcnDataLink  getDataLink()  { return myDataLink;  }

    public byte getMyAddress() {
        return myAddress;
    }

    public int getConfirmedRequestTimeout() {
        return confirmedRequestTimeout.getValue();
    }

    public int getClientRetries() {
        return confirmedClientRetries.getValue();
    }

    /**
     * Closes the application layer, clears the address bindings and closes
     * the statistics group.
     */
    public synchronized void stop(){

        if (getAppLayer() != null) {
            getAppLayer().close();
        }

        resetAddressBindings();
        ccnObservable.close();
    }

    /**
     * Adds an AddressBinding entry to the table
     * @param addrbind address of the binding
     */
    public void addAddressBinding(CcnAddressBinding addrbind){
        synchronized(addressBindingTable) {
            addressBindingTable.put(new Integer(addrbind.bus), addrbind);
            // Wakes one waiter in getAddressBinding so it can re-check for its bus.
            addressBindingTable.notify();
        }
    }

    /**
     * Removes an AddressBinding entry from the table
     * @param bus Bus of the binding
     */
    public void removeAddressBinding(byte bus) {
        synchronized(addressBindingTable) {
            addressBindingTable.remove(new Integer(bus));
        }
    }

    /**
     * Gets an AddressBinding from the table
     * @param bus Bus address of the binding
     * @param timeout timemout in seconds
     * @return CcnAddressBinding object or null if could not be found 
     */
    public CcnAddressBinding getAddressBinding(byte bus, int timeout) {
        CcnAddressBinding addressBinding = null;
        Integer Bus = new Integer(bus);
        int count = 0;

        synchronized (addressBindingTable) {
            addressBinding = (CcnAddressBinding) addressBindingTable.get(Bus);
            while ((addressBinding == null) && (count < timeout)){
                if((addressBinding == null)){
                    try {
                        // wait releases the table lock so other threads can add bindings
                        // meanwhile.
                        addressBindingTable.wait(1000);
                    } catch (InterruptedException ex) {
                        ;
                    }

                }
                addressBinding = (CcnAddressBinding) addressBindingTable.get(Bus);
                count++;
            }
        }
        return addressBinding;

    }

    /**
     * Gets an AddressBinding that has an address which matches the passed address
     * from the table
     * @param address Address to look up
     * @return CcnAddressBinding object or null if could not be found 
     */
    public CcnAddressBinding getAddressBinding(Address address){
        synchronized(addressBindingTable){
            for (Iterator i=addressBindingTable.values().iterator();i.hasNext();)
            {
                CcnAddressBinding binding = (CcnAddressBinding)i.next();
                // Returns the first match; Hashtable order is unspecified if several bindings
                // share an address.
                if (binding.getAddress().equals(address))
                    return binding;
            }
            return null;
        }
    }

   /**
    * <p>
    * getAddressBindings  returns the list of AddressBindings that represents this controller.
 * There can be more than one AddressBinding when a controller has subsidiary boards.
    * </p>
    * @return List of AddressBindings
    */
     public  List getAddressBindings()
     {
         synchronized(addressBindingTable){
             List list = new ArrayList(addressBindingTable.size());
             for(Enumeration en = addressBindingTable.elements(); en.hasMoreElements();) {
                 list.add(en.nextElement());
             }
             return list;
         }
     }

    /**
     * Removes all address bindings from table
     */
    public void resetAddressBindings(){
        synchronized(addressBindingTable){
            addressBindingTable.clear();
        }
    }

    /**
     * <p>
     * Remove the address bindings of all controllers other than the GW, keeping this node's own, which its routing
     * table writes send. There can be more than one AddressBinding when
 * a controller has subsidiary boards.
     * </p>
     */
    public void cleanAddressBindings(){
         synchronized(addressBindingTable) {
           CcnAddressBinding gwBinding = (CcnAddressBinding) addressBindingTable.get(new Integer(0)); // GW ADDRESBINDING IS ALWAY 0
           CcnAddressBinding myBinding = (CcnAddressBinding) addressBindingTable.get(new Integer(myAddress));
           addressBindingTable.clear();
           if (gwBinding != null) {
             addressBindingTable.put(new Integer(gwBinding.bus), gwBinding);
           }
           if (myBinding != null) {
             addressBindingTable.put(new Integer(myBinding.bus), myBinding);
           }
           addressBindingTable.notify();
         }
    }

    /**
     * Returns whether or not CcnProtocol is running
     * @return if datalink and netlayer are alive. False otherwise
     */
    public boolean isRunning(){
        return (myDataLink != null && myDataLink.isAlive() && myNetLayer != null && myNetLayer.isAlive());
    }

    public List getStatistics() {
        List stats = new ArrayList(1);
        // Assumes the data link is a BaseDataLink; any other kind throws ClassCastException.
        IStatGroup group = ((BaseDataLink)myDataLink).getStatGroup() ;
        if(group != null) {
            stats.add(group);
        }
        stats.add(ccnObservable);
        return stats;
    }
}
