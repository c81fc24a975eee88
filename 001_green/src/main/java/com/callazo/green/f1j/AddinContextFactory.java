package com.callazo.green.f1j;

import com.f1j.addin.FuncContext;

/**
 * This class creates the actual context for handling the data passed to the
 * addin functions.
 *
 */
public class AddinContextFactory
{

    /**
     * Factory method to create the correct type of context based on the Addin name.
     *
     * @param addinName   Name of the Addin that generated context rather the the Addin implementation.
     * @param fc     F1 Function Context to be contained within the abstractions representing the context for a particular Addin.
     * @return  <code>AbstractAddinContext</code> implementation specific to the addin.  Will return null
     * if the Add-in represented by addinName is an unknown type.
     */
    protected static AbstractAddinContext create(String addinName, FuncContext fc)
    {
        // Name matching ignores case. Unknown names return null, and callers must handle that.
        AbstractAddinContext concreteAddinContext = null;

        if (addinName.equalsIgnoreCase("WTREND")) {
            concreteAddinContext = new TrendContext(fc);
        }
        else if (addinName.equalsIgnoreCase("WMERGE")) {
            concreteAddinContext = new MergeContext(fc);
        }
        else if (addinName.equalsIgnoreCase("WFORMAT")) {
            concreteAddinContext = new FormatContext(fc);
        }
        else if (addinName.equalsIgnoreCase("WLABEL")) {
            concreteAddinContext = new LabelContext(fc);
        }
        else if (addinName.equalsIgnoreCase("WREDUCEROW")) {
            concreteAddinContext = new ReductionContext(fc);
        }

        return  concreteAddinContext;
    }
}
