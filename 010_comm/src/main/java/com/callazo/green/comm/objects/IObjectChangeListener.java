/*
 * Callback that receives an object id, a value and a boolean flags array.
 */
package com.callazo.green.comm.objects;

public interface IObjectChangeListener {
    public void onChange(int objid, Object value, boolean[] prevChanged);
}
