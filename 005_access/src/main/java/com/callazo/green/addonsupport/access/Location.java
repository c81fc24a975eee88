package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.node.Node;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place in one of the system's trees (geographic, network...), such as an area, a piece of
 * equipment or a point.
 */
public interface Location {
    /**
     * The name shown to operators.
     */
    @NotNull
    String getDisplayName();

    /**
     * The name of this location among its siblings, as used in paths.
     */
    @NotNull
    String getReferenceName();

    /**
     * The position of this location among its siblings, as the tree orders them.
     */
    int getSortOrder();

    /**
     * The location above this one, or null for a top-level location.
     */
    @Nullable
    Location getParent();

    /**
     * The node of the system behind this location.
     */
    @NotNull
    Node toNode();
}
