/*
 * Extends the standard binding map so each bus can carry a configured NAT destination address.
 * Bindings added later get it through the overridden addBinding, and bindings already stored are
 * rewritten when the NAT list is set. setNatAddressBindings holds the binding map's lock and then
 * the NAT map's lock.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.common.CJTrace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StaticCcnAddressBindingMap extends StandardCcnAddressBindingMap
{
    private static final CJTrace trace = new CJTrace(StaticCcnAddressBindingMap.class);

    public StaticCcnAddressBindingMap(String id, byte serverElement)
    {
        super(id, serverElement);
    }

    protected Map<Byte, Address> natAddressBindings = new LinkedHashMap<Byte, Address>();

    public void setNatAddressBindings(List<CcnAddressBinding> natBindings)
    {
        synchronized (addressBindings)
        {
            for (CcnAddressBinding natBinding : natBindings)
            {
                // A later entry for the same bus replaces an earlier one.
                natAddressBindings.put(natBinding.getBus(), natBinding.getDestinationAddress());
                CcnAddressBinding existingBinding = getBinding(natBinding.getBus());
                if (existingBinding != null)
                    super.addBinding(updateBindingWithNatAddress(existingBinding));

            }
        }
    }

    @Override
    protected void addBinding(@NotNull CcnAddressBinding binding)
    {
        super.addBinding(updateBindingWithNatAddress(binding));
    }

    /**
     * Builds a new binding with the same bus and address plus the stored NAT address. Without an
     * entry for the bus, the original binding is returned unchanged.
     */
    private CcnAddressBinding updateBindingWithNatAddress(CcnAddressBinding binding)
    {
        synchronized(natAddressBindings)
        {
            Address nat = natAddressBindings.get(binding.getBus());
            if (nat != null)
            {
                CcnAddressBinding natBinding = new CcnAddressBinding(binding.getBus(), binding.getAddress(), nat);
                if (trace.detail)
                    trace.info(getIdentifier() + ": replacing " + binding + " with " + natBinding);
                binding = natBinding;
            }
        }
        return binding;
    }

}
