package com.callazo.green.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the collections that file their members in a hash map by key; subclasses decide what
 * the keys and the values are.
 */
public abstract class HashCollection
{
    /**
     * A raw map; subclasses keep its key and value types consistent.
     */
    protected Map hash = new HashMap();
}
