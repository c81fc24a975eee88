package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/*$categories: util, services*/
/**
 * Builtin command eval
 * This command evaluates expressions. If a second argument is given, it is taken to be
 * a new value for the expression. In this case, if it is followed by the word commit,
 * the session is committed.
 * If an expression without a dot fails in an interactive session, the user is asked
 * whether to retry it as an attribute (.expression).
 */
public class Eval extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    /**
     * Registration runs once when the class loads. The unrestricted manual-command privilege is
     * required.
     */
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv=PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description="Evaluate or set expressions.";
        info.usage="" +
            "eval [-n] [<expression> [<value> [commit] ]]\r\n"+
            "  <expression> = the database expression; defaults to '.value'\r\n"+
            "  <value> = the new value for the expression\r\n"+
            "            Use 'java.null' to clear the value/attribute\r\n"+
            "  -n indicates that the result should not be returned in quotes\r\n"+
            "  optionally follow the value with the word 'commit'";
    }

    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Builtin main.
     * Evaluates expressions.
     */
    public int builtinMain()
    {
        // The -n flag is checked first, so it must come before the expression.
        boolean quotes = !nextStringArgIs("-n");
        String expression=nextStringArg(".value");
        String value=nextStringArg(null);
        // "commit" is looked for only when a value was given, so "eval .x commit" sets .x to the
        // string "commit".
        boolean commit=value!=null && nextStringArgIs("commit");
        try
        {
            doEvalHelper(expression, value, commit, quotes);
            return CoreProcess.EXEC_OK;
        }
        catch (CoreExpressionException e)
        {
            // An expression that already starts with a dot was an attribute lookup, so there is no
            // other form to try.
            if (expression.startsWith("."))
            {
                stdout.println("Attribute \"" + expression + "\" not found.");
                return CoreProcess.EXEC_ERROR;
            }
                
            // The dotted retry is offered only in an interactive session and only when the
            // expression has no dot at all.
            if (isInteractive() && expression.indexOf('.')==-1)
            {
                stdout.println("Expression \"" + expression + "\" didn't work.");
                stdout.print("Do you want to try \""+"."+expression+"\" instead? ");
                if (getYesNo())
                {
                    expression="."+expression;
                    try
                    {
                        doEvalHelper(expression, value, commit, quotes);
                    }
                    catch (Exception ee)
                    {
                        stdout.println("expression "+expression+" error: "+ee.getMessage());
                        return CoreProcess.EXEC_ERROR;
                    }
                }
                // Declining the retry, or a successful retry, both end with EXEC_OK.
                return CoreProcess.EXEC_OK;
            }
            else
                stdout.println("expression "+expression+" error: "+e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
        catch (CJException e)
        {
            stdout.println("expression "+expression+" error: "+e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
        catch (CoreNodeLockedException e)
        {
            stdout.println("expression "+expression+" error: "+e.getMessage());
            return CoreProcess.EXEC_ERROR;
        }
    }
    
    
    /**
     * Resolves the expression against the current node. With no value it prints the result;
     * otherwise it assigns the value and either commits or leaves the change pending in the
     * session.
     */
    private void doEvalHelper(String expression, String value, boolean commit, boolean quotes) throws CJException
    {
        CoreNode.ExpInfo info = getCurrentNode().evalToExpInfo(expression);
        // 
        // info.node is the target of the evaluation
        // info.attribute is the attribute we are looking for at that node
        // 
        if (!info.node.hasViewPriv())
        {
            // Note: we are not checking priv of my parent above.
            stderr.println("Access denied, no privilege to view");
            // A missing view privilege only prints a message, so the caller still returns EXEC_OK.
            return;
        }
            
        
        if (value!=null)
        {
	        // The literal "java.null" is turned into null after the value != null check, so a
	        // clear still takes the assignment path.
	        if (value.equals("java.null"))
	            value=null;
            if (info.node.hasEditPriv(info.attribute))
            {
	            info.set(value);	            
            }
            else
            {
            	stderr.println("Access denied, no privilege to edit. Required privilege: "+
                		        PrivilegeSet.getPrivilegeDisplayName(info.node.getPrivilegeRequired(
                               		                                CoreNode.PRIV_EDIT)));
            	if (! CoreProduct.isDeveloper(getUser()))
            		return;
            	stdout.println("BYPASSING due to developer license. ");
	            info.set(value);
            }
            // Without commit, the assignment stays uncommitted in the current node's session.
            if (commit)
                getCurrentNode().getSession().commit();
            else if (isInteractive())
                stdout.println("changes pending.");
        }
        else
        {
            // The result is printed only when no value was given.
            String result=CoreNode.eval(info, false, false);
            if (quotes)
                stdout.println("\""+result+"\"");
            else
                stdout.println(result);
        }
    }
}
