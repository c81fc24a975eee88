package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A collection of utilities to help with common operations for Hierarchical Servers.
 */
public class HSUtil {
    /**
     * Static-only utility holder; instances are never created.
     */
    private HSUtil(){}

    /**
     * Root path for the hierarchical server settings; the enabled and password nodes are read and
     * written beneath it.
     */
    private static String SETTINGS_PATH = "/trees/config/system/hierarchical_servers";    //fixed
    /**
     * Cached path and dbid of the real root area. Both are reset when the database closes, because
     * the node has to be reloaded.
     */
    private static String realRootPath = null;
    private static long realRootDbid = 0;
    private static final String DEFAULT_ROOT = "/trees/geographic";

    static {
        // and we have to clear the cache when the database closes since the node has to be reloaded
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            public void databaseClose() {
                realRootPath = null;
                realRootDbid = 0;
            }
        });
    }

    /**
     * Enable and disable hierarchical settings.
     *
     * @param session
     * @param enable Whether or not hierarchical is enabled.
     */
    public static void setEnabled(CoreDataSession session, boolean enable)
    {
        CoreBooleanNode enabled = (CoreBooleanNode)session.getExpectedNode(SETTINGS_PATH + "/enabled");
        enabled.setValue(enable);
    }

    /**
     * @param session
     * @return whether or not hierarchical is enabled.
     */
    public static boolean isEnabled(CoreDataSession session)
    {
        //this can be error prone if someone manually messes with the tree.
        try
        {
            CoreBooleanNode enabled = (CoreBooleanNode)session.getExpectedNode(SETTINGS_PATH + "/enabled");
            return enabled.getValue();
        }
        catch(CJDataValueException e)
        {
            CJProduct.logFault("HSUtil fail to get \"enabled\" setting", e);
            return false;
        }
    }

    /**
     * Serialize the password setting.
     *
     * @param session
     * @param password  The password to be set.
     */
    public static void setPassword(CoreDataSession session, String password)
    {
        CoreNode passwordNode = session.getExpectedNode(SETTINGS_PATH + "/password");
        passwordNode.setValueString(password);
    }

    /**
     * De-serialize the password setting.
     *
     * @param session
     * @return The password that this server uses to communicate.
     */
    public static String getPassword(CoreDataSession session)
    {
        CoreNode passwordNode = session.getExpectedNode(SETTINGS_PATH + "/password");
        String password = passwordNode.getValueString();
        return CJIO.decode(password);
    }

    /**
     * @param session
     * @return the real root area in a Hierarchical Server system.
     */
    public static synchronized CoreNode getRealRoot(CoreDataSession session) {
        // The default root is assigned before searching, so it stays the answer when the walker
        // fails or finds zero or several real roots. Only exactly one match replaces it.
        if (realRootPath == null)
        {
            realRootPath = DEFAULT_ROOT;
            try {
               List<CoreNode> realRoots = findRealRoots(session);
                if (realRoots.size() == 1)
                {
                    realRootPath = realRoots.get(0).getFullPath();
                }
            } catch (TreeWalkerException e) {
                CJProduct.logFault("Cannot determine real root", e); // this is strange, so log it
            }
        }
        CoreNode retval = null;
        try {
            // The cached path can go stale after a structural change, for example when the root is
            // pushed down by pushGeoRootDown. A failed evaluation falls through to the dbid and
            // then to the default root.
            retval = session.getRoot().evalToNode(realRootPath);
        } catch(CoreExpressionException e) {
            // expression does not exist. Use default root (see below).
            if (realRootDbid != 0) {
                // my guess is that the root has been increased in height so we will first attempt to use the dbid.
                try {
                    // The dbid survives a move, so it is tried before giving up, and the path
                    // cache is refreshed from it.
                    retval = session.getNode(realRootDbid);
                    realRootPath = retval.getFullPath();
                } catch (CoreNotFoundException notFound) {
                    // A dbid that no longer resolves is dropped, so that it is re-derived from
                    // whichever node is finally returned.
                    realRootDbid = 0;
                }
            }
            if (retval == null) {
                realRootPath = DEFAULT_ROOT;
                retval = session.getExpectedNode(realRootPath);
            }
        }
        // The dbid is only filled in when unset, so a nonzero cached dbid is kept even if the path
        // resolved to a different node.
        if (realRootDbid == 0) realRootDbid = retval.getDbid();
        return retval;
    }

    /**
     * This maintains a copy of the dbid of the real root area. Note that this dbid is not absolutely guaranteed to be
     * accurate. There is a possibility that a structural change has made the real root area somewhere else. The
     * wrong value is checked every time {@link #getRealRoot} call is made but there is a small possibility that the
     * real root area has moved then moved back to the root area location that is cached.
     *
     * @return the dbid of the current real root area
     */
    public static synchronized long getRealRootDbid() {
        // Lazily resolves through the root session. A database close resets the cache to 0, which
        // forces this path on the next call.
        if (realRootDbid == 0) {
            realRootDbid = getRealRoot(CoreDataSession.getRootSession()).getDbid();
        }
        return realRootDbid;
    }

    /**
     * @param session
     * @param newType The new type of the geographic root (now area) of the system.
     */
    public static void setGeoTreeNodeType(CoreDataSession session, short newType)
    {
        CoreNode geoRoot = session.getExpectedNode("/trees/geographic");
        // Setting the same type is a no-op and never reaches the type check below.
        if (newType == geoRoot.getNodeType()) return;

        //others not currently supported (how would we degrade the type?)
        // 5 is the TREE node type, 66 the HSTREE node type
        if ((newType == 5) || (newType == 66))
            geoRoot.setIntAttribute(CoreNode.NODE_TYPE, newType);
        else
            throw new IllegalArgumentException("Can only set to TREE or HSTREE node type");
    }

    /**
     * @param session
     * @return the real root node of this Hierarchical server system (a new AREA).
     * @throws CoreIllegalOperationException - if the move of one or more nodes is impossible.
     */
    public static CoreNode pushGeoRootDown(CoreDataSession session) throws CoreIllegalOperationException
    {
        CoreNode geoRoot = session.getExpectedNode("/trees/geographic");
        CoreNode newAreaTemplate = session.getExpectedNode("/defs/core/new_area");
        // The children list is captured before cloning, so the new area itself is not among the
        // nodes moved into it.
        List geoRootChildren = geoRoot.getChildren();
        CoreNode newArea = newAreaTemplate.clone(geoRoot, geoRoot.makeUniqueRefName("area"));
        // The caches are pointed at the new area before the children are moved. They are not
        // restored if moveChildren or copyAndClearAttributes throws.
        realRootPath = newArea.getFullPath();
        realRootDbid = newArea.getDbid();
        moveChildren(geoRootChildren, newArea);
        // Display names, security and schedule follow the children into the new area. The old
        // geographic root is left marked transparent via the new area's flag.
        copyAndClearAttributes(geoRoot, newArea);
        newArea.setBooleanAttribute(CoreNode.IS_TRANSPARENT, true);
        return newArea;        
    }

    //==================================================================================================================
    //nodes.
    //==================================================================================================================

    /**
     * Helper to do this repeated operation of attribute 'move' from src to dest.
     *
     * @param srcNode The node with the attributes in question.
     * @param destNode Where the attributes should now go.
     * @throws CoreIllegalOperationException - for the unlikely but possible error where the new destNode type does not have the attributes in question.
     */
    private static void copyAndClearAttributes(CoreNode srcNode, CoreNode destNode) throws CoreIllegalOperationException {
        // Display names are copied and cleared before the security and schedule attributes; only
        // the latter can fail with a data value error.
        copyAndClearDisplayNames(srcNode, destNode);
        try {
            if (srcNode.hasAttribute(CoreNode.HAS_SECURITY)) {
                // Each attribute is copied before being cleared on the source, so a failing set
                // leaves the source value intact.
                destNode.setAttribute(CoreNode.HAS_SECURITY, srcNode.getAttribute(CoreNode.HAS_SECURITY));
                srcNode.clearAttribute(CoreNode.HAS_SECURITY);
            }
            if (srcNode.hasAttribute(CoreNode.HAS_SCHEDULE)) {
                destNode.setAttribute(CoreNode.HAS_SCHEDULE, srcNode.getAttribute(CoreNode.HAS_SCHEDULE));
                srcNode.clearAttribute(CoreNode.HAS_SCHEDULE);
            }
       } catch (CJDataValueException e) {
            throw new CoreIllegalOperationException(e.getMessage(), e);
       }
    }


    /**
     * Insert a node above this one and move this node to be a child of the new node.
     *
     * @param nodeToReparent the node to insert an area above.
     * @return the newly created node
     * @throws CJParameterException -if nodeToReparent is not an AREA or EQUIPMENT
     * @throws CoreIllegalOperationException - if the move is illegal or the new Area cannot be created in the parent!
     */
    public static CoreNode insertAreaAbove(CoreNode nodeToReparent) throws CJParameterException, CoreIllegalOperationException {
            // Only node type 9 or the given category qualifies; anything else throws before any
            // node is created.
            if ((nodeToReparent.getNodeType() == 9) ||
                (nodeToReparent.isInCategory(2105344))
              )
             {
                 CoreNode parent = nodeToReparent.getParent();
                 CoreNode newAreaTemplate = parent.getSession().getExpectedNode("/defs/core/new_area");
                 // makeUniqueRefName avoids a collision with existing siblings, so the clone
                 // cannot clash with nodeToReparent's own name.
                 CoreNode newArea = newAreaTemplate.clone(parent, parent.makeUniqueRefName("area"));
                 nodeToReparent.setParent(newArea);
                 return newArea;
            }
            else throw new CJParameterException(nodeToReparent + " must be an AREA or EQU ");
    }

    /**
     * A helper function that takes a list of nodes and moves them to be child to the new parent.  For any collisions,
     * the nodes will be moved into the existing one.
     *
     * @param children The children to move.
     * @param newParent The new parent.
     * @throws CoreIllegalOperationException
     */
    private static void moveChildren(List children, CoreNode newParent) throws CoreIllegalOperationException {
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            CoreNode child = (CoreNode)it.next();
            String childRef = child.getReferenceName();
            // On a reference-name collision the existing child is kept and the incoming node's
            // children are merged into it, recursively. The emptied incoming node itself is not
            // moved or deleted here.
            if (newParent.hasChild(childRef))
            {
                //recursive.
                moveChildren(child.getChildren(), newParent.getExpectedChild(childRef));
            }
            else
               child.setParent(newParent);
        }
    }

    /**
     * This can be used by the parent Hierarchical server to accept a new geographic area from a child and can be
     * used to remove the extra area created by {@link #pushGeoRootDown}.
     *
     * @param geoAreaChild The child under geographic root that is an AREA that should become the real root AREA.
     * @throws CJParameterException - if the parameter is not an AREA under geographics.
     * @throws CJException - if the geographic root has an unexpected child node.
     */
    public static void pullAreaToRoot(CoreNode geoAreaChild) throws CJException, CoreDatabaseException, CoreIllegalOperationException {
        CoreNode geoRoot = geoAreaChild.getSession().getExpectedNode("/trees/geographic");
        if ((geoAreaChild.getNodeType() == 9) &&
            (geoAreaChild.getParent() == geoRoot))
        {
            // The actions definition is read from the root before its children are deleted, so it
            // can be reapplied to the area below.
            String actionsDef = geoRoot.getExpectedChild(RefName.ACTIONS).getAttribute(CoreNode.DEFINITION);
            //remove any extra nodes from the root - but only remove extra hierarchical nodes.
            Iterator it = geoRoot.getChildren().iterator();
            while(it.hasNext())
            {
                CoreNode child = (CoreNode)it.next();
                // Children whose reference names start with "~" are deleted. Any other child
                // outside category 2 aborts with an exception, and deletions already made are
                // kept.
                if (child.getReferenceName().startsWith("~"))
                {
                    child.delete();
                }
                else if (! child.isInCategory(2))
                          throw new CJException("Unexpected node " + child);
            }
            try {
                // A failure to carry the actions definition over is ignored and does not stop the
                // pull.
                geoAreaChild.getExpectedChild(RefName.ACTIONS).setAttribute(CoreNode.DEFINITION, actionsDef);
            } catch (CJDataValueException e) {
                //ignored.
            }

            //remove any hs value from root.
            geoRoot.clearAttribute(CoreNode.HSVALUE);
            // Attributes are moved onto the root first, then the children. The area is deleted
            // only once it has been emptied, and the caches are updated last.
            copyAndClearAttributes(geoAreaChild, geoRoot);
            moveChildren(geoAreaChild.getChildren(), geoRoot);
            geoAreaChild.delete();
            realRootPath = geoRoot.getFullPath();
            realRootDbid = geoRoot.getDbid();
         }
        else
            throw new CJParameterException(geoAreaChild + " must be AREA child or GEO root");
    }

    /**
     *  Helper function to copy the display names.
     *
     * @param from The soon to be cleared node (whose display names are copied).
     * @param to
     */
    private static void copyAndClearDisplayNames(CoreNode from, CoreNode to)
    {
        List dispAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
        Iterator it = dispAttrs.iterator();
        while(it.hasNext())
        {
            NodeAttribute attr = (NodeAttribute)it.next();
            // Every display-name extension is moved, including absent ones; a null source value is
            // written to the destination as null.
            to.getDbNodeData().setString(attr, from.getDbNodeData().getString(attr, null));
            from.getDbNodeData().setString(attr, null);
        }
    }

    /**
     * Holds one server entry from the server list for display. Its fields are public, so the
     * setters are optional.
     */
    public static class ServerInfo implements Comparable
    {
        public String displayName = "";
        public String referenceName = "";
        public String ipAddress = "";

        /**
         * Orders by display name. Equal display names return 0, so a TreeSet drops entries that
         * share a display name and otherwise keeps them sorted by display name.
         */
        public int compareTo(Object o) {
            ServerInfo newServer = (ServerInfo) o;
            return getDisplayName().compareTo(newServer.getDisplayName());
        }

        public void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }

        public void setReferenceName(String refName)
        {
            this.referenceName = refName;
        }

        public void setIPAddress(String ip)
        {
            this.ipAddress = ip;
        }

        public String getReferenceName()
        {
            return referenceName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getIPAddress()
        {
            return ipAddress;
        }
    }

    /**
     * Builds a ServerInfo for each type-61 child of the server list. Entries with duplicate
     * display names collapse into one, because of compareTo.
     */
    public static SortedSet getServerValues(CoreDataSession session)
    {
        CoreNode serverList = session.getExpectedNode("/trees/config/serverlist");
        List hylinks = serverList.getChildrenByType((short) 61);

        SortedSet rVal = new TreeSet();
        for(int i = 0; i < hylinks.size(); i++)
        {
            CoreNode hylink = (CoreNode) hylinks.get(i);
            HSUtil.ServerInfo server = new HSUtil.ServerInfo();
            server.setDisplayName(hylink.getDisplayName());
            server.setReferenceName(hylink.getReferenceName());
            // Every listed entry must have an "address" child; the expected-child lookup is relied
            // on for that.
            server.setIPAddress(hylink.getExpectedChild("address").getValueString());

            rVal.add(server);
        }

        return rVal;
    }

    public static String getServerIP(CoreNode hsNode) throws CJException
    {
        if(hsNode.hasAttribute(CoreNode.HSVALUE))
        {
            String serverValue = hsNode.getAttribute(CoreNode.HSVALUE);
            // HSVALUE holds an expression that is evaluated relative to hsNode to reach the server
            // entry carrying the address.
            CoreNode serverEntry = hsNode.evalToNode(serverValue);
            return serverEntry.getExpectedChild("address").getValueString();
        }
        else
        {
            throw new CJException("Attribute " + "HSVALUE" + " not found for node: "
                + hsNode.getFullPath());
        }
    }


    /*
    * This method returns the IP Address of the Parent HS configured in this system
    */

    public static String getParentServerIP(CoreDataSession session) throws CJException {
        if(! isChildHS(session))
        {
            throw new CJException("Current system is not a child hierarchical server");
        }
        else
        {
            // On a child server the system location is an area, and its parent is the node
            // carrying HSVALUE.
            CoreNode hsNode = session.getSystemLocation().getParent();
            return getServerIP(hsNode);
        }
    }
    
    public static CoreNode getParentServerEntry(CoreDataSession session) throws CJException
    {
        if(! isChildHS(session))
        {
            throw new CJException("Current system is not a child hierarchical server");
        }
        else
        {
            CoreNode hsNode = session.getSystemLocation().getParent();
            if(hsNode.hasAttribute(CoreNode.HSVALUE))
            {
                String serverValue = hsNode.getAttribute(CoreNode.HSVALUE);
                return hsNode.evalToNode(serverValue);
            }
            else
            {
                throw new CJException("Attribute " + "HSVALUE" + " not found for node: "
                    + hsNode.getFullPath());
            }
        }
    }

    /**
     * A child is recognised only by its system location being an area (type 9). The enabled
     * setting is not consulted, unlike in isParentHS.
     */
    public static boolean isChildHS(CoreDataSession session)
    {
        // the system location of a child is an area
        if(session.getSystemLocation().getNodeType() == 9)
        {
            return true;
        }

        return false;
    }

    public static boolean isParentHS(CoreDataSession session)
    {
        if(!isEnabled(session))
        {
            return false;
        }
        else
        {
            // the system location of a parent is the tree itself
            if(session.getSystemLocation().getNodeType() == 5)
            {
                return true;
            }
            else
                return false;
        }
    }

    //==================================================================================================================
    //useful helper tools
    //==================================================================================================================

    private static class HSServFinder extends TreeWalker {
        private List results;
        private short[] walkTypes = new short[]{9, 68};

        private HSServFinder(List results) {
            this.results = results;
        }

        /**
         * Type-68 nodes are collected and not descended into. Other nodes have only their type 9
         * and 68 children walked, so anything else is skipped.
         */
        protected void process(CoreNode node) throws Exception {
            // 68 nodes are the hierarchical server entries, areas are walked further
            if( node.getNodeType() == 68)
                results.add(node);
            else
                walkChildrenList(node.getChildrenByType(walkTypes));
        }
    }

    private static class RealRootWalker extends TreeWalker
    {
        private static short[] walkTypes = new short[]{9, 67};
        private List<CoreNode> realRoots = new ArrayList<CoreNode>();
        /**
         * Type 5 is always a real root. An area counts only when its parent is type 66 or 67, and
         * types 66 and 67 are descended through to their type 9 and 67 children.
         */
        protected void process(CoreNode node) throws Exception {
            short nodeType = node.getNodeType();

            if (nodeType == 5)
            {
                //the geo tree is necessarily the real root!
                realRoots.add(node);
            }
            else if (nodeType == 9)
            {
                //only want top level area nodes under the transparent one.
                short parentType = node.getParent().getNodeType();
                if ((parentType == 66)  || (parentType == 67))
                {
                    realRoots.add(node);
                }
            }
            else if ((nodeType == 66) || (nodeType == 67))
            {
                walkChildrenList(node.getChildrenByType(walkTypes));
            }
        }
    }

    /**
     * @return a list of tree walking finds for the real root.
     * @throws TreeWalkerException Unlikely.
     */
    public static List<CoreNode> findRealRoots(CoreDataSession session) throws TreeWalkerException {
        RealRootWalker walker = new RealRootWalker();
        walker.start(session.getExpectedNode("/trees/geographic"));
        // The list is empty when nothing matches; more than one entry means a misconfigured
        // system, as checkRoot reports.
        return walker.realRoots;
    }

    /**
     * @return all Hierarchical Server nodes,
     */
    public static List getHSServNodes(CoreNode searchNode)
    {
        List hsNodes = new ArrayList();
        HSServFinder finder = new HSServFinder(hsNodes);
        try {
            finder.start(searchNode);
        } catch (TreeWalkerException e) {
            throw new CJRuntimeException(e.getMessage(), e);  //should never happen!
        }
        return hsNodes;
    }

    /**
     * Startup check that requires exactly one real root. Its own startup exceptions are rethrown
     * unchanged, while any other failure is wrapped, and the session is always closed.
     */
    public static void checkRoot() throws CJServiceStartupException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            List<CoreNode> roots = findRealRoots(session);
            if (roots.size() > 1)
            {
                System.err.println("Found more than one real root");
                for (CoreNode node : roots) {
                    System.err.println(node.getDisplayPath() + " (" + node.getFullPath() + ")");
                }
                throw new CJServiceStartupException("Invalid configuration.  Can only have one root area.");
            }
            else if (roots.size() == 0)
              throw new CJServiceStartupException("Invalid configuration.  There is no root area for this system!");
        } catch (CJServiceStartupException e) {
            throw e;
        } catch (Exception e) {
             throw new CJServiceStartupException("Cannot search for real roots", e);
        } finally {
            if (session != null) session.close();
        }
    }
}
