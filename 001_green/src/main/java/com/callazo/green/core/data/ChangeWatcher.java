/*
 * Receives the events that ChangeWatchContext derives for a watched node; each call carries the
 * key and dbid given to addWatch, and the structural events arrive only for watches added as
 * structural.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

import java.util.List;

public interface ChangeWatcher
{
    void nodeAttrChange(Object key, Long dbid, List<NodeAttribute> changedAttrs);
    void childAdd(Object key, Long dbid, Long childDbid);
    void childChange(Object key, Long dbid);
    void nodeReload(Object key, Long dbid, NodeAttribute reloadedAttribute);
    void nodeDelete(Object key, Long dbid);
    void childMove(Object key, Long dbid, Long childDbid);
    void nodeMove(Object key, Long dbid, Long parentDbid);
    void propertyChange(Object key, Long dbid, List<? extends Constant> changedProperties);
}
