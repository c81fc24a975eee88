package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

public class FixInvalidRefName implements Processor
{
/**
 * This class is used to change an invalid ref name to a valid generated unique name.
 */
    public FixInvalidRefName()
    {
    }

    public void execute(CoreNode node)
    {
        // Replaces the name with a generated "#unnamed" form, with numbering starting at 1, that
        // is unique among its siblings.
        String newName = node.makeUniqueRefName("#unnamed","#unnamed", 1, null);

        node.setReferenceName(newName);

    }
}
