package com.callazo.green.report.layout.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

public class ErHelper {

    public static String getCoreNodeValue(final CoreNode parentNode, final String childRefName)
    {
        try {
            // Returns null when the child is missing, so callers must handle a null result.
            return parentNode.getChild(childRefName).getValueString();
        } catch (CoreNotFoundException cnfe) {
            return null;
        }
    }

    public static boolean getCoreNodeBooleanValue(final CoreNode node, final String refName) {
        try {
            // Only a missing child or a data value error yields false. A child that is not a
            // boolean node throws ClassCastException to the caller.
            CoreBooleanNode ctrlNode = (CoreBooleanNode) node.getChild(refName);
            return ctrlNode.getValue();
        } catch (CoreNotFoundException cnfe) {
            return false;
        }catch (CJDataValueException e) {
            return false;
        }
    }

    public static void setCoreNodeValue(final CoreNode parentNode, final String childRefName, String value) {
        try {
             parentNode.getChild(childRefName).setValueString(value);
        } catch (CoreNotFoundException cnfe)
        {
            // A missing child is silently ignored and nothing is written.
            return;
        }
    }
    
    public static void setCoreNodeBooleanValue(final CoreNode parentNode, final String childRefName, boolean value) {
        try {
             // Stores the value as the string "true" or "false".
             parentNode.getChild(childRefName).setValueString(Boolean.toString(value));
        } catch (CoreNotFoundException cnfe)
        {
            return;
        }
    }
    // Helper method to get a child node off the parent and check for null
    // before we attempt to get the value, this saves a lot of verbose code
    // if a node (Child) is optional and you weant to unload a node into a 
    // helper method "copyFrom" - for locally defined display classes.
    // Check for null
    //
    // eg, if a node is optional - then we can ignore the null - it means it isn't there.
    public static String getChildNodeValueDefault(final CoreNode parent,  final String childName, final String defaultValue) {
        String returnValue;
        // quick quard to catch calls with a null parent,
        // (undefined array node causes an exception - if you call children on the null parent)
        if (parent == null) {
            returnValue = defaultValue;
        } else {
         // Only a missing child falls back to the default. A null value string from an existing
         // child is returned as null.
         try {
            returnValue = parent.getChild(childName).getValueString();
         } catch (CoreNotFoundException e) {
               returnValue = defaultValue;
         }
        }
        return returnValue;
    }


    // same for our attributes
    public static String getChildNodeAttributeValueDefault(final CoreNode parent, final String childName, final NodeAttribute attr, final String defaultValue) {
        String returnValue;
        try {
            // Both a missing child and a null attribute value give the default. The parent is not
            // checked for null here.
            returnValue = parent.getChild(childName).getAttribute(attr);
            if (returnValue ==null) {
                returnValue = defaultValue;
            }
        } catch (CoreNotFoundException e) {
           returnValue = defaultValue;
        }
        return returnValue;
    }
}
