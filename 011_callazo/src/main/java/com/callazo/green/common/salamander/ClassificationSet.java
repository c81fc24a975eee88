package com.callazo.green.common.salamander;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A ClassificationSet defines a set of classifications for a piece of equipment.
 */

public class ClassificationSet {
    /**
     * Classification names that may be placed in a set.
     */
    public static final String CCN_MAPPED_EQUIPMENT = "ccn_mapped_equipment";

    public static final String GENERIC_EQUIPMENT = "generic";

    public static final String USED_IN_EQUIPMENTBUILDER = "used_in_equipmentbuilder";

    public static final String USED_IN_CTRLSPECBUILDER = "used_in_ctrlspecbuilder";

    /**
     * The equipment classification categories used to filter the 'new equipment' menu.
     */
    private Set<String> supportedClassifications = new HashSet<String>();


    public ClassificationSet() {}

    /**
     * Create a ClassificationSet from specified Collection of classification names.
     * @param classifications  collection of Strings
     * @pre classification is not null
     */
    public ClassificationSet(Collection<String> classifications) {
        // Throws if the collection is null; duplicates collapse into a single entry.
        supportedClassifications.addAll(classifications);
    }

    public void add(String classification) {
        supportedClassifications.add(classification);
    }

    public void remove(String classification) {
        supportedClassifications.remove(classification);
    }

    public void clear() {
        supportedClassifications.clear();
    }

    /**
     * Returns the live set, so changes made by the caller change this object.
     */
    public Set<String> getClassifications() {
        return supportedClassifications;
    }

}
