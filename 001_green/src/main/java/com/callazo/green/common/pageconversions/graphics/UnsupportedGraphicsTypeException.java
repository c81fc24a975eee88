package com.callazo.green.common.pageconversions.graphics;

/**
 * Exception to indicate an unsupported graphic file
 */
public class UnsupportedGraphicsTypeException extends CJFatalGraphicsConversionException {
    /**
     * Constructor
     * @param msg the message
     */
    public UnsupportedGraphicsTypeException(String msg) {
        // Only a message is passed on; there is no constructor that carries a cause.
        super(msg);
    }
}
