/*
 * Adds start and stop to a property-handling contract: the propid lists and isPropertySupported
 * tell which properties apply, and the encode, decode and list-element methods move those
 * properties through packets by id and array index.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * The IBACnetServiceInitiator is an interface to represent a BACnet client service.
 *
 */
public interface IBACnetServiceInitiator
{
    void start();

    void stop();

    short[] getRequiredPropids();

    short[] getOptionalPropids();

    boolean isPropertySupported(int propid);

    void encodeProperty(BACnetPacket p, int propId, int arrayIndex) throws CommException;

    void decodeProperty(BACnetPacket p, int propId, int arrayIndex, int invokeId) throws CommException;

    void decodeAddListElement(BACnetPacket p, int propId, int arrayIndex) throws CommException;

    void decodeRemoveListElement(BACnetPacket p, int propId, int arrayIndex) throws CommException;


}
