/*
 * Copies a schedule group node into a proxy, recreates it under the session's schedule-groups
 * base, and converts the proxy to and from XML. copy records the reference name, display names and
 * member references. Members that are groups keep their full path; all other members keep a
 * relocatable path. copy also asks the context to ensure the referenced groups and the groups
 * containing this one, and builds child proxies for the CoreScheduleNode children. paste clones a
 * master definition chosen by the hierarchical flag, then recreates the member references and
 * pastes the child schedules. The static helpers record and restore a schedule node's group
 * memberships for other proxies, using a "~parent" marker to carry the ignore-tree setting.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyScheduleGroup extends ProxyObject {
    private final static CJTrace trace = new CJTrace(ProxyScheduleGroup.class);

    /**
     * Pseudo group name for the ignore-tree setting; getScheduleAssociations adds it only for
     * nodes not marked for ignore, and applyScheduleAssociations matches it case-insensitively.
     */
    private static final String PARENT_GROUP = "~parent";
    /**
     * Association types stored by copy and written as the XML "type" attribute; paste tests only
     * for GROUP_MEMBER_ASSOC and treats any other type as a relocatable path.
     */
    private static final String GROUP_MEMBER_ASSOC = "group";
    private static final String NONGROUP_MEMBER_ASSOC = "nongroup";

    private String referenceName;
    protected DisplayNames dispNames;

    // child schedules
    private List scheduleProxies;
    // sched group references
    private List scheduleAssociations;
    /**
     * True when the copied node type was 70; paste uses it to choose the hsgroups master over the
     * plain group master, and XML records it as a marker element.
     */
    private boolean isHeirarchicalServer;


    @Override
    public int getTreeType() {
        return TreeType.CFG;
    }

    @Override
    protected void copy(CopyContextImpl context, CoreNode group) throws CopyException {
        referenceName = group.getReferenceName();
        dispNames = DisplayNames.copy(context, group);

        // Stays null when the members node has no children; paste and toXmlElement check for that
        // null before iterating.
        List members = group.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
        if(!members.isEmpty()){
            scheduleAssociations = new ArrayList(members.size());
            for (Object o : members) {
                CoreNode ref = (CoreNode) o;
                // A reference whose target cannot be found is dropped silently by the empty catch
                // below.
                try {
                    CoreNode target = ref.getCoreNodeAttribute(CoreNode.TARGET);
                    // node types 31 and 70 are schedule groups (70: hierarchical server group)
                    if (target.getNodeType() == 31
                            || target.getNodeType() == 70) {
                        context.ensure(this, target, "schedgroup", target.getReferenceName());
                        // Group targets keep their absolute path. Other targets are made relative
                        // to this group through makeRelocatablePath, and paste turns them back
                        // into paths with resolvePath.
                        scheduleAssociations.add(new ProxyAssociation(GROUP_MEMBER_ASSOC, target.getFullPath()));
                    } else {
                        scheduleAssociations.add(new ProxyAssociation(NONGROUP_MEMBER_ASSOC, context.makeRelocatablePath(group, target.getFullPath())));
                    }
                } catch (CoreNotFoundException ignored) {
                }
            }
        }

        // Each group that contains this group is ensured as well, with the same "schedgroup" kind
        // as member groups.
        Iterator iter = ScheduleUtility.getGroupsContainingNode(group).iterator();
        while(iter.hasNext()){
            CoreNode groupNode = (CoreNode)iter.next();
            context.ensure(this, groupNode, "schedgroup", groupNode.getReferenceName());
        }

        try {
            // When the group has no schedules child, getChild throws CoreNotFoundException and
            // scheduleProxies stays null; children that are not CoreScheduleNode are skipped, and
            // sorted order is kept.
            List schedules = group.getChild(RefName.SCHEDULES).getSortedChildren();
            if (!schedules.isEmpty()) {
                scheduleProxies = new ArrayList(schedules.size());
                for (Object o : schedules) {
                    CoreNode node = (CoreNode) o;

                    if (node instanceof CoreScheduleNode) {
                        // The factory picks the proxy class for the node, and copy then fills it
                        // from the same context.
                        ProxyObject child = ProxyFactory.createProxy(node);
                        child.copy(context, node);

                        scheduleProxies.add(child);
                    }
                }
            }
        } catch (CoreNotFoundException ignored) {
        }

        isHeirarchicalServer = group.getNodeType() == 70;
    }

    @Override
    protected void paste(PasteContextImpl contextImpl, CoreNode parentNode) throws PasteException {
        // The requested parent is replaced by the schedule-groups base, so the group always lands
        // there; if a child with this reference name already exists, paste returns before adding
        // any members or child schedules.
        parentNode = ScheduleUtility.getScheduleGroupsBase(parentNode.getSession());

        // if the group already exists, don't bother updating it
        if (parentNode.hasChild(referenceName))
            return;

        CoreNode master;
        if (isHeirarchicalServer) {
            master = parentNode.getSession().getExpectedNode("/defs/core/hsgroups/hsschedulegroup");
        } else {
            master = parentNode.getSession().getExpectedNode("/defs/core/groups/schedulegroup");
        }
        // The new group is a clone of the master, named by the copied reference name, under the
        // groups base.
        CoreNode group = master.clone(parentNode, referenceName);

        dispNames.paste(contextImpl, group);

        // Set up associations with other schedules and subgroups ...

        if(scheduleAssociations != null){
            // Each association becomes a new type-3 child with a unique "member"-based reference
            // name whose TARGET holds the path.
            CoreNode membersNode = group.getExpectedChild(RefName.SCHED_GROUP_MEMBERS);
            Iterator it = scheduleAssociations.iterator();
            while(it.hasNext()){
                ProxyAssociation assoc = (ProxyAssociation) it.next();
                try {
                    // Group targets are written as stored without a lookup; other targets are
                    // first resolved against the new group and checked with evalToNode, so an
                    // unresolvable path throws CoreExpressionException and that member is skipped.
                    if (assoc.getType().equals(GROUP_MEMBER_ASSOC)) {
                        CoreNode newNode = membersNode.createChild((short) 3, membersNode.makeUniqueRefName("member"));
                        newNode.setAttribute(CoreNode.TARGET, assoc.getTarget());
                    } else {
                        String path = contextImpl.resolvePath(group, assoc.getTarget());
                        group.evalToNode(path);
                        CoreNode newNode = membersNode.createChild((short) 3, membersNode.makeUniqueRefName("member"));
                        newNode.setAttribute(CoreNode.TARGET, path);
                    }
                } catch (CJDataValueException e) {
                    // A bad TARGET value is logged and the loop moves on to the next association.
                    CJProduct.logFault("Exception assigning target to REF node", e);
                } catch (CoreExpressionException ignored) {  // target path does not resolve to a node
                }
            }
        }

        if (this.scheduleProxies != null) {
            Iterator iter = this.scheduleProxies.iterator();
            while(iter.hasNext()){
                ProxyObject childProxy = (ProxyObject) iter.next();
                // Each child proxy receives the new group as its paste parent.
                childProxy.paste(contextImpl, group);
            }
        }
    }

    /**
     * Returns null when the SCHED_GROUP_REF rule is absent; otherwise each association holds only
     * a target name. For a node in groups A and B that is not marked for ignore the result is
     * [~parent, A, B]. With SCHED_GROUP_INST each group is also ensured for copying.
     */
    static List getScheduleAssociations(CopyContextImpl context,
                                        ProxyObject forProxy,
                                        CoreNode targetNode) throws CopyException{
        List rval = null;
        if(context.hasAssociationRule(CopyRules.SCHED_GROUP_REF)) {
            boolean ensureInst = context.hasAssociationRule(CopyRules.SCHED_GROUP_INST);
            rval = new ArrayList();

            if(!ScheduleUtility.isMarkedForIgnore(targetNode))
                rval.add(new ProxyAssociation(PARENT_GROUP));
            Iterator iter = ScheduleUtility.getGroupsContainingNode(targetNode).iterator();
            while(iter.hasNext()){
                CoreNode groupNode = (CoreNode)iter.next();
                rval.add(new ProxyAssociation(groupNode.getReferenceName()));
                if(ensureInst){
                    context.ensure(forProxy, groupNode, "schedgroup", groupNode.getReferenceName());
                }
            }
        }
        return rval;
    }


    /**
     * Needs a non-null list, since the iterator is taken directly. isIgnoreTree starts true and
     * turns false only when "~parent" is present, so [A] adds the node to A and sets ignore-tree
     * to true, while [~parent, A] sets it to false.
     */
    static void applyScheduleAssociations(PasteContextImpl context, CoreNode targetNode, List associations){
        boolean isIgnoreTree = true;
        String targetPath = targetNode.getFullPath();
        CoreNode groupBase = ScheduleUtility.getScheduleGroupsBase(targetNode.getSession());
        Iterator iter = associations.iterator();
        while(iter.hasNext()){
            ProxyAssociation assoc = (ProxyAssociation)iter.next();
            String groupName = assoc.getTarget();
            if(groupName.equalsIgnoreCase(PARENT_GROUP)){
                isIgnoreTree = false;
            }
            else{
                CoreNode groupInstance = null;
                try {
                    // Groups are looked up by reference name under the base; a missing one throws
                    // CoreNotFoundException, is reported as a schedule-group problem, and the
                    // remaining associations are still applied.
                    groupInstance = groupBase.getChild(groupName);
                    addMember(groupInstance, targetPath);
                } catch (CoreNotFoundException e) {
                    context.problemFound(ProxyConflictConstant.SCHEDULE_GROUP, targetNode, "Did not find schedule group " + groupName);
                }
            }
        }

        // The ignore-tree setting is written only for nodes in the GEO tree; other nodes use only
        // the memberships.
        if(targetNode.isInTree(TreeType.GEO)){
            ScheduleUtility.setIgnoreTree(targetNode, isIgnoreTree);
        }
    }

    /**
     * Skips the add when a member already has this TARGET, so applying the same membership twice
     * leaves one reference.
     */
    private static void addMember(CoreNode groupNode, String memberPath){
        CoreNode members = groupNode.getExpectedChild(RefName.SCHED_GROUP_MEMBERS);
        if(!members.hasChildByAttribute(CoreNode.TARGET, memberPath)){
            String refName = members.makeUniqueRefName("member");
            CoreNode newRef = members.createChild((short) 3, refName);
            try {
                newRef.setAttribute(CoreNode.TARGET, memberPath);
            }
            catch (CJDataValueException e) {
                String msg = "setting target attribute failed: ";
                if (trace.general)
                    trace.error(msg, e);
                // A failed TARGET assignment is traced when general tracing is on and rethrown as
                // the unchecked CoreIntegrityException.
                throw new CoreIntegrityException(msg + e.getMessage());
            }
        }
    }

    static final String[] xmlElementNames = { "SCHEDULE-GROUP" };

    public String getXmlElementName() { return xmlElementNames[0]; }

    /**
     * Writes the reference name, the display names, the hierarchical marker when set, one
     * SCHEDULE-REFERENCE per association (target as text, type as attribute), and the child
     * schedules inside one SCHEDULES element.
     */
    protected void toXmlElement(Element baseElem) {
        super.toXmlElement(baseElem);

        baseElem.setAttribute("reference-name", referenceName );

        dispNames.toXmlElement(baseElem);

        if(isHeirarchicalServer){
            JDomHelper.addChild(baseElem, "IS-HEIRARCHICAL-SERVER");
        }

        if(scheduleAssociations != null){
            Iterator it = scheduleAssociations.iterator();
            while(it.hasNext()){
                ProxyAssociation assoc = (ProxyAssociation) it.next();
                Element newElem = JDomHelper.addChildWithText(baseElem, "SCHEDULE-REFERENCE", assoc.getTarget());
                newElem.setAttribute("type", assoc.getType());
            }
        }

        // Add XML for child schedules ...

        if (scheduleProxies != null) {
            Element schedElem = JDomHelper.addChild(baseElem,"SCHEDULES");

            for (Object o : scheduleProxies) {
                ProxyObject proxyChild = (ProxyObject) o;
                Element elemChild = createToXmlElement(proxyChild);
                schedElem.addContent(elemChild);
            }
        }
    }

    /**
     * Reverses toXmlElement: the marker's presence sets the flag and scheduleAssociations stays
     * null without references, but a SCHEDULES element creates the child list even when it is
     * empty.
     */
    protected void fromXmlElement(Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);

        referenceName = baseElem.getAttributeValue("reference-name");

        dispNames = DisplayNames.fromXmlElement(baseElem);

        isHeirarchicalServer = baseElem.getChild("IS-HEIRARCHICAL-SERVER") != null;

        List schedAssocList = baseElem.getChildren("SCHEDULE-REFERENCE");
        if(!schedAssocList.isEmpty()){
            scheduleAssociations = new ArrayList(schedAssocList.size());
            for (Object aSchedAssocList : schedAssocList) {
                Element el = (Element) aSchedAssocList;
                scheduleAssociations.add(new ProxyAssociation(el.getAttributeValue("type"), el.getTextTrim()));
            }
        }

        // Read in child schedules proxies ...

        Element schedElem = baseElem.getChild("SCHEDULES");
        if (schedElem != null) {
            List scheduleElems = schedElem.getChildren();
            scheduleProxies = new ArrayList(scheduleElems.size());

            for (Object scheduleElem : scheduleElems) {
                Element elemChild = (Element) scheduleElem;
                ProxyObject proxy = createFromXmlElement(elemChild);
                scheduleProxies.add(proxy);
            }
        }
    }

}
