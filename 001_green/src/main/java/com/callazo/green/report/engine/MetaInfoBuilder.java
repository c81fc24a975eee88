package com.callazo.green.report.engine;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class MetaInfoBuilder {
    private Document metaInfo = new Document();
    private Map domTreeMap = new HashMap();   // <metaInfoKey, Element>
    private int nextIdNum;
    private int treesOfInterst;
    /**
     *
     * @param trees an iterator over the locations of interest
     */
    public MetaInfoBuilder(List trees) {
        Element rootElement = new Element("meta-info");
        metaInfo.setRootElement(rootElement);
        Iterator it = trees.iterator();
        while (it.hasNext()) {
            CoreNode tree = (CoreNode) it.next();
            // Accumulates the tree bits of every location so shouldWrite and findInTrees can
            // filter by the union.
            treesOfInterst |= tree.getTrees();
            /*
             * when we first encounter a tree, we do an extra walk to figure
             * out the maximum depth so that the the viewer presentation will
             * render properly initially i.e., expanding a node will not cause
             * all its children to be requeried if they haven't been fetched
             */
            String treeDepth = findTreeDepth(tree);
            // Each root gets its id and max-depth once here; later calls pass a null depth and
            // leave it unchanged.
            ensureLocationHelper(tree, treeDepth);
        }

        // Added after all trees so the error list follows the tree elements; writeError and
        // writeGeneralError look it up by name.
        Element errorList = new Element("error-list");
        metaInfo.getRootElement().addContent(errorList);
    }

    public boolean shouldWrite(CoreNode node) {
        // True when the node shares at least one tree bit with the trees given to the constructor.
        return node != null && (node.getTrees() & treesOfInterst) != 0;
    }

    /**
     * will write out the <code>location</code>, and all of its necessary
     * ancestors to ensure a complete location tree
     * @param node a location to ensure a complete tree
     * @return the assigned id which corresponds to the <code>loc</code> element
     * created for this node.
     */
    public String ensureLocation(CoreNode node) {
        return ensureLocationHelper(node, null);
    }

    /**
     * will write out the <code>location</code>, and all of its necessary
     * ancestors to ensure a complete location tree
     * @param node a location to ensure a complete tree
     * @param treeDepth a String representation of the maximum depth of this tree
     * to be applied to the root.
     * @return the assigned id which corresponds to the <code>loc</code> element
     * created for this node.
     */
    private String ensureLocationHelper(CoreNode node, String treeDepth) {
        if (node == null) {
            return null;
        }

        // Fast path: a node that already has a "loc" id was placed with all of its ancestors on
        // its first call.
        Element elem = (Element) domTreeMap.get(getLocationKey(node));
        if (elem != null) {
            Attribute location = elem.getAttribute("loc");
            if (location != null) {
                /*
                 * no need to do the ancestor walk to ensure that ancestors
                 * exist, they must because when this node was first put in
                 * we must have also ensured existence of any needed ancestors.
                 */
                return location.getValue();
            }
        }

        // One node may appear in several trees of interest; every copy gets the same id so they
        // can be cross-referenced.
        List locInTrees = findInTrees(node);
        Iterator it = locInTrees.iterator();
        String locationId = null;
        while (it.hasNext()) {
            CoreNode treeNode = (CoreNode) it.next();
            elem = getDOMElementForNode(treeNode);
            Attribute location = elem.getAttribute("loc");
            if (location != null) {
                /*
                 * if we find one with an id, then that will be good enough
                 * and we don't need to add all ids.
                 */
                locationId = location.getValue();
                // Copies reached before this one have already been given the new id, so those
                // already-tagged copies and this id can differ.
                break;
            } else if (locationId == null) {
                // Only one id is allocated per call, however many trees the node appears in.
                locationId = getNextId();
            }
            elem.setAttribute("loc", locationId);
            // The test is made on the node that was passed in, not on its copy in each tree.
            if (TreeType.isTreeRoot(node) && treeDepth != null) {
                elem.setAttribute("max-depth", treeDepth);
            }
        }
        // Null when the node is in none of the trees of interest.
        return locationId;
    }

    /**
     * find the maximum depth or height of the given tree
     * @param treeNode the root of the tree
     * @return the maximum depth of the tree
     */
    private String findTreeDepth(CoreNode treeNode) {
        int treeType = treeNode.getTreeType();
        // Tree types 4 and 8 are not walked; the depth is fixed at "1".
        if ((treeType == TreeType.GRP) || (treeType == TreeType.CFG)) {
            return "1";
        }
        TreeDepthFinder finder = new TreeDepthFinder();
        try {
            finder.start(treeNode, treeType);
        } catch (TreeWalkerException e) {
            CJProduct.logFault("Cannot find tree depth for tree " + treeNode.getReferenceName(), e);
        }
        // Depth counts levels below the root, so one is added; a walk failure still returns at
        // least "1".
        return String.valueOf(finder.maxDepth+1);
    }

    /**
     * Finds the maximum depth of a node in a tree when you walk the tree
     */
    private static class TreeDepthFinder extends TreeWalker {
        private int treeType;
        private int curDepth;
        private int maxDepth;

        public TreeDepthFinder() {
            super(true);
        }

        public void start(CoreNode node, int type) throws TreeWalkerException {
            this.treeType = type;
            maxDepth = 0;
            curDepth = 0;
            super.start(node);
        }

        protected void process(CoreNode node) throws Exception {
            // Records the deepest level reached before descending, since curDepth is raised only
            // around walking the children.
            if (curDepth > maxDepth) {
                maxDepth = curDepth;
            }
            // Only the categories named for each tree type are followed, so the depth stays within
            // each tree's own hierarchy.
            if (treeType == TreeType.GEO) {
                // look none "virtual" equipment children
                if (node.isInCategory(2105344)) {
                    return;
                }
                if (node.isInCategory(2)) {
                    curDepth++;
                    walkChildrenList(node.getChildrenByCategory(2));
                    curDepth--;
                }
            } else if (treeType == TreeType.NET) {
                // look none "virtual" device children
                if (node.isInCategory(2105344) || node.isInCategory(1048576)) {
                    return;
                }
                if (node.isInCategory(4)) {
                    curDepth++;
                    walkChildrenList(node.getChildrenByCategory(4));
                    curDepth--;
                }
            } else if (TreeType.isSourceTree(treeType)) {
                curDepth++;
                walkChildrenList(node.getChildrenByType((short) 3));
                curDepth--;
            }
        }
    }


    /**
     * this method assumes that the treesOfInterst mask has been initialized
     * @param loc a location to find in trees of interest
     * @return a <code>Lit</code> of <code>CoreNode</code> instances
     * corresponding to the given location in the various trees in which it exists
     */
    private List findInTrees(CoreNode loc) {
        // Restricting to the trees of interest means trees not passed to the constructor never get
        // elements.
        int locTrees = loc.getTrees() & treesOfInterst;
        if (locTrees == 0) {
            return Collections.EMPTY_LIST;
        }

        List returnList = new ArrayList(1);
        // Scans the 32 mask bits low to high and stops early once every set bit has been handled.
        for (int i = 0; locTrees != 0 && i < 32; i++) {
            int aTree = 1 << i;
            if ((locTrees & aTree) != 0) {
                try {
                    CoreNode treeNode = loc.findInTree(aTree);
                    returnList.add(treeNode);
                } catch (CoreNotFoundException e) {
                    // shouldn't happen
                    CJProduct.logFault("Cannot find " + loc + " in tree " + aTree, e);
                }
                // Clearing the bit even when the lookup fails lets the loop end.
                locTrees -= aTree;
            }
        }
        return returnList;
    }

    /**
     * get the key for the specified location
     * @param location the given location
     * @return the key to be used when storing location in the map
     */
    private Object getLocationKey(CoreNode location) {
        return location.getDbidObject();
    }

    private Element getDOMElementForNode(CoreNode locationNode) {
        // The shared root has no element of its own; each tree root hangs directly under the
        // meta-info root.
        if (locationNode.isRootNode()) {
            throw new IllegalArgumentException("Invalid location node");
        }
        Object locationKey = getLocationKey(locationNode);
        Element elem = (Element) domTreeMap.get(locationKey);
        if (elem == null) {
            Element parentElem;
            if (TreeType.isTreeRoot(locationNode)) {
                parentElem = metaInfo.getRootElement();
            } else {
                // The recursion builds any missing ancestors first, so a child element is always
                // created under an existing parent.
                parentElem = getDOMElementForNode(locationNode.getParent());
            }
            /*
             * if it is a "virtual" node i.e., "alias" or "reference" node as
             * identified by it's node type, then dereference it BEFORE checking
             * the category mask
             */
            try {
                short nodeType = locationNode.getNodeType();
                // The map key stays the alias node's dbid, while the element name and attributes
                // come from its target.
                if ((nodeType == 2) || (nodeType == 71) || (nodeType == 3)) {
                    locationNode = locationNode.getCoreNodeAttribute(CoreNode.TARGET);
                }
            } catch (CoreNotFoundException e) {
                // shouldn't happen
                CJProduct.logFault("Cannot resolve TARGET attribute for " + locationNode, e);
            }
            String name = getMetaInfoElementType(locationNode);
            elem = new Element(name);

            int sort = locationNode.getSort();
            List children = parentElem.getChildren();
            // The node's sort value is used as the child position, and any sort beyond the current
            // end appends instead.
            if (children.size() <= sort) {
                children.add(elem);
            } else {
                children.add(sort, elem);
            }
            domTreeMap.put(locationKey, elem);
            elem.setAttribute("rn", locationNode.getReferenceName());
            // The display name falls back to the reference name when it is null.
            elem.setAttribute("dn", (locationNode.getDisplayName() == null) ? locationNode.getReferenceName() : locationNode.getDisplayName());
        }
        return elem;
    }

    /**
     * returns the meta info element type to be used for the
     * specified node.
     * @param node the node whose element type is to be returned
     * @return the meta info element string type name for the specified node
     */
    private String getMetaInfoElementType(CoreNode node) {
        short nodeType = node.getNodeType();
        // first if it the root of a tree return "tree"
        if ((nodeType == 5) || (nodeType == 66)) {
            return "tree";
        } else if (node.isInTree(TreeType.CFG)) {
            return "config";
        } else if (nodeType == 9) {
            return "area";
        } else if (nodeType == 105) {
            return "site";
        } else if (nodeType == 39) {
            return "folder";
        } else if (nodeType == 31) {
            return "group";
        } else if (NodeType.isInCategory(nodeType, 2105344)) {
            return "equ";
        } else if (NodeType.isInCategory(nodeType, 3145728)) {
            return "driver";
        } else if (NodeType.isInCategory(nodeType, 4096)) {
            return "device";
        } else if (NodeType.isInCategory(nodeType, 32768)) {
            return "network";
        }
        // Null marks a node with no meta-info type; getMetaTreeLocation skips such nodes.
        return null;
    }

    /**
     * traverse upward from the specified node to get
     * the nearest ancestor that has a meta information type
     * @param aNode the given node whose nearest
     * metaInfo-ish ancestor is to be returned
     * @return the nearest, or null if none
     */
    public CoreNode getMetaTreeLocation(CoreNode aNode) {
        // Climbs past untyped nodes and stops at the shared root, which is reported as null.
        while (!aNode.isRootNode() && (getMetaInfoElementType(aNode) == null)) {
            aNode = aNode.getParent();
        }
        return aNode.isRootNode() ? null : aNode;
    }

    public String writeError(int errorNum, String errorSummary) {
        Element errorList = metaInfo.getRootElement().getChild("error-list");
        List errorElements = errorList.getChildren("error");

        /*
         * if we already have an error with the same number then "reuse" that error
         */
        String errorId = null;
        for (Iterator iterator = errorElements.iterator(); iterator.hasNext();) {
            Element error = (Element) iterator.next();
            Attribute number = error.getAttribute("number");
            // Every error element is assumed to have a numeric "number" attribute, or parseInt
            // throws.
            if (Integer.parseInt(number.getValue()) == errorNum) {
                errorId = error.getAttribute("id").getValue();
                break;
            }
        }

        // Duplicate error numbers share one element and id, and the first summary is kept.
        if (errorId == null) {
            Element error = JDomHelper.addChild(errorList, "error");
            errorId = getNextId();
            error.setAttribute("id", errorId);
            error.setAttribute("number", String.valueOf(errorNum));
            JDomHelper.addChildWithText(error, "error-summary", errorSummary);
        }
        return errorId;
    }

    public void writeGeneralError(int errorNum, String errorSummary) {
        Element errorList = metaInfo.getRootElement().getChild("error-list");
        // General errors are always appended, with no id and no deduplication.
        Element error = JDomHelper.addChild(errorList, "general-error");
        error.setAttribute("number", String.valueOf(errorNum));
        JDomHelper.addChildWithText(error, "error-summary", errorSummary);
    }

    private String getNextId() {
        // Ids start at "id1" and share one counter with location ids, so they never clash within
        // one document.
        return "id" + (++nextIdNum);
    }

    public void markMaxCountReached(int count) {
        // Only the first count is recorded; later calls are ignored.
        if (metaInfo.getRootElement().getChild("max-count-reached") == null) {
            JDomHelper.addChildWithText(metaInfo.getRootElement(), "max-count-reached", String.valueOf(count));
        }
    }

    public Document getMetaInfo() {
        return metaInfo;
    }
}
