package com.callazo.green.common;

/**
 * This class is used for any registration errors relating to primitives.
 * If parameters need to be returned, errorMessageParameters will
 * be populated.
 */
public class CJPrimitiveRegistrationException extends CJException {
	private String[] errorMessageParameters;

    /**Creates a new instance of CJPrimitiveRegistrationException with an error number and parameters */
    public CJPrimitiveRegistrationException(int errorNumber, String[] errorMessageParameters)
    {
        // The parameters are passed on as the message arguments, so getMessage formats the
        // error-number text with them.
        super(errorNumber, null, errorMessageParameters);
        // The same array is kept in both places, so getArgs and getErrorMessageParameters return
        // one shared array.
        this.errorMessageParameters = errorMessageParameters;
    }

    /**Creates a new instance of CJPrimitiveRegistrationException with only an error number*/
    public CJPrimitiveRegistrationException(int errorNumber)
    {
        super(errorNumber);
        // With no parameters, getMessage falls back to the plain text for the error number.
        this.errorMessageParameters = null;
    }
    
    /**
     * Returns an array holding any additional error message parameters.*/
    public String[] getErrorMessageParameters(){
    	return errorMessageParameters;
    }
}
