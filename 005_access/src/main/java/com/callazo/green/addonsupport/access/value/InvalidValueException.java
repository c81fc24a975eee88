/*
 * Pairs a normal exception message with a list of ErrorMessage objects. The list is kept in an
 * IErrorHelper bean that each constructor obtains from the application context.
 */
package com.callazo.green.addonsupport.access.value;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InvalidValueException extends Exception {
    private final IErrorHelper eh;

    public InvalidValueException(String message, List<ErrorMessage> errors) {
        super(message);
        eh = ApplicationContextFactory.getBean(IErrorHelper.class);
        if (errors != null) {
            eh.addErrors(errors);
        } else {
            // With no error list, the message is wrapped as the single ErrorMessage through the
            // errorMessage bean, so getErrors still holds one entry. The read-only, stale-value
            // and write-privilege subclasses pass null and rely on this.
            eh.addError(ApplicationContextFactory.getBean(ErrorMessage.class, "errorMessage",
                    new Object[]{message, false}));
        }
    }

    public InvalidValueException(String message, List<ErrorMessage> errors, Throwable cause) {
        super(message, cause);
        eh = ApplicationContextFactory.getBean(IErrorHelper.class);
        if (errors != null) {
            eh.addErrors(errors);
        } else {
            eh.addError(ApplicationContextFactory.getBean(ErrorMessage.class, "errorMessage",
                    new Object[]{message, false}));
        }
    }

    /**
     * Only the cause is recorded, and nothing is added to the helper.
     */
    public InvalidValueException(Throwable cause) {
        super(cause);
        eh = ApplicationContextFactory.getBean(IErrorHelper.class);
    }

    @NotNull
    public List<ErrorMessage> getErrors() {
        return eh.getErrors();
    }
}
