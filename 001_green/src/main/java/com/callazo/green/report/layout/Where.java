/*
 * Builds the filtered tree of Restrict objects under a layout node's "where" child, keeping only
 * restrictions that can be applied with the current parameters. The public constructor walks the
 * tree recursively through createRestriction and clears valid when a required restriction has to
 * be dropped. The protected constructor finds or creates the where node so restrictions can be
 * added while editing. Only top-level restrictions are held here; nested ones sit in each
 * Restrict's own list.
 */
package com.callazo.green.report.layout;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Where {
    private String referenceName;
    private List childRestrictions = new ArrayList();
    private CoreNode paramNode;
    private CoreNode reportLayoutNode;
    private CoreNode rootWhereNode;
    private boolean valid = true;
    UserSession userSession;

    public Where(CoreNode parentOfWhereNode, CoreNode paramNode, CoreNode reportLayoutNode) throws CoreNotFoundException, RestrictionInstantiationException {
        this.paramNode = paramNode;
        this.reportLayoutNode = reportLayoutNode;
        userSession = parentOfWhereNode.getSession().getUserSession();

        // the layout tree may have no where node; then there are no restrictions
        if (parentOfWhereNode.hasChild("where")) {
            rootWhereNode = parentOfWhereNode.getChild("where");
            referenceName = parentOfWhereNode.getReferenceName();
            createRestriction(childRestrictions, rootWhereNode.getSortedChildren());
        }
    }

    // Creates the where node under the given parent if it does not exist yet.
    protected Where(CoreNode parentOfWhereNode, CoreNode reportLayoutNode) {
        // paramNode and referenceName stay null on this path.
        this.reportLayoutNode = reportLayoutNode;
        userSession = parentOfWhereNode.getSession().getUserSession();

        if (!parentOfWhereNode.hasChild("where")) {
            rootWhereNode = parentOfWhereNode.createChild((short) 64, "where");
        } else {
            rootWhereNode = parentOfWhereNode.getExpectedChild("where");
        }
    }

    protected void addRestriction(Restrict newRestriction) {
        childRestrictions.add(newRestriction);
    }

    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * Checks only top-level restrictions, ignoring case, and returns the first match or null.
     */
    public Restrict getFirstChildRestrictByOperationName(String operationName) {
        Iterator iterator = childRestrictions.iterator();
        while (iterator.hasNext()) {
            Restrict restrict = (Restrict) iterator.next();
            if (restrict.getOperationName().equalsIgnoreCase(operationName))
                return restrict;
        }
        return null;
    }

    /**
     * Sorts the passed list in place, so kept siblings follow CoreNodeUtility.sort order.
     */
    private void createRestriction(List restrictionList, List restrictionCoreNodeList) throws RestrictionInstantiationException {
        // put these nodes into a sorted list
        CoreNodeUtility.sort(restrictionCoreNodeList);
        // now process the ordered list
        Iterator iterator = restrictionCoreNodeList.iterator();
        while (iterator.hasNext()) {
            CoreNode childRestrictCoreNode = (CoreNode) iterator.next();
            boolean createRestriction = true;
            if (createRestriction) {
                // A node with restrict children is a group: its children are built into its own
                // list, and the group is kept only if at least one survives, without checking its
                // own flags. For example, an "and" over two leaves keeps just the realizable one,
                // or is dropped if neither is realizable.
                if (childRestrictCoreNode.hasChildrenOfType((short) 59)) {
                    // instantiate restriction before looking for child restrictions
                    Restrict newRestrict = new Restrict(childRestrictCoreNode, paramNode, reportLayoutNode);
                    createRestriction(newRestrict.getChildRestrictions(), childRestrictCoreNode.getChildrenByType((short) 59));
                    if (newRestrict.hasChildren())
                        restrictionList.add(newRestrict);
                } else {
                    // instantiate and add restriction to this set
                    Restrict newRestrict = new Restrict(childRestrictCoreNode, paramNode, reportLayoutNode);
                    if (newRestrict.isRealizable()) {
                        restrictionList.add(newRestrict);
                    } else {
                        // A required leaf that cannot be applied, at any depth, marks the whole
                        // where invalid, while processing continues.
                        if (newRestrict.isRequired())
                            valid = false;
                    }
                }

            }
        }
    }

    public String getReferenceName() {
        return referenceName;
    }

    public List getChildRestrictions() {
        return childRestrictions;
    }

    public CoreNode getRootWhereNode() {
        return rootWhereNode;
    }

    public boolean isValid() {
        return valid;
    }
}
