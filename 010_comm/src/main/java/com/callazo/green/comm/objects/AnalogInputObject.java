/*
 * Analog object that reports object type 0, short name "AI" and the description "analog-input".
 */
package com.callazo.green.comm.objects;

public class AnalogInputObject extends AnalogObject {

    public AnalogInputObject(int instance)  {
        super(instance);
        setDescription("analog-input");
    }

    @Override
    public int getObjectType() {return 0; }
    @Override
    public String getShortName() { return "AI"; }

}
