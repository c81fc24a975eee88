/*
 * Writes Gen5 property groups into an ASN buffer: the group's path first, then a context-2 block
 * with one entry per property. Each entry holds the property id in context 0 and the property's
 * raw data bytes in context 1.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Gen5Property;
import com.callazo.green.comm.Gen5PropertyGroup;

import java.util.List;

public class Gen5Xfer21EncodingHelper
{
    public static void encodeGen5PropertyGroup(ASNBuffer buffer, Gen5PropertyGroup gen5PropertyGroup) throws CommException
    {
        List<Gen5Property> gen5Properties = gen5PropertyGroup.getGen5Properties();
        gen5PropertyGroup.encodePath(buffer);
        buffer.encodeOpen(2);
        for (Gen5Property gen5Property : gen5Properties)
            encodeGen5PropertyWrite(buffer, gen5Property);
        buffer.encodeClose(2);
    }

    public static void encodeGen5PropertyWrite(ASNBuffer buffer, Gen5Property gen5Property) throws CommException
    {
        buffer.encodeOpen(0);
        gen5Property.encodeId(buffer);
        buffer.encodeClose(0);
        buffer.encodeOpen(1);
        buffer.vriteBytes(gen5Property.getData());
        buffer.encodeClose(1);
    }
}
