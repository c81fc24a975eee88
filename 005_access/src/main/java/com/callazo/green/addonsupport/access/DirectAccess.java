package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.modulesupport.inject.CJInjector;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Entry to the system for an add-on: hands out connections for the root operator or for the
 * operator of a web request.
 */
public abstract class DirectAccess {
    /**
     * Holder interface: IMPL is looked up by name only when it is first read, so only after the
     * licence check has passed.
     */
    private interface FACTORY {
        IDirectAccessFactory IMPL = (IDirectAccessFactory) CJInjector.create("IDirectAccessFactoryImpl");
    }

    @NotNull
    public static DirectAccess getDirectAccess() {
        // Same licence rule as AddOnInfo and XDatabase: a Soap licence or a developer product.
        if (!Feature.Soap.isSupported() && !CJProduct.isDeveloper()) throw new UnsupportedOperationException("Use of these APIs require an Enterprise License.");
        return FACTORY.IMPL.newDirectAccess();
    }

    @NotNull
    public abstract SystemConnection getRootSystemConnection();

    @NotNull
    public abstract SystemConnection getUserSystemConnection(@NotNull HttpServletRequest req) throws InvalidConnectionRequestException;
}
