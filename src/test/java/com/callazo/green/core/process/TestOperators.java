package com.callazo.green.core.process;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;

/**
 * Operators for the shell and SOAP tests: a role holding the given functional privileges, and an
 * operator in the system's operator list that has that role, each cloned from its template as the
 * roles and operators pages make them.
 */
public final class TestOperators
{
    /**
     * Each privilege becomes a BOOLEAN entry in the role's privilegelist, keyed by its number and
     * set true. For example, privilege 12 gives an entry "p12" with key "12".
     */
    public static void add(String login, String displayName, String password, int... privileges) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The role is named after the login, so "ivan" gets the role "ivan_role".
            CoreNode role = session.getExpectedNode("/defs/core/roles/role").clone(session.getExpectedNode(Operator.DBPATH_ROLES), login + "_role");
            CoreNode list = role.getChild("privilegelist");
            for (int privilege : privileges)
            {
                CoreNode entry = list.createChild(NodeType.toNodeType("BOOLEAN"), "p" + privilege);
                entry.setAttribute(CoreNode.KEY, String.valueOf(privilege));
                entry.setValueString("true");
            }
            CoreNode operator = session.getExpectedNode("/defs/core/operatorlist/operator").clone(session.getExpectedNode(Operator.DBPATH_OPERATORLIST), login);
            operator.setAttribute(CoreNode.KEY, login);
            operator.setAttribute(CoreNode.DISPLAY_NAME, displayName);
            // Only the form CJIO.encrypt gives is stored; the plain password is never written to
            // the node.
            operator.getChild("password").setValueString(CJIO.encrypt(password, true));
            // The operator holds its role through a REFERENCE child whose target is the role made
            // above.
            operator.getChild("roles").createChild(NodeType.toNodeType("REFERENCE"), "role").setCoreNodeAttribute(CoreNode.TARGET, role);
            session.commit();
        }
        finally
        {
            // In finally so the session is released even when a step throws, in which case commit
            // is never reached.
            session.close();
        }
    }
}
