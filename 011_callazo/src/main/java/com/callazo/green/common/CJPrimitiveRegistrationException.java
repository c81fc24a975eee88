/*
 * Carries an error number, which is passed to CJException, plus an optional array of message
 * parameters. The single-argument constructor leaves that array null.
 */
package com.callazo.green.common;

public class CJPrimitiveRegistrationException extends CJException {

    private String[] errorMessageParameters;

    public CJPrimitiveRegistrationException(int errorNumber, String[] errorMessageParameters) {
        super(errorNumber);
        this.errorMessageParameters = errorMessageParameters;
    }

    public CJPrimitiveRegistrationException(int errorNumber) {
        super(errorNumber);
        this.errorMessageParameters = null;
    }

    /**
     * Returns the array passed to the constructor, not a copy, or null.
     */
    public String[] getErrorMessageParameters() {
        return errorMessageParameters;
    }

}
