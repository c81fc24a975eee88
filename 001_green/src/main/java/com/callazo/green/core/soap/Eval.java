/*
 * Exposes value reads, value writes, child listing and named trend log lookup as SOAP operations.
 * Each operation takes its credentials from the inherited getUsername and getPassword rather than
 * from parameters, then delegates to a BaseEval helper. Paired methods differ only in a boolean
 * flag. The get and display-get calls pass true or false as the last argument. The set calls pass
 * false or true as the sixth argument, and the seventh argument is true for single-value calls and
 * false for array calls.
 */
package com.callazo.green.core.soap;

import java.rmi.RemoteException;

public class Eval extends BaseEval
{

    public String getValue(String expression)
            throws RemoteException
    {
        return getValueHelper(getUsername(), getPassword(), expression, true);
    }

    public String[] getValues(String[] expressions)
            throws RemoteException
    {
        return getValuesHelper(getUsername(), getPassword(), expressions, true);
    }

    public String getDisplayValue(String expression)
            throws RemoteException
    {
        return getValueHelper(getUsername(), getPassword(), expression, false);
    }

    public String[] getDisplayValues(String[] expressions)
            throws RemoteException
    {
        return getValuesHelper(getUsername(), getPassword(), expressions, false);
    }

    /**
     * The single value is wrapped in one-element arrays for the shared helper, and the helper's
     * result is discarded.
     */
    public void setValue(String expression, String newValue, String changeReason)
            throws RemoteException
    {
        String[] expressions = {expression};
        String[] newValues = {newValue};
        setValueHelper(getUsername(), getPassword(), expressions, newValues,
                changeReason, false, true);
    }

    /**
     * The two arrays are passed to the helper unchanged, so any check that their lengths match
     * happens there.
     */
    public String[] setValues(String[] expressions,String[] newValues,String changeReason)
            throws RemoteException
    {
        return setValueHelper(getUsername(), getPassword(), expressions, newValues, changeReason,
                false, false);
    }

    public void setDisplayValue(String expression, String newDisplayValue, String changeReason)
            throws RemoteException
    {
        String[] expressions = {expression};
        String[] newDisplayValues = {newDisplayValue};
        setValueHelper(getUsername(), getPassword(), expressions, newDisplayValues,
                changeReason, true, true);
    }

    public String[] setDisplayValues(String[] expressions, String[] newValues, String changeReason)
            throws RemoteException
    {
        return setValueHelper(getUsername(), getPassword(), expressions, newValues,
                changeReason, true, false);
    }

    public String[] getChildren(String expression)
            throws RemoteException
    {
        return getChildrenHelper(getUsername(), getPassword(), expression);
    }

    /**
     * This overload returns GQLNode objects instead of strings and applies the given filter.
     */
    public GQLNode[] getChildren(String expression, String filter)
            throws RemoteException
    {
        return getChildrenHelper(getUsername(), getPassword(), expression, filter);
    }

    public GQLNode getNamedTrendLog(String eqRefPath, String trendLogRefName)
            throws RemoteException
    {
        return getNamedTrendLogHelper(getUsername(), getPassword(), eqRefPath, trendLogRefName);
    }


}
