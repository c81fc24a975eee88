package com.callazo.green.addonsupport.access.value;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The error list of an {@link InvalidValueException} and its messages.
 */
class IErrorHelperFactoryImpl implements IErrorHelperFactory {

    @NotNull
    public IErrorHelper newErrorHelper() {
        return new ErrorHelper();
    }

    @NotNull
    public ErrorMessage newErrorMessage(String error, boolean systemError) {
        return new Message(error, systemError);
    }

    static class ErrorHelper implements IErrorHelper {
        private final List<ErrorMessage> errors = new ArrayList<ErrorMessage>();

        public void addError(ErrorMessage msg) {
            errors.add(msg);
        }

        /**
         * Drops all earlier errors and keeps only this one.
         */
        public void setError(ErrorMessage error) {
            errors.clear();
            errors.add(error);
        }

        public void addErrors(List<ErrorMessage> more) {
            errors.addAll(more);
        }

        public List<ErrorMessage> getErrors() {
            // Returns the live list, not a copy, so changes made through it alter this helper's
            // errors.
            return errors;
        }

        public void clearErrors() {
            errors.clear();
        }
    }

    static class Message implements ErrorMessage {
        private final String error;
        private final boolean systemError;

        Message(String error, boolean systemError) {
            this.error = error;
            this.systemError = systemError;
        }

        boolean isSystemError() {
            return systemError;
        }

        @Override
        public String toString() {
            // The message text is the error string as given.
            return error;
        }
    }
}
