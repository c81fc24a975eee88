/*
 * Supplies a package and the configuration classes for its context.
 */
package com.callazo.green.modulesupport.context;

public interface ModuleContextDescriptor {
    java.lang.Package getPackage();
    java.lang.Class<?>[] getConfigClasses();

}
