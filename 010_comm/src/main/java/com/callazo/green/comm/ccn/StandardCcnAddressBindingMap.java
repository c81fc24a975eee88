/*
 * Holds CCN address bindings keyed by bus number, with bus 0 as the gateway and serverElement as
 * the key of this node's own server entry. Every read and write of the map synchronizes on the map
 * itself. The setters and the routing-table load call notify on the map after changing it. Because
 * the map keeps insertion order, the list getters return bindings in the order their bus was first
 * added; replacing a binding for a bus keeps its position.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardCcnAddressBindingMap implements CcnAddressBindingMap
{
    private static final CJTrace trace = new CJTrace(StandardCcnAddressBindingMap.class);

    /**
     * The initializer value is always overwritten by the constructor.
     */
    private byte serverElement = (byte)0xEF;

    String id;

    public StandardCcnAddressBindingMap(String id, byte myAddress)
    {
        this.id = id;
        this.serverElement = myAddress;
    }

    public byte getServerElement()
    {
        return serverElement;
    }

    /**
     * Protected so the subclass can lock on the same map; it is initialized before the constructor
     * body runs.
     */
    protected Map<Byte, CcnAddressBinding> addressBindings = new LinkedHashMap<Byte, CcnAddressBinding>();

    public void setGateway(@NotNull CcnAddressBinding binding)
    {
        synchronized (addressBindings)
        {
            addBinding(binding);
            // A gateway on a nonzero bus is stored twice, e.g. bus 5 under keys 5 and 0, so
            // getGateway still finds it under 0.
            if (binding.getBus() != 0)
                addBinding(new CcnAddressBinding((byte) 0, binding.getAddress(), binding.getNatAddress()));
            addressBindings.notify();
        }
    }

    public void setServer(@NotNull CcnAddressBinding binding)
    {
        synchronized (addressBindings)
        {
            // The server element follows the latest binding, so getServer and getBroadcastBindings
            // use its bus from now on.
            serverElement = binding.getBus();
            addBinding(binding);
            addressBindings.notify();
        }
    }

    @Override
    public @Nullable CcnAddressBinding getBinding(byte bus)
    {
        synchronized (addressBindings)
        {
            return addressBindings.get(bus);
        }
    }

    @Override
    public @Nullable CcnAddressBinding getServer()
    {
        return getBinding(getServerElement());
    }

    @Override
    public @Nullable CcnAddressBinding getGateway()
    {
        return getBinding((byte)0);
    }

    /**
     * Returns a snapshot so callers can iterate without holding the lock.
     */
    public List<CcnAddressBinding> getAllBindings()
    {
        synchronized (addressBindings)
        {
            return new ArrayList<CcnAddressBinding>(addressBindings.values());
        }
    }

    public List<CcnAddressBinding> getBroadcastBindings()
    {
        synchronized (addressBindings)
        {
            // Works on a copy, leaving every binding except the gateway and server entries. For
            // example, keys 0, 5 and -18 with server -18 yield only the bus-5 binding.
            Map<Byte,CcnAddressBinding> bindings = new LinkedHashMap<Byte, CcnAddressBinding>(addressBindings);
            bindings.remove((byte)0);
            bindings.remove(serverElement);
            return new ArrayList<CcnAddressBinding>(bindings.values());
        }
    }

    public void resetAddressBindings()
    {
        synchronized (addressBindings)
        {
            addressBindings.clear();
            if (trace.detail)
                trace.info(getIdentifier() + ": bindings reset");
        }
    }

    public void setRoutingTableFromGateway(List<CcnAddressBinding> bindings)
    {
        synchronized (addressBindings)
        {
            // The current gateway binding survives the clear and is added last, so it replaces any
            // bus-0 entry in the gateway's table and moves to the end of the order.
            CcnAddressBinding gwBinding = addressBindings.get((byte)0);
            addressBindings.clear();
            if (trace.detail)
                trace.info(getIdentifier() + ": setting bindings from gateway routing table");
            for (CcnAddressBinding binding : bindings)
                addBinding(binding);
            if (gwBinding != null)
                addBinding(gwBinding);
            addressBindings.notify();
        }
    }

    /**
     * Callers hold the map lock; an existing binding on the same bus is replaced. Subclasses
     * override this, so every public setter goes through the override.
     */
    protected void addBinding(@NotNull CcnAddressBinding binding)
    {
        addressBindings.put(binding.getBus(), binding);
        if (trace.detail)
            trace.info(getIdentifier() + ": added CCN binding " + binding);
    }

    protected String getIdentifier()
    {
        return id;
    }
}
