package com.callazo.green.core.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An operator's own settings: the values of the children of its "preferences" node, by reference
 * name, as read when the preferences are loaded.
 */
public class OperatorPreferences
{
    private final Map<String, String> values = new HashMap<String, String>();

    private OperatorPreferences()
    {
    }

    public static OperatorPreferences getOperatorPreferences(CoreNode operatorNode) throws CoreNotFoundException
    {
        OperatorPreferences prefs = new OperatorPreferences();
        // The CoreNotFoundException from getChild reaches the caller, so an operator without a
        // preferences node gets no preferences object.
        CoreNode preferencesNode = operatorNode.getChild("preferences");
        for (Iterator it = preferencesNode.getChildren().iterator(); it.hasNext();)
        {
            CoreNode child = (CoreNode) it.next();
            // This is a snapshot taken now; later changes to the stored nodes are not seen. A
            // repeated reference name keeps the last value read.
            prefs.values.put(child.getReferenceName(), child.getValueString());
        }
        return prefs;
    }

    /** The value of a preference, or null when it is not set. */
    public String getStringValue(String name)
    {
        return values.get(name);
    }

    /** Sets a preference for this operator's logged in sessions (the stored node is not changed). */
    public void setStringValue(String name, String value)
    {
        // Only this in-memory map is changed.
        values.put(name, value);
    }

    /** The value of a numeric preference, or -1 when it is not set or not a number. */
    public int getIntValue(String name)
    {
        String value = values.get(name);
        if (value == null)
            return -1;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            // A stored -1 cannot be told apart from a missing or non-numeric value.
            return -1;
        }
    }
}
