/*
 * Contract for a local object: its id and name, lists of all, required and optional property ids,
 * and methods that encode or decode a property, or add and remove list elements, against a packet.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

public interface IBACnetObject
{

    int getObjid();

    String getName();

    short[] getAllPropids();

    short[] getRequiredPropids();

    short[] getOptionalPropids();

    void encodeProperty(BACnetPacket p, int propId, int arrayIndex) throws CommException;

    void decodeProperty(BACnetPacket p, int propId, int arrayIndex, int invokeId) throws CommException;

    void decodeAddListElement(BACnetPacket p, int propId, int arrayIndex) throws CommException;

    void decodeRemoveListElement(BACnetPacket p, int propId, int arrayIndex) throws CommException;

    String tsProperty(int propId, int arrayIndex);

}
