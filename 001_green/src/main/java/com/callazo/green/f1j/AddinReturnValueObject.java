package com.callazo.green.f1j;

import java.io.Serializable;

/**
 * Class contains the return value for an Addin.
 */
public class AddinReturnValueObject
    implements Serializable
{
    
    // flag designating the action was successful or not
    private boolean validity;
    
    // return value for the Addin
    private String returnValue;
    
    

    /**
     * A return value built from a string alone is valid by default.
     */
    public AddinReturnValueObject(String returnValue)
    {
        this(returnValue, true);
    }
    
    public AddinReturnValueObject(String returnValue, boolean validity)
    {
        this.validity = validity;
        this.returnValue = returnValue;
    }
    
    public boolean isValid()
    {
        return this.validity;
    }
    
    public String toString()
    {
        // Returns null when constructed with a null value.
        return returnValue;
    }
}
