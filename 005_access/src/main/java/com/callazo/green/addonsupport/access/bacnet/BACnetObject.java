/*
 * Declares access to a BACnet object: name, instance number and description can be read and
 * written, while object id and type are read-only.
 */
package com.callazo.green.addonsupport.access.bacnet;

import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import org.jetbrains.annotations.NotNull;

public interface BACnetObject
{
    @NotNull
    String getName();

    void setName(@NotNull String name);

    long getObjectId();

    int getObjectInstance();

    void setObjectInstance(int instance);

    /**
     * Declared to throw IllegalArgumentException; getObjectTypeNumber returns the raw type number
     * and declares no such exception.
     */
    @NotNull
    ObjectType getType() throws IllegalArgumentException;

    int getObjectTypeNumber();

    @NotNull
    String getDescription();

    void setDescription(@NotNull String description);
}
