package com.callazo.green.common.foundation.languages;

/**
 * Called once for each resource of a locale, by ResourceLordInstance.visitResources.
 */
public interface ResourceVisitor {
    /**
     * A different type from ResourceLookup.ResourceVisitor, though the method is the same.
     */
    void visitResource(String resourceKey, Object resource);
}
