package com.callazo.green.common.foundation.permissions;

/**
 * This is the base class for the other identifier classes currently in use.
 */
public abstract class Id
{
	
	private String identifier;
	
	/**
	 * @return	Returns the identifier contained within this object.
	 */
	public String getId()
	{
		return identifier;
	}
	
	/**
	 * @return	Returns the identifier as a string.
	 */
	@Override
	public String toString()
	{
		return getId();
	}

	/**
	 * @return	Evaluates the equality between this object and the 
	 * 			object given. Equality is defined as both objects
	 * 			being of the same type and the identifier value being
	 * 			the same in both objects.
	 */
    @Override
	public boolean equals(Object object) 
    {
    	// Subclasses with the same identifier are still unequal. For example, a VendorId and
    	// another Id subtype that both hold "42" do not match.
    	if (object != null && object instanceof Id)
    	{
    		Id id = (Id) object;
    		// A null identifier throws a NullPointerException here.
    		if (getClass() == id.getClass())
    			return getId().equals(id.getId());
    	}
    	return false;
    }	

    public int hashCode()
    {
       // Consistent with equals because equal Ids share an identifier; a null identifier throws
       // here.
       return identifier.hashCode();
    }

    /**
     * Constructs a new Id with the specified identifier.
     * This is for subclass use only.
     * 
     * @param	identifier The identification key. 
     */
    protected Id(String identifier) 
    {
        this.identifier = identifier;
    }

	/**
	 * @return	Returns the identifier for the class. Subclasses will return 
	 * 			their appropriate type of key.
	 */
	abstract String getKey();
}
