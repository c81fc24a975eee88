/*
 * Package-private store of ErrorMessage objects that InvalidValueException fills when it is built
 * and reads back through getErrors.
 */
package com.callazo.green.addonsupport.access.value;

import java.util.List;

/** Internal use */
interface IErrorHelper {
    void addError(ErrorMessage msg);

    void setError(ErrorMessage error);

    void addErrors(List<ErrorMessage> errors);

    List<ErrorMessage> getErrors();

    void clearErrors();
}
