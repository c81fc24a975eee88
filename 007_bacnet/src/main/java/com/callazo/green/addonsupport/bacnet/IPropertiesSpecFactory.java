/*
 * Package-private contract that builds a PropertiesSpec from the property sets of each object, and
 * a PropertiesValues from value and index maps.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Map;
import java.util.Set;

/**
 * Needed because createValueMapKey takes PropertyDefinition as a raw type.
 */
@SuppressWarnings("rawtypes")
interface IPropertiesSpecFactory {
    PropertiesSpec createSpec(Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> properties);
    PropertiesValues createValues(Map<Object, BACnetAny> values, Map<Object, Integer> indexes);
    /**
     * Returns an Object, which matches the key type of both maps that createValues takes.
     */
    Object createValueMapKey(BACnetObjectIdentifier oid, PropertyDefinition property);
}
