/*
 * Copies the parent's module and program numbers into the cm and cp children of the child's legacy
 * parameter block. prepareToApply looks up both target nodes and the parent's address info and
 * stores them in fields, which apply, clear, unapply and doesApply then read, so each of them runs
 * it first and every later call overwrites those fields. clear and unapply write the reset value
 * "0" to both nodes.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

public class InteropEngine extends RuleEngine
{
    private CoreNode cmNode;
    private CoreNode cpNode;

    private CmnetAddressInfo parentAddressInfo;

    private final static String RESET_VALUE = "0";
    private final static String CM_REFNAME = "cm";
    private final static String CP_REFNAME = "cp";

    protected InteropEngine(Rule rule)
    {
        super(rule);
    }

    @Override
    boolean apply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException
    {
        prepareToApply(parent, child);

        String cmVal = Integer.toString(parentAddressInfo.module);
        String cpVal = Integer.toString(parentAddressInfo.program);

        boolean changed = false;
        changed |= setToolLockValue(cmNode, cmVal);
        changed |= setToolLockValue(cpNode, cpVal);

        return changed;
    }

    @Override
    boolean clear(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException
    {
        // A null parent skips the address lookup, since clearing only needs the two target nodes.
        prepareToApply(null, child);

        boolean changed = false;

        changed |= clearToolLockValue(cmNode, RESET_VALUE);
        changed |= clearToolLockValue(cpNode, RESET_VALUE);

        return changed;
    }

    @Override
    boolean unapply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException
    {
        boolean changed = false;

        if (doesApply(parent, child))
        {
            changed |= clearToolLockValue(cmNode, RESET_VALUE);
            changed |= clearToolLockValue(cpNode, RESET_VALUE);
        }

        return changed;
    }

    @Override
    boolean doesApply(CoreEquipmentNode parent, CoreEquipmentNode child)
    {
        try
        {
            prepareToApply(parent, child);

            // Both nodes must hold the parent's numbers as decimal text; module 3 and program 12
            // must appear as "3" and "12".
            return isToolLockValue(cmNode, Integer.toString(parentAddressInfo.module)) && isToolLockValue(cpNode, Integer.toString(parentAddressInfo.program));
        }
        catch(DoesNotApplyException e)
        {
            return false;
        }

    }

    private void prepareToApply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        try
        {
            // The block is found by path, so childRef "x" is looked up at
            // "legacy_fb/parameters/x"; any CJException from these lookups becomes a
            // DoesNotApplyException below.
            CoreNode legacyMbBase = child.evalToNode("legacy_fb/parameters/" + rule.getChildRef());
            cmNode = legacyMbBase.getChild(CM_REFNAME);
            cpNode = legacyMbBase.getChild(CP_REFNAME);

            parentAddressInfo = new CmnetAddressInfo();
            if (parent != null)
                parent.getSGMP(parentAddressInfo);
        }
        catch(CJException e)
        {
            throw new DoesNotApplyException(e.getMessage());
        }
    }
}
