package com.callazo.green.comm.ccn;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface that provides access to information about the various CCN device bindings
 * that are attached to a CCN gateway.
 */
public interface CcnAddressBindingMap
{
    /**
     * Bus number 0 denotes the gateway itself.
     */
    public static final byte GATEWAY_BUS = 0; 

    /**
     * Get the element number that is assigned to the CCN server.
     *
     * @return the CCN element number for the server
     */
    public byte getServerElement();

    /**
     * Gets the CCN bus/address used by the gateway itself.
     * @return Ccn bus and Address information for the gateway.
     */
    public @Nullable CcnAddressBinding getGateway();

    /**
     * Sets the gateway's address and CCN bus/address binding.
     * @param gatewayAddress the address of the gateway.
     */
    public void setGateway(@NotNull CcnAddressBinding gatewayAddress);

    /**
     * Gets the CCN bus/address used by the server to communicate with the associated gateway.
     * @return Ccn bus and Server Address information.
     */
    public @Nullable CcnAddressBinding getServer();

    /**
     * Sets the server's address and CCN bus/address binding.
     *
     * @param serverAddress the address of the CCN server
     */
    public void setServer(@NotNull CcnAddressBinding serverAddress);

    /**
     * Get the address binding that maps to the specified gateway bus number.
     *
     * @param gatewayBus the bus number to be matched
     * @return the corresponding CcnAddressBinding or null if not found
     */
    public @Nullable CcnAddressBinding getBinding(byte gatewayBus);

    /**
     * Gets the entire list of bindings that have been defined for all devices a gateway can talk to.
     * @return list of {@link CcnAddressBinding} for all devices CCN devices.
     */
    public List<CcnAddressBinding> getAllBindings();

    /**
     * Get a list of bindings that corresponds to the gateways broadcast bus restrictions.
     * @return list of {@link CcnAddressBinding} for all devices that can be a target of broadcast command.
     */
    public List<CcnAddressBinding> getBroadcastBindings();


    /**
     * Set the routing table for the devices connected to the gateway.
     * @param bindings list of gateway routings
     */
    public void setRoutingTableFromGateway(List<CcnAddressBinding> bindings);

    /**
     * Clear all gateways address map bindings.
     */
    public void resetAddressBindings();

}
