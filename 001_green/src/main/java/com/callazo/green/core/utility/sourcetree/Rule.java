/*
 * Pairs a RuleType with the reference names of a parent and a child microblock. A rule can be read
 * from or written to a database node holding engine_type and the two reference children, and on
 * first request it creates the engine that matches its type, handing itself to that engine.
 * equals, hashCode and compareTo all use the same three fields, so rules with equal type and
 * references are interchangeable in sets and sorted collections.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class Rule implements Comparable
{
    private static String ENGINE_TYPE_REF = "engine_type";
    private static String PARENT_REF = "parent_mb_referencename";
    private static String CHILD_REF = "child_mb_referencename";

    private RuleType type;
    private String parentRef;
    private String childRef;
    private RuleEngine engine;

    public Rule(RuleType type, String parentRef, String childRef)
    {
        this.type = type;
        this.parentRef = parentRef;
        this.childRef = childRef;
        engine = null;
    }

    public Rule(CoreNode fromNode)
    {
        fromNode(fromNode);
        engine = null;
    }

    public RuleEngine getRuleEngine()
    {
        // The engine is created once and cached; a later setType keeps the cached engine, and a
        // type with no branch here leaves it null.
        if (engine == null)
        {
            if (type == RuleType.NETPOINT)
                engine = new NetworkPointEngine(this);
            else if (type == RuleType.NETPOINT_PRIMARY)
                engine = new NetworkPrimaryPointEngine(this);
            else if (type == RuleType.NETPOINT_SECONDARY)
                engine = new NetworkSecondaryPointEngine(this);
            else if (type == RuleType.POLLSTER)
                engine = new PollsterEngine(this);
            else if (type == RuleType.AIRFLOW)
                engine = new AirflowEngine(this);
            else if (type == RuleType.INTEROP)
                engine = new InteropEngine(this);
        }
        return engine;
    }

    public String getParentRef()
    {
        return parentRef;
    }

    public String getChildRef()
    {
        return childRef;
    }

    public RuleType getType()
    {
        return type;
    }

    public void setType(RuleType type)
    {
        this.type = type;
    }

    public void setParentRef(String parentRef)
    {
        this.parentRef = parentRef;
    }

    public void setChildRef(String childRef)
    {
        this.childRef = childRef;
    }

    private void fromNode(CoreNode node)
    {
        String strType = node.getExpectedChild(ENGINE_TYPE_REF).getValueString();

        // A CJDataValueException from these lookups, such as one for an unknown type id, is logged
        // with the node's path and rethrown as CJRuntimeException.
        try
        {
            type = RuleType.fromId(strType);
            parentRef = node.getExpectedChild(PARENT_REF).getValueString();
            childRef =node.getExpectedChild(CHILD_REF).getValueString();
        }
        catch(CJDataValueException e)
        {
            String msg = "Unknown source tree rule type \"" + strType + "\" at " + node.getFullPath();
            CJProduct.logFault(msg);
            throw new CJRuntimeException(msg);
        }

    }

    /**
     * Appends a new child to the container and fills its three fields through getExpectedChild, so
     * the new child must already have engine_type and both reference children.
     */
    void toNode(CoreNode container) throws CoreNotFoundException
    {
        CoreNode newRuleNode = container.createNewChild();
        newRuleNode.getExpectedChild(ENGINE_TYPE_REF).setValueString(type.getTypeId());
        newRuleNode.getExpectedChild(PARENT_REF).setValueString(parentRef);
        newRuleNode.getExpectedChild(CHILD_REF).setValueString(childRef);
    }

    @Override
    public String toString()
    {
        return type + " parent=" + parentRef + " child=" + childRef;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Rule)
        {
            Rule other = (Rule) obj;
            return (type == other.type) && (parentRef.equals(other.parentRef)) && (childRef.equals(other.childRef));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the three fields with multiplier 37, matching the fields that equals compares.
        int result = type.hashCode();
        result = 37 * result + parentRef.hashCode();
        result = 37 * result + childRef.hashCode();
        return result;
    }

    /**
     * Orders by type first, then parent reference, then child reference, so it returns zero
     * exactly when equals holds.
     */
    public int compareTo(Object o)
    {
        Rule other = (Rule)o;
        if (type != other.type)
            return type.compareTo(other.type);
        int diff = parentRef.compareTo(other.parentRef);
        if (diff != 0)
            return diff;
        return childRef.compareTo(other.childRef);
    }
}
