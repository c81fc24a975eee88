package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.MicroblockComparator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Resorts the children of an equipment definition so they match the display order.
 */
public class ResortDefinition implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(ResortDefinition.class);

    @Override
    public boolean isValid(int serverRevision) {
        // Only applies to server revision 6 and later.
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        // Definitions in category 8192 are sorted by MicroblockComparator; all others follow the
        // display order of the node named by their DEFINITION attribute.
        if (eqDef.isInCategory(8192)) resortEquipmentDefinition(eqDef);
        else resortDriverDefinition(eqDef.getCoreNodeAttribute(CoreNode.DEFINITION), eqDef);
    }

    /**
     * Resorts all the CoreNodes in the specified definition using the MicroblockComparator.
     */
    private void resortEquipmentDefinition(CoreNode eDef)
    {
        List<CoreNode> edefChildren = eDef.getChildren();
        // Sorts the list returned by getChildren, then renumbers from 0 in that order, so sort
        // values end up dense, e.g. three children get 0, 1, 2.
        Collections.sort(edefChildren, new MicroblockComparator());
        Iterator<CoreNode> displayIterator = edefChildren.iterator();
        int sort = 0;
        while(displayIterator.hasNext()) {
            CoreNode next = displayIterator.next();
            next.setSort(sort++);
        }
    }

    /**
     * Resorts all the CoreNodes in the specified definition to follow the order of the children of the
     * 'display' child of 'gcpsChild'. Children not found there are sorted after those that are.
     *
     * @param gcpsChild A CoreNode holding a 'display' child that gives the order.
     * @param eDef      A CoreNode representing the definition to resort.
     */
    private void resortDriverDefinition(CoreNode gcpsChild, CoreNode eDef)
    {
        try {
            CoreNode gcpsDisplay = gcpsChild.getChild("display");
            List<CoreNode> gcpsDisplayChildren = gcpsDisplay.getSortedChildren();
            // Working copy from which matched children are removed, so each definition child gets
            // a sort number at most once.
            List<CoreNode> edefChildren = eDef.getSortedChildren();
            Iterator<CoreNode> displayIterator = gcpsDisplayChildren.iterator();
            int sortNumber = 0;
            while(displayIterator.hasNext()) {
                CoreNode displayChild = displayIterator.next();
                String displayRefName = displayChild.getReferenceName();
                for(int i = 0; i < edefChildren.size(); i++) {
                    CoreNode edefChild = edefChildren.get(i);
                    String edefRefName = edefChild.getReferenceName();
                    // Only the first definition child with a matching reference name is taken;
                    // display entries with no match use no number.
                    if(edefRefName.equals(displayRefName)) {
                        edefChild.setSort(sortNumber++);
                        edefChildren.remove(i);
                        break;
                    }
                }
            }
            // Leftover children keep their prior relative order and are numbered after the matched
            // ones, e.g. 3 matched give 0-2, 2 leftovers get 3 and 4.
            int remainingSize = edefChildren.size();
            for(int i = 0; i < remainingSize; i++) {
                CoreNode edefChild = edefChildren.get(i);
                edefChild.setSort(sortNumber++);
            }

        } catch (CoreNotFoundException e) {
            // Any CoreNotFoundException in the block is logged here, leaving children already
            // renumbered with their new sort values.
            trace.error(gcpsChild + " does not have a child named \"blocks\".", e );
        }
    }
}
