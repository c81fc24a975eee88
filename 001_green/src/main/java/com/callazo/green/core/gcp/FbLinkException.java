/*
 * A CJException carrying an integer code from the constants below, zero for OK and negative for
 * each failure, plus its message. toString reports both, as "ErrorCode=" with the code, then the
 * message.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

public class FbLinkException extends CJException {
    public final static int OK = 0;
    public final static int LIBRARY_NOT_FOUND = -1;
    public final static int CAN_NOT_LOAD_LIBRARY = -2;
    public final static int CAN_NOT_WRITE_TO_FILE = -3;
    public final static int EQUIPMENT_NOT_FOUND = -4;
    public final static int INVALID_OS = -5;

    int code;
    String msg;


    public FbLinkException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() { return "ErrorCode=" + code + " : " + msg; }
}
