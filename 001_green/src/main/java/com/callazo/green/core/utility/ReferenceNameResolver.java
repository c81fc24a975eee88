package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;

/**
 * An interface used to create name conflict resolver functions that
 * can be attached to move and copy operations
 */
public interface ReferenceNameResolver
{

    /**
     * This method callback allows the user to provide a new name
     * for a move or copy operation
     * @param toMove The node that was attempted to be moved or copied
     * @param parent The parent of the destination for the move or copy
     * @return The name that should be used for the moved or copied object
     */
    public String resolveConflict(CoreNode toMove, CoreNode parent);
}
