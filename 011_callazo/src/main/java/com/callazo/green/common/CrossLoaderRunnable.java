package com.callazo.green.common;

/**
 * A service that code in one class loader runs for code in another, passing its arguments as
 * plain objects.
 */
public interface CrossLoaderRunnable
{
    /**
     * Arguments are plain objects because the two loaders do not share application classes; each
     * service defines their meaning.
     */
    void run(Object[] args) throws CJException;
}
