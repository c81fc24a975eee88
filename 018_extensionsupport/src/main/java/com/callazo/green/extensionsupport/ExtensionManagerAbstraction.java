/*
 * Instance wrapper over ExtensionManager's static lookup of the calling thread's extension.
 */
package com.callazo.green.extensionsupport;

public class ExtensionManagerAbstraction {
    public Extension determineCurrentExtension() {
        return ExtensionManager.determineCurrentExtension();
    }
}
