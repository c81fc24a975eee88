/*
 * Supplies a fresh switcher for each loader call, so recorded state is never shared.
 */
package com.callazo.green.extensionsupport.impl.loader;

public class ClassLoaderContextSwitcherFactory {
    public ClassLoaderContextSwitcher create() {
        return new ClassLoaderContextSwitcher();
    }
}
