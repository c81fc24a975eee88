/*
 * Provides shared helpers for SOAP endpoints that read, write and browse nodes of the core data
 * tree by expression. Most helpers authenticate through getOperatorObject, then open a
 * SoapUserSession and a CoreDataSession, do their work, and close both in finally, turning
 * CJException into RemoteException. Reads go through evalExpressionHelper, which checks view
 * privilege before returning a raw or display value. setValueHelper runs a chain of checks on each
 * expression, audits when the operator is not exempt, and commits once after the whole batch.
 * Child listing takes filter and builder callbacks, so one traversal can produce either reference
 * names or GQLNode summaries.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.main.Core;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.MessageContext;

public class BaseEval
        extends Base {
    /**
     * Messages are built only when trace.detail or trace.on is set, which keeps string
     * concatenation off the normal path.
     */
    private static final CJTrace trace = new CJTrace(BaseEval.class);

    /**
     * Marks per-expression failures in getValuesHelper's result array, so a client can tell them
     * apart from values.
     */
    private static final String EVAL_ERROR_PREFIX = "[ERROR]: ";
    /**
     * Default entry for each set request; it is overwritten with the error message when that
     * request fails.
     */
    private static final String EVAL_SUCCESS_STRING = "[OK]";

    /**
     * Static so that Alarm can call it too; it falls back to "unknown SOAP client" when there is
     * no current context or no "remoteaddr" property.
     */
    public static String getSoapSourceAddress() {
        MessageContext mc = MessageContext.getCurrentContext();
        Object property = mc != null ? mc.getProperty("remoteaddr") : null;
        return property != null ? "SOAP client at " + property.toString() : "unknown SOAP client";
    }

    protected String getValueHelper(String user, String passwd, String expression, boolean rawValue)
            throws RemoteException {
        CoreDataSession cds = null;
        SoapUserSession us = null;
        try {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            // Read sessions are opened with OPEN_USEFIELD; setValueHelper builds its own flag set
            // instead.
            cds = CoreDataSession.open(us, CoreDataSession.OPEN_USEFIELD);
            return evalExpressionHelper(cds, expression, rawValue);
        } catch (CJException ex) {
            throw new RemoteException(ex.getMessage());
        } finally {
            if (us != null)
                us.close();
            if (cds != null)
                cds.close();
        }
    }

    protected String[] getValuesHelper(String user, String passwd, String[] expressions, boolean rawValue)
            throws RemoteException {
        CoreDataSession cds = null;
        SoapUserSession us = null;
        try {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            cds = CoreDataSession.open(us, CoreDataSession.OPEN_USEFIELD);
            // Results match the expressions by index. An empty expression gets an error entry
            // without being evaluated, and a CJException from one expression sets only its own
            // entry, so later expressions still run. For example, {"a", ""} where "a" fails yields
            // ["[ERROR]: <message>", "[ERROR]: Expression is empty"].
            String[] rval = new String[expressions.length];
            for (int i = 0; i < expressions.length; i++) {
                String expression = expressions[i];
                try {
                    if(expression.equals("")) {
                        rval[i] = EVAL_ERROR_PREFIX+"Expression is empty";
                    }
                    else {
                        String s = evalExpressionHelper(cds, expression, rawValue);
                        rval[i] = s;
                    }
                } catch (CJException e) {
                    rval[i] = EVAL_ERROR_PREFIX + e.getMessage();
                }
            }
            return rval;
        } catch (CJException ex) {
            throw new RemoteException(ex.getMessage());
        } finally {
            if (us != null)
                us.close();
            if (cds != null)
                cds.close();
        }
    }

    /**
     * A missing privilege is thrown here directly as a RemoteException, while a CJException from
     * getOperator propagates and is wrapped by the caller's catch.
     */
    private Operator getOperatorObject(String user, String passwd) throws CJException, RemoteException {
        Operator operator = Operator.getOperator(user, passwd, false, getSoapSourceAddress());
        if (!operator.hasFunctionalPrivilege(PrivilegeSet.FUNC_REMOTE_DATA_ACCESS)) {
            throw new RemoteException("Operator is not allowed remote access");
        }
        return operator;
    }

    /**
     * The expression is resolved once so the view check applies to its node. A raw value is taken
     * from that ExpInfo, while a display value is evaluated again from the root by expression
     * string. Note that the denial message quotes the expression, not the node.
     */
    private String evalExpressionHelper(CoreDataSession cds, String expression, boolean rawValue)
            throws CJException {
        CoreNode root = cds.getRoot();
        CoreNode.ExpInfo expInfo = root.evalToExpInfo(expression);
        if (!expInfo.node.hasViewPriv()) {
            throw new CJException("Access denied to \"" + expression + "\"");
        }
        if (rawValue) {
            if (trace.detail) {
                trace.info("Evaluating raw value of expression :" + expression);
            }
            return CoreNode.eval(expInfo, true, false);
        } else {
            if (trace.detail) {
                trace.info("Evaluating display value of expression :" + expression);
            }
            return cds.getRoot().evalToDisplayValueString(expression, true);
        }
    }

    protected String getPropertyHelper(String user, String passwd, String propertyName)
            throws RemoteException {
        try {
            // Authenticate the user so we are assured it is a valid user account
            getOperatorObject(user, passwd);
            if (propertyName == null || propertyName.length() == 0) {
                throw new RemoteException("Valid property name must be specified");
            }
            // Only these two names are supported, compared case-sensitively; anything else is
            // rejected with a RemoteException.
            if (propertyName.equals("system.directory.path")) {
                return Core.getSystemDirectory().getAbsolutePath();
            } else if (propertyName.equals("system.directory.name")) {
                return Core.getSystemDirectory().getName();
            } else {
                throw new RemoteException("The specified property name (" + propertyName + ") is not supported");
            }
        } catch (CJException ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Applies newValues[i] to expressions[i] for each index, so newValues must be at least as long
     * as expressions. Each entry ends as "[OK]" or as its error message, unless abortOnError turns
     * the first failure into a thrown exception.
     */
    protected String[] setValueHelper(String user, String passwd,
                                    String[] expressions, String[] newValues, String changeReason, boolean displayValue, boolean abortOnError) throws RemoteException {
        CoreDataSession cds = null;
        SoapUserSession us = null;
        try {
    	// Normalised to "" so that the length check on change reasons and the audit transaction
    	// never see null.
    	if(changeReason == null)
    		changeReason = "";
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            boolean dontAuditSoapChanges = operator.hasFunctionalPrivilege(PrivilegeSet.FUNC_DO_NOT_AUDIT_SOAP_CHANGES);
            // The base flags are always used; OPEN_NOAUDIT is added only for operators holding the
            // do-not-audit-SOAP privilege.
            int sessionFlags = 9;
            if (dontAuditSoapChanges) {
                sessionFlags |= CoreDataSession.OPEN_NOAUDIT;
            }
            cds = CoreDataSession.open(us, sessionFlags);
            // The audit transaction is started and attached only when changes are audited, so it
            // covers every change made through this session.
            if (!dontAuditSoapChanges) {
                AuditLog log = AuditLog.beginTransaction(operator, null, "SOAP set value", changeReason);
                cds.setAuditLog(log);
            }

            String[] rval = new String[expressions.length];
            for (int i = 0; i < expressions.length; i++) {
                String expression = expressions[i];
                String newValue = newValues[i];
                rval[i] = EVAL_SUCCESS_STRING;
                try {
                    CoreNode.ExpInfo expInfo = cds.getRoot().evalToExpInfo(expression);
                    // A bare node expression, with neither attribute nor method, is treated as
                    // setting the node's VALUE.
                    if (expInfo.attribute == null && expInfo.method == null) {
                        expInfo.attribute = CoreNode.VALUE;
                    }
                    CoreNode node = expInfo.node;
                    // The checks run in a fixed order: no method, not read-only, view privilege,
                    // edit privilege on the attribute, editable through SOAP, and then a change
                    // reason if required. The first failing check sets the message for that entry.
                    if (expInfo.method != null) {
                        throw new RemoteException("Invalid attribute \"" + expInfo.method + "\" in expression \"" +
                                expression + "\"");
                    }
                    if (node.getIsReadOnly()) {
                        throw new RemoteException("Value for \"Read-Only\" expression \"" + expression + "\" cannot be modified");
                    }
                    if (!node.hasViewPriv()) {
                        throw new RemoteException("Operator \"" + user + "\" does not have access to \"" + expression + "\"");
                    }
                    if (!node.hasEditPriv(expInfo.attribute)) {
                        throw new RemoteException("Operator \"" + user + "\" does not have privilege to modify \"" +
                                expression + "\"");
                    }
                    if (!isAllowedToEdit(expInfo)) {
                        throw new RemoteException("Cannot set value for \"" + expression +
                                "\" because the value is not changeable via SOAP");
                    }
					// A change reason is demanded only when auditing is on and the node asks for
					// one; exempt operators never need one.
					if (!dontAuditSoapChanges && node.getRequiresChangeReason() && changeReason.length() == 0) {
                        throw new RemoteException("Must provide change reason for expression \"" + expression + "\"");
					}
                    if (trace.detail) {
                        trace.info("Set value \"" + expression + "\" to value \"" + newValue + "\"");
                    }

                    // "<clear>", in any letter case, means set the value to null.
                    if (newValue != null && newValue.equalsIgnoreCase("<clear>")) {
                        newValue = null;
                    }
                    // VALUE writes take the display-string path or the raw path. On the raw path,
                    // nodes of type 409 are checked by validateValue first. Any other attribute is
                    // written through expInfo.set.
                    if (expInfo.attribute == CoreNode.VALUE) {
                        if (displayValue) {
                            node.setDisplayValueString(newValue);
                        } else {
                            if (node.getNodeType() == 409) {
                                validateValue(node, newValue);
                            }
                            node.setValueStringAfterValidation(newValue);
                        }
                    } else {
                        expInfo.set(newValue);
                    }
                } catch (RemoteException e) {
                    if (trace.on) {
                        trace.info("RemoteException when setting value. User:" + user + ",Expression:" + expression +
                                ", New value:" + newValue, e);
                    }
                    // With abortOnError the first failure leaves the loop and the method before
                    // cds.commit() is reached.
                    if (abortOnError)
                        throw e;
                    rval[i] = e.getMessage();
                } catch (CJException e) {
                    if (trace.on) {
                        trace.info("CJException when setting value. User:" + user + ",Expression:" + expression +
                                ", New value:" + newValue, e);
                    }
                    if (abortOnError) {
                        throw new RemoteException(e.getMessage());
                    }
                    rval[i] = e.getMessage();
                }
            }
            // A single commit follows the whole batch, so when abortOnError is false the
            // successful entries are committed even if others failed.
            cds.commit();
            return rval;
        } catch (CJException ex) {
            if (trace.on) {
                trace.info("Exception when setting value. User:" + user, ex);
            }
            throw new RemoteException(ex.getMessage());
        } finally {
            if (us != null)
                us.close();
            if (cds != null)
                cds.close();
        }
    }

    /**
     * Decides whether the attribute in expInfo may be written through SOAP. Extended attribute
     * instances are judged by their base attribute. Display name is allowed when the node has a
     * display name key or its own display name value. VALUE is allowed when the base data type is
     * non-zero, and every other attribute is refused.
     */
    private boolean isAllowedToEdit(CoreNode.ExpInfo expInfo) {
        CoreNode node = expInfo.node;

        // we allow setting values only for nodes in tree 1 or tree 2
        if (!node.isInTree(TreeType.GEO) && !node.isInTree(TreeType.NET)) {
            return false;
        }


        NodeAttribute testAttr = expInfo.attribute;
        if (testAttr.isExtendedInstance()) {
            testAttr = testAttr.getBaseAttribute();
        }
        // we allow setting <display name> if it has a display name key or its own display name attribute.
        if (testAttr == CoreNode.DISPLAY_NAME &&
                (node.hasAttribute(CoreNode.DISPLAY_NAME_KEY) ||
                        node.getAttribute(testAttr) != null))
            return true;

        // we allow setting <value> for any base data type other than 0
        return testAttr == CoreNode.VALUE &&
                (node.getBaseDataType() != 0);
    }

    /**
     * Throws CJDataValueException unless newValue is acceptable for the node. With a definition
     * node, null is accepted when ALLOWNULL is set, and otherwise the value must equal the KEY of
     * one of the definition's children. For example, "x" against keys a and b fails with "...Valid
     * choices are [a,b]".
     */
    private void validateValue(CoreNode node, String newValue) throws CJDataValueException {
        if (node.hasAttribute(CoreNode.DEFINITION)) {
            if (newValue == null && node.getBooleanAttribute(CoreNode.ALLOWNULL)) {
                return;
            }
            try {
                CoreNode defnNode = node.getCoreNodeAttribute(CoreNode.DEFINITION);
				if (! defnNode.hasChildByAttribute(CoreNode.KEY, newValue)) {
                    StringBuffer buff = new StringBuffer();
                    buff.append("\"" + newValue + "\" is not a valid choice for \"" + node.toString() + "\". Valid choices are [");
                    for (Iterator it = defnNode.getChildren().iterator(); it.hasNext();) {
                        CoreNode n = (CoreNode) it.next();
                        buff.append(n.getAttribute(CoreNode.KEY));
                        if (it.hasNext())
                            buff.append(",");
                    }
                    buff.append("]");
                    throw new CJDataValueException(buff.toString());
                }
				return;
            } catch (CoreNotFoundException e) {
            }
        }
        try {
            // Without a usable definition the value must parse as an int: "12" passes, while "1.5"
            // fails. Null also fails, because Integer.parseInt throws NumberFormatException on
            // null, giving the message "\"null\" is not a number".
            Integer.parseInt(newValue);
        } catch (NumberFormatException ex) {
            throw new CJDataValueException("\"" + newValue + "\" is not a number");
        }

    }

    /**
     * Expressions containing "." are rejected before evaluation, so only plain node paths are
     * resolved. Children are visited in getSortedChildren order, and each one reaches the builder
     * only if the operator can view it and the filter accepts it.
     */
    protected void getChildrenHelper(String user, String passwd, String expression, GQLNodeFilter filter, GetChildrenResultBuilder resultBuilder)
            throws RemoteException {
        CoreDataSession cds = null;
        SoapUserSession us = null;
        try {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            cds = CoreDataSession.open(us);
            CoreNode parent;
            if (expression.indexOf(".") == -1) {
                parent = cds.getRoot().evalToNode(expression);
            } else {
                throw new RemoteException("The given expression does not evaluate to a node");
            }
            if (trace.on) {
                trace.info("Getting children of node: " + parent.toString());
            }
            List childrenList = parent.getSortedChildren();
            for (Iterator it = childrenList.iterator(); it.hasNext();) {
                CoreNode child = (CoreNode) it.next();
                if (child.hasViewPriv() && filter.allowNode(child)) {
                    resultBuilder.handleChild(child);
                }
            }
        } catch (CJException ex) {
            throw new RemoteException(ex.getMessage());
        } finally {
            if (us != null)
                us.close();
            if (cds != null)
                cds.close();
        }
    }

    /**
     * Collects the reference names of every viewable child, using a filter that accepts all nodes.
     */
    protected String[] getChildrenHelper(String user, String passwd, String expression)
            throws RemoteException {
        final List childrenRefNames = new ArrayList();
        GQLNodeFilter nullFilter = new GQLNodeFilter() {
            public boolean allowNode(CoreNode node) {
                return true;
            }
        };
        getChildrenHelper(user, passwd, expression, nullFilter, new GetChildrenResultBuilder() {
            public void handleChild(CoreNode child) {
                childrenRefNames.add(child.getReferenceName());
            }
        });
        String[] children = new String[childrenRefNames.size()];
        // The list is copied into a String array sized to its contents.
        children = (String []) childrenRefNames.toArray(children);
        return children;
    }

    protected GQLNode[] getChildrenHelper(String user, String passwd, String expression, String filter)
            throws RemoteException {
        final List childNodes = new ArrayList();
        GetChildrenResultBuilder resultsBuilder = new GetChildrenResultBuilder() {
            public void handleChild(CoreNode child) {
                GQLNode node = new GQLNode();
                node.displayName = child.getDisplayName();
                node.referenceName = child.getReferenceName();
                // Node types 207 and 302 are both reported as "EQUIPMENT"; any other type takes
                // its NodeType name.
                switch (child.getNodeType()) {
                    case 207:
                    case 302:
                        node.type = "EQUIPMENT";
                        break;
                    default:
                        node.type = NodeType.toString(child.getNodeType());
                }
                childNodes.add(node);
            }
        };
        // Only "WEB_GEO" is accepted, in any letter case, and it keeps children in category 16;
        // any other filter is rejected before a session is opened.
        if (filter.equalsIgnoreCase("WEB_GEO")) {
            GQLNodeFilter myFilter = new GQLNodeFilter() {
                public boolean allowNode(CoreNode node) {
                    return node.isInCategory(16);
                }
            };
            getChildrenHelper(user, passwd, expression, myFilter, resultsBuilder);
            GQLNode[] results = new GQLNode[childNodes.size()];
            results = (GQLNode[])childNodes.toArray(results);
            return results;
        } else {
            throw new RemoteException("The specified filter \"" + filter + "\" is not supported");
        }
    }

    /**
     * Finds the first child of type 230 under the given node whose reference name matches
     * trendLogRefName, ignoring case. It returns null when none matches. The node must contain no
     * "." and must be in category 2105344.
     */
    protected GQLNode getNamedTrendLogHelper(String user, String passwd, String eqRefPath, String trendLogRefName)
            throws RemoteException {
        CoreDataSession cds = null;
        SoapUserSession us = null;
        try {
            Operator operator = getOperatorObject(user, passwd);
            us = new SoapUserSession(operator);
            cds = CoreDataSession.open(us);

            // get the equipment node
            CoreNode treeRoot;
            if (eqRefPath.indexOf(".") == -1) {
                treeRoot = cds.getRoot().evalToNode(eqRefPath);
            } else {
                throw new RemoteException("The given expression does not evaluate to a node");
            }

            if (!treeRoot.isInCategory(2105344)) {
                throw new RemoteException("The specified GQL expression \"" + eqRefPath + "\" is not an equipment");
            }

            List allTrendLogs = treeRoot.getChildrenByType((short) 230);
            Iterator it = allTrendLogs.iterator();
            GQLNode gqlNode = null;
            while (it.hasNext()) {
                CoreNode trendLog = (CoreNode) it.next();
                if (!trendLog.getReferenceName().equalsIgnoreCase(trendLogRefName)) {
                    continue;
                }
                gqlNode = new GQLNode();
                gqlNode.type = "TREND_LOG";
                try {
                    CoreNode equipment = trendLog.findMyEquipment();
                    // The reference name is the trend log's path relative to its equipment, and
                    // the display name is built from the same ancestry by getDisplayPath.
                    gqlNode.referenceName = trendLog.getRelativePath(equipment);
                    gqlNode.displayName = getDisplayPath(trendLog, equipment);
                } catch (CoreNotFoundException e) {
                    // A missing equipment aborts the whole lookup, with the cause kept.
                    throw new RemoteException(e.getMessage(), e);
                }
                break;
            }
            if (trace.detail) {
                if (gqlNode == null) {
                    trace.info("Trend log with reference name " + trendLogRefName + " does not exist in the equipment " + eqRefPath);
                } else {
                    trace.info("Returning GQLNode for : " + gqlNode.referenceName);
                }
            }
            return gqlNode;
        } catch (CJException ex) {
            throw new RemoteException(ex.getMessage());
        } finally {
            if (us != null)
                us.close();
            if (cds != null)
                cds.close();
        }

    }

    /**
     * Drops the first element of the ancestry list and joins the display names of the rest with "
     * / "; for example, ancestry [A, B, C] gives "B / C".
     */
    private String getDisplayPath(CoreNode node, CoreNode ancestor) {
        List ancestors = node.getAncestryToNode(ancestor);
        ancestors.remove(0);
        StringBuffer buff = new StringBuffer();
        for (Iterator it = ancestors.iterator(); it.hasNext();) {
            CoreNode coreNode = (CoreNode) it.next();
            buff.append(coreNode.getDisplayName());
            if (it.hasNext()) {
                buff.append(" / ");
            }
        }
        return buff.toString();
    }

    /**
     * Selects which viewable children getChildrenHelper passes to its result builder.
     */
    public interface GQLNodeFilter {
        boolean allowNode(CoreNode node);
    }

    /**
     * Receives each child that getChildrenHelper accepts, in sorted order, and accumulates
     * whatever result the caller needs.
     */
    public interface GetChildrenResultBuilder {
        void handleChild(CoreNode child);
    }

}
