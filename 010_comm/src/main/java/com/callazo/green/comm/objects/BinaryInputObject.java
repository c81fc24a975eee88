/*
 * Binary object that reports object type 3, short name "BI" and the description "binary-input".
 */
package com.callazo.green.comm.objects;

public class BinaryInputObject extends BinaryObject {

    public BinaryInputObject(int instance) {
        super(instance);
        setDescription("binary-input");
    }

    @Override
    public int getObjectType() {return 3; }
    @Override
    public String getShortName() { return "BI"; }


}
