package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJRuntimeException;

import java.util.Iterator;

/**
 * Node holding an enumerated (integer) value. When the node has a DEFINITION,
 * valid values are the KEY attributes of the definition's children.
 */
public class CoreEnumeratedNode extends WeakNode
{
    protected boolean hasDisplayValuePotential() {
        return true;
    }

	/**
	 * Override the basic validate(String) method to add the CoreEnumeratedNode
	 * specific syntax checking.
	 * @param newVal the string value we are trying to set
	 * @throws CJDataValueException if the value is not valid
	 */
	public final void validate (NodeAttribute attr, String newVal) throws CJDataValueException
	{
		super.validate (attr, newVal);

		// Only the VALUE attribute with a non-null value needs the extra checks.
		if ((attr != VALUE) || (newVal == null)) return;

		// With a definition, values are checked against the KEY children; without one, any int is
		// accepted.
		if (hasAttribute(DEFINITION))
		{
			try
			{
				CoreNode defnNode = getCoreNodeAttribute(DEFINITION);
				// An ALLOWED of "*" on the definition accepts any value, even a non-numeric one.
				if ("*".equals(defnNode.getAttribute(ALLOWED, "")))
					return;
				if (defnNode.hasChildByAttribute(KEY, newVal))
					return;
				StringBuffer buff = new StringBuffer();
				buff.append("\"" + newVal + "\" is not a valid value for \"" + getFullPath() + '.' +
									 attr.toString() + "\". Valid values are [");
				// The error message lists every valid KEY so the caller can see the choices.
				for (Iterator it = defnNode.getChildren().iterator(); it.hasNext();)
				{
					CoreNode n = (CoreNode) it.next();
					buff.append(n.getAttribute(KEY));
					if (it.hasNext())
						buff.append(",");
				}
				buff.append("]");
				throw new CJDataValueException(buff.toString());
			} catch (CoreNotFoundException e)
			{
				throw new CJDataValueException("Error: Cannot find node \"" + getAttribute(DEFINITION) + "\"");
			}
		} else
		{
			try
			{
				Integer.parseInt(newVal);
			} catch (NumberFormatException e)
			{
				throw new CJDataValueException('"' + newVal + "\" is not a valid value for \"" + getFullPath() +
																			 '.' + attr.toString() + '"');
			}
		}
	}

	public final void setValueFromString(String val) throws CJDataValueException {
	   // A null or empty string stores 0; any other string must be an int.
	   if (val != null && val.length() != 0)
	   {
	      try{
	         setValue(parseInt(val));
	      } catch(CJRuntimeException e){
	         throw new CJDataValueFormatException(e.toString());
	      }
	   }
	   else {
	      setValue(0);
	   }
	}

	public final void setValue(int val) {
        super.setValueString(Integer.toString(val));
    }

	public final void setTransientValue(int val) {
        super.setTransientValueString(Integer.toString(val));
	}

    /**
     * Get the current int value for the Node.
     * @throws com.callazo.green.common.CJDataValueException if the value is not a valid int string
     */
    public final int getValue() throws CJDataValueException {
        checkValueNotNull();
        return parseValue( getValueString() );
    }

    final int getDbValue() throws CJDataValueException {
        checkDbValueNotNull();
        return parseValue( getDbValueString() );
    }

    /**
     * get the canonically formatted value as a string.
     * @return the canonically formatted value string of the Node
     * @throws com.callazo.green.common.CJDataValueException if the value is not a valid int string
     */
   public final String getCanonicalValueString() throws CJDataValueException {
        return Integer.toString( getValue() );
    }

    public final String getDbCanonicalValueString() throws CJDataValueException {
        return Integer.toString( getDbValue() );
    }

    private int parseValue( String s ) throws CJDataValueException {
        int val;
        // A null or empty stored value reads as 0.
        if( s == null || s.length() == 0 )
            val  = 0;
        else {
            try {
                val = parseInt( s );
            } catch( CJRuntimeException ex )
            {
                throw new CJDataValueFormatException(ex.toString());
            }
        }
        return val;
    }

    public CoreEnumeratedNode( CoreDataSession session, DbNodeData data )
    {
        super (session, data );
    }

    /*
     * Accessors to read the object-model attributes associated
     * with this class of object.
     */
    public final String getAllowed()
    {
        return getAttribute(ALLOWED);
    }

    public final boolean hasAllowed()
    {
        return hasAttribute(ALLOWED);
    }


    /**
     * Set the ALLOWED attribute for the node.
     */
    public final void setAllowed(String allowed) throws CJDataValueException
    {
        // Only digits and commas are accepted, so "*" cannot be set through this method; a null
        // string throws NullPointerException.
        for (int i = 0; i < allowed.length(); ++i)
        {
            char c = allowed.charAt(i);
            if (c != ',' && !Character.isDigit(c))
                throw new CJDataValueException("invalid enumeration allowed string \"" + allowed + '"');
        }
        setAttribute(ALLOWED, allowed);
    }

}
