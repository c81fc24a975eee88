/*
 * Binary value object that keeps all of BinaryObject's behaviour and supplies object type 5, short
 * name BV and a fixed description.
 */
package com.callazo.green.comm.objects;

public class BinaryValueObject extends BinaryObject {

    public BinaryValueObject(int instance) {
        super(instance);
        setDescription("binary-value");
    }

    @Override
    public int getObjectType() {
        return 5;
    }

    @Override
    public String getShortName()
    {
        return "BV";
    }
}
