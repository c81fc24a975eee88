/*
 * Records one changed node: its dbid, whether it is a delta child, delta master or blob master,
 * and which attributes changed. addAttrChanged builds the attribute list, hasAttrChanged and
 * getChangedAttrs read it, and getData loads the node's current data from the root session.
 */
package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a changed node.
 *
 * This class complements the {@link DirtyDataList} class.
 *
 */
public class DirtyData
{
    /**
     * Shared lists that attrs starts from. A node whose only change is VALUE needs no list of its
     * own, and a private ArrayList is made only when another attribute is added.
     */
    private static final List<NodeAttribute> EMPTY_LIST = Collections.emptyList();
    private static final List<NodeAttribute> VALUE_LIST = Collections.singletonList(CoreNode.VALUE);

    private Long dbidObj;
    private boolean isDeltaChild, isDeltaMaster, isBlobMaster;
    private List<NodeAttribute> attrs;

    public DirtyData(Long dbidObj, boolean isDeltaChild, boolean isDeltaMaster, boolean isBlobMaster)
    {
        this.dbidObj = dbidObj;
        this.isDeltaChild = isDeltaChild;
        this.isDeltaMaster = isDeltaMaster;
        this.isBlobMaster = isBlobMaster;

        // Starts on the shared empty list, so addAttrChanged must copy before it adds anything.
        attrs = EMPTY_LIST;
    }

    public Long getDbidObject()
    {
        return dbidObj;
    }

    public boolean getIsDeltaMaster()
    {
        return isDeltaMaster;
    }

    public boolean getIsBlobMaster()
    {
        return isBlobMaster;
    }
    
    public DbNodeData getData() throws CoreNodeDeletedException
    {
        try
        {
            // A delta child's data is built from its delta master and definition nodes instead of
            // being looked up by its own dbid.
            if (isDeltaChild)
            {
                CoreDataSession rootSession = CoreDataSession.getRootSession();

                // The master's dbid is taken from the child's computed dbid.
                Long masterDbidObj = CoreDbid.getMasterPartOfComputedDbid(dbidObj);
                BaseNode deltaMaster = (BaseNode)rootSession.getNode(masterDbidObj.longValue());

                BaseNode defMaster = (BaseNode)deltaMaster.getCoreNodeAttribute(CoreNode.DEFINITION);

                BaseNode defChild = (BaseNode)rootSession.findDefNodeForDeltaChild(dbidObj, defMaster);
                BaseNode defParent = (BaseNode)defChild.getParent();

                long parentDbid;
                // A blob-master definition parent means the delta master itself is the parent.
                // Otherwise a dbid is computed for that definition parent under the master.
                if (defParent.getIsBlobMaster())
                    parentDbid = masterDbidObj;
                else
                    parentDbid = CoreDbid.getComputedDbidForNewMaster(defParent, deltaMaster);

                return CoreDataSession.createDeltaChildData(dbidObj, parentDbid, defChild, deltaMaster.getDeltaInfo());
            }
            else
                return CoreDataSession.getRootSession().getNode(dbidObj.longValue()).getDbNodeData();
        }
        catch (CoreNodeDeletedException e)
        {
            // A deleted node is passed on unchanged. Any other not-found failure becomes a
            // CoreIntegrityException with the same message and cause.
            throw e;
        }
        catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException(e.getMessage(), e);
        }
    }

    public void addAttrChanged(NodeAttribute na)
    {
        if (na == CoreNode.VALUE)
        {
            // If VALUE is the first or only change, the shared VALUE_LIST is used. For example,
            // VALUE then VALUE keeps VALUE_LIST, while VALUE then X gives a private list [VALUE,
            // X].
            if (attrs.isEmpty() || (attrs.size() == 1 && attrs.get(0) == na))
            {
                attrs = VALUE_LIST;
                return;
            }
        }
        // Each attribute is kept at most once.
        if (attrs.contains(na))
            return;

        // The shared constant lists must never be changed, so the current contents are copied into
        // a new ArrayList first.
        if (attrs == EMPTY_LIST || attrs == VALUE_LIST)
            attrs = new ArrayList<NodeAttribute>(attrs);
        attrs.add(na);
    }

    public boolean hasAttrChanged(NodeAttribute na)
    {
        // An extensible attribute counts as changed when any recorded extended instance has it, by
        // identity, as its base attribute.
        if (na.isExtensible())
        {
            for (NodeAttribute testAttr : attrs)
            {
                if (testAttr.isExtendedInstance())
                {
                    NodeAttribute baseNa = testAttr.getBaseAttribute();
                    if (na == baseNa)
                        return true;
                }
            }
            return false;
        }
        else
        {
            return attrs.contains(na);
        }
    }

    public List<NodeAttribute> getChangedAttrs()
    {
        // Callers get a read-only view and cannot change the list, including the shared constants.
        return Collections.unmodifiableList(attrs);
    }
}
