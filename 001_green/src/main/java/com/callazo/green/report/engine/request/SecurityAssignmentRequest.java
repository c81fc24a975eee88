/*
 * Walks the tree below a location and writes one "security-assignment" record for each security
 * set on every node that has security, and one blank record for a secured node with no sets.
 * doOutput runs an anonymous TreeWalker whose process step calls processNode, which sets the
 * shared ignoreAbove field and then calls testAndOutput once per set, passing the set as the
 * target. The public get methods each take one set node and turn its user_group target, roles or
 * group members into display names, paired with names in the system locale. The five Field members
 * are instance state reused across records, so a value pushed in before one testAndOutput call
 * lasts until it is overwritten.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.OperatorGroup;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.I18NListField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

public class SecurityAssignmentRequest extends Request
{
    /**
     * Never computed from a set: processNode pushes the node's ignore-above-security flag into it
     * before each output.
     */
    private final Field ignoreAbove = createField("ignore-above", BOOLEAN, EvaluationCost.LOW, null, null);
    /**
     * These four are kept as members so the no-sets branch of processNode can clear them to null
     * before it writes its blank record.
     */
    private final Field operator = createField("operator", I18N_STRING, EvaluationCost.LOW);
    private final Field group = createField("group", I18N_STRING, EvaluationCost.LOW);
    private final Field privSet = createField("privilege-set", I18N_STRING_LIST, EvaluationCost.LOW);
    private final Field memList = createField("membership-list", I18N_STRING_LIST, EvaluationCost.LOW);


    public void doOutput(final Context context, final CoreNode location, Object targetObject) throws Exception
    {
        // Each visited node is output first if it has security, and then its category-6 children
        // are walked in sorted order, so parents always come before their descendants in the
        // output.
        TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                if (node.hasSecurity())
                {
                    processNode(node, context);
                }

                // A node in either category still gets its own security record above, but nothing
                // beneath it is visited.
                if (node.isInCategory(8192) || node.isInCategory(1048576))
                {
                    return;     // do not process below this anchor
                }

                //noinspection unchecked
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
            }
        };

        walker.start(location);
    }

    /**
     * Any child missing on the path security, ignore-above, sets raises CoreNotFoundException,
     * which is logged as a fault; processNode then returns normally, so the walk goes on with the
     * other nodes.
     */
    private void processNode(CoreNode node, Context context) throws MaxCountExceededException, SAXException
    {
        try
        {
            CoreNode tildeSec = node.getChild(RefName.SECURITY);
            CoreNode ignoreNode = tildeSec.getChild(RefName.IGNORE_ABOVE_SECURITY);
            Boolean ignoreValue = ignoreNode.getBooleanAttribute(CoreNode.VALUE);

            List sets = tildeSec.getChild("sets").getSortedChildren();

            for (Object setObj : sets)
            {
                CoreNode set = (CoreNode)setObj;

                // Set again on each pass because the field is shared; every record from one node
                // carries the same node-level flag.
                ignoreAbove.setValue(ignoreValue);
                testAndOutput(context, "security-assignment", node, set);
            }

            // A secured node with no sets still produces exactly one record, with a null target,
            // so it appears in the report.
            if (sets.isEmpty())
            {
                // false is treated the same as null
                if (ignoreValue == Boolean.FALSE)       // treat as null (default)
                    ignoreAbove.setValue(null);
                else
                    ignoreAbove.setValue(ignoreValue);

                // Cleared so the blank record shows empty operator, group and lists rather than
                // whatever these shared fields last held.
                operator.setValue(null);
                group.setValue(null);
                privSet.setValue(null);
                memList.setValue(null);

                testAndOutput(context, "security-assignment", node, null);
            }
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Database integrity error at location " + node, e);
        }
    }

    /**
     * The set's user_group reference is resolved through its TARGET attribute, and names are
     * returned only when the target has node type 16, so for any one set exactly one of
     * getOperator and getGroup returns a value.
     */
    public I18NField.Values getOperator(CoreNode set) throws CoreNotFoundException
    {
        CoreNode user = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
        if (user.getNodeType() == 16)
        {
            I18NField.Values holder = new I18NField.Values();
            holder.value = user.getDisplayName();
            holder.testValue = user.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        return null;
    }

    /**
     * Mirror of getOperator: this returns names only when the target's node type is not 16.
     */
    public I18NField.Values getGroup(CoreNode set) throws CoreNotFoundException
    {
        CoreNode user = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
        if (user.getNodeType() != 16)
        {
            I18NField.Values holder = new I18NField.Values();
            holder.value = user.getDisplayName();
            holder.testValue = user.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        return null;
    }

    /**
     * Builds two parallel lists from the set's sorted roles children, following each role
     * reference's TARGET, so index i in value and in testValue names the same role; a set with no
     * roles gives two empty lists, not null.
     */
    public I18NListField.Values getPrivilegeSet(CoreNode set) throws CoreNotFoundException
    {
        I18NListField.Values holder = new I18NListField.Values();
        List roles = set.getChild("roles").getSortedChildren();
        holder.value = new ArrayList(roles.size());
        holder.testValue = new ArrayList(roles.size());

        for (Object roleRef : roles)
        {
            CoreNode role = ((CoreNode) roleRef).getCoreNodeAttribute(CoreNode.TARGET);
            holder.value.add(role.getDisplayName());
            holder.testValue.add(role.getDisplayName(LanguageManager.getSystemLocale()));
        }

        return holder;
    }

    /**
     * For a group target, the result lists operator members first and then group members; for
     * example, two operator members and one subgroup give three names in that order. An operator
     * target (type 16) gives null.
     */
    public I18NListField.Values getMembershipList(CoreNode set) throws CoreNotFoundException
    {
        CoreNode group = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);

        if (group.getNodeType() != 16)
        {
            Set<String> operMembers = OperatorGroup.getMembersOfTypeOperator(group.getReferenceName());
            Set<String> groupMembers = OperatorGroup.getMembersOfTypeGroup(group.getReferenceName());

            I18NListField.Values holder = new I18NListField.Values();

            holder.value = new ArrayList(operMembers.size() + groupMembers.size());
            holder.testValue = new ArrayList(operMembers.size() + groupMembers.size());

            if (operMembers != null)
            {
                // The root is read from the group's own session, so the lookup uses the same data
                // as the group node.
                CoreNode opRoot = group.getSession().getExpectedNode("/trees/config/operators/operatorlist");
                for (String key : operMembers)
                {
                    // Operator members are matched by their KEY attribute, whereas group members
                    // below are found by child reference name.
                    CoreNode opNode = opRoot.getChildByAttribute(CoreNode.KEY, key);
                    holder.value.add(opNode.getDisplayName());
                    holder.testValue.add(opNode.getDisplayName(LanguageManager.getSystemLocale()));
                }
            }

            if (groupMembers != null)
            {
                CoreNode groupRoot = group.getSession().getExpectedNode("/trees/config/operator_groups");
                for (String refName : groupMembers)
                {
                    CoreNode groupNode = groupRoot.getChild(refName);
                    holder.value.add(groupNode.getDisplayName());
                    holder.testValue.add(groupNode.getDisplayName(LanguageManager.getSystemLocale()));
                }
            }

            return holder;
        }
        return null;
    }

    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }
}
