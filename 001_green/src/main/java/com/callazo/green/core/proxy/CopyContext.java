package com.callazo.green.core.proxy;

/**
 * <p>This class represents a copy operation.
 * The operation is used to keep track of the overall process, including the collection of data
 * and the reporting of progress and conflicts.</p>
 *
 */
public interface CopyContext {
}
