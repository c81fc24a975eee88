/*
 * A multistate object that reports object type 19 and the short name "MSV".
 */
package com.callazo.green.comm.objects;

public class MSValueObject extends MSObject {

    public MSValueObject(int instance) {
        super(instance);
        this.setDescription("multistate-value");
    }

    @Override
    public int getObjectType()
    { return 19; }

    @Override
    public String getShortName() {
        return "MSV";
    }
}
