package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.SystemException;

/**
 * Checked; a SystemException carrying only a message.
 */
public class NetworkIOStatusException extends SystemException {
    public NetworkIOStatusException(String message) {
        super(message);
    }
}
