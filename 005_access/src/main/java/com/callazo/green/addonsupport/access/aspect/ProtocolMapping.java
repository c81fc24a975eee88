/*
 * Exposes a controller's N2, Modbus and LonWorks mappings as a contains check plus a getter for
 * each protocol; each getter declares ProtocolMappingsNotFoundException, so callers can test the
 * matching contains method first.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.pmt.LonWorksConfiguration;
import com.callazo.green.addonsupport.access.pmt.LonWorksMapping;
import com.callazo.green.addonsupport.access.pmt.ModbusMapping;
import com.callazo.green.addonsupport.access.pmt.N2Mapping;
import com.callazo.green.addonsupport.access.pmt.ProtocolMappingsNotFoundException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect provides access to the mappings from a controller to the N2, Modbus or LonWorks protocols.
 *
 */
public interface ProtocolMapping extends Aspect
{
    public boolean containsN2Mappings();

    /**
     * The wildcard return type lets implementations return lists of any N2Mapping subtype; callers
     * can read elements but cannot add typed ones.
     */
    @NotNull
    public List<? extends N2Mapping> getN2Mappings() throws ProtocolMappingsNotFoundException;

    public boolean containsModbusMappings();

    @NotNull
    public List<? extends ModbusMapping> getModbusMappings() throws ProtocolMappingsNotFoundException;

    public boolean containsLonWorksMappings();

    @NotNull
    public List<? extends LonWorksMapping> getLonWorksMappings() throws ProtocolMappingsNotFoundException;

    /**
     * Returns one configuration object rather than a list, and has no contains method of its own.
     */
    @NotNull
    public LonWorksConfiguration getLonWorksConfiguration() throws ProtocolMappingsNotFoundException;
}
