package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a network input/output address.  An address may either be specified as string
 * or via a Location reference.  The Location reference is only used for devices that use
 * a location reference instead of an address string.
 *
 */
public interface NetworkIOAddress
{
    /**
     * Gets the address, as a String, for this network input/output.
     * @return The address as a String.
     */
    @NotNull
    String getAddress();

    /**
     * Sets the address for this network input/output.  This setter should only be used when
     * the device uses string based addresses.  For devices that use Location based addresses,
     * use the {@link #setAddress(Location)} method.
     * @param address The address String.
     * @throws WritePrivilegeException if the person running the add-on does not have write access to the points object.
     * @throws ReadOnlyException if this object can not be edited (e.g., a DataTable)
     * @throws InvalidValueException if the provided object is invalid (e.g., not a valid format).
     */
    void setAddress(@NotNull String address) throws WritePrivilegeException, ReadOnlyException, InvalidValueException;

    /**
     * Sets the address for this network input/output.  This setter should only be used when
     * the device uses Location based addresses.  For devices that use string based addresses,
     * use the {@link #setAddress(String)} method.
     * @param location The super location from which the address is resolved.
     * @throws WritePrivilegeException if the provided looked up object already has an address and it cannot be overwritten.
     * @throws ReadOnlyException if the provided looked up object is read only.
     * @throws InvalidValueException if the provided value is invalid (i.e., value can't be put in the provided looked up object)
     */
    void setAddress(@NotNull Location location) throws WritePrivilegeException, ReadOnlyException, InvalidValueException;

    /**
     * Returns true if this address contains a Location reference that
     * may be resolved.
     * @return true if this address has a resolvable Location reference
     */
    boolean hasResolvableLocation();

    /**
     * This resolves the address if it is a location based address.  Not that
     * this address may not be resolved when dealing with points not known to
     * this or another add-on.
     * @return The location associated with this address.
     * @throws InvalidValueException if the location based address can not be resolved.
     */
    @NotNull
    Location getResolvedLocation() throws InvalidValueException;
}
