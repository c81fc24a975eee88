/*
 * Callback contract for handing a service a free-text status message.
 */
package com.callazo.green.serviceframework;

public interface ServiceStatusObservable {
    public void setStatus(String msg);
}
