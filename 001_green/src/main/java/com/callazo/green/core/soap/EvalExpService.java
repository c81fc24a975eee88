/*
 * Provides the same reads, writes, child listing and trend log lookup as Eval, but each operation
 * takes the user and password as explicit leading parameters. Every method passes them straight to
 * a BaseEval helper with the same flag values Eval uses. This service adds getProperty. It has no
 * multi-value get or set operations.
 */
package com.callazo.green.core.soap;

import java.rmi.RemoteException;

public class EvalExpService extends BaseEval
{

    public EvalExpService()
    {
    }

    public String getValue(String user, String passwd, String expression)
            throws RemoteException
    {
        return getValueHelper(user, passwd, expression, true);
    }

    public String getDisplayValue(String user, String passwd, String expression)
            throws RemoteException
    {
        return getValueHelper(user, passwd, expression, false);
    }

    public String getProperty(String user, String passwd, String propertyName)
            throws RemoteException
    {
        return getPropertyHelper(user, passwd, propertyName);
    }

    /**
     * The single expression and value are wrapped in arrays, with flags false and true, and the
     * helper's result is discarded.
     */
    public void setValue(String user, String passwd, String expression, String newValue, String changeReason)
            throws RemoteException
    {
        String[] expressions = {expression};
        String[] newValues = {newValue};
        setValueHelper(user, passwd, expressions, newValues, changeReason, false, true);
    }

    /**
     * This differs from setValue only in passing true as the sixth argument.
     */
    public void setDisplayValue(String user, String passwd, String expression, String newDisplayValue, String changeReason)
            throws RemoteException
    {
        String[] expressions = {expression};
        String[] newDisplayValues = {newDisplayValue};
        setValueHelper(user, passwd, expressions, newDisplayValues, changeReason, true, true);
    }

    public String[] getChildren(String user, String passwd, String expression)
            throws RemoteException
    {
        return getChildrenHelper(user, passwd, expression);
    }

    public GQLNode[] getChildren(String user, String passwd, String expression, String filter)
            throws RemoteException
    {
        return getChildrenHelper(user, passwd, expression, filter);
    }

    public GQLNode getNamedTrendLog(String user, String passwd, String eqRefPath, String trendLogRefName)
            throws RemoteException
    {
        return getNamedTrendLogHelper(user, passwd, eqRefPath, trendLogRefName);
    }


}
