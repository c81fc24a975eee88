package com.callazo.green.update;

/**
 * An enumeration of the Types of Updates that Cameo supports.
 *
 */
public enum UpdateType {
    /**
     * Constant names may be stored or compared by name, so renaming them can break existing data.
     */
    Patch,
    ServicePack,
    Image,
    LangPack,
    Drivers,
    Help
}
