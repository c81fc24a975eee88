package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class GlobalFind {
    private static final CJTrace trace = new CJTrace(GlobalFind.class);

    /**
     * Returns parameter nodes in eqDefs order; an instance whose parameter cannot be resolved is
     * skipped, and only CJException failures are logged to the session with code 1004.
     */
    public static List findNodes(CoreDataSession session, List eqDefs, String parPath, CoreNode startNode) {
        List matchingNodes = new ArrayList();

        //  For each control program for each instance, do the following:
        if (trace.general) {
            trace.info("Finding nodes for Global Modify starting at :" + startNode.getFullPath());
        }

        //  First loop is for all control programs in the project. We will get each equip instance of this control program
        for (Iterator it = eqDefs.iterator(); it.hasNext(); ) {
            CoreNode defNode = (CoreNode) it.next();
            if (trace.detail) {
                trace.info("control program: " + defNode.getFullPath());
            }

            //  Second loop will loop through each instance
            List eqInstances = CoreEquipmentNode.getEquipmentInstances(defNode);
            for (Iterator it2 = eqInstances.iterator(); it2.hasNext(); ) {
                CoreNode eqNode = (CoreNode) it2.next();
                if (trace.verbose) {
                    trace.info("Equipment Instance is :" + eqNode.getFullPath());
                }

                //  if the equipment node is a child of our start node, or the instance is exactly same as start node, then add it to our list
                if (startNode.isAncestorOf(eqNode) ||
                        startNode.getDbid() == eqNode.getDbid() ||
                        isEquipmentNodeALinkChild(eqNode, startNode)) {
                    try {
                        CoreNode parNode = findParNode(session, eqNode, parPath);  //  returns session correspondingCoreNode
                        if (trace.verbose) {
                            trace.info("Parameter node is :" + parNode.getFullPath());
                        }
                        matchingNodes.add(parNode);
                    }
                    catch (CoreExpressionException e) {
                        final String msg = "Error finding parameter node for :" + eqNode.getFullPath();
                        if (trace.general) {
                            trace.error(msg, e);
                        }
                    }
                    catch (CJException e)  {
                        final String msg = "Error finding parameter node for :" + eqNode.getFullPath();
                        if (trace.general) {
                            trace.error(msg, e);
                        }
                        session.logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg);
                    }
                }
            }
        }


        return matchingNodes;
    }

    private static boolean isEquipmentNodeALinkChild(final CoreNode eqNode, CoreNode startNode) {
        // Only tree type 2 can hold link nodes pointing at equipment, so other trees skip the
        // walk.
        if (startNode.getTreeType() != TreeType.NET)
            return false;

        class FoundFlag {
            boolean found = false;
        }
        final FoundFlag instance = new FoundFlag();

        try {
            TreeWalker walker = new TreeWalker() {
                protected void process(CoreNode node) throws Exception {
                    if ((node.getNodeType() == 2 || node.getNodeType() == 71) &&
                            node.getAttribute(CoreNodeConstants.TARGET).equals(eqNode.getFullPath())) {
                        instance.found = true;
                        return;
                    }
                    // Nodes in this category are not descended into, limiting the search.
                    if (!node.isInCategory(1048576)) {
                        walkChildrenList(node.getSortedChildren());
                    }
                }
            };
            walker.start(startNode);
        } catch (CJException ignore) {
            //  keep going
        }
        return instance.found;
    }  //  isEquipmentNodeALinkChild


    public static void checkAndLeaveParamMismatch(List instanceNodes) throws CoreNotFoundException {
        for (Iterator iterator = instanceNodes.iterator(); iterator.hasNext(); ) {
            CoreNode node = (CoreNode) iterator.next();
            checkAndLeaveParamMismatch(node);
        }
    }

    private static CoreNode findParNode(CoreDataSession session, CoreNode equipment, String parameterPath) throws CJException {
        CoreDataSession tmpSession = null;
        try {
            // Resolves in a throwaway session and maps the result back, so the caller's session is
            // never used for evaluation; the temporary session is always closed.
            tmpSession = CoreDataSession.open(session.getUserSession());
            CoreEquipmentNode tmpSessionEq = (CoreEquipmentNode) tmpSession.getCorrespondingCoreNode(equipment);
            CoreNode tmpParNode = tmpSessionEq.evalToNode(parameterPath);
            return session.getCorrespondingCoreNode(tmpParNode);
        } finally {
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    //  This method will change a string like Panel*/Field Con?nn??r* into
    //  a lower case regex pattern, panel.*/field con.nn..r.*
    public static Pattern getPattern(String regex) {
        // Only * and ? are translated; other regex characters such as "." keep their regex
        // meaning, and matching is whole-string via matches(). Names are lowercased here and
        // refName is lowercased in findMatchingDefs.
        regex = regex.toLowerCase();
        regex = regex.replaceAll("\\*", ".*");
        regex = regex.replaceAll("\\?", ".");
        return (Pattern.compile(regex));
    }

    public static List findMatchingDefs(CoreDataSession session, String regex) {
        List eqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
        final Pattern pattern = getPattern(regex);

        List matchingDefs = new ArrayList();

        if (trace.general)
            trace.info("The reference name regex to match :" + regex) ;

        for (Iterator it = eqDefs.iterator(); it.hasNext(); ) {
            CoreNode aDef = (CoreNode) it.next();
            String refName = aDef.getReferenceName();
            if(pattern.matcher(refName.toLowerCase()).matches()) {
                matchingDefs.add(aDef);
            }
        }

        return matchingDefs;
    }

    private static class CopyCatWalker extends TreeWalker  {
        private List cats;
        public Map paramValues;
        private CoreNode startNode;
        private List allDisplayNameAttrs;

        public CopyCatWalker(List cats) {
            this.cats = CopyCategory.augmentDependendCategories(cats);
            paramValues = new HashMap();
            allDisplayNameAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
        }

        public void start(CoreNode node) throws TreeWalkerException {
            startNode = node;
            super.start(node);
        }

        private CopyCategory findCat(CoreNode node) throws CJDataValueException {
            // Locked nodes yield no value, yet their children are still walked below.
            if (node.hasAttribute(CoreNode.TOOLS_LOCKED)) // don't do anything if this node is locked
                return null;

            CopyCategory ccat = CopyCategory.getNodeCopyCategory(node);
            if (ccat != null) { // null category means don't do anything with this node
                // READONLY is always returned so process can stop at it instead of descending into
                // its children.
                if(ccat ==  CopyCategory.READONLY || cats.contains(ccat))
                    return ccat;
            }
            return null;
        }

        public void process(CoreNode node) throws CJDataValueException, TreeWalkerException {
            CopyCategory ccat = findCat(node);
            if (ccat != null) {
                String relPath = node.getRelativePath(startNode);
                if(ccat == CopyCategory.READONLY) {
                    return;
                } else if (CopyCategory.isDisplayNameCategory(ccat)) {
                    for(int j=0; j<allDisplayNameAttrs.size(); j++) {
                        NodeAttribute na = (NodeAttribute)allDisplayNameAttrs.get(j);
                        String dispName = node.getAttribute(na);
                        if(dispName != null)
                            paramValues.put(relPath + "." + na.toString(), node.getAttribute(na));
                    }
                } else {
                    paramValues.put(relPath, node.getValueString());
                }
            }

            if (node.hasChildren()) {
                walkChildrenList(node.getChildren());
            }
        }
    }

    private static Map getParamsByCopyCat(CoreEquipmentNode eq, List cats) throws TreeWalkerException, CJException {
        if (eq.isInCategory(524288))
            throw new CJException("Copy of CMNET equipment parameters is no supported");
        if (eq.isModeled(false))
            throw new CJException("Copy of Modeled equipment parameters is no supported");
        CopyCatWalker walker = new CopyCatWalker(cats);
        walker.start(eq);
        return walker.paramValues;
    }

    public static void applyParametersToEquipment(CoreEquipmentNode eq, Map paramMap) throws CoreExpressionException, CJDataValueException {
        for (Iterator i = paramMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String expression = (String) e.getKey();
            String value = (String) e.getValue();
            CoreNode.ExpInfo info = eq.evalToExpInfo(expression);
            // Skips locked targets and the case where both source and target are null, so a null
            // is only written over an existing value.
            if(info.node.hasAttribute(CoreNode.TOOLS_LOCKED) ||
                    (value == null && info.node.getValueString() == null)) {
                continue;
            }
            info.set(value);
        }
    }

    public static void applyParametersToEquipmentList(CoreEquipmentNode srcEq, List eqList, List cats) throws CJException {
        //  First get the list of parameters
        Map paramMap = null;
        try {
            paramMap = getParamsByCopyCat(srcEq, cats);
        } catch (TreeWalkerException e) {
            trace.error(e.getMessage());
            throw new CoreDatabaseException("Cannot get list of parameter to apply", e);
        }

        //  Next, open a session for each equip and apply the template to that equip.. then close it
        CoreDataSession cds = null;
        UserSession userSession = srcEq.getSession().getUserSession();
        for (Iterator iter = eqList.iterator(); iter.hasNext();) {
            CoreEquipmentNode oneEq = (CoreEquipmentNode) iter.next();
            try {
                cds = CoreDataSession.open(userSession, 9);
                // Pass the source session log auditor to the target session.
                cds.setAuditLog(srcEq.getSession().getAuditLog());

                CoreEquipmentNode useEq = (CoreEquipmentNode) cds.getCorrespondingCoreNode(oneEq);
                // Runs before applying values so a parameter mismatch does not block the upload of
                // values set here.
                checkAndLeaveParamMismatch(useEq);
                applyParametersToEquipment(useEq, paramMap);
                cds.commit();
            } catch (CJException e) {
                trace.error("applyParametersToEquipmentList failed", e);
                throw e;
            } finally {
                if (cds != null) {
                    cds.close();
                }
            }
        }
    }

    /**
     * Uploads last census for this equipment node to the Core.  This is done differently than
     * if it were done from Field.  If a mismatch occurs, then the normal upload when
     * changing the Core waits until the user responds through the Status utility to the dialog
     * of the mismatch.  This allows for currently set parameter values to be uploaded as is
     * without having to wait for user interaction issues.
     *
     * @param node a node whose equipment is checked
     * @throws com.callazo.green.core.data.CoreNotFoundException
     */
    public static void checkAndLeaveParamMismatch(CoreNode node) throws CoreNotFoundException  {
        CoreEquipmentNode useEq = (CoreEquipmentNode) node.findMyEquipment();
        // Unattached equipment is left alone; findMyEquipment must return a CoreEquipmentNode or
        // the cast fails.
        if (useEq.isAttached()) {
            ParameterUpload.checkNodeAgainstField(useEq);
            if(useEq.getFieldStatus() == FieldStatus.PARAMETER_MISMATCH) {
                useEq.dontSetParstamp();
            }
        }
    }

}
