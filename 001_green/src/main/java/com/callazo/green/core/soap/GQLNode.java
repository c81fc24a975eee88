package com.callazo.green.core.soap;

/**
 * This is a dummy class that exists as a data value object.  The SOAP interface specifies
 * that a list of GQLNodes is a valid return value.  This class will be used to represent
 * a node instead of the internal object.  This is necessary, because the foundation objects
 * tend not to be serializable.
 */
public class GQLNode {

    public String referenceName;
    public String displayName;
    public String type;

    /**
     * A public no-argument constructor is kept for bean-style instantiation.
     */
    public GQLNode () {

    }
}
