package com.callazo.green.common.foundation.permissions;

/**
 * Abstract class Id defines the behavior required for permission identifiers.
 */
public abstract class Id
{
    private String identifier;

    // returns a unique string for the Id.
    public String getId() { return identifier; }
    // returns a key string value that may be used to index
    // this identifier.  Typically is a separator to allow for separate
    // "identity spaces".
    abstract String getKey();
    // Returns the string form of this Id.
    public String toString() { return getId(); }
    // Ids are equal when they are of the same class and have the same identifier.
    public boolean equals(Object o)
    {
        // Equality also requires the exact same class, so Ids of different subclasses never match
        // even with the same identifier.
        if(o != null && o instanceof Id)
        {
            Id id = (Id)o;
            if (this.getClass() == id.getClass())
            {
                return getId().equals(id.getId());
            }
        }
        return false;
    }

    public int hashCode()
    {
       // Consistent with equals because equal Ids share an identifier; a null identifier throws
       // here.
       return identifier.hashCode();
    }

    protected Id(String newId) { identifier = newId; }
}
