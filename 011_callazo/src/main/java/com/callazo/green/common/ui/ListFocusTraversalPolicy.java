/*
 * Moves keyboard focus through components strictly in the order of the supplied list, ignoring the
 * container argument in every method. Next and previous are found with indexOf, so a component
 * that is not in the list gets null in both directions, and neither end wraps around.
 */
package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.List;

/**
 * Focus traversal policy that follows the order of the given component list.
 */

public class ListFocusTraversalPolicy extends FocusTraversalPolicy {
    /**
     * Kept by reference, so later changes to the caller's list change the traversal order.
     */
    private final List<Component> focusOrderList;

    public ListFocusTraversalPolicy(List<Component> focusOrderList) {
        this.focusOrderList = focusOrderList;
    }

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        int i = focusOrderList.indexOf(aComponent);
        // With three components, index 2 meets i >= 2, so the last one returns null instead of
        // going back to the first.
        if (i<0 || i>=focusOrderList.size()-1)
            return null;
        return focusOrderList.get(i + 1);
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
        int i = focusOrderList.indexOf(aComponent);
        // Both index 0 and not found (-1) give null.
        if (i <= 0)
            return null;
        return focusOrderList.get(i - 1);
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
        // An empty list makes this throw IndexOutOfBoundsException.
        return focusOrderList.get(0);
    }

    @Override
    public Component getLastComponent(Container aContainer) {
        return focusOrderList.get(focusOrderList.size() - 1);
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
        return getFirstComponent(aContainer);
    }
}
