package com.callazo.green.addonsupport.access;

/**
 * A filter over aspects; returning true keeps the item.
 */
public interface AspectAcceptor<T extends Aspect> {
    boolean accept(T item);
}
