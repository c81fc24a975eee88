package com.callazo.salamander.api.logic;

import java.util.Locale;

// An error found while rendering, with its message given in the requested locale.
public interface RenderError {
    /**
     * The message text depends on the locale passed in.
     */
    String getMessage(Locale locale);
}
