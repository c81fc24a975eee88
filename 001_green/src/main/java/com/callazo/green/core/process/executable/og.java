/*
 * Developer tool for the operator groups stored under /trees/config/operator_groups. It can list
 * groups, create and delete them, and add or remove operator and role references inside one group.
 * The group being edited is held in an OGVars object kept as a local object variable of the
 * running CoreProcess. Because of that, a group chosen with addgroup or here stays selected for
 * later og commands run by the same process. Each change is committed through the session straight
 * away. Every error is reported on stderr, and the command still returns EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

/**
 * Operator group test tool
 */
public class og extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(og.class);

    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

        info.description = "Operator group testing tool.";
        info.usage = "og addgroup <dis name> ....................... adds a group called <name>\r\n" +
                     "og addoper <login name> .................. adds an operator called <name>\r\n" +
                     "og addrole <dis name> ......................... adds a role called <name>\r\n" +
                     "og deloper <login name> ..................... deletes operator from group\r\n" +
                     "og delrole <ref name> ........................... deletes role from group\r\n" +
                     "og delgroup <ref name> ......................... deletes the entire group\r\n" +
                     "og show .................................... displays all operator groups\r\n";
    }

    /**
     * Set from getOGVars at the start of each builtinMain; validateCurrentGroup and the add/delete
     * branches read the selected group through it.
     */
    private OGVars vars;

    /**
     * This class contains variables set by the builtin
     */
    public static class OGVars
    {
        private CoreNode currentGroup;
        public OGVars(){}
        public void setCurrentGroup(CoreNode node){currentGroup = node;}
        public CoreNode getCurrentGroup(){return currentGroup;}
    }

    /**
     * Method getOGVars  returns the OGVars object belonging to this core process.
     * @return OGVars
     */
    public static OGVars getOGVars()
    {
        // We need a place to store user variables.  We attach them to the current process.
        CoreProcess process = (CoreProcess)Thread.currentThread();
        OGVars vars = (OGVars) process.getObjectVar("og.vars", null);
        if (vars == null)
        {
            vars = new OGVars();
            process.setLocalObjectVar("og.vars", vars);
        }
        return vars;
    }

    public
    static
    final
    CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain()
    {
        vars = getOGVars();
        // Every subcommand works relative to this container node; this lookup runs before the try,
        // so it is not covered by the catch below.
        CoreNode ogroup = currentNode.getSession().getExpectedNode("/trees/config/operator_groups");
        try
        {
            // The subcommand is lowercased, so "SHOW" and "show" behave the same; with no argument
            // the command lists the groups.
            String runclass = nextStringArg("show").toLowerCase();

            if (runclass.equals("show"))
            {
                // For each group, the display and reference names are printed, then its "members"
                // and "roles" children; a heading is printed only when that list has entries.
                List children = ogroup.getChildren();
                Iterator iter = children.iterator();
                CoreNode group;
                while(iter.hasNext())
                {
                    group = (CoreNode)iter.next();
                    stdout.println("Group Name=" + group.getDisplayName() + "\tref=" + group.getReferenceName());
                    List operators = group.getChild("members").getChildren();
                    if (operators.size()>0)
                        stdout.println("\tOperator List:");
                    Iterator operIter = operators.iterator();
                    CoreNode oper;
                    while (operIter.hasNext())
                    {
                        oper = (CoreNode)operIter.next();
                        stdout.println("\t\tref=" + oper.getReferenceName() + "\tD=" + oper.getDisplayName());
                    }
                    List rolelist = group.getChild("roles").getChildren();
                    if (rolelist.size()>0)
                        stdout.println("\tRole List:");
                    Iterator roleIter = rolelist.iterator();
                    CoreNode role;
                    while (roleIter.hasNext())
                    {
                        role = (CoreNode)roleIter.next();
                        stdout.println("\t\tref=" + role.getReferenceName() + "\tD=" + role.getDisplayName());
                    }
                }
            }
            else if (runclass.equals("addgroup"))
            {
                String name = nextStringArg("default");
                // The new child and its display name both use the typed name; after the commit the
                // new group becomes the selected group, so addoper can follow straight away.
                CoreNode newgroup = ogroup.createNewChild(name);
                newgroup.setDisplayName(name);
                ogroup.getSession().commit();

                vars.setCurrentGroup(newgroup);
            }
            else if (runclass.equals("addoper"))
            {
                validateCurrentGroup();

                String operator = nextStringArg("anonymous");
                try
                {
                    // The operator is matched on its KEY attribute under the operator list, not on
                    // its node name; a missing operator is caught below and reported as undefined.
                    CoreNode operatorNode = currentNode.evalToNode("/trees/config/operators/operatorlist");
                        operatorNode = operatorNode.getChildByAttribute(CoreNode.KEY, operator);

                    CoreNode operatorList = vars.getCurrentGroup().getChild("members");
                    // A reference node pointing at the operator is placed under the group's
                    // members and named with the operator's reference name; the display name is
                    // copied so show can print it.
                    CoreNode refNode = CoreReferenceNode.createReferenceNode(operatorList, operatorNode, operatorNode.getReferenceName());
                    refNode.setDisplayName(operatorNode.getDisplayName());
                    ogroup.getSession().commit();
                }
                catch (CoreExpressionException e)
                {
                    stderr.println("Must enter an already defined operator.");
                }
            }
            else if (runclass.equals("addrole"))
            {
                validateCurrentGroup();

                String role = nextStringArg("default");
                try
                {
                    // The role argument becomes a path, e.g. "og addrole admin" evaluates
                    // /trees/config/roles/admin; if the path does not evaluate, the user is told
                    // to enter a defined role.
                    String test = "/trees/config/roles/" + role;
                    CoreNode roleNode = currentNode.evalToNode(test);
                    CoreNode rolelist = vars.getCurrentGroup().getChild("roles");
                    CoreReferenceNode.createReferenceNode(rolelist, roleNode, roleNode.getReferenceName());
                    ogroup.getSession().commit();
                }
                catch (CoreExpressionException e)
                {
                    stderr.println("Must enter an already defined role.");
                }
            }
            else if (runclass.equals("here"))
            {
                // Makes the node the shell is positioned on the selected group without checking
                // its type, so it is up to the user to run it on a group node.
                vars.setCurrentGroup(currentNode);
            }
            else if (runclass.equals("deloper"))
            {
                // The argument is read before the group check, so with no group selected the
                // command fails with the validateCurrentGroup message whatever was typed.
                String oper = nextStringArg("");
                validateCurrentGroup();
                List operList = vars.getCurrentGroup().getChild("members").getChildren();
                Iterator iter = operList.iterator();
                CoreNode memberNode;
                while (iter.hasNext())
                {
                    memberNode = (CoreNode)iter.next();
                    // Each member's TARGET attribute is evaluated to the operator node, and that
                    // node's KEY is compared with the argument; only the first match is deleted
                    // and committed, and the loop stops because the list it iterates has just
                    // changed.
                    CoreNode operatorNode = currentNode.evalToNode(memberNode.getAttribute(CoreNode.TARGET, ""));
                    String opref = operatorNode.getAttribute(CoreNode.KEY, "");
                    if (opref.equals(oper))
                    {
                        memberNode.delete();
                        ogroup.getSession().commit();
                        break;
                    }
                }
            }
            else if (runclass.equals("delrole"))
            {
                String role = nextStringArg("");
                validateCurrentGroup();
                // Roles are matched by the full target path, the same path addrole builds, e.g.
                // "admin" matches TARGET /trees/config/roles/admin; when nothing matches, nothing
                // is deleted and nothing is printed.
                String test = "/trees/config/roles/" + role;
                CoreNode roleList = vars.getCurrentGroup().getChild("roles");
                if (roleList.hasChildByAttribute(CoreNode.TARGET, test))
                {
                    CoreNode roleNode = roleList.getChildByAttribute(CoreNode.TARGET, test);
                    roleNode.delete();
                    ogroup.getSession().commit();
                }
            }
            else if (runclass.equals("delgroup"))
            {
                String group = nextStringArg("");
                // The group is looked up by the given child name under operator_groups, and the
                // selected group in OGVars is left as it was.
                CoreNode groupNode = ogroup.getChild(group);
                groupNode.delete();
                ogroup.getSession().commit();
            }
            else
            {
                stderr.println("Unknown command " + runclass);
            }
        }
        catch (Exception e)
        {
            // validateCurrentGroup failures also end up here, so they appear as "Invoke failed:"
            // followed by the CJException text.
            if (trace.general) trace.error("Invoke failed.", e);
            stderr.println("Invoke failed: " + e);
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * Throws CJException when no group has been selected; callers run it before reading
     * getCurrentGroup so they never act on a null node.
     */
    private void validateCurrentGroup() throws CJException
    {
        if (vars.getCurrentGroup()==null)
            throw new CJException("Must have current group defined.  Use addgroup or here on group node to set current group. ");
    }
}
