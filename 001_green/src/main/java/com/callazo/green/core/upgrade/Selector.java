/*
 * Selector picks nodes under a root; SelectorList merges several selectors' results.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface Selector {
    List selectNodes(CoreNode rootNode);
}
