/*
 * Analog object that reports object type 2, short name "AV" and the description "analog-value".
 */
package com.callazo.green.comm.objects;

public class AnalogValueObject extends AnalogObject {

    public AnalogValueObject(int instance) {
        super(instance);
        setDescription("analog-value");
    }

    @Override
    public int getObjectType() {return 2; }
    @Override
    public String getShortName() { return "AV"; }

}
