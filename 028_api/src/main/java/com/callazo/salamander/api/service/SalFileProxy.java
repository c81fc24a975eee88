/*
 * Reads named resources from a proxied file as streams.
 */
package com.callazo.salamander.api.service;

import java.io.InputStream;

public interface SalFileProxy {
    InputStream getStream(String resourceName);

    void close();
} // SalFileProxy //
