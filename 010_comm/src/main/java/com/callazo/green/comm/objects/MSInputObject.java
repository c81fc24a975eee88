/*
 * A multistate object that reports object type 13 and the short name "MSI".
 */
package com.callazo.green.comm.objects;

public class MSInputObject extends MSObject {

    public MSInputObject(int instance) {
        super(instance);
        this.setDescription("multistate-input");
    }

    @Override
    public int getObjectType() {
        return 13;
    }

    @Override
    public String getShortName() {
        return "MSI";
    }
}
