/*
 * Carries a session id and an error message as a serializable object. It counts as valid only once
 * a session id other than -1 is set, and the message defaults to "No Error".
 */
package com.callazo.green.f1j;

import java.io.Serializable;

public class F1JResponseObject implements Serializable {
    private int sessionId = -1;
    private String errorMsg = "No Error";

    public void setSessionId (int id) {
        sessionId = id;
    }

    public void setErrorMessage (String msg) {
        errorMsg = msg;
    }

    public boolean isValid () {
        return (sessionId != -1);
    }

    public int getSessionId () {
        return sessionId;
    }

    public String getErrorMessage () {
        return errorMsg;
    }
}
