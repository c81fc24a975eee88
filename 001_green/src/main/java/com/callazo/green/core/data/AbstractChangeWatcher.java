/*
 * Provides empty implementations of every ChangeWatcher callback, so a subclass can override only
 * the node, child, move, delete, reload or property events it needs and ignore the rest.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

import java.util.List;

public abstract class AbstractChangeWatcher implements ChangeWatcher
{
    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes)
    {}

    public void childAdd(Object parentKey, Long parentDbid, Long childDbid)
    {}

    public void childChange(Object parentKey, Long parentDbid)
    {}

    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr)
    {}

    public void nodeDelete(Object nodeKey, Long nodeDbid)
    {}

    public void childMove(Object toParentKey, Long toParentDbid, Long childDbid)
    {}

    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid)
    {}

    /**
     * Unlike nodeAttrChange, this callback gets a list of Constant subtypes rather than
     * NodeAttribute objects.
     */
    public void propertyChange(Object registrationKey, Long mbDbid, List<? extends Constant> changedAttributes)
    {}
}
