package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * A test applied to a node to decide whether a task should run on it.
 */
public interface Matcher {
    boolean isMatch(CoreNode node);
}
