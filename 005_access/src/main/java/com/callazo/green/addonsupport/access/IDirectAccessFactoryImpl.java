package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * The implementation DirectAccess looks up by name through CJInjector.
 */
class IDirectAccessFactoryImpl implements IDirectAccessFactory {
    @NotNull
    public DirectAccess newDirectAccess() {
        // A new DirectAccessImpl per call; root connections still share one session.
        return new DirectAccessImpl();
    }
}
