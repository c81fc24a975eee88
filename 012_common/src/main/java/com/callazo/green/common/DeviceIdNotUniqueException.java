package com.callazo.green.common;

/**
 * This class provides a specific error if a device id is found to
 * not be unique.
 */
public class DeviceIdNotUniqueException extends CJException {

    /**
     * Constructs a new DeviceIdNotUniqueException object.
     *
     * @param msg the message text
     */
    public DeviceIdNotUniqueException(String msg) {
        // The error number is 0 here, so getMessage returns exactly the given text.
        super(msg);
    }

}
