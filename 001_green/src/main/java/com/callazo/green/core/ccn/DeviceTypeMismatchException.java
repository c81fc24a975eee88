/*
 * CJException that carries an error code together with the device address string that getAddress
 * returns.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

public class DeviceTypeMismatchException extends CJException {
    private String address;

    public DeviceTypeMismatchException(int errorCode, String address) {
        super(errorCode);
        this.address = address;
    }

    public String getAddress(){
        return address;
    }
}
