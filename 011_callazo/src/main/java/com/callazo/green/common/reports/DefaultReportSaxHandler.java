/*
 * Holds the output stream that report SAX handlers write to; subclass constructors set it, and it
 * is null when a handler is built on a Writer.
 */
package com.callazo.green.common.reports;

import java.io.OutputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Default report output SAX handler class.</p>
 */
public class DefaultReportSaxHandler extends DefaultHandler {

    protected OutputStream handlerOStream;

    protected DefaultReportSaxHandler(OutputStream oStream) {
        this.handlerOStream = oStream;
    }

    public OutputStream getHandlerOStream() {
        return handlerOStream;
    }

}
